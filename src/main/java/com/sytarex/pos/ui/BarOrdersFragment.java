/*
 * Shows pending bar drink orders in a two-column grid and reloads them when the view is created,
 * on every resume, on pull-to-refresh and from the empty-state button. loadBarOrders fetches the
 * orders through the API client, counts the drink items, and then updates the adapter, the empty
 * state, the subtitle and the host MainActivity badge. Serve taps from ReadyOrdersAdapter come to
 * onServe, which marks the item served on the server and then reloads the list. Each callback
 * checks isAdded() first, so a result that arrives after the fragment is detached is dropped.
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

public class BarOrdersFragment extends Fragment implements ReadyOrdersAdapter.OnServeItemListener {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rvOrders;
    private View layoutEmpty;
    private TextView tvSubtitle;
    private ReadyOrdersAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bar_orders, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view.findViewById(R.id.swipeRefreshBar);
        rvOrders = view.findViewById(R.id.rvBarOrders);
        layoutEmpty = view.findViewById(R.id.layoutBarEmpty);
        tvSubtitle = view.findViewById(R.id.tvBarSubtitle);
        Button btnRefreshEmpty = view.findViewById(R.id.btnRefreshBar);

        // The fragment itself is the adapter's serve listener, so taps go to onServe.
        adapter = new ReadyOrdersAdapter(requireContext(), this);
        rvOrders.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        rvOrders.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(this::loadBarOrders);

        if (btnRefreshEmpty != null) {
            btnRefreshEmpty.setOnClickListener(v -> loadBarOrders());
        }

        // On first display onResume runs after this, so the list is requested twice.
        loadBarOrders();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadBarOrders();
    }

    public void loadBarOrders() {
        // When the fragment is not attached nothing is requested and the spinner is not started.
        if (!isAdded()) return;
        if (swipeRefresh != null) swipeRefresh.setRefreshing(true);

        SytaRexApp.get().getApiClient().getBarItems(new ApiClient.ApiCallback<List<Order>>() {
            @Override
            public void onSuccess(List<Order> orders) {
                if (!isAdded()) return;
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);

                // Counts OrderItem entries, not quantities: two orders with 2 and 3 items give 5,
                // even if one item has quantity 2.
                int drinkCount = 0;
                if (orders != null) {
                    for (Order order : orders) {
                        if (order.items != null) {
                            drinkCount += order.items.size();
                        }
                    }
                }

                // The adapter gets the list as it came back, including null.
                if (adapter != null) adapter.setOrders(orders);
                
                if (layoutEmpty != null && rvOrders != null) {
                    // The empty state is also shown when orders exist but none of them has any
                    // items.
                    boolean isEmpty = orders == null || orders.isEmpty() || drinkCount == 0;
                    layoutEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                    rvOrders.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                }

                if (tvSubtitle != null) {
                    tvSubtitle.setText("Quầy lễ tân / Pha chế · Hiện có " + drinkCount + " ly nước chờ pha");
                }

                // The badge gets the same item count, and only when the host is a MainActivity.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).updateBarBadge(drinkCount);
                }
            }

            @Override
            public void onError(String message) {
                // On error the current list stays on screen; only the spinner stops and a toast
                // shows the message.
                if (!isAdded()) return;
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                Toast.makeText(getContext(), "Không thể tải danh sách đồ uống: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onServe(OrderItem item, Order order) {
        // A null item is ignored, while a null order only changes the table label below.
        if (item == null) return;

        SytaRexApp.get().getApiClient().markBarItemServed(item.id, new ApiClient.ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                if (!isAdded()) return;
                String tableName = order != null ? order.getDisplayTable() : "bàn";
                Toast.makeText(getContext(), "✅ Đã xong " + item.quantity + "× " + item.name + " (" + tableName + ")!", Toast.LENGTH_SHORT).show();
                // Reloading removes the served item and brings the subtitle, empty state and badge
                // up to date; the host's admin tables are refreshed too.
                loadBarOrders();

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).refreshAdminTables();
                }
            }

            @Override
            public void onError(String message) {
                if (!isAdded()) return;
                Toast.makeText(getContext(), "Lỗi xác nhận món nước: " + message, Toast.LENGTH_LONG).show();
                // The list is reloaded on failure too, so it shows what the server holds after the
                // failed attempt.
                loadBarOrders();
            }
        });
    }
}
