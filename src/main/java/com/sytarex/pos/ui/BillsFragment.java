/*
 * Shows bill history fetched from the server for a chosen period as a three-column grid, with a
 * payment-method filter applied on the client and two summary labels for revenue and unpaid
 * tables. Period buttons, the refresh button, swipe-to-refresh, the fragment becoming visible
 * again and the bill detail dialog's callback all call loadBills. loadBills replaces the allBills
 * cache and then calls applyFilterAndRender. The method buttons only re-run applyFilterAndRender
 * over that cache. currentPeriod is sent to the API while currentMethod is matched locally, and
 * each accepted load also triggers a separate tables request that updates the unpaid label.
 */
package com.sytarex.pos.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.MainActivity;
import com.sytarex.pos.R;
import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.model.BillHistoryItem;
import com.sytarex.pos.model.Table;
import com.sytarex.pos.printer.PrintFormatter;
import com.sytarex.pos.ui.adapter.BillAdapter;

import java.util.ArrayList;
import java.util.List;

public class BillsFragment extends Fragment {

    private Button btnDay;
    private Button btnWeek;
    private Button btnMonth;
    private Button btnAll;
    private Button btnMethodAll;
    private Button btnMethodCash;
    private Button btnMethodTransfer;
    private Button btnRefresh;
    private TextView tvRevenueSummary;
    private TextView tvUnpaidSummary;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rvBills;
    private TextView tvEmpty;
    private BillAdapter adapter;

    /**
     * Button styling for this default is not applied by code here, because
     * updatePeriodButtonStyles runs only after a period change.
     */
    private String currentPeriod = "day"; // day / week / month / all
    /**
     * In applyFilterAndRender, any value other than "cash" or "bank_transfer" lets every non-null
     * bill through.
     */
    private String currentMethod = "all"; // all / cash / bank_transfer

    // Cache toàn bộ bills gốc để filter client-side theo phương thức thanh toán
    private final List<BillHistoryItem> allBills = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bills, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnDay = view.findViewById(R.id.btnBillPeriodDay);
        btnWeek = view.findViewById(R.id.btnBillPeriodWeek);
        btnMonth = view.findViewById(R.id.btnBillPeriodMonth);
        btnAll = view.findViewById(R.id.btnBillPeriodAll);
        btnMethodAll = view.findViewById(R.id.btnBillMethodAll);
        btnMethodCash = view.findViewById(R.id.btnBillMethodCash);
        btnMethodTransfer = view.findViewById(R.id.btnBillMethodTransfer);
        btnRefresh = view.findViewById(R.id.btnRefreshBills);
        swipeRefresh = view.findViewById(R.id.swipeRefreshBills);
        rvBills = view.findViewById(R.id.rvBills);
        tvEmpty = view.findViewById(R.id.tvBillsEmpty);
        tvRevenueSummary = view.findViewById(R.id.tvBillsRevenueSummary);
        tvUnpaidSummary = view.findViewById(R.id.tvBillsUnpaidSummary);

        // Header Back button navigation
        android.widget.Button btnBack = view.findViewById(R.id.btnBillsBackToSettings);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> {
                if (getActivity() instanceof com.sytarex.pos.MainActivity) {
                    ((com.sytarex.pos.MainActivity) getActivity()).showSettingsTab();
                }
            });
        }

        // 3 cột
        rvBills.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        // A tap on a bill goes to onBillClicked, which opens the detail dialog whose callback
        // reloads this list.
        adapter = new BillAdapter(requireContext(), this::onBillClicked);
        rvBills.setAdapter(adapter);

        // Period filters
        btnDay.setOnClickListener(v -> setPeriod("day"));
        btnWeek.setOnClickListener(v -> setPeriod("week"));
        btnMonth.setOnClickListener(v -> setPeriod("month"));
        btnAll.setOnClickListener(v -> setPeriod("all"));

        // Method filters (client-side)
        if (btnMethodAll != null) btnMethodAll.setOnClickListener(v -> setMethod("all"));
        if (btnMethodCash != null) btnMethodCash.setOnClickListener(v -> setMethod("cash"));
        if (btnMethodTransfer != null) btnMethodTransfer.setOnClickListener(v -> setMethod("bank_transfer"));

        btnRefresh.setOnClickListener(v -> loadBills());
        swipeRefresh.setOnRefreshListener(this::loadBills);

        // Initial load for the default "day" period; later loads come from the listeners above or
        // from onHiddenChanged.
        loadBills();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads when the fragment is shown again after being hidden. Requiring isAdded and an
        // existing view keeps loadBills from touching swipeRefresh before the views are bound.
        if (!hidden && isAdded() && getView() != null) {
            loadBills();
        }
    }

    private void setPeriod(String period) {
        // Re-tapping the active period returns early, so it starts no duplicate request and does
        // no restyling.
        if (period.equals(currentPeriod)) return;
        currentPeriod = period;
        updatePeriodButtonStyles();
        loadBills();
    }

    private void setMethod(String method) {
        // Same early return as setPeriod. A real change only re-filters the cached bills and sends
        // no request.
        if (method.equals(currentMethod)) return;
        currentMethod = method;
        updateMethodButtonStyles();
        applyFilterAndRender(); // không cần gọi API lại vì đã có cache
    }

    private void updatePeriodButtonStyles() {
        // Without a context the colours cannot be resolved, so styling is skipped while the
        // fragment is detached.
        Context ctx = getContext(); if (ctx == null) return;
        int activeTextColor = ContextCompat.getColor(ctx, R.color.text_light);
        int inactiveTextColor = ContextCompat.getColor(ctx, R.color.text_primary);

        // Each button compares its own literal against currentPeriod, so exactly one of the four
        // gets the active background and light text as long as currentPeriod holds one of those
        // four values.
        btnDay.setBackgroundResource("day".equals(currentPeriod) ? R.drawable.bg_filter_active : R.drawable.bg_filter_inactive);
        btnDay.setTextColor("day".equals(currentPeriod) ? activeTextColor : inactiveTextColor);

        btnWeek.setBackgroundResource("week".equals(currentPeriod) ? R.drawable.bg_filter_active : R.drawable.bg_filter_inactive);
        btnWeek.setTextColor("week".equals(currentPeriod) ? activeTextColor : inactiveTextColor);

        btnMonth.setBackgroundResource("month".equals(currentPeriod) ? R.drawable.bg_filter_active : R.drawable.bg_filter_inactive);
        btnMonth.setTextColor("month".equals(currentPeriod) ? activeTextColor : inactiveTextColor);

        btnAll.setBackgroundResource("all".equals(currentPeriod) ? R.drawable.bg_filter_active : R.drawable.bg_filter_inactive);
        btnAll.setTextColor("all".equals(currentPeriod) ? activeTextColor : inactiveTextColor);
    }

    private void updateMethodButtonStyles() {
        Context ctx = getContext(); if (ctx == null) return;
        // If any method button is missing, all of them are left unstyled rather than styled only
        // partly.
        if (btnMethodAll == null || btnMethodCash == null || btnMethodTransfer == null) return;
        int activeTextColor = ContextCompat.getColor(ctx, R.color.text_light);
        int inactiveTextColor = ContextCompat.getColor(ctx, R.color.text_primary);

        btnMethodAll.setBackgroundResource("all".equals(currentMethod) ? R.drawable.bg_filter_active : R.drawable.bg_filter_inactive);
        btnMethodAll.setTextColor("all".equals(currentMethod) ? activeTextColor : inactiveTextColor);

        btnMethodCash.setBackgroundResource("cash".equals(currentMethod) ? R.drawable.bg_filter_active : R.drawable.bg_filter_inactive);
        btnMethodCash.setTextColor("cash".equals(currentMethod) ? activeTextColor : inactiveTextColor);

        btnMethodTransfer.setBackgroundResource("bank_transfer".equals(currentMethod) ? R.drawable.bg_filter_active : R.drawable.bg_filter_inactive);
        btnMethodTransfer.setTextColor("bank_transfer".equals(currentMethod) ? activeTextColor : inactiveTextColor);
    }

    /** Lọc cache theo currentMethod, render & tính tổng tiền đúng phương thức đang chọn. */
    private void applyFilterAndRender() {
        // Example: allBills holds two cash bills whose getAmountForFilter("cash") is 50,000 and
        // 20,000, plus one transfer bill. With "cash" selected, filtered has 2 bills and total is
        // 70,000.
        List<BillHistoryItem> filtered = new ArrayList<>();
        long total = 0;
        for (BillHistoryItem b : allBills) {
            // Null entries are skipped, so they are neither shown nor counted in the total or the
            // order count.
            if (b == null) continue;
            boolean pass;
            if ("cash".equals(currentMethod)) pass = b.isCash();
            else if ("bank_transfer".equals(currentMethod)) pass = b.isBankTransfer();
            else pass = true;
            if (!pass) continue;
            filtered.add(b);
            // Each bill's contribution comes from getAmountForFilter with the current method, so
            // the same bill can add a different amount under "all" than under a single method. The
            // sum is kept in a long.
            total += b.getAmountForFilter(currentMethod);
        }

        adapter.setBills(filtered);

        // The summary joins a method-specific prefix, the formatted total and the number of shown
        // bills in parentheses.
        if (tvRevenueSummary != null) {
            String prefix;
            if ("cash".equals(currentMethod)) prefix = "\uD83D\uDCB5 Ti\u1EC1n m\u1EB7t: ";
            else if ("bank_transfer".equals(currentMethod)) prefix = "\uD83D\uDCB3 Chuy\u1EC3n kho\u1EA3n: ";
            else prefix = "\uD83D\uDCB0 \u0110\u00E3 thu: ";
            tvRevenueSummary.setText(prefix + PrintFormatter.formatMoney(total)
                    + " (" + filtered.size() + " \u0111\u01A1n)");
        }

        if (filtered.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            rvBills.setVisibility(View.GONE);
            // A non-empty cache with an empty result means the method filter removed every bill,
            // so the message names the selected method: the cash label for "cash", the transfer
            // label otherwise. An empty cache means the period itself had no bills.
            if (!allBills.isEmpty()) {
                tvEmpty.setText("Kh\u00F4ng c\u00F3 h\u00F3a \u0111\u01A1n n\u00E0o d\u00F9ng h\u00ECnh th\u1EE9c "
                        + ("cash".equals(currentMethod) ? "Ti\u1EC1n m\u1EB7t" : "Chuy\u1EC3n kho\u1EA3n"));
            } else {
                tvEmpty.setText("Ch\u01B0a c\u00F3 h\u00F3a \u0111\u01A1n n\u00E0o trong kho\u1EA3ng th\u1EDDi gian n\u00E0y");
            }
        } else {
            tvEmpty.setVisibility(View.GONE);
            rvBills.setVisibility(View.VISIBLE);
        }
    }

    public void loadBills() {
        // Both callbacks clear the spinner, so the current period's request ends with it off.
        swipeRefresh.setRefreshing(true);

        // The period is captured at request time so the callback can compare it with
        // currentPeriod. Example: tapping week and then month quickly means week's answer arrives
        // while currentPeriod is "month", and that answer is discarded.
        final String period = currentPeriod;
        SytaRexApp.get().getApiClient().getBills(period, new ApiClient.ApiCallback<List<BillHistoryItem>>() {
            @Override
            public void onSuccess(List<BillHistoryItem> data) {
                // An answer for a period the user has since left is dropped; the request for the
                // current period clears the spinner.
                if (!period.equals(currentPeriod)) return;
                swipeRefresh.setRefreshing(false);
                // The cache is cleared before copying, so a null response leaves it empty and the
                // empty-period message is shown.
                allBills.clear();
                if (data != null) allBills.addAll(data);
                applyFilterAndRender();

                // Also update unpaid tables tracking
                loadUnpaidTablesSummary();
            }

            @Override
            public void onError(String message) {
                swipeRefresh.setRefreshing(false);
                // The spinner is stopped before the isAdded check. The toast then runs only while
                // a context is attached.
                if (!isAdded()) return;
                Toast.makeText(getContext(), "L\u1ED7i t\u1EA3i l\u1ECBch s\u1EED bill: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadUnpaidTablesSummary() {
        // If the layout has no unpaid label, no tables request is made at all.
        if (tvUnpaidSummary == null) return;
        SytaRexApp.get().getApiClient().getTablesStatus(new ApiClient.ApiCallback<List<Table>>() {
            @Override
            public void onSuccess(List<Table> tables) {
                if (tables == null) return;
                int unpaidCount = 0;
                long totalUnpaid = 0;
                for (Table t : tables) {
                    // Only tables with number above 0 and isActive() count; their getTotal()
                    // values are summed. Example: table 0 active, table 3 active with 120,000,
                    // table 5 inactive gives a count of 1 and 120,000.
                    if (t != null && t.number > 0 && t.isActive()) {
                        unpaidCount++;
                        totalUnpaid += t.getTotal();
                    }
                }
                // Any counted table switches the label to the amber warning style with count and
                // amount; otherwise it shows the green all-paid style.
                if (unpaidCount > 0) {
                    tvUnpaidSummary.setBackgroundResource(R.drawable.bg_badge_warning);
                    tvUnpaidSummary.setTextColor(0xFFD97706);
                    tvUnpaidSummary.setText("\u26A0\uFE0F C\u00F2n " + unpaidCount + " b\u00E0n ch\u01B0a TT: " + PrintFormatter.formatMoney(totalUnpaid));
                } else {
                    tvUnpaidSummary.setBackgroundResource(R.drawable.bg_balance_success);
                    tvUnpaidSummary.setTextColor(0xFF047857);
                    tvUnpaidSummary.setText("\uD83D\uDFE2 T\u1EA5t c\u1EA3 b\u00E0n \u0111\u00E3 thanh to\u00E1n");
                }
            }

            // On error the label keeps whatever text and style it last had.
            @Override
            public void onError(String message) {
                // Silently fail
            }
        });
    }

    /**
     * After the dialog reports a change, this list is reloaded and, when the host is MainActivity,
     * its admin tables are refreshed too.
     */
    private void onBillClicked(BillHistoryItem bill) {
        // Mở dialog chi tiết
        new BillHistoryDetailDialog(requireContext(), bill, () -> {
            loadBills();
            // Refresh adminTables if MainActivity
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).refreshAdminTables();
            }
        }).show();
    }
}
