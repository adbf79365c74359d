/*
 * Lists orders whose items the kitchen has finished and lets staff mark single items as served.
 * loadReadyOrders fetches them, sums the items across all orders, and uses that item total for the
 * empty state, the subtitle and the host activity's ready badge. onServe reports one item as
 * served to the server and then reloads, so the grid reflects the server's data rather than local
 * edits, and on success MainActivity's table list is refreshed too.
 */
package com.sytarex.pos.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.MainActivity;
import com.sytarex.pos.R;
import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.model.Order;
import com.sytarex.pos.model.OrderItem;
import com.sytarex.pos.ui.adapter.ReadyOrdersAdapter;

import java.util.List;

/**
 * Hiển thị các món bếp đã nấu xong đang chờ nhân viên giao tới bàn.
 */
public class ReadyOrdersFragment extends Fragment implements ReadyOrdersAdapter.OnServeItemListener {

    /**
     * Bound in onViewCreated; loadReadyOrders null-checks each of these before use.
     */
    private ReadyOrdersAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rvOrders;
    private View layoutEmpty;
    private TextView tvSubtitle;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates; binding happens in onViewCreated, which receives this inflated view.
        return inflater.inflate(R.layout.fragment_ready_orders, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view.findViewById(R.id.swipeRefreshReady);
        rvOrders     = view.findViewById(R.id.rvReadyOrders);
        layoutEmpty  = view.findViewById(R.id.layoutReadyEmpty);
        tvSubtitle   = view.findViewById(R.id.tvReadySubtitle);
        Button btnRefresh = view.findViewById(R.id.btnRefreshReady);

        adapter = new ReadyOrdersAdapter(requireContext(), this);
        // Ready orders are laid out two per row.
        rvOrders.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        rvOrders.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(this::loadReadyOrders);
        btnRefresh.setOnClickListener(v -> loadReadyOrders());

        // onResume runs after this on first display and loads again, so the first display sends
        // two requests.
        loadReadyOrders();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadReadyOrders();
    }

    public void loadReadyOrders() {
        // Skips the request when the fragment is detached, since the callbacks need its context
        // and activity.
        if (!isAdded()) return;
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }

        SytaRexApp.get().getApiClient().getReadyItems(new ApiClient.ApiCallback<List<Order>>() {
            @Override
            public void onSuccess(List<Order> orders) {
                if (!isAdded()) return;
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }

                // Counts items, not orders: two orders with 2 and 3 items give 5, and an order
                // with a null item list adds nothing.
                int totalReadyItems = 0;
                if (orders != null) {
                    for (Order o : orders) {
                        if (o.items != null) {
                            totalReadyItems += o.items.size();
                        }
                    }
                }

                final int finalTotal = totalReadyItems;
                if (rvOrders != null) {
                    // Adapter and visibility changes are posted to the RecyclerView's message
                    // queue, so they run after this callback returns rather than inside it.
                    rvOrders.post(() -> {
                        if (adapter != null) {
                            adapter.setOrders(orders);
                        }
                        if (layoutEmpty != null) {
                            // Orders that exist but carry no items still count as empty, so a list
                            // holding one order with 0 items shows layoutEmpty.
                            boolean isEmpty = orders == null || orders.isEmpty() || finalTotal == 0;
                            layoutEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                            rvOrders.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                        }
                    });
                } else {
                    // Without the RecyclerView only the adapter data is updated and the empty/list
                    // visibility is left as it was.
                    if (adapter != null) {
                        adapter.setOrders(orders);
                    }
                }

                if (tvSubtitle != null) {
                    // The subtitle and the badge use the same item total, so 5 ready items reads
                    // "Hiện có 5 món chờ giao" and sets the badge to 5.
                    tvSubtitle.setText("Bếp đã nấu xong · Hiện có " + finalTotal + " món chờ giao");
                }

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).updateReadyBadge(finalTotal);
                }
            }

            @Override
            public void onError(String error) {
                if (!isAdded()) return;
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
                Toast.makeText(getContext(), "Không thể tải danh sách món chờ giao: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onServe(OrderItem item, Order order) {
        // A null item has no id to send, so no request is made.
        if (item == null) return;

        SytaRexApp.get().getApiClient().markItemServed(item.id, new ApiClient.ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (!isAdded()) return;
                
                // Falls back to the generic word "bàn" when no order is passed; item fields are
                // read directly, which the null check at the top permits.
                String tableName = order != null ? order.getDisplayTable() : "bàn";
                Toast.makeText(getContext(), "✅ Đã giao " + item.quantity + "× " + item.name + " tới " + tableName + "!", Toast.LENGTH_SHORT).show();
                
                loadReadyOrders(); // reload list
                
                // Cập nhật lại danh sách bàn
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).refreshAdminTables();
                }
            }

            @Override
            public void onError(String error) {
                if (!isAdded()) return;
                Toast.makeText(getContext(), "Lỗi xác nhận đã giao: " + error, Toast.LENGTH_LONG).show();
                // A failed serve still reloads so the grid is resynced with whatever the server
                // now holds.
                loadReadyOrders(); // load again to sync
            }
        });
    }
}
