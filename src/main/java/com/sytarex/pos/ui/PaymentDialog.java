/*
 * Runs the checkout screen for one table or takeaway order. It shows the gross total, applies a
 * discount in VND or percent, and splits the amount due across up to ten payment rows. Each row
 * holds a method, an amount and a reference. The list paymentItems is the model. renderPaymentRows
 * rebuilds the row views from it, and each row's listeners write straight back into its
 * PaymentItem. Every edit funnels into recalculateCheckout, which recomputes the amount due,
 * checks the split's balance, gates the pay buttons and refreshes the cash-change panel.
 * processPayment sends the non-zero rows and the discount to the API client; on success it updates
 * the detail, optionally prints the bill, notifies the listener and closes.
 */
package com.sytarex.pos.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.R;
import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.model.PaymentItem;
import com.sytarex.pos.model.Table;
import com.sytarex.pos.model.TableDetailResponse;
import com.sytarex.pos.printer.NetworkPrinter;
import com.sytarex.pos.printer.PrintFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for settling a bill, built around a TableDetailResponse snapshot; it is created through
 * resolveActivityContext so it gets an Activity window where one can be found.
 */
public class PaymentDialog extends AppCompatDialog {

    /**
     * Callback fired once the API reports the payment succeeded, just before the dialog dismisses
     * itself.
     */
    public interface OnPaymentSuccessListener {
        void onPaymentSuccess();
    }

    /**
     * Parallel to METHOD_NAMES: a spinner position indexes both arrays, so the two must keep the
     * same length and order.
     */
    private static final String[] METHOD_CODES = {"bank_transfer", "cash", "card", "other"};
    private static final String[] METHOD_NAMES = {"Chuyển khoản", "Tiền mặt", "Thẻ", "Khác"};

    /**
     * Zero selects the takeaway title and success message; any other value is shown as a table via
     * Table.formatTableTitle.
     */
    private final int tableNumber;
    /**
     * Passed unchanged to payTable together with billVersion; the four-argument constructor
     * supplies null and 0.
     */
    private final String targetSessionId;
    private final int billVersion;
    private final TableDetailResponse detail;
    private final OnPaymentSuccessListener listener;
    
    private TextView tvTitle;
    private TextView tvGrossTotal;
    private TextView tvDiscountLabel;
    private Button btnDiscountModeVnd;
    private Button btnDiscountModePercent;
    private TextView tvDiscountConverted;
    private Button btnQuickPct5, btnQuickPct10, btnQuickPct15, btnQuickPct20, btnQuickPct50, btnClearDiscount;
    private EditText etDiscount;
    private TextView tvAmountDue;
    private Button btnAddPaymentRow;
    private LinearLayout layoutPaymentRows;
    private TextView tvPaymentBalance;
    private LinearLayout layoutCashCalc;
    private EditText etCashReceived;
    private TextView tvCashChange;
    private Button btnCancel, btnPayOnly, btnPayAndPrint;

    private boolean isPercentDiscount = false;
    /**
     * Amount due after the discount, which the payment rows must sum to exactly before paying is
     * allowed.
     */
    private long currentTotal;
    /**
     * Model for the split rows; the rendered row views keep references to these same objects and
     * their listeners mutate them in place.
     */
    private final List<PaymentItem> paymentItems = new ArrayList<>();
    /**
     * While true, the row listeners ignore callbacks, so text or selection set by the code itself
     * is not read back as a user edit.
     */
    private boolean isRendering = false;
    /** Set while the payment request is pending, so edits do not turn the pay buttons back on. */
    private boolean isPaying = false;

    /**
     * Walks the ContextWrapper chain to find an enclosing Activity. A null context falls back to
     * the application object, and a chain with no Activity returns the context as given.
     */
    private static Context resolveActivityContext(Context ctx) {
        if (ctx == null) {
            return SytaRexApp.get();
        }
        if (ctx instanceof Activity) {
            return ctx;
        }
        Context baseCtx = ctx;
        while (baseCtx instanceof ContextWrapper) {
            if (baseCtx instanceof Activity) {
                return baseCtx;
            }
            baseCtx = ((ContextWrapper) baseCtx).getBaseContext();
        }
        return ctx; // Fallback
    }

    /**
     * Sets currentTotal from the detail's total here; onCreate replaces it with the gross total
     * and recalculates before anything is shown.
     */
    public PaymentDialog(Context context, int tableNumber,
                         String targetSessionId, int billVersion,
                         TableDetailResponse detail, OnPaymentSuccessListener listener) {
        super(resolveActivityContext(context), R.style.AppDialogTheme);
        this.tableNumber = tableNumber;
        this.targetSessionId = targetSessionId;
        this.billVersion = billVersion;
        this.detail = detail;
        this.listener = listener;
        this.currentTotal = detail != null ? detail.getTotal() : 0;
    }

    public PaymentDialog(Context context, int tableNumber, TableDetailResponse detail, OnPaymentSuccessListener listener) {
        this(context, tableNumber, null, 0, detail, listener);
    }

    /**
     * Skips showing when the owning Activity is finishing or destroyed. Any exception thrown by
     * super.show() is logged, and the dialog then simply does not appear.
     */
    @Override
    public void show() {
        try {
            Context ctx = getContext();
            if (ctx instanceof Activity) {
                Activity act = (Activity) ctx;
                if (act.isFinishing()) return;
                if (act.isDestroyed()) return;
            }
            super.show();
        } catch (Throwable t) {
            Log.e("PaymentDialog", "Safe catch showing dialog", t);
        }
    }

    /**
     * Dismisses only if showing and swallows any exception, so it can be called from callbacks
     * that run after the window is gone.
     */
    public void safeDismiss() {
        try {
            if (isShowing()) {
                dismiss();
            }
        } catch (Throwable t) {
            // Silently ignore
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_payment);

        // Immersive flags are applied only when the kiosk preference is on; the keyboard stays
        // hidden until an input is tapped.
        if (getWindow() != null) {
            // Fullscreen immersive mode in kiosk mode
            if (SytaRexApp.get().getPrefs().isKioskMode()) {
                getWindow().getDecorView().setSystemUiVisibility(
                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                                | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            }
            // Keep the soft keyboard hidden when the dialog opens
            getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // tvTitle, layoutPaymentRows, tvPaymentBalance, btnAddPaymentRow and the three action
        // buttons are used without null checks below, so dialog_payment must provide them; the
        // other views are optional.
        tvTitle = findViewById(R.id.tvPaymentTitle);
        tvGrossTotal = findViewById(R.id.tvGrossTotal);
        tvDiscountLabel = findViewById(R.id.tvDiscountLabel);
        btnDiscountModeVnd = findViewById(R.id.btnDiscountModeVnd);
        btnDiscountModePercent = findViewById(R.id.btnDiscountModePercent);
        tvDiscountConverted = findViewById(R.id.tvDiscountConverted);
        btnQuickPct5 = findViewById(R.id.btnQuickPct5);
        btnQuickPct10 = findViewById(R.id.btnQuickPct10);
        btnQuickPct15 = findViewById(R.id.btnQuickPct15);
        btnQuickPct20 = findViewById(R.id.btnQuickPct20);
        btnQuickPct50 = findViewById(R.id.btnQuickPct50);
        btnClearDiscount = findViewById(R.id.btnClearDiscount);
        etDiscount = findViewById(R.id.etPaymentDiscount);
        tvAmountDue = findViewById(R.id.tvPaymentAmountDue);
        btnAddPaymentRow = findViewById(R.id.btnAddPaymentRow);
        layoutPaymentRows = findViewById(R.id.layoutPaymentRows);
        tvPaymentBalance = findViewById(R.id.tvPaymentBalance);
        layoutCashCalc = findViewById(R.id.layoutCashCalc);
        etCashReceived = findViewById(R.id.etCashReceived);
        tvCashChange = findViewById(R.id.tvCashChange);
        btnCancel = findViewById(R.id.btnCancelPayment);
        btnPayOnly = findViewById(R.id.btnPayOnly);
        btnPayAndPrint = findViewById(R.id.btnPayAndPrint);

        if (btnDiscountModeVnd != null) {
            btnDiscountModeVnd.setOnClickListener(v -> setDiscountMode(false));
        }
        if (btnDiscountModePercent != null) {
            btnDiscountModePercent.setOnClickListener(v -> setDiscountMode(true));
        }

        if (btnQuickPct5 != null) btnQuickPct5.setOnClickListener(v -> applyQuickPercent(5));
        if (btnQuickPct10 != null) btnQuickPct10.setOnClickListener(v -> applyQuickPercent(10));
        if (btnQuickPct15 != null) btnQuickPct15.setOnClickListener(v -> applyQuickPercent(15));
        if (btnQuickPct20 != null) btnQuickPct20.setOnClickListener(v -> applyQuickPercent(20));
        if (btnQuickPct50 != null) btnQuickPct50.setOnClickListener(v -> applyQuickPercent(50));
        if (btnClearDiscount != null) btnClearDiscount.setOnClickListener(v -> clearDiscount());

        // Block auto-focus on discount/cash inputs when dialog opens
        if (etDiscount != null) etDiscount.clearFocus();
        if (etCashReceived != null) etCashReceived.clearFocus();

        // Takeaway orders get an optional " #label" suffix only when the detail carries a
        // non-empty tableLabel.
        if (tableNumber == 0) {
            String orderName = detail != null && detail.tableLabel != null && !detail.tableLabel.isEmpty() ? " #" + detail.tableLabel : "";
            tvTitle.setText("Thanh toán Đơn Mang về" + orderName);
        } else {
            // The detail's own areaName wins when non-blank; otherwise the nested table's areaName
            // is used, which may itself be null.
            String areaName = "";
            if (detail != null && detail.areaName != null && !detail.areaName.trim().isEmpty()) {
                areaName = detail.areaName.trim();
            } else if (detail != null && detail.table != null) {
                areaName = detail.table.areaName;
            }

            String baseTitle = "Thanh toán " + Table.formatTableTitle(detail != null ? detail.tableLabel : null, tableNumber);
            // The area is appended in parentheses only if the title does not already contain it,
            // compared case-insensitively, so an area named in the label is not repeated.
            if (areaName != null && !areaName.trim().isEmpty() && !baseTitle.toLowerCase().contains(areaName.toLowerCase())) {
                baseTitle += " (" + areaName.trim() + ")";
            }
            tvTitle.setText(baseTitle);
        }

        // Load gross total
        currentTotal = detail != null ? detail.getGrossTotal() : 0;
        if (tvGrossTotal != null) {
            tvGrossTotal.setText(PrintFormatter.formatMoney(currentTotal));
        }

        // Starts with one bank-transfer row for the whole gross. The rows are rendered before
        // recalculateCheckout(true), because that call writes the synced amount into the first
        // row's EditText, which must already exist.
        paymentItems.clear();
        paymentItems.add(new PaymentItem("bank_transfer", currentTotal, ""));
        renderPaymentRows();
        recalculateCheckout(true);

        // Discount edits resync the amount only while there is exactly one row; with a split, the
        // rows keep their amounts and the balance line shows the gap.
        if (etDiscount != null) {
            etDiscount.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    recalculateCheckout(paymentItems.size() == 1);
                }
            });
        }

        if (etCashReceived != null) {
            etCashReceived.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    calcChange();
                }
            });
        }

        btnAddPaymentRow.setOnClickListener(v -> addPaymentRow());
        btnCancel.setOnClickListener(v -> safeDismiss());
        btnPayOnly.setOnClickListener(v -> processPayment(false));
        btnPayAndPrint.setOnClickListener(v -> processPayment(true));
    }

    /**
     * New rows are prefilled with whatever is still unpaid. For example, due 200000 with one
     * 150000 row gives a new row of 50000. Overpayment gives 0 rather than a negative amount.
     */
    private void addPaymentRow() {
        // Hard cap of ten rows; the add request is refused with a toast.
        if (paymentItems.size() >= 10) {
            Toast.makeText(getContext(), "Tối đa 10 khoản thanh toán", Toast.LENGTH_SHORT).show();
            return;
        }
        long currentPaid = 0;
        for (PaymentItem item : paymentItems) currentPaid += item.amount;
        long remaining = Math.max(0, currentTotal - currentPaid);

        String lastMethod = paymentItems.isEmpty() ? "bank_transfer" : paymentItems.get(paymentItems.size() - 1).method;
        // Alternates methods: after a bank transfer comes cash; after cash, card or other comes
        // bank transfer.
        String nextMethod = "bank_transfer".equalsIgnoreCase(lastMethod) ? "cash" : "bank_transfer";

        paymentItems.add(new PaymentItem(nextMethod, remaining, ""));
        renderPaymentRows();
        // Passes false so adding a row never overwrites the amounts the user already split.
        recalculateCheckout(false);
    }

    /**
     * At least one row always remains; out-of-range indexes are ignored.
     */
    private void removePaymentRow(int index) {
        if (paymentItems.size() <= 1) return;
        if (index >= 0 && index < paymentItems.size()) {
            paymentItems.remove(index);
            renderPaymentRows();
            recalculateCheckout(false);
        }
    }

    /**
     * Rebuilds every row view from paymentItems; called after each add or remove so the captured
     * row indexes match list positions again.
     */
    private void renderPaymentRows() {
        isRendering = true;
        layoutPaymentRows.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int i = 0; i < paymentItems.size(); i++) {
            PaymentItem item = paymentItems.get(i);
            int currentIndex = i;
            // Inflated with attachToRoot false so the row can be configured fully before addView.
            View row = inflater.inflate(R.layout.item_payment_split_row, layoutPaymentRows, false);

            Spinner spinner = row.findViewById(R.id.spPaymentMethod);
            EditText etAmount = row.findViewById(R.id.etPaymentAmount);
            EditText etRef = row.findViewById(R.id.etPaymentRef);
            Button btnRemove = row.findViewById(R.id.btnRemovePaymentRow);

            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, METHOD_NAMES);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            // A method code not found in METHOD_CODES leaves the spinner on position 0, bank
            // transfer.
            int selIdx = 0;
            for (int m = 0; m < METHOD_CODES.length; m++) {
                if (METHOD_CODES[m].equalsIgnoreCase(item.method)) {
                    selIdx = m;
                    break;
                }
            }
            spinner.setSelection(selIdx);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A selection change updates only the method, so it refreshes the cash panel
                    // but not the balance, which depends on amounts alone.
                    if (isRendering) return;
                    item.method = METHOD_CODES[position];
                    calcChange();
                }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });

            // Amounts of zero or less are displayed as "0".
            etAmount.setText(item.amount > 0 ? String.valueOf(item.amount) : "0");
            etAmount.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                // Empty, unparsable or overflowing input counts as 0, and negatives clamp to 0.
                // For example, "abc" leaves this row at 0, which keeps the pay buttons disabled
                // while the due amount is above zero.
                @Override public void afterTextChanged(Editable s) {
                    if (isRendering) return;
                    String val = s.toString().trim();
                    long parsed = 0;
                    if (!val.isEmpty()) {
                        try {
                            parsed = Long.parseLong(val);
                        } catch (Exception ignored) {}
                    }
                    item.amount = Math.max(0, parsed);
                    recalculateCheckout(false);
                }
            });

            etRef.setText(item.reference != null ? item.reference : "");
            etRef.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    if (isRendering) return;
                    item.reference = s.toString();
                }
            });

            // A lone row cannot be removed; its button is dimmed and gets no click handler.
            if (paymentItems.size() <= 1) {
                btnRemove.setEnabled(false);
                btnRemove.setAlpha(0.3f);
            } else {
                btnRemove.setEnabled(true);
                btnRemove.setAlpha(1.0f);
                btnRemove.setOnClickListener(v -> removePaymentRow(currentIndex));
            }

            layoutPaymentRows.addView(row);
        }
        isRendering = false;
    }

    /**
     * Clicking the active mode does nothing. Switching to percent clears the input when it is not
     * a whole number or exceeds 100: 50000 from VND mode is cleared, while 20 carries over as 20%.
     * Switching to VND keeps the number as typed, so 15% becomes 15 VND.
     */
    private void setDiscountMode(boolean isPercent) {
        if (this.isPercentDiscount == isPercent) return;
        this.isPercentDiscount = isPercent;

        if (isPercent) {
            if (btnDiscountModePercent != null) {
                btnDiscountModePercent.setBackgroundResource(R.drawable.bg_segmented_active);
                btnDiscountModePercent.setTextColor(Color.WHITE);
            }
            if (btnDiscountModeVnd != null) {
                btnDiscountModeVnd.setBackgroundColor(Color.TRANSPARENT);
                btnDiscountModeVnd.setTextColor(Color.parseColor("#64748B"));
            }
            if (tvDiscountLabel != null) tvDiscountLabel.setText("Giảm giá (%):");
            if (etDiscount != null) {
                etDiscount.setHint("VD: 10 (tối đa 100%)");
                String discountStr = etDiscount.getText().toString().trim();
                try {
                    long val = Long.parseLong(discountStr);
                    if (val > 100) etDiscount.setText("");
                } catch (Exception ignored) {
                    etDiscount.setText("");
                }
            }
        } else {
            if (btnDiscountModeVnd != null) {
                btnDiscountModeVnd.setBackgroundResource(R.drawable.bg_segmented_active);
                btnDiscountModeVnd.setTextColor(Color.WHITE);
            }
            if (btnDiscountModePercent != null) {
                btnDiscountModePercent.setBackgroundColor(Color.TRANSPARENT);
                btnDiscountModePercent.setTextColor(Color.parseColor("#64748B"));
            }
            if (tvDiscountLabel != null) tvDiscountLabel.setText("Giảm giá (VNĐ):");
            if (etDiscount != null) etDiscount.setHint("0");
            if (tvDiscountConverted != null) tvDiscountConverted.setVisibility(View.GONE);
        }
        recalculateCheckout(paymentItems.size() == 1);
    }

    /**
     * Turns on percent mode directly instead of via setDiscountMode, since the input is
     * overwritten with pct anyway. Setting the text fires the discount watcher, which
     * recalculates, so there is no explicit recalculation here.
     */
    private void applyQuickPercent(int pct) {
        if (!isPercentDiscount) {
            isPercentDiscount = true;
            if (btnDiscountModePercent != null) {
                btnDiscountModePercent.setBackgroundResource(R.drawable.bg_segmented_active);
                btnDiscountModePercent.setTextColor(Color.WHITE);
            }
            if (btnDiscountModeVnd != null) {
                btnDiscountModeVnd.setBackgroundColor(Color.TRANSPARENT);
                btnDiscountModeVnd.setTextColor(Color.parseColor("#64748B"));
            }
            if (tvDiscountLabel != null) tvDiscountLabel.setText("Giảm giá (%):");
            if (etDiscount != null) etDiscount.setHint("VD: 10 (tối đa 100%)");
        }
        if (etDiscount != null) {
            etDiscount.setText(String.valueOf(pct));
            // Moves the cursor to the end of the inserted value.
            etDiscount.setSelection(etDiscount.getText().length());
        }
    }

    /**
     * Emptying the text already triggers the watcher's recalculation; the explicit call repeats it
     * with the same single-row sync rule.
     */
    private void clearDiscount() {
        if (etDiscount != null) etDiscount.setText("");
        if (tvDiscountConverted != null) tvDiscountConverted.setVisibility(View.GONE);
        recalculateCheckout(paymentItems.size() == 1);
    }

    /**
     * Recomputes from the detail's gross total and the discount input each time rather than
     * adjusting incrementally. For example, with gross 250000 and 15%, the discount is
     * round(37500.0) = 37500 and 212500 is due. With gross 12345 and 10%, 1234.5 rounds to 1235. A
     * fixed discount above gross is capped at gross, so the amount due bottoms out at 0.
     */
    private void recalculateCheckout(boolean autoSyncSingle) {
        long gross = detail != null ? detail.getGrossTotal() : 0;
        long discount = 0;

        if (etDiscount != null) {
            String discountStr = etDiscount.getText().toString().trim();
            if (!discountStr.isEmpty()) {
                try {
                    if (isPercentDiscount) {
                        int pct = Integer.parseInt(discountStr);
                        if (pct > 100) pct = 100;
                        if (pct < 0) pct = 0;
                        discount = Math.round((double) gross * pct / 100.0);
                        if (tvDiscountConverted != null) {
                            tvDiscountConverted.setVisibility(View.VISIBLE);
                            tvDiscountConverted.setText("(" + pct + "% = -" + PrintFormatter.formatMoney(discount) + ")");
                        }
                    } else {
                        discount = Long.parseLong(discountStr);
                        if (discount > gross) discount = gross;
                        if (tvDiscountConverted != null) {
                            tvDiscountConverted.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ignored) {
                    if (tvDiscountConverted != null) {
                        tvDiscountConverted.setVisibility(View.GONE);
                    }
                }
            } else {
                if (tvDiscountConverted != null) {
                    tvDiscountConverted.setVisibility(View.GONE);
                }
            }
        }

        currentTotal = Math.max(0, gross - discount);

        if (tvGrossTotal != null) {
            tvGrossTotal.setText(PrintFormatter.formatMoney(gross));
        }
        if (tvAmountDue != null) {
            tvAmountDue.setText(PrintFormatter.formatMoney(currentTotal));
        }

        // When syncing, the single row takes the new amount due; isRendering is raised around
        // setText so that row's own watcher does not re-enter this method.
        if (autoSyncSingle && paymentItems.size() == 1) {
            paymentItems.get(0).amount = currentTotal;
            if (layoutPaymentRows.getChildCount() > 0) {
                EditText etAmount = layoutPaymentRows.getChildAt(0).findViewById(R.id.etPaymentAmount);
                if (etAmount != null) {
                    isRendering = true;
                    etAmount.setText(String.valueOf(currentTotal));
                    isRendering = false;
                }
            }
        }

        long paidSum = 0;
        boolean hasZeroAmount = false;
        for (PaymentItem item : paymentItems) {
            paidSum += item.amount;
            // A zero-amount row blocks payment only while something is due, so a fully discounted
            // bill can still be paid.
            if (item.amount <= 0 && currentTotal > 0) hasZeroAmount = true;
        }

        // Positive means the rows fall short, negative means they overshoot. For example, due
        // 212500 with rows summing to 200000 shows 12500 missing; with 220000 it shows 7500 over.
        long diff = currentTotal - paidSum;

        if (diff == 0) {
            tvPaymentBalance.setText("✓ Đã chia đủ " + PrintFormatter.formatMoney(paidSum));
            tvPaymentBalance.setBackgroundResource(R.drawable.bg_balance_success);
            tvPaymentBalance.setTextColor(Color.parseColor("#237653"));
        } else if (diff > 0) {
            tvPaymentBalance.setText("⚠️ Còn thiếu " + PrintFormatter.formatMoney(diff));
            tvPaymentBalance.setBackgroundResource(R.drawable.bg_balance_error);
            tvPaymentBalance.setTextColor(Color.parseColor("#B42318"));
        } else {
            tvPaymentBalance.setText("⚠️ Đang vượt " + PrintFormatter.formatMoney(Math.abs(diff)));
            tvPaymentBalance.setBackgroundResource(R.drawable.bg_balance_error);
            tvPaymentBalance.setTextColor(Color.parseColor("#B42318"));
        }

        // Payment is allowed only with an exact split, no pending request and no empty rows.
        boolean submitReady = !isPaying && (diff == 0 && (!hasZeroAmount || currentTotal == 0));
        btnPayOnly.setEnabled(submitReady);
        btnPayAndPrint.setEnabled(submitReady);
        btnPayOnly.setAlpha(submitReady ? 1.0f : 0.45f);
        btnPayAndPrint.setAlpha(submitReady ? 1.0f : 0.45f);

        // Run last so the cash panel reflects the amounts just settled.
        calcChange();
    }

    /**
     * Shows change owed for cash rows only. For example, cash rows of 100000 and 50000 with 200000
     * received give change 50000. Receiving less gives 0, and empty or invalid input counts as 0
     * received.
     */
    private void calcChange() {
        if (layoutCashCalc == null || tvCashChange == null || etCashReceived == null) return;

        boolean hasCash = false;
        long totalCash = 0;
        for (PaymentItem item : paymentItems) {
            if ("cash".equalsIgnoreCase(item.method)) {
                hasCash = true;
                totalCash += item.amount;
            }
        }

        // The cash panel is hidden when no row is cash or all cash rows are zero.
        if (!hasCash || totalCash == 0) {
            layoutCashCalc.setVisibility(View.GONE);
            return;
        }

        layoutCashCalc.setVisibility(View.VISIBLE);
        String cashStr = etCashReceived.getText().toString().trim();
        long received = 0;

        if (!cashStr.isEmpty()) {
            try {
                received = Long.parseLong(cashStr);
            } catch (Exception ignored) {}
        }

        long change = Math.max(0, received - totalCash);
        tvCashChange.setText(PrintFormatter.formatMoney(change));
    }

    private void processPayment(boolean print) {
        long paidSum = 0;
        for (PaymentItem item : paymentItems) paidSum += item.amount;
        // Rechecks the exact split at click time; a mismatch is refused with a toast showing the
        // amount due.
        if (paidSum != currentTotal) {
            Toast.makeText(getContext(), "Số tiền các khoản chưa bằng tổng thu (" + PrintFormatter.formatMoney(currentTotal) + ")", Toast.LENGTH_SHORT).show();
            return;
        }

        // Repeats the discount parsing from recalculateCheckout and also derives the request
        // fields. The type stays "none" for a zero discount, percent sends the clamped percentage
        // as its value, and fixed sends the capped amount. Only percent changes the label from the
        // default.
        long gross = detail != null ? detail.getGrossTotal() : 0;
        long discountAmt = 0;
        String discountType = "none";
        long discountValue = 0;
        String discountLabel = "Giảm giá trực tiếp";

        if (etDiscount != null) {
            String discountStr = etDiscount.getText().toString().trim();
            if (!discountStr.isEmpty()) {
                try {
                    if (isPercentDiscount) {
                        int pct = Integer.parseInt(discountStr);
                        if (pct > 100) pct = 100;
                        if (pct < 0) pct = 0;
                        discountAmt = Math.round((double) gross * pct / 100.0);
                        if (pct > 0) discountType = "percent";
                        discountValue = pct;
                        discountLabel = "Giảm " + pct + "%";
                    } else {
                        discountAmt = Long.parseLong(discountStr);
                        if (discountAmt > gross) discountAmt = gross;
                        if (discountAmt > 0) discountType = "fixed";
                        discountValue = discountAmt;
                    }
                } catch (Exception ignored) {}
            }
        }

        String methodName;
        // A single row uses just the method label; a split becomes "Label: amount | Label: amount"
        // for the printed bill.
        if (paymentItems.size() == 1) {
            methodName = PaymentItem.getMethodLabel(paymentItems.get(0).method);
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < paymentItems.size(); i++) {
                PaymentItem item = paymentItems.get(i);
                if (i > 0) sb.append(" | ");
                sb.append(PaymentItem.getMethodLabel(item.method)).append(": ").append(PrintFormatter.formatMoney(item.amount));
            }
            methodName = sb.toString();
        }

        // Set before the request so edits made while waiting cannot turn the buttons back on
        // through recalculateCheckout.
        isPaying = true;
        btnPayOnly.setEnabled(false);
        btnPayAndPrint.setEnabled(false);

        final long fDiscount = discountAmt;
        
        // Zero-amount rows are left out of the request; the included objects are the same
        // instances the rows edit.
        List<PaymentItem> submissionPayments = new ArrayList<>();
        for (PaymentItem item : paymentItems) {
            if (item.amount > 0) submissionPayments.add(item);
        }
        
        SytaRexApp.get().getApiClient().payTable(tableNumber, targetSessionId, billVersion, submissionPayments,
                discountType, discountValue, discountAmt, discountLabel, new ApiClient.ApiCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean data) {
                        // Toasts go through the application object, which stays usable after this
                        // dialog is dismissed below.
                        String successMsg = tableNumber == 0 ? "✅ Thanh toán đơn mang về thành công!" : "✅ Thanh toán " + Table.formatTableTitle(detail != null ? detail.tableLabel : null, tableNumber) + " thành công!";
                        Toast.makeText(SytaRexApp.get(), successMsg, Toast.LENGTH_SHORT).show();

                        // The detail is overwritten with what was charged before printing, so the
                        // bill shows the discount, final total and submitted payments.
                        if (detail != null) {
                            detail.grossTotal = gross;
                            detail.grossTotalSnake = gross;
                            detail.discount = fDiscount;
                            detail.discountAmount = fDiscount;
                            detail.total = currentTotal;
                            detail.payments = submissionPayments;
                        }

                        // Prints when the user chose pay-and-print or the auto-print preference is
                        // on; a print error only shows a toast and does not undo the payment or
                        // stop the dismissal.
                        if (print || SytaRexApp.get().getPrefs().isAutoPrintBill()) {
                            SytaRexApp.get().getPrinterManager().printBill(detail,
                                    methodName, new NetworkPrinter.PrintCallback() {
                                        @Override
                                        public void onSuccess() {}

                                        @Override
                                        public void onError(String err) {
                                            Toast.makeText(SytaRexApp.get(), "Lỗi in: " + err, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }

                        if (listener != null) listener.onPaymentSuccess();
                        safeDismiss();
                    }

                    @Override
                    public void onError(String message) {
                        isPaying = false;
                        btnPayOnly.setEnabled(true);
                        btnPayAndPrint.setEnabled(true);
                        btnPayOnly.setAlpha(1.0f);
                        btnPayAndPrint.setAlpha(1.0f);
                        Toast.makeText(SytaRexApp.get(), "Lỗi thanh toán: " + message, Toast.LENGTH_LONG).show();
                    }
                });
    }
}
