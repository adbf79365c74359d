/*
 * Shows kitchen orders in a three-column grid, with two adapters, pending and completed, swapped
 * in and out of one RecyclerView according to isCompletedTab. loadKitchenOrders calls the endpoint
 * for the current tab, pushes the result into that tab's adapter and writes the order count into
 * the tab button's label. Adapter actions (start preparing, complete) call the API and reload on
 * success; reprint goes to the printer manager and only shows a toast. Loading runs only for the
 * kitchen or admin role. Every async callback re-checks that the fragment is still attached before
 * touching views.
 */
package com.sytarex.pos.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.R;
import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.model.Order;
import com.sytarex.pos.printer.NetworkPrinter;
import com.sytarex.pos.ui.adapter.KitchenOrderAdapter;

import java.util.List;

/**
 * LOGIC BẾP (Kitchen Display System):
 * - Tabs/Filters: "🍳 Đang chờ làm" vs "✅ Đã hoàn thành"
 * - "In lại phiếu" — in lại phiếu bếp
 * - "Hoàn thành" — Update status -> complete
 */
public class KitchenFragment extends Fragment implements KitchenOrderAdapter.OnKitchenActionListener {

    /**
     * The view fields are bound in onCreateView and are null before that, which is why callbacks
     * null-check them.
     */
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rvOrders;
    private Button btnPending, btnCompleted, btnRefresh;
    private CheckBox cbAutoPrint;

    /**
     * Both adapters are created once and kept, so switching tabs shows the last list loaded for
     * that tab until the reload returns.
     */
    private KitchenOrderAdapter pendingAdapter;
    private KitchenOrderAdapter completedAdapter;

    /**
     * Chooses which endpoint loadKitchenOrders calls and which adapter and button get the result.
     * The tab handlers set it before reloading so the request matches the adapter just attached.
     */
    private boolean isCompletedTab = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kitchen, container, false);

        swipeRefresh = view.findViewById(R.id.swipeRefreshKitchen);
        rvOrders = view.findViewById(R.id.rvKitchenOrders);
        btnPending = view.findViewById(R.id.btnKitchenPending);
        btnCompleted = view.findViewById(R.id.btnKitchenCompleted);
        cbAutoPrint = view.findViewById(R.id.cbAutoPrint);
        btnRefresh = view.findViewById(R.id.btnRefreshKitchen);

        // Use a 3-column grid
        rvOrders.setLayoutManager(new GridLayoutManager(getContext(), 3));

        // The boolean matches the tab each adapter serves, false for pending and true for
        // completed. Both adapters report actions back to this fragment.
        pendingAdapter = new KitchenOrderAdapter(getContext(), false, this);
        completedAdapter = new KitchenOrderAdapter(getContext(), true, this);
        // Pending is attached first, matching the default value of isCompletedTab.
        rvOrders.setAdapter(pendingAdapter);

        // Bind auto-print preference
        cbAutoPrint.setChecked(SytaRexApp.get().getPrefs().isAutoPrintKitchen());
        // Each toggle writes straight to prefs, so the saved value always follows the checkbox.
        cbAutoPrint.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SytaRexApp.get().getPrefs().setAutoPrintKitchen(isChecked);
        });

        // Tab buttons: Pending vs Completed
        btnPending.setOnClickListener(v -> {
            // The flag must change before loadKitchenOrders runs, or the reload would still call
            // the completed endpoint.
            isCompletedTab = false;
            rvOrders.setAdapter(pendingAdapter);
            loadKitchenOrders();
        });

        btnCompleted.setOnClickListener(v -> {
            isCompletedTab = true;
            rvOrders.setAdapter(completedAdapter);
            loadKitchenOrders();
        });

        // Swipe refresh
        swipeRefresh.setOnRefreshListener(this::loadKitchenOrders);
        // The refresh button and the swipe gesture share one path, and that path also starts the
        // spinner.
        btnRefresh.setOnClickListener(v -> loadKitchenOrders());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the current tab every time the fragment resumes.
        loadKitchenOrders();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Show/hide fragment transactions do not call onResume, so becoming visible again triggers
        // a reload here, but only while a view exists.
        if (!hidden && isAdded() && getView() != null) loadKitchenOrders();
    }

    // ====================================================================
    // LOAD KITCHEN DATA (safe against detached fragments)
    // ====================================================================

    public void loadKitchenOrders() {
        // Without a view the fields may be unbound or already destroyed, so nothing is requested.
        if (!isAdded() || getView() == null) return;
        String role = SytaRexApp.get().getPrefs().getRole();
        // A null role or any role other than kitchen or admin (case-insensitive) sends no request.
        // The spinner is still stopped so a swipe does not leave it spinning.
        if (!"kitchen".equalsIgnoreCase(role) && !"admin".equalsIgnoreCase(role)) {
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            return;
        }
        if (swipeRefresh != null) swipeRefresh.setRefreshing(true);

        // The tab is read when the request starts. Each callback writes to its own endpoint's
        // adapter, even if the user switches tabs before the response arrives.
        if (!isCompletedTab) {
            SytaRexApp.get().getApiClient().getKitchenOrders(new ApiClient.ApiCallback<List<Order>>() {
                @Override
                public void onSuccess(List<Order> result) {
                    // The response can arrive after the fragment is detached or its view
                    // destroyed; returning early avoids touching dead views.
                    if (!isAdded() || getView() == null) return;
                    if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                    if (pendingAdapter != null) pendingAdapter.setOrders(result);
                    // A null result is counted as 0 in the label, e.g. "(0)".
                    if (btnPending != null) btnPending.setText(
                            "🍳 Đang chờ làm (" + (result != null ? result.size() : 0) + ")");
                }

                @Override
                public void onError(String msg) {
                    // Errors only stop the spinner and show a toast; the adapter keeps its
                    // previous list.
                    if (!isAdded() || getView() == null) return;
                    if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                    if (getContext() != null)
                        Toast.makeText(getContext(), "Lỗi tải đơn bếp: " + msg, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Same flow as the pending branch, aimed at the completed endpoint, adapter and
            // button.
            SytaRexApp.get().getApiClient().getKitchenCompleted(new ApiClient.ApiCallback<List<Order>>() {
                @Override
                public void onSuccess(List<Order> result) {
                    if (!isAdded() || getView() == null) return;
                    if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                    if (completedAdapter != null) completedAdapter.setOrders(result);
                    if (btnCompleted != null) btnCompleted.setText(
                            "✅ Đã hoàn thành (" + (result != null ? result.size() : 0) + ")");
                }

                @Override
                public void onError(String msg) {
                    if (!isAdded() || getView() == null) return;
                    if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                    if (getContext() != null)
                        Toast.makeText(getContext(), "Lỗi tải đơn đã xong: " + msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // ====================================================================
    // KITCHEN ACTIONS
    // ====================================================================

    @Override
    public void onStartPreparing(Order order) {
        // A null order is ignored with no request and no feedback.
        if (order == null) return;
        // Sends the order's id. On success the current tab is reloaded so the grid shows the
        // status the server now reports.
        SytaRexApp.get().getApiClient().markOrderPreparing(order.id, new ApiClient.ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (!isAdded() || getView() == null) return;
                loadKitchenOrders();
            }
            @Override
            public void onError(String msg) {
                // Only a toast is needed here, so the check is for a context rather than a view.
                if (!isAdded() || getContext() == null) return;
                Toast.makeText(getContext(), "Lỗi cập nhật: " + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onComplete(Order order) {
        if (order == null) return;
        // Same pattern as onStartPreparing, using the completion endpoint.
        SytaRexApp.get().getApiClient().markOrderComplete(order.id, new ApiClient.ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (!isAdded() || getView() == null) return;
                loadKitchenOrders();
            }
            @Override
            public void onError(String msg) {
                if (!isAdded() || getContext() == null) return;
                Toast.makeText(getContext(), "Lỗi hoàn thành đơn: " + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onReprint(Order order) {
        if (order == null) return;
        // Reprint makes no API call and no reload, so the lists stay as they are.
        SytaRexApp.get().getPrinterManager().reprintKitchenOrder(order, new NetworkPrinter.PrintCallback() {
            @Override
            public void onSuccess() {
                if (isAdded() && getContext() != null)
                    Toast.makeText(getContext(), "Đã in lại phiếu đơn #" + order.id, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onError(String msg) {
                // Print failures use a long toast, unlike the short toasts everywhere else.
                if (isAdded() && getContext() != null)
                    Toast.makeText(getContext(), "Lỗi in: " + msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
