/*
 * Shows a dialog for adjusting an already-settled bill: item quantities, a percent or fixed
 * discount, and a split of up to ten cash or bank-transfer payments, which it sends to the server
 * and can then reprint. onCreate binds the views, initData seeds the discount controls and payment
 * rows from the loaded detail, and setupListeners wires the controls afterwards. Every edit goes
 * through recalculateTotals, which stores currentNetTotal. The payment helpers and saveBill
 * measure the paymentItems list against that total. saveBill refuses to submit unless the payments
 * add up to the total, then posts the adjustment, updates the caller's objects, notifies the
 * listener and closes.
 */
package com.sytarex.pos.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.R;
import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.model.BillHistoryItem;
import com.sytarex.pos.model.OrderItem;
import com.sytarex.pos.model.PaymentItem;
import com.sytarex.pos.model.Table;
import com.sytarex.pos.model.TableDetailResponse;
import com.sytarex.pos.printer.NetworkPrinter;
import com.sytarex.pos.printer.PrintFormatter;
import com.sytarex.pos.ui.adapter.BillEditAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Màn hình sửa hóa đơn (adjust bill): sửa món, giảm giá và các khoản thanh toán.
 */
public class BillEditDialog extends AppCompatDialog {
    /**
     * Session key passed to adjustBill; the dialog never changes it.
     */
    private final String sessionId;
    /**
     * Source for the seeded items, discount and payments; when null, initData returns at once and
     * the dialog opens with empty fields.
     */
    private final TableDetailResponse detail;
    /**
     * Optional fallback for the table label and payment method; on a successful save its
     * paymentMethod and payments are overwritten in place.
     */
    private final BillHistoryItem historyItem;
    /**
     * May be null; when set, it receives the server's updated detail, which itself may be null.
     */
    private final OnBillAdjustedListener listener;

    private TextView tvTitle, tvGrossTotal, tvDiscountAmount, tvNetTotal, tvPaymentBalance;
    private ImageButton btnClose;
    private Button btnAddPaymentRow, btnFullCash, btnFullTransfer, btnBalanceRemaining;
    private LinearLayout layoutPaymentRows;

    private RadioGroup rgDiscountType;
    private RadioButton rbDiscNone, rbDiscPercent, rbDiscFixed;
    private Button btnQuickPct5, btnQuickPct10, btnQuickPct15, btnQuickPct20, btnQuickPct50, btnClearDiscount;
    private LinearLayout layoutDiscInputs, layoutDiscountRow;
    private EditText etDiscValue, etDiscReason;

    private RecyclerView rvItems;
    private BillEditAdapter adapter;

    private Button btnCancel, btnSaveOnly, btnSaveAndReprint;

    /**
     * Written only by recalculateTotals. It is the target that addPaymentRow,
     * balanceRemainingToLastRow, updatePaymentBalance and saveBill measure payments against.
     */
    private long currentNetTotal = 0;
    /**
     * True only while renderPaymentRows rebuilds the rows; the row listeners return early while it
     * is set, and recalculateTotals skips its single-row sync.
     */
    private boolean isRenderingPaymentRows = false;

    /**
     * Parallel to METHOD_CODES: spinner position 0 is cash and 1 is bank_transfer, matching the
     * selection index renderPaymentRows sets.
     */
    private static final String[] METHOD_NAMES = new String[]{"💵 Tiền mặt", "💳 Chuyển khoản"};
    private static final String[] METHOD_CODES = new String[]{"cash", "bank_transfer"};

    /**
     * Model behind the payment rows. Each rebuilt row's listeners hold a reference to their
     * PaymentItem and write edits straight into it.
     */
    private final List<PaymentItem> paymentItems = new ArrayList<>();

    public interface OnBillAdjustedListener {
        void onBillAdjusted(TableDetailResponse updatedDetail);
    }

    public BillEditDialog(
            Context context,
            String sessionId,
            TableDetailResponse detail,
            BillHistoryItem historyItem,
            OnBillAdjustedListener listener) {
        // The context is resolved before super so the dialog is built on an Activity whenever one
        // can be found in the wrapper chain.
        super(resolveActivityContext(context), R.style.AppDialogTheme);
        this.sessionId = sessionId;
        this.detail = detail;
        this.historyItem = historyItem;
        this.listener = listener;
    }

    /**
     * Unwraps ContextWrapper layers until an Activity appears. For example, a theme wrapper around
     * an Activity yields that Activity. A null context falls back to the application instance, and
     * a chain with no Activity returns the context as given.
     */
    private static Context resolveActivityContext(Context context) {
        if (context == null) return SytaRexApp.get();
        if (context instanceof android.app.Activity) return context;
        Context current = context;
        while (current instanceof android.content.ContextWrapper) {
            if (current instanceof android.app.Activity) return current;
            current = ((android.content.ContextWrapper) current).getBaseContext();
        }
        return context;
    }

    /**
     * Shows the dialog only if the host Activity is neither finishing nor destroyed; any Throwable
     * thrown while showing is logged and swallowed, so the caller is not crashed and the dialog
     * simply stays hidden.
     */
    @Override
    public void show() {
        try {
            // The lifecycle checks run only for an Activity context; an application context goes
            // straight to super.show.
            if (getContext() instanceof android.app.Activity) {
                android.app.Activity activity = (android.app.Activity) getContext();
                if (activity.isFinishing()) return;
                if (activity.isDestroyed()) {
                    return;
                }
            }
            super.show();
        } catch (Throwable t) {
            android.util.Log.e("BillEditDialog", "Safe catch showing dialog", t);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bill_edit);

        tvTitle = findViewById(R.id.tvBillEditTitle);
        btnClose = findViewById(R.id.btnBillEditClose);
        btnAddPaymentRow = findViewById(R.id.btnBillEditAddPaymentRow);
        btnFullCash = findViewById(R.id.btnBillEditFullCash);
        btnFullTransfer = findViewById(R.id.btnBillEditFullTransfer);
        layoutPaymentRows = findViewById(R.id.layoutBillEditPaymentRows);
        tvPaymentBalance = findViewById(R.id.tvBillEditPaymentBalance);
        btnBalanceRemaining = findViewById(R.id.btnBillEditBalanceRemaining);

        rgDiscountType = findViewById(R.id.rgBillEditDiscountType);
        rbDiscNone = findViewById(R.id.rbBillEditDiscNone);
        rbDiscPercent = findViewById(R.id.rbBillEditDiscPercent);
        rbDiscFixed = findViewById(R.id.rbBillEditDiscFixed);
        btnQuickPct5 = findViewById(R.id.btnBillEditQuickPct5);
        btnQuickPct10 = findViewById(R.id.btnBillEditQuickPct10);
        btnQuickPct15 = findViewById(R.id.btnBillEditQuickPct15);
        btnQuickPct20 = findViewById(R.id.btnBillEditQuickPct20);
        btnQuickPct50 = findViewById(R.id.btnBillEditQuickPct50);
        btnClearDiscount = findViewById(R.id.btnBillEditClearDiscount);
        layoutDiscInputs = findViewById(R.id.layoutBillEditDiscInputs);
        etDiscValue = findViewById(R.id.etBillEditDiscValue);
        etDiscReason = findViewById(R.id.etBillEditDiscReason);

        rvItems = findViewById(R.id.rvBillEditItems);
        rvItems.setLayoutManager(new LinearLayoutManager(getContext()));
        // recalculateTotals is passed to the adapter as its callback, so item edits made in the
        // list can refresh the totals.
        adapter = new BillEditAdapter(getContext(), this::recalculateTotals);
        rvItems.setAdapter(adapter);

        tvGrossTotal = findViewById(R.id.tvBillEditGrossTotal);
        layoutDiscountRow = findViewById(R.id.layoutBillEditDiscountRow);
        tvDiscountAmount = findViewById(R.id.tvBillEditDiscountAmount);
        tvNetTotal = findViewById(R.id.tvBillEditNetTotal);

        btnCancel = findViewById(R.id.btnBillEditCancel);
        btnSaveOnly = findViewById(R.id.btnBillEditSaveOnly);
        btnSaveAndReprint = findViewById(R.id.btnBillEditSaveAndReprint);

        // initData runs before setupListeners, so the radio checks and setText calls made while
        // seeding fire none of the dialog's own listeners; the adapter must already exist because
        // initData fills it and recalculateTotals reads it.
        initData();
        setupListeners();
    }

    /**
     * Seeds the title, items, discount controls and payment rows from detail, then draws the rows
     * and the balance label.
     */
    private void initData() {
        if (detail == null) return;

        // Label precedence is detail, then historyItem, then an empty string; the area comes from
        // detail or its table and is trimmed only in the first case.
        String tableLabel = detail.tableLabel != null ? detail.tableLabel : (historyItem != null ? historyItem.tableLabel : "");
        String areaName = detail.areaName != null ? detail.areaName.trim() : (detail.table != null ? detail.table.areaName : "");
        String title = "✏️ Sửa Hóa Đơn " + Table.formatTableTitle(tableLabel);
        // The area is appended only when it is non-blank, is not already contained in the title
        // (ignoring case), and the order is not takeaway.
        if (areaName != null && !areaName.trim().isEmpty()
                && !title.toLowerCase().contains(areaName.toLowerCase())
                && !detail.isTakeaway) {
            title += " (" + areaName.trim() + ")";
        }
        tvTitle.setText(title);

        if (detail.items != null) {
            adapter.setItems(detail.items);
        }

        String discType = "none";
        Double discVal = 0.0;
        String discReason = "";

        // Discount type, value and reason each prefer the session field over the top-level one
        // independently. As a result, the type may come from the session while the value comes
        // from detail itself.
        if (detail.session != null && detail.session.discountType != null) {
            discType = detail.session.discountType;
        } else if (detail.discountType != null) {
            discType = detail.discountType;
        }

        if (detail.session != null && detail.session.discountValue != null) {
            discVal = detail.session.discountValue;
        } else if (detail.discountValue != null) {
            discVal = detail.discountValue;
        } else if (detail.getEffectiveDiscount() > 0) {
            discVal = (double) detail.getEffectiveDiscount();
        }

        if (detail.session != null && detail.session.discountReason != null) {
            discReason = detail.session.discountReason;
        } else if (detail.discountReason != null) {
            discReason = detail.discountReason;
        }

        // A percent type with a zero value falls through to "none". Whole percents show without
        // decimals, so 10.0 becomes "10".
        if ("percent".equalsIgnoreCase(discType) && discVal > 0) {
            rbDiscPercent.setChecked(true);
            layoutDiscInputs.setVisibility(View.VISIBLE);
            // A whole percent is shown without decimals; a fractional one, e.g. 12.5, as stored.
            etDiscValue.setText(discVal % 1 == 0 ? String.valueOf((int) discVal.doubleValue()) : String.valueOf(discVal));
            etDiscReason.setText(discReason != null ? discReason : "");
        } else if (("fixed".equalsIgnoreCase(discType) || "amount".equalsIgnoreCase(discType))
                && discVal > 0) {
            rbDiscFixed.setChecked(true);
            layoutDiscInputs.setVisibility(View.VISIBLE);
            etDiscValue.setText(String.valueOf((int) discVal.doubleValue()));
            etDiscReason.setText(discReason != null ? discReason : "");
        } else {
            rbDiscNone.setChecked(true);
            layoutDiscInputs.setVisibility(View.GONE);
            etDiscValue.setText("");
            etDiscReason.setText("");
        }

        // Run before the payments are seeded so currentNetTotal reflects the seeded discount;
        // paymentItems is still empty here, so the single-row sync inside is skipped.
        recalculateTotals();

        paymentItems.clear();
        if (detail.payments != null && !detail.payments.isEmpty()) {
            for (PaymentItem payment : detail.payments) {
                // Null or non-positive records are dropped, and each method is reduced to one of
                // the two codes via isBankMethod.
                if (payment == null || payment.amount <= 0) continue;
                String code = isBankMethod(payment.method) ? "bank_transfer" : "cash";
                paymentItems.add(new PaymentItem(
                        code,
                        payment.amount,
                        payment.reference != null ? payment.reference : ""));
            }
        }
        // With no usable payment records, one row is created for the whole net total. Its method
        // is taken from session, detail, the snake-case field and historyItem, in that order.
        if (paymentItems.isEmpty()) {
            String method = detail.session != null && detail.session.paymentMethod != null
                    ? detail.session.paymentMethod
                    : (detail.paymentMethod != null
                    ? detail.paymentMethod
                    : (detail.paymentMethodSnake != null
                    ? detail.paymentMethodSnake
                    : (historyItem != null && historyItem.paymentMethod != null ? historyItem.paymentMethod : "")));
            paymentItems.add(new PaymentItem(
                    isBankMethod(method) ? "bank_transfer" : "cash",
                    currentNetTotal,
                    ""));
        }
        renderPaymentRows();
        updatePaymentBalance();
    }

    /**
     * Case-insensitive substring test after trimming; for example " QR Pay " counts as bank. Null,
     * an empty string or anything unmatched is treated as cash.
     */
    private static boolean isBankMethod(String method) {
        if (method == null) return false;
        String value = method.trim().toLowerCase();
        return value.contains("transfer") || value.contains("bank") || value.contains("qr") || value.contains("chuyển");
    }

    private void setupListeners() {
        btnClose.setOnClickListener(v -> dismiss());
        btnCancel.setOnClickListener(v -> dismiss());
        // The optional payment buttons are wired only when the layout provides them.
        if (btnAddPaymentRow != null) {
            btnAddPaymentRow.setOnClickListener(v -> addPaymentRow());
        }
        if (btnFullCash != null) {
            btnFullCash.setOnClickListener(v -> setSinglePaymentMethod("cash"));
        }
        if (btnFullTransfer != null) {
            btnFullTransfer.setOnClickListener(v -> setSinglePaymentMethod("bank_transfer"));
        }
        if (btnBalanceRemaining != null) {
            btnBalanceRemaining.setOnClickListener(v -> balanceRemainingToLastRow());
        }

        // Hiding the inputs keeps their text, but recalculateTotals reads them only while percent
        // or fixed is checked.
        rgDiscountType.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rbBillEditDiscPercent || checkedId == R.id.rbBillEditDiscFixed) {
                layoutDiscInputs.setVisibility(View.VISIBLE);
            } else {
                layoutDiscInputs.setVisibility(View.GONE);
            }
            recalculateTotals();
        });

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                recalculateTotals();
            }
        };
        // Recomputes the totals on every change to the discount value.
        etDiscValue.addTextChangedListener(watcher);

        if (btnQuickPct5 != null) btnQuickPct5.setOnClickListener(v -> applyQuickPercent(5));
        if (btnQuickPct10 != null) btnQuickPct10.setOnClickListener(v -> applyQuickPercent(10));
        if (btnQuickPct15 != null) btnQuickPct15.setOnClickListener(v -> applyQuickPercent(15));
        if (btnQuickPct20 != null) btnQuickPct20.setOnClickListener(v -> applyQuickPercent(20));
        if (btnQuickPct50 != null) btnQuickPct50.setOnClickListener(v -> applyQuickPercent(50));
        if (btnClearDiscount != null) btnClearDiscount.setOnClickListener(v -> clearDiscount());

        btnSaveOnly.setOnClickListener(v -> saveBill(false));
        btnSaveAndReprint.setOnClickListener(v -> saveBill(true));
    }

    private void applyQuickPercent(int pct) {
        rbDiscPercent.setChecked(true);
        layoutDiscInputs.setVisibility(View.VISIBLE);
        etDiscValue.setText(String.valueOf(pct));
        // Moves the cursor to the end of the inserted number.
        etDiscValue.setSelection(etDiscValue.getText().length());
        String reason = etDiscReason.getText().toString().trim();
        if (reason.isEmpty() || reason.startsWith("Giảm ")) {
            etDiscReason.setText("Giảm " + pct + "%");
        }
        recalculateTotals();
    }

    private void clearDiscount() {
        rbDiscNone.setChecked(true);
        layoutDiscInputs.setVisibility(View.GONE);
        etDiscValue.setText("");
        etDiscReason.setText("");
        recalculateTotals();
    }

    /**
     * Gross sums price × quantity over items with a positive quantity. For example, 2×30000 plus
     * 1×40000 gives 100000; a 10% discount rounds to 10000, leaving a net of 90000. A fixed
     * discount is truncated and capped at gross, so a fixed 150000 on 100000 gives a net of 0. A
     * percent over 100 is not capped, but the net is still floored at 0.
     */
    private void recalculateTotals() {
        List<OrderItem> items = adapter.getItems();
        long gross = 0;
        if (items != null) {
            for (OrderItem item : items) {
                if (item.quantity > 0) {
                    gross += item.price * item.quantity;
                }
            }
        }

        long discAmount = 0;
        if (rbDiscPercent.isChecked()) {
            double pct = parseDouble(etDiscValue.getText().toString().trim());
            discAmount = Math.round(gross * pct / 100.0);
        } else if (rbDiscFixed.isChecked()) {
            double amt = parseDouble(etDiscValue.getText().toString().trim());
            discAmount = (long) amt;
            if (discAmount > gross) discAmount = gross;
        }

        long netTotal = Math.max(0, gross - discAmount);
        currentNetTotal = netTotal;

        // A single payment row follows the net total automatically. When there are several rows,
        // the user's split is left untouched and the balance label reports the mismatch.
        if (paymentItems.size() == 1 && !isRenderingPaymentRows) {
            paymentItems.get(0).amount = currentNetTotal;
            renderPaymentRows();
        }

        tvGrossTotal.setText(PrintFormatter.formatMoney(gross));

        if (discAmount > 0) {
            layoutDiscountRow.setVisibility(View.VISIBLE);
            tvDiscountAmount.setText("-" + PrintFormatter.formatMoney(discAmount));
        } else {
            layoutDiscountRow.setVisibility(View.GONE);
        }

        tvNetTotal.setText(PrintFormatter.formatMoney(netTotal));
        updatePaymentBalance();
    }

    /**
     * Replaces every row with one row of the given method for the full net total.
     */
    private void setSinglePaymentMethod(String method) {
        paymentItems.clear();
        paymentItems.add(new PaymentItem(method, currentNetTotal, ""));
        renderPaymentRows();
        updatePaymentBalance();
    }

    /**
     * Adds a row prefilled with the unpaid remainder, e.g. net 90000 with 50000 already entered
     * gives 40000. An overpaid bill gives 0, which shows as a blank field. The method alternates
     * from the last row: after cash comes bank_transfer, and after anything else comes cash.
     */
    private void addPaymentRow() {
        if (paymentItems.size() >= 10) {
            android.widget.Toast.makeText(getContext(), "Tối đa 10 khoản thanh toán", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        long paidExceptNew = 0;
        for (PaymentItem payment : paymentItems) {
            paidExceptNew += payment.amount;
        }
        long remaining = Math.max(0, currentNetTotal - paidExceptNew);
        String lastMethod = paymentItems.isEmpty() ? "cash" : paymentItems.get(paymentItems.size() - 1).method;
        String nextMethod = "cash".equalsIgnoreCase(lastMethod) ? "bank_transfer" : "cash";
        paymentItems.add(new PaymentItem(nextMethod, remaining, ""));
        renderPaymentRows();
        updatePaymentBalance();
    }

    /**
     * At least one row always remains; when only one is left, it is reset to the full net total.
     */
    private void removePaymentRow(int index) {
        if (paymentItems.size() <= 1) return;
        if (index < 0 || index >= paymentItems.size()) return;
        paymentItems.remove(index);
        if (paymentItems.size() == 1) {
            paymentItems.get(0).amount = currentNetTotal;
        }
        renderPaymentRows();
        updatePaymentBalance();
    }

    /**
     * Sets the last row to the net total minus all the others, floored at 0. For example, net
     * 90000 with earlier rows of 30000 and 20000 sets the last row to 40000. It does nothing with
     * fewer than two rows.
     */
    private void balanceRemainingToLastRow() {
        if (paymentItems.size() < 2) return;
        long sumButLast = 0;
        for (int i = 0; i < paymentItems.size() - 1; i++) {
            sumButLast += paymentItems.get(i).amount;
        }
        long remaining = Math.max(0, currentNetTotal - sumButLast);
        paymentItems.get(paymentItems.size() - 1).amount = remaining;
        renderPaymentRows();
        updatePaymentBalance();
    }

    /**
     * Rebuilds every row view from paymentItems. Each removeIndex is captured at build time and
     * stays valid because every add or remove triggers a rebuild.
     */
    private void renderPaymentRows() {
        if (layoutPaymentRows == null) return;
        isRenderingPaymentRows = true;
        layoutPaymentRows.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < paymentItems.size(); i++) {
            PaymentItem item = paymentItems.get(i);
            View row = inflater.inflate(R.layout.item_payment_split_row, layoutPaymentRows, false);
            Spinner spinner = row.findViewById(R.id.spPaymentMethod);
            EditText etAmount = row.findViewById(R.id.etPaymentAmount);
            EditText etRef = row.findViewById(R.id.etPaymentRef);
            Button btnRemove = row.findViewById(R.id.btnRemovePaymentRow);

            // This local adapter shadows the item-list field of the same name.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, METHOD_NAMES);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // Any method other than bank_transfer is shown as cash.
            spinner.setSelection("bank_transfer".equalsIgnoreCase(item.method) ? 1 : 0);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (isRenderingPaymentRows) return;
                    item.method = METHOD_CODES[position];
                    updateQuickMethodHighlights();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // The text is set before the watcher is attached, so seeding does not write back into
            // the item; a zero amount shows as an empty field.
            etAmount.setText(item.amount > 0 ? String.valueOf(item.amount) : "");
            etAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isRenderingPaymentRows) return;
                    // Empty, non-numeric or out-of-range input counts as 0, and negatives are
                    // clamped to 0. Amount edits refresh only the balance label, not the totals.
                    String raw = s.toString().trim();
                    long value = 0;
                    if (!raw.isEmpty()) {
                        try {
                            value = Long.parseLong(raw);
                        } catch (Exception e) {
                            value = 0;
                        }
                    }
                    item.amount = Math.max(0, value);
                    updatePaymentBalance();
                }
            });

            etRef.setText(item.reference != null ? item.reference : "");
            etRef.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isRenderingPaymentRows) return;
                    item.reference = s.toString();
                }
            });

            // The sole remaining row cannot be removed, so its button is disabled and dimmed.
            if (paymentItems.size() <= 1) {
                btnRemove.setEnabled(false);
                btnRemove.setAlpha(0.3f);
            } else {
                btnRemove.setEnabled(true);
                btnRemove.setAlpha(1f);
                final int removeIndex = i;
                btnRemove.setOnClickListener(v -> removePaymentRow(removeIndex));
            }

            layoutPaymentRows.addView(row);
        }
        // The flag is cleared before the highlights update so that later user edits reach the
        // models again.
        isRenderingPaymentRows = false;
        updateQuickMethodHighlights();
    }

    /**
     * Each quick button shows at full strength only when there is exactly one row and it uses that
     * button's method; otherwise it is dimmed to a neutral colour.
     */
    private void updateQuickMethodHighlights() {
        if (btnFullCash == null || btnFullTransfer == null) return;
        boolean singleCash = paymentItems.size() == 1 && "cash".equalsIgnoreCase(paymentItems.get(0).method);
        boolean singleTransfer = paymentItems.size() == 1 && "bank_transfer".equalsIgnoreCase(paymentItems.get(0).method);
        btnFullCash.setAlpha(singleCash ? 1f : 0.72f);
        btnFullTransfer.setAlpha(singleTransfer ? 1f : 0.72f);
        btnFullCash.setTextColor(singleCash ? 0xFFE5422B : 0xFF334155);
        btnFullTransfer.setTextColor(singleTransfer ? 0xFF047857 : 0xFF334155);
    }

    /**
     * Sums the positive amounts. With a net of 0, the balance matches only when nothing is paid;
     * otherwise the sum must equal the net exactly. For example, a net of 90000 with 100000 paid
     * shows an excess of 10000. The balance button appears only on a mismatch with more than one
     * row.
     */
    private void updatePaymentBalance() {
        if (tvPaymentBalance == null) return;
        long paid = 0;
        for (PaymentItem payment : paymentItems) {
            if (payment != null && payment.amount > 0) paid += payment.amount;
        }
        long diff = currentNetTotal - paid;
        boolean ok = currentNetTotal == 0 ? paid == 0 : (paid == currentNetTotal && paid > 0);
        if (ok) {
            tvPaymentBalance.setBackgroundResource(R.drawable.bg_balance_success);
            tvPaymentBalance.setTextColor(0xFF237653);
            tvPaymentBalance.setText("✓ Đã khớp tổng bill " + PrintFormatter.formatMoney(paid));
            if (btnBalanceRemaining != null) btnBalanceRemaining.setVisibility(View.GONE);
        } else {
            tvPaymentBalance.setBackgroundResource(R.drawable.bg_balance_error);
            tvPaymentBalance.setTextColor(0xFFDC2626);
            if (diff > 0) {
                tvPaymentBalance.setText("⚠️ Còn thiếu " + PrintFormatter.formatMoney(diff)
                        + " / " + PrintFormatter.formatMoney(currentNetTotal));
            } else {
                tvPaymentBalance.setText("⚠️ Đang dư " + PrintFormatter.formatMoney(Math.abs(diff))
                        + " / " + PrintFormatter.formatMoney(currentNetTotal));
            }
            if (btnBalanceRemaining != null) btnBalanceRemaining.setVisibility(paymentItems.size() > 1 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns 0 for empty or unparseable text, so a blank discount field means no discount.
     */
    private double parseDouble(String str) {
        try {
            return Double.parseDouble(str);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Builds the payments from rows with a positive amount, normalising each method again, and
     * checks that their sum equals the net total. When the net total is 0 the check is skipped, so
     * an all-empty payment list is accepted.
     */
    private void saveBill(boolean printAfter) {
        JSONArray paymentsArray = new JSONArray();
        long paidTotal = 0;
        boolean hasCash = false;
        boolean hasBank = false;
        try {
            for (PaymentItem payment : paymentItems) {
                if (payment == null || payment.amount <= 0) continue;
                String code = isBankMethod(payment.method) ? "bank_transfer" : "cash";
                if ("bank_transfer".equals(code)) hasBank = true;
                else hasCash = true;
                paidTotal += payment.amount;
                JSONObject p = new JSONObject();
                p.put("method", code);
                p.put("amount", payment.amount);
                p.put("reference", payment.reference != null ? payment.reference.trim() : "");
                paymentsArray.put(p);
            }
        } catch (Exception e) {
            // ignore
        }

        if (currentNetTotal > 0 && paidTotal != currentNetTotal) {
            android.widget.Toast.makeText(getContext(),
                    "Tổng các khoản (" + PrintFormatter.formatMoney(paidTotal)
                            + ") phải bằng tổng hóa đơn (" + PrintFormatter.formatMoney(currentNetTotal) + ")",
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        // Both save buttons stay disabled until the request fails; on success the dialog is
        // dismissed, so a double tap cannot send two adjustments.
        btnSaveOnly.setEnabled(false);
        btnSaveAndReprint.setEnabled(false);

        try {
            JSONObject body = new JSONObject();
            // Any combination of cash and bank rows gives "mixed", bank rows only give
            // bank_transfer, and everything else, including no rows, gives cash; the same value is
            // sent under both keys.
            String paymentMethod = (hasCash && hasBank) ? "mixed" : (hasBank ? "bank_transfer" : "cash");
            body.put("payment_method", paymentMethod);
            body.put("method", paymentMethod);
            // The payments key is left out when no row has a positive amount.
            if (paymentsArray.length() > 0) {
                body.put("payments", paymentsArray);
            }

            // Discount
            if (rbDiscPercent.isChecked()) {
                body.put("discount_type", "percent");
                // The value is sent as parsed from the field; the cap at gross and the truncation
                // from recalculateTotals are not applied to it.
                double val = parseDouble(etDiscValue.getText().toString().trim());
                body.put("discount_value", val);
                body.put("discount_reason", etDiscReason.getText().toString().trim());
            } else if (rbDiscFixed.isChecked()) {
                body.put("discount_type", "fixed");
                double val = parseDouble(etDiscValue.getText().toString().trim());
                body.put("discount_value", val);
                body.put("discount_reason", etDiscReason.getText().toString().trim());
            } else {
                body.put("discount_type", "none");
                body.put("discount_value", 0);
                body.put("discount_reason", "");
            }

            // Items
            JSONArray itemsArray = new JSONArray();
            List<OrderItem> items = adapter.getItems();
            if (items != null) {
                for (OrderItem item : items) {
                    JSONObject itmObj = new JSONObject();
                    itmObj.put("order_item_id", item.id);
                    itmObj.put("quantity", item.quantity);
                    itemsArray.put(itmObj);
                }
            }
            body.put("items", itemsArray);
            body.put("reason", "Sửa hóa đơn trên POS Sunmi T2");

            // The request runs asynchronously, and its callbacks drive every outcome from here on.
            SytaRexApp.get().getApiClient().adjustBill(sessionId, body, new ApiClient.ApiCallback<TableDetailResponse>() {
                @Override
                public void onSuccess(TableDetailResponse updatedDetail) {
                    android.widget.Toast.makeText(getContext(),
                            "✅ Đã cập nhật hóa đơn thành công!", android.widget.Toast.LENGTH_SHORT).show();

                    // The locally computed method is written onto the returned detail so the
                    // listener and the reprint show the same method the user chose.
                    if (updatedDetail != null) {
                        if (updatedDetail.session != null) {
                            updatedDetail.session.paymentMethod = paymentMethod;
                        }
                        updatedDetail.paymentMethod = paymentMethod;
                        updatedDetail.paymentMethodSnake = paymentMethod;
                    }
                    // historyItem is updated in place so the caller's existing history entry
                    // reflects the edit without a reload.
                    if (historyItem != null) {
                        historyItem.paymentMethod = paymentMethod;
                        if (updatedDetail != null) {
                            historyItem.payments = updatedDetail.payments;
                        }
                    }

                    if (listener != null) {
                        listener.onBillAdjusted(updatedDetail);
                    }

                    // The reprint starts only when requested and the server returned a detail; its
                    // outcome is reported by toast independently of the dismissal below.
                    if (printAfter && updatedDetail != null) {
                        String methodDisplay = updatedDetail.getPaymentMethodDisplay();
                        SytaRexApp.get().getPrinterManager().printBill(updatedDetail, methodDisplay, new NetworkPrinter.PrintCallback() {
                            @Override
                            public void onSuccess() {
                                android.widget.Toast.makeText(getContext(),
                                        "Đã in lại hóa đơn mới!", android.widget.Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(String msg) {
                                android.widget.Toast.makeText(getContext(),
                                        "Lỗi in bill: " + msg, android.widget.Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    dismiss();
                }

                @Override
                public void onError(String message) {
                    btnSaveOnly.setEnabled(true);
                    btnSaveAndReprint.setEnabled(true);
                    android.widget.Toast.makeText(getContext(),
                            "Lỗi sửa bill: " + message, android.widget.Toast.LENGTH_LONG).show();
                }
            });

        } catch (Exception e) {
            // Reached when building the request body throws; the buttons are re-enabled so the
            // user can try again.
            btnSaveOnly.setEnabled(true);
            btnSaveAndReprint.setEnabled(true);
            android.widget.Toast.makeText(getContext(),
                    "Lỗi chuẩn bị dữ liệu: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
        }
    }
}
