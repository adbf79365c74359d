/*
 * Shows the orders waiting for staff confirmation and lets staff confirm, reject or edit each one
 * through the adapter's action callbacks. loadPendingOrders is the single refresh path: swipe, the
 * refresh button and every resume trigger it, and it fills the adapter from the API, swaps between
 * the list and the empty text, and pushes the order count to the host activity's badge. After a
 * confirm, reject or edit completes, the list is reloaded and MainActivity is asked to refresh its
 * tables so both screens stay in step.
 */
package com.sytarex.pos.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.MainActivity;
import com.sytarex.pos.R;
import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.model.Order;
import com.sytarex.pos.printer.NetworkPrinter;
import com.sytarex.pos.ui.adapter.PendingOrdersAdapter;

import java.util.List;

/**
 * Danh sách order đang chờ xác nhận.
 */
public class PendingOrdersFragment extends Fragment implements PendingOrdersAdapter.OnOrderActionListener {

    /**
     * View references bound in onCreateView; loadPendingOrders dereferences swipeRefresh, adapter,
     * tvEmpty and rvPendingOrders without null checks, so it may only run once the view exists.
     */
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView       rvPendingOrders;
    private TextView           tvEmpty;
    private Button             btnRefresh;
    private PendingOrdersAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pending_orders, container, false);
        swipeRefresh     = view.findViewById(R.id.swipeRefreshPending);
        rvPendingOrders  = view.findViewById(R.id.rvPendingOrders);
        tvEmpty          = view.findViewById(R.id.tvEmptyPending);
        btnRefresh       = view.findViewById(R.id.btnRefreshPending);

        rvPendingOrders.setLayoutManager(new LinearLayoutManager(getContext()));
        // The fragment itself is the listener, so row buttons land in onConfirm, onReject and
        // onEdit below.
        adapter = new PendingOrdersAdapter(getContext(), this);
        rvPendingOrders.setAdapter(adapter);

        // The pull gesture and the button share one loader, so the spinner state is managed only
        // inside loadPendingOrders.
        swipeRefresh.setOnRefreshListener(this::loadPendingOrders);
        btnRefresh.setOnClickListener(v -> loadPendingOrders());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up orders that arrived while this screen was hidden.
        loadPendingOrders();
    }

    public void loadPendingOrders() {
        // The spinner is turned on here and off in both callbacks, so each request ends with it
        // hidden whether it succeeds or fails.
        swipeRefresh.setRefreshing(true);
        SytaRexApp.get().getApiClient().getPendingOrders(new ApiClient.ApiCallback<List<Order>>() {
            @Override
            public void onSuccess(List<Order> orders) {
                swipeRefresh.setRefreshing(false);
                adapter.setOrders(orders);

                // A null list is treated like an empty one, showing tvEmpty and hiding the list;
                // with 3 orders the list shows and tvEmpty is gone.
                boolean isEmpty = orders == null || orders.isEmpty();
                tvEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                rvPendingOrders.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

                // The badge counts orders, not items, and falls back to 0 for a null list; the
                // cast is made only when the host is MainActivity.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity())
                            .updatePendingBadge(orders != null ? orders.size() : 0);
                }
            }

            @Override
            public void onError(String error) {
                swipeRefresh.setRefreshing(false);
                // The spinner is stopped before the check, but the toast needs a context, so it is
                // skipped once the fragment is detached.
                if (!isAdded()) return;
                Toast.makeText(getContext(), "Lỗi tải order: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ---- Adapter callbacks ----

    @Override
    public void onConfirm(Order order) {
        // The server call happens only from the positive button; Hủy just closes the dialog with
        // no request.
        new AlertDialog.Builder(getContext())
                .setTitle("Xác nhận order " + order.getDisplayTable())
                .setMessage("Xác nhận order và gửi phiếu in sang bếp ngay?")
                .setPositiveButton("Xác nhận & Báo bếp", (d, w) ->
                    SytaRexApp.get().getApiClient().confirmOrder(order.id, new ApiClient.ApiCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            if (isAdded()) Toast.makeText(getContext(), "✓ Đã chuyển order sang bếp", Toast.LENGTH_SHORT).show();
                            
                            // In phiếu đơn bếp
                            SytaRexApp.get().getPrinterManager().printKitchenOrder(order, new NetworkPrinter.PrintCallback() {
                                @Override
                                public void onError(String error) {
                                    if (isAdded()) Toast.makeText(getContext(), "Máy in bếp: " + error, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onSuccess() {}
                            });
                            
                            // Reloading drops the now-confirmed order from this list and updates
                            // the badge, while refreshAdminTables updates table state in the host.
                            loadPendingOrders(); // reload list
                            // Cập nhật lại danh sách bàn
                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).refreshAdminTables();
                            }
                        }
                        // On a failed confirm nothing is printed or reloaded, so the order stays
                        // in the list for another try.
                        @Override public void onError(String error) { if (isAdded()) Toast.makeText(getContext(), "Lỗi: " + error, Toast.LENGTH_SHORT).show(); }
                    })
                )
                .setNegativeButton("Hủy", null)
                .show();
    }

    @Override
    public void onReject(Order order) {
        EditText input = new EditText(getContext());
        input.setHint("Nhập lý do từ chối (khách sẽ thấy)...");
        // The field is prefilled with a default reason so pressing the button alone still sends
        // one; the text is trimmed first, so "  Out of stock  " is sent as "Out of stock" and a
        // cleared field sends an empty string.
        input.setText("Món tạm hết, nhân viên sẽ hỗ trợ trực tiếp");
        new AlertDialog.Builder(getContext())
                .setTitle("Từ chối order bàn " + order.getDisplayTable())
                .setView(input)
                .setPositiveButton("Từ chối order", (d, w) ->
                    SytaRexApp.get().getApiClient().rejectOrder(order.id, input.getText().toString().trim(), new ApiClient.ApiCallback<Boolean>() {
                        @Override public void onSuccess(Boolean result) {
                            if (isAdded()) Toast.makeText(getContext(), "Đã từ chối order", Toast.LENGTH_SHORT).show();
                            loadPendingOrders();
                            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).refreshAdminTables();
                        }
                        @Override public void onError(String error) { if (isAdded()) Toast.makeText(getContext(), "Lỗi: " + error, Toast.LENGTH_SHORT).show(); }
                    })
                )
                .setNegativeButton("Hủy", null)
                .show();
    }

    @Override
    public void onEdit(Order order) {
        // The dialog needs a live context, so a missing order or a detached fragment ends here.
        if (order == null || getContext() == null) return;
        // The callback's editedOrder and shouldConfirm are not used here; any completion just
        // reloads the list and refreshes the host's tables.
        new PendingOrderEditDialog(getContext(), order, (editedOrder, shouldConfirm) -> {
            loadPendingOrders();
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).refreshAdminTables();
            }
        }).show();
    }
}
