/*
 * Runs the end-of-shift cash closing screen. onCreate binds the views, wires the listeners and
 * calls loadPreview. Each preview that loads is stored in currentPreview and written to the views
 * by bindPreviewData. A shift change in the radio group finds that shift's config in the stored
 * preview and loads it again. Typing in either cash field recomputes the drawer difference. Submit
 * first shows a confirmation alert, then executeClosing sends the closing through ApiClient,
 * starts a print and dismisses the dialog. selectedShiftId, selectedShiftName, currentPreview and
 * bindingPreview are shared across these steps.
 */
package com.sytarex.pos.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.R;
import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.model.ShiftClosing;
import com.sytarex.pos.model.ShiftClosingPreview;
import com.sytarex.pos.printer.NetworkPrinter;
import com.sytarex.pos.printer.PrintFormatter;

public class ShiftClosingDialog extends AppCompatDialog {

    private final ApiClient apiClient;

    private RadioGroup rgShiftSelect;
    private RadioButton rbMorning, rbEvening;
    private TextView tvTimeWindow;
    private TextView tvTotalRevenue, tvCashAmount, tvTransferAmount;
    private TextView tvDineInSummary, tvTakeawaySummary, tvTotalOrders;
    private TextView tvUnpaidTables;
    private EditText etInitialCash;
    private TextView tvCashCollected, tvExpectedCash;
    private EditText etActualCash;
    private TextView tvCashDiff;
    private EditText etNote;
    private Button btnCancel, btnSubmit;
    private ImageButton btnClose;

    /**
     * Null on the first load, so getShiftClosingPreview is first asked with no id. bindPreviewData
     * then takes data.shift.id when the response carries a shift. The same value is later sent on
     * submit, still null if no shift was ever resolved.
     */
    private Integer selectedShiftId = null;
    /**
     * Sent with the submit and shown in the confirmation. A preview's data.shift.name or a matched
     * config name replaces this default.
     */
    private String selectedShiftName = "Ca sáng";
    /**
     * Last preview that loaded. updateCashDiff and confirmAndSubmitClosing return at once while it
     * is null, so nothing can be submitted before the first load succeeds.
     */
    private ShiftClosingPreview currentPreview;
    /** Set while bindPreviewData checks the server's shift, so the radio listener leaves it. */
    private boolean bindingPreview = false;

    public ShiftClosingDialog(Context context) {
        // The context must be resolved before super runs, which is why resolveActivityContext is
        // static.
        super(resolveActivityContext(context));
        this.apiClient = SytaRexApp.get().getApiClient();
    }

    // Unwraps ContextWrapper chains to find the hosting Activity, falling back to the given context
    private static Context resolveActivityContext(Context context) {
        if (context == null) {
            return SytaRexApp.get();
        }
        if (context instanceof Activity) {
            return context;
        }
        Context curr = context;
        while (curr instanceof ContextWrapper) {
            if (curr instanceof Activity) {
                return curr;
            }
            curr = ((ContextWrapper) curr).getBaseContext();
        }
        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getWindow can be null. When a window exists, the hidden soft-input state keeps the
        // keyboard closed when the dialog opens.
        if (getWindow() != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        setContentView(R.layout.dialog_shift_closing);

        rgShiftSelect = findViewById(R.id.rgShiftSelect);
        rbMorning = findViewById(R.id.rbShiftMorning);
        rbEvening = findViewById(R.id.rbShiftEvening);
        tvTimeWindow = findViewById(R.id.tvShiftTimeWindow);

        tvTotalRevenue = findViewById(R.id.tvShiftTotalRevenue);
        tvCashAmount = findViewById(R.id.tvShiftCashAmount);
        tvTransferAmount = findViewById(R.id.tvShiftTransferAmount);

        tvDineInSummary = findViewById(R.id.tvShiftDineInSummary);
        tvTakeawaySummary = findViewById(R.id.tvShiftTakeawaySummary);
        tvTotalOrders = findViewById(R.id.tvShiftTotalOrders);
        tvUnpaidTables = findViewById(R.id.tvShiftUnpaidTables);
        etInitialCash = findViewById(R.id.etShiftInitialCash);
        tvCashCollected = findViewById(R.id.tvShiftCashCollected);
        tvExpectedCash = findViewById(R.id.tvShiftExpectedCash);
        etActualCash = findViewById(R.id.etShiftActualCash);
        tvCashDiff = findViewById(R.id.tvShiftCashDiff);
        etNote = findViewById(R.id.etShiftNote);

        btnCancel = findViewById(R.id.btnShiftClosingCancel);
        btnSubmit = findViewById(R.id.btnShiftClosingSubmit);
        btnClose = findViewById(R.id.btnShiftClosingClose);

        Button btnOpenShiftHistory = findViewById(R.id.btnOpenShiftHistory);

        // Clearing focus on all three inputs stops the keyboard and cursor from landing in a field
        // on open.
        if (etInitialCash != null) etInitialCash.clearFocus();
        if (etActualCash != null) etActualCash.clearFocus();
        if (etNote != null) etNote.clearFocus();

        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dismiss());
        }

        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> dismiss());
        }

        if (btnOpenShiftHistory != null) {
            btnOpenShiftHistory.setOnClickListener(v -> {
                // This dialog is dismissed first, and the history dialog is then built from its
                // context.
                dismiss();
                new ShiftClosingHistoryDialog(getContext()).show();
            });
        }

        if (rgShiftSelect != null) {
            // The user's pick re-picks the shift id and name from the loaded preview's configs and
            // reloads the figures for that shift. A check made by bindPreviewData keeps the id and
            // name taken from data.shift.
            rgShiftSelect.setOnCheckedChangeListener((group, checkedId) -> {
                // bindPreviewData checks a radio button itself. Without this guard, that check
                // would replace the id taken from data.shift with a config lookup and call
                // loadPreview again, which binds and checks again, so each load would start
                // another.
                if (bindingPreview) return;
                if (checkedId == R.id.rbShiftEvening) {
                    selectedShiftName = "Ca tối";
                    // If no config name matches, or no preview is loaded yet, selectedShiftId
                    // keeps its old value. The reload then asks for that same shift, while the
                    // name stays the literal set just above.
                    findShiftConfigByName("tối");
                } else {
                    selectedShiftName = "Ca sáng";
                    findShiftConfigByName("sáng");
                }
                loadPreview();
            });
        }

        if (etInitialCash != null) {
            etInitialCash.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs on every keystroke, and also when bindPreviewData sets the text with
                    // setText.
                    updateCashDiff();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        if (etActualCash != null) {
            etActualCash.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateCashDiff();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        if (btnSubmit != null) {
            btnSubmit.setOnClickListener(v -> confirmAndSubmitClosing());
        }

        // First load. selectedShiftId is still null here.
        loadPreview();
    }

    /**
     * Takes the first config whose name contains nameMatch, ignoring case, and copies both its id
     * and its name. With no match, both fields stay as they were.
     */
    private void findShiftConfigByName(String nameMatch) {
        if (currentPreview == null || currentPreview.shifts == null)
            return;
        for (ShiftClosing.ShiftConfig config : currentPreview.shifts) {
            if (config.name != null && config.name.toLowerCase().contains(nameMatch.toLowerCase())) {
                selectedShiftId = config.id;
                selectedShiftName = config.name;
                break;
            }
        }
    }

    private void loadPreview() {
        // Placeholder text that stays until a callback replaces it with the time window or the
        // error.
        if (tvTimeWindow != null) {
            tvTimeWindow.setText("Đang tải dữ liệu ca làm việc...");
        }

        apiClient.getShiftClosingPreview(selectedShiftId, new ApiClient.ApiCallback<ShiftClosingPreview>() {
            @Override
            public void onSuccess(ShiftClosingPreview data) {
                // Stored before binding because the updateCashDiff call inside bindPreviewData
                // reads currentPreview.cashAmount.
                currentPreview = data;
                bindPreviewData(data);
            }

            @Override
            public void onError(String message) {
                if (tvTimeWindow != null) {
                    tvTimeWindow.setText("Lỗi: " + message);
                }
                Toast.makeText(getContext(), "Không thể tải số liệu ca: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void bindPreviewData(ShiftClosingPreview data) {
        if (data == null)
            return;

        if (data.shift != null) {
            selectedShiftId = data.shift.id;
            selectedShiftName = data.shift.name;

            // The flag is raised only around the setChecked calls. A shift name containing "tối"
            // or "chiều" checks evening. Any other name checks morning, and so does a null name.
            bindingPreview = true;
            if (data.shift.name != null && (data.shift.name.toLowerCase().contains("tối")
                    || data.shift.name.toLowerCase().contains("chiều"))) {
                if (rbEvening != null)
                    rbEvening.setChecked(true);
            } else {
                if (rbMorning != null)
                    rbMorning.setChecked(true);
            }
            bindingPreview = false;
        }

        String startTime = (data.startTime != null) ? data.startTime : "";
        // The end of the window prefers nowVn over endTime. It is empty when both are null.
        String endTime = (data.nowVn != null) ? data.nowVn : ((data.endTime != null) ? data.endTime : "");
        if (tvTimeWindow != null) {
            tvTimeWindow.setText("📅 Ngày: " + (data.workDate != null ? data.workDate : "") +
                    " | Mốc tính: " + startTime + " -> " + endTime);
        }

        if (tvTotalRevenue != null)
            tvTotalRevenue.setText(PrintFormatter.formatMoney(data.totalRevenue));
        if (tvCashAmount != null)
            tvCashAmount.setText(PrintFormatter.formatMoney(data.cashAmount));
        if (tvTransferAmount != null)
            tvTransferAmount.setText(PrintFormatter.formatMoney(data.transferAmount));

        if (tvDineInSummary != null)
            tvDineInSummary.setText(data.dineInOrders + " đơn (" + PrintFormatter.formatMoney(data.dineInRevenue) + ")");
        if (tvTakeawaySummary != null)
            tvTakeawaySummary.setText(
                    data.takeawayOrders + " đơn (" + PrintFormatter.formatMoney(data.takeawayRevenue) + ")");
        if (tvTotalOrders != null)
            tvTotalOrders.setText(data.totalOrders + " đơn");

        if (tvUnpaidTables != null) {
            // Writes one line per unpaid table. When tableLabel is null, the label falls back to
            // "Bàn " plus the table number. The area is added only when it is non-empty. For
            // example, number 5 in area "Tầng 1" reads "• Bàn 5 (Tầng 1): " followed by its
            // formatted total. A handover note follows the list, in amber. An empty or null list
            // shows the all-paid line in green.
            if (data.unpaidTables != null && !data.unpaidTables.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (ShiftClosing.UnpaidTable t : data.unpaidTables) {
                    sb.append("• ");
                    String label = t.tableLabel != null ? t.tableLabel : ("Bàn " + t.tableNumber);
                    sb.append(label);
                    if (t.areaName != null && !t.areaName.isEmpty()) {
                        sb.append(" (").append(t.areaName).append(")");
                    }
                    sb.append(": ").append(PrintFormatter.formatMoney(t.currentTotal)).append("\n");
                }
                sb.append("=> Ca sau sẽ tiếp nhận phục vụ và thanh toán các bàn trên.");
                tvUnpaidTables.setText(sb.toString().trim());
                tvUnpaidTables.setTextColor(0xFFB45309);
            } else {
                tvUnpaidTables.setText("• Không có bàn nào đang ăn dở (Đã thanh toán hết 100%).");
                tvUnpaidTables.setTextColor(0xFF16A34A);
            }
        }

        if (etInitialCash != null) {
            // Replaces whatever opening cash was typed on every successful load, including after a
            // shift switch. The text watcher then fires.
            etInitialCash.setText(String.valueOf(data.initialCash));
        }

        if (tvCashCollected != null)
            tvCashCollected.setText("+" + PrintFormatter.formatMoney(data.cashAmount));

        // Expected drawer is opening cash plus cash taken in the shift. For example, 500000 +
        // 1200000 = 1700000.
        long expectedCash = data.initialCash + data.cashAmount;
        if (tvExpectedCash != null)
            tvExpectedCash.setText(PrintFormatter.formatMoney(expectedCash));

        if (etActualCash != null) {
            String currentActual = etActualCash.getText().toString().trim();
            // Actual cash is prefilled only when the field is empty and the expected amount is
            // positive, so a count already typed survives reloads.
            if (currentActual.isEmpty() && expectedCash > 0) {
                etActualCash.setText(String.valueOf(expectedCash));
                etActualCash.clearFocus();
            }
        }

        updateCashDiff();
    }

    /**
     * Uses the opening cash as typed in the field, not data.initialCash, so edits count. Text that
     * Long.parseLong rejects, such as a non-number or a value beyond the long range, counts as 0.
     * For example, opening 500000, shift cash 1200000 and counted 1650000 give expected 1700000
     * and diff -50000, shown in red as missing.
     */
    private void updateCashDiff() {
        if (currentPreview == null || tvCashDiff == null)
            return;

        long initCash = 0;
        try {
            String str = (etInitialCash != null) ? etInitialCash.getText().toString().trim() : "";
            if (!str.isEmpty()) {
                initCash = Long.parseLong(str);
            }
        } catch (Exception e) {
            initCash = 0;
        }

        long expected = initCash + currentPreview.cashAmount;
        if (tvExpectedCash != null)
            tvExpectedCash.setText(PrintFormatter.formatMoney(expected));

        long actual = 0;
        try {
            String str = etActualCash != null ? etActualCash.getText().toString().trim() : "";
            if (!str.isEmpty()) {
                actual = Long.parseLong(str);
            }
        } catch (Exception e) {
            actual = 0;
        }

        long diff = actual - expected;
        // The sign of the diff picks the message and colour: zero is green, a surplus is blue with
        // an explicit plus, a shortfall is red.
        if (diff == 0) {
            tvCashDiff.setText("Chênh lệch két: 0đ (Khớp hoàn toàn)");
            tvCashDiff.setTextColor(0xFF16A34A);
        } else if (diff > 0) {
            tvCashDiff.setText("Chênh lệch két: +" + PrintFormatter.formatMoney(diff) + " (Thừa tiền)");
            tvCashDiff.setTextColor(0xFF2563EB);
        } else {
            tvCashDiff.setText("Chênh lệch két: " + PrintFormatter.formatMoney(diff) + " (Thiếu tiền)");
            tvCashDiff.setTextColor(0xFFDC2626);
        }
    }

    private void confirmAndSubmitClosing() {
        // Nothing happens until a preview has loaded.
        if (currentPreview == null)
            return;

        long initCash = 0;
        try {
            String str = (etInitialCash != null) ? etInitialCash.getText().toString().trim() : "";
            if (!str.isEmpty()) {
                initCash = Long.parseLong(str);
            }
        } catch (Exception e) {
            initCash = 0;
        }

        // Recomputed from the field with the same parse rules as updateCashDiff, so the alert
        // matches what the dialog shows.
        long expected = initCash + currentPreview.cashAmount;

        // The alert is built on the resolved Activity context. The positive button runs
        // executeClosing. The negative button only closes the alert and leaves this dialog open
        // for corrections.
        Context activityContext = resolveActivityContext(getContext());
        new AlertDialog.Builder(activityContext)
                .setTitle("Xác nhận Chốt ca & In phiếu")
                .setMessage("Bạn chắc chắn muốn chốt " + selectedShiftName + "?\n\n" +
                        "Tổng doanh thu: " + PrintFormatter.formatMoney(currentPreview.totalRevenue) + "\n" +
                        "• Số dư đầu ca: " + PrintFormatter.formatMoney(initCash) + "\n" +
                        "• Thu tiền mặt trong ca: " + PrintFormatter.formatMoney(currentPreview.cashAmount) + "\n" +
                        "• Tổng kết lý thuyết: " + PrintFormatter.formatMoney(expected) + "\n" +
                        "• Chuyển khoản: " + PrintFormatter.formatMoney(currentPreview.transferAmount) + "\n\n" +
                        "Máy in SUNMI T2 sẽ in Phiếu Bàn Giao & Kết Ca ra giấy.")
                .setPositiveButton("Chốt ca & In", (dialog, which) -> executeClosing())
                .setNegativeButton("Kiểm tra lại", null)
                .show();
    }

    private void executeClosing() {
        // Disabled so the closing cannot be sent twice while the request is pending. Only the
        // error callback enables it again. On success the dialog is dismissed.
        if (btnSubmit != null)
            btnSubmit.setEnabled(false);

        long initCash = 0;
        try {
            String str = (etInitialCash != null) ? etInitialCash.getText().toString().trim() : "";
            if (!str.isEmpty()) {
                initCash = Long.parseLong(str);
            }
        } catch (Exception e) {
            initCash = 0;
        }

        // An empty or unparsable count is sent as 0. The amount prefilled by bindPreviewData
        // avoids that in the usual case.
        long actualCash = 0L;
        try {
            String str = etActualCash != null ? etActualCash.getText().toString().trim() : "";
            if (!str.isEmpty()) {
                actualCash = Long.parseLong(str);
            }
        } catch (Exception e) {
            actualCash = 0L;
        }

        String note = etNote != null ? etNote.getText().toString().trim() : "";

        // Sends the possibly null shift id and the name chosen earlier. The actual and opening
        // cash are read from the fields at this moment, not from the preview.
        apiClient.submitShiftClosing(selectedShiftId, selectedShiftName, actualCash, initCash, note,
                new ApiClient.ApiCallback<ShiftClosing>() {
                    @Override
                    public void onSuccess(ShiftClosing saved) {
                        // The print is only started here. The success toast and dismiss run right
                        // after without waiting for the printer, so a print failure shows its
                        // toast later and does not undo the saved closing.
                        SytaRexApp.get().getPrinterManager().printShiftClosing(saved,
                                new NetworkPrinter.PrintCallback() {
                                    @Override
                                    public void onSuccess() {
                                        Toast.makeText(getContext(), "🖨️ Đã in Phiếu Kết Ca thành công!",
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onError(String err) {
                                        Toast.makeText(getContext(), "Chốt ca thành công, lỗi in: " + err,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });

                        Toast.makeText(getContext(), "✅ Chốt " + saved.shiftName + " thành công!",
                                Toast.LENGTH_SHORT).show();
                        dismiss();
                    }

                    @Override
                    public void onError(String message) {
                        if (btnSubmit != null)
                            btnSubmit.setEnabled(true);
                        Toast.makeText(getContext(), "Lỗi khi chốt ca: " + message, Toast.LENGTH_LONG).show();
                    }
                });
    }
}
