/*
 * Shows one paid bill in a dialog. It fills the header from a history item when one is given, then
 * fetches the full bill detail by session id and overwrites title, times, payment method, items,
 * discount and total from the response. The fetched detail is kept in currentDetail; edit and
 * reprint need it and only show a waiting toast until the fetch succeeds. Editing replaces
 * currentDetail, syncs the history item's payment fields and redraws, while reopening asks for
 * confirmation, calls the API and closes the dialog; both report through the same listener
 * callback.
 */
package com.sytarex.pos.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.R;
import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.model.BillHistoryItem;
import com.sytarex.pos.model.PaymentItem;
import com.sytarex.pos.model.Table;
import com.sytarex.pos.model.TableDetailResponse;
import com.sytarex.pos.printer.NetworkPrinter;
import com.sytarex.pos.printer.PrintFormatter;
import com.sytarex.pos.printer.PrinterManager;
import com.sytarex.pos.ui.adapter.TableDetailOrderAdapter;

/**
 * Dialog chi tiết 1 bill lịch sử — load bill detail, render items,
 * cho phép sửa, in lại hoặc mở lại bill đã thanh toán.
 */
public class BillHistoryDetailDialog extends AppCompatDialog {

    /**
     * Key for the detail fetch, the edit dialog and the reopen call; taken from item.id in the
     * first constructor.
     */
    private final String sessionId;
    /**
     * Null when built from a bare session id; otherwise it pre-fills the header, serves as a
     * payment-method fallback and is changed in place after an edit.
     */
    private final BillHistoryItem historyItem;
    private final OnBillActionListener listener;

    private TableDetailOrderAdapter adapter;
    /**
     * Null until loadBillDetail succeeds; openEditBill and reprintBill check it before doing
     * anything.
     */
    private TableDetailResponse currentDetail;

    private TextView tvTitle, tvTimeIn, tvTimePaid, tvMethod, tvDiscount, tvTotal;
    private RecyclerView rvItems;
    private ImageButton btnClose;
    private Button btnReopen, btnReprint, btnEdit;
    private LinearLayout layoutDiscountRow;

    /**
     * Called after a successful reopen and also after an edit is saved, so the parent reloads its
     * list in both cases.
     */
    public interface OnBillActionListener {
        void onBillReopened();
    }
    /**
     * Walks the ContextWrapper chain to reach the hosting Activity, so the finishing and destroyed
     * checks in show() can apply. A null context gives the application context, and a chain with
     * no Activity returns the context unchanged.
     */
    private static Context resolveActivityContext(Context ctx) {
        if (ctx == null) return SytaRexApp.get();
        if (ctx instanceof Activity) return ctx;
        Context c = ctx;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return ctx;
    }

    public BillHistoryDetailDialog(Context context, BillHistoryItem item, OnBillActionListener listener) {
        super(resolveActivityContext(context), R.style.AppDialogTheme);
        this.historyItem = item;
        this.sessionId = item.id;
        this.listener = listener;
    }

    /**
     * With no history item the header keeps the layout's own text until the fetch fills it in.
     */
    public BillHistoryDetailDialog(Context context, String sessionId, OnBillActionListener listener) {
        super(resolveActivityContext(context), R.style.AppDialogTheme);
        this.historyItem = null;
        this.sessionId = sessionId;
        this.listener = listener;
    }

    @Override
    public void show() {
        // Any Throwable from showing is logged and swallowed, so callers never see a failed show.
        try {
            Context ctx = getContext();
            if (ctx instanceof Activity) {
                Activity act = (Activity) ctx;
                // A window cannot be shown on an Activity that is closing, so the dialog simply
                // stays hidden.
                if (act.isFinishing()) return;
                if (act.isDestroyed()) return;
            }
            super.show();
        } catch (Throwable t) {
            Log.e("BillHistoryDialog", "Safe catch showing dialog", t);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bill_history_detail);

        tvTitle = findViewById(R.id.tvHistDetailTitle);
        btnClose = findViewById(R.id.btnHistDetailClose);
        tvTimeIn = findViewById(R.id.tvHistDetailTimeIn);
        tvTimePaid = findViewById(R.id.tvHistDetailTimePaid);
        tvMethod = findViewById(R.id.tvHistDetailMethod);
        rvItems = findViewById(R.id.rvHistDetailItems);
        layoutDiscountRow = findViewById(R.id.layoutHistDiscountRow);
        tvDiscount = findViewById(R.id.tvHistDetailDiscount);
        tvTotal = findViewById(R.id.tvHistDetailTotal);
        btnReopen = findViewById(R.id.btnHistReopen);
        btnEdit = findViewById(R.id.btnHistEdit);
        btnReprint = findViewById(R.id.btnHistReprint);

        rvItems.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TableDetailOrderAdapter(getContext());
        rvItems.setAdapter(adapter);

        // Pre-fills the header so something is visible before the network response; displayDetail
        // later overwrites these fields.
        if (historyItem != null) {
            tvTitle.setText("Hóa đơn " + historyItem.getTableDisplay());
            tvTimeIn.setText("📅 Vào bàn: " + PrintFormatter.formatVnDateTime(historyItem.createdAt));
            tvTimePaid.setText("💰 Thanh toán: " + (historyItem.paidAt != null ? PrintFormatter.formatVnDateTime(historyItem.paidAt) : "--"));
            tvMethod.setText("💳 Hình thức: " + historyItem.getPaymentMethodDisplay());
            tvTotal.setText(PrintFormatter.formatMoney(historyItem.total));
        }

        btnClose.setOnClickListener(v -> dismiss());
        btnEdit.setOnClickListener(v -> openEditBill());
        btnReprint.setOnClickListener(v -> reprintBill());
        btnReopen.setOnClickListener(v -> confirmReopenBill());

        // Buttons are already wired when the fetch starts, which is why edit and reprint guard
        // against a null currentDetail.
        loadBillDetail();
    }

    private void openEditBill() {
        if (currentDetail == null) {
            Toast.makeText(getContext(), "Đang tải dữ liệu bill, vui lòng đợi...", Toast.LENGTH_SHORT).show();
            return;
        }
        BillEditDialog dialog = new BillEditDialog(getContext(), sessionId, currentDetail, historyItem, updatedDetail -> {
            currentDetail = updatedDetail;
            if (historyItem != null && updatedDetail != null) {
                // Prefers the raw payment method from the edited detail and falls back to its
                // display label, so the history row never gets a null method from an edit.
                historyItem.paymentMethod = updatedDetail.paymentMethod != null ? updatedDetail.paymentMethod : updatedDetail.getPaymentMethodDisplay();
                historyItem.payments = updatedDetail.payments;
            }
            displayDetail(updatedDetail);
            // Reuses the reopen callback only to make the parent refresh after an edit.
            if (listener != null) listener.onBillReopened(); // notify parent to refresh
        });
        dialog.show();
    }

    private void loadBillDetail() {
        SytaRexApp.get().getApiClient().getBillDetail(sessionId,
            new ApiClient.ApiCallback<TableDetailResponse>() {
                @Override
                public void onSuccess(TableDetailResponse data) {
                    // Stored before rendering so that edit and reprint work as soon as the data is
                    // shown.
                    currentDetail = data;
                    displayDetail(data);
                }
                @Override
                public void onError(String message) {
                    // There is no retry; currentDetail stays null, and edit and reprint keep
                    // showing the waiting toast.
                    Toast.makeText(getContext(), "Lỗi tải chi tiết bill: " + message, Toast.LENGTH_SHORT).show();
                }
            });
    }

    private void displayDetail(TableDetailResponse detail) {
        if (detail == null) return;
        // Title: specific table label
        if (detail.tableLabel != null && !detail.tableLabel.isEmpty()) {
            // Area comes from detail.areaName (trimmed), else from the nested table, else empty.
            String areaName = detail.areaName != null ? detail.areaName.trim() : (detail.table != null ? detail.table.areaName : "");
            String baseTitle = "Hóa đơn " + Table.formatTableTitle(detail.tableLabel);
            String finalTitle = baseTitle;
            
            // The suffix is skipped when the title already contains the area name, ignoring case.
            // For example, area "vip" adds nothing to a title already holding "VIP", and takeaway
            // bills never get a suffix.
            if (areaName != null && !areaName.trim().isEmpty() && !baseTitle.toLowerCase().contains(areaName.toLowerCase())) {
                if (!detail.isTakeaway) {
                    finalTitle += " (" + areaName.trim() + ")";
                }
            }
            tvTitle.setText(finalTitle);
        }

        // Times
        if (detail.session != null) {
            // Times are only overwritten when present, so pre-filled history values survive
            // missing session fields.
            if (detail.session.createdAt != null) {
                tvTimeIn.setText("📅 Vào bàn: " + PrintFormatter.formatVnDateTime(detail.session.createdAt));
            }
            if (detail.session.paidAt != null) {
                tvTimePaid.setText("💰 Thanh toán: " + PrintFormatter.formatVnDateTime(detail.session.paidAt));
            }
        }

        // Payment Method (support Hỗn hợp)
        String methodText = detail.getPaymentMethodDisplay();
        // Build from payments array if available (hỗn hợp breakdown)
        if (detail.payments != null && !detail.payments.isEmpty()) {
            // Builds a mixed-payment line. Cash 100000 plus transfer 50000 gives "label (money) +
            // label (money)". Null entries and amounts of zero or less are skipped, and if all are
            // skipped the display label from getPaymentMethodDisplay is kept.
            StringBuilder sb = new StringBuilder();
            for (PaymentItem item : detail.payments) {
                if (item != null && item.amount > 0) {
                    if (sb.length() > 0) sb.append(" + ");
                    sb.append(PaymentItem.getMethodLabel(item.method));
                    sb.append(" (").append(PrintFormatter.formatMoney(item.amount)).append(")");
                }
            }
            // The history item's method is used only when the detail has no payments and reports
            // the undetermined label.
            if (sb.length() > 0) methodText = sb.toString();
        } else if ("Chưa xác định".equals(methodText) && historyItem != null) {
            methodText = historyItem.getPaymentMethodDisplay();
        }
        
        tvMethod.setText("💳 Hình thức: " + methodText);

        // Items
        if (detail.items != null) {
            // A null item list leaves the adapter's previous rows in place.
            adapter.setItems(detail.items);
        }

        // Discount
        long discount = detail.getEffectiveDiscount();
        // The discount row is shown only for a positive effective discount; zero or negative hides
        // it entirely.
        if (discount > 0) {
            layoutDiscountRow.setVisibility(View.VISIBLE);
            tvDiscount.setText("-" + PrintFormatter.formatMoney(discount));
        } else {
            layoutDiscountRow.setVisibility(View.GONE);
        }

        // Total
        tvTotal.setText(PrintFormatter.formatMoney(detail.getTotal()));
    }

    private void reprintBill() {
        if (currentDetail == null) {
            Toast.makeText(getContext(), "Đang tải dữ liệu bill, vui lòng đợi...", Toast.LENGTH_SHORT).show();
            return;
        }
        
        PrinterManager printerManager = SytaRexApp.get().getPrinterManager();
        String methodText = currentDetail != null ? currentDetail.getPaymentMethodDisplay() : (historyItem != null ? historyItem.getPaymentMethodDisplay() : "Đã thanh toán");
        
        // Prints the currently held detail, including any edits made in this dialog; results
        // arrive through the print callback as toasts.
        printerManager.printBill(currentDetail, methodText, new NetworkPrinter.PrintCallback() {
            @Override
            public void onSuccess() {
                Toast.makeText(getContext(), "In lại hóa đơn thành công!", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onError(String message) {
                Toast.makeText(getContext(), "Lỗi in: " + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void confirmReopenBill() {
        // Reopening changes the table state, so it needs an explicit confirmation; the negative
        // button just closes the alert.
        new AlertDialog.Builder(getContext())
            .setTitle("Mở lại hóa đơn")
            .setMessage("Bạn có chắc chắn muốn mở lại bill này không?\nBàn sẽ được kích hoạt lại trạng thái có khách.")
            .setPositiveButton("Mở lại", (dialog, which) -> reopenBill())
            .setNegativeButton("Hủy", null)
            .show();
    }

    private void reopenBill() {
        // On success the listener is notified before dismiss(), so the parent can refresh; on
        // error the dialog stays open for another attempt.
        SytaRexApp.get().getApiClient().reopenBill(sessionId,
            new ApiClient.ApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    Toast.makeText(getContext(), "Đã mở lại bill thành công!", Toast.LENGTH_SHORT).show();
                    if (listener != null) listener.onBillReopened();
                    dismiss();
                }
                @Override
                public void onError(String message) {
                    Toast.makeText(getContext(), "Lỗi mở lại bill: " + message, Toast.LENGTH_LONG).show();
                }
            });
    }
}
