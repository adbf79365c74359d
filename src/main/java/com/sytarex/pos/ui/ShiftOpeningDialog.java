/*
 * Opens a work shift: the user picks a shift label, enters the starting cash, adds an optional
 * note, confirms, and the entry is sent to the server. onCreate binds the views, sets the default
 * shift from the time of day, and prefills 1,000,000 as the cash. It then asks the server for any
 * shift already open, which may overwrite the cash and note. Submitting shows a confirmation
 * dialog, then executeOpening sends the data. On success it can print a receipt, notifies the
 * registered listener and closes; on failure it re-enables the submit button.
 */
package com.sytarex.pos.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.sytarex.pos.model.ShiftOpening;
import com.sytarex.pos.printer.NetworkPrinter;
import com.sytarex.pos.printer.PrintFormatter;

import java.util.Calendar;

public class ShiftOpeningDialog extends AppCompatDialog {

    private final ApiClient apiClient;

    // Views
    private TextView tvCurrentOpeningStatus;
    private RadioGroup rgShiftOpeningSelect;
    private RadioButton rbOpeningMorning;
    private RadioButton rbOpeningEvening;

    private EditText etOpeningInitialCash;
    private TextView tvOpeningInitialCashFormatted;

    private Button btnQuick0;
    private Button btnQuick500k;
    private Button btnQuick1m;
    private Button btnQuick1m5;
    private Button btnQuick2m;

    private EditText etOpeningNote;
    private CheckBox cbPrintOpeningReceipt;

    private Button btnCancel;
    private Button btnSubmit;
    private ImageButton btnClose;

    // State
    private Integer selectedShiftId = null;
    /**
     * Set by the time-of-day default and by the radio listener; it is used in the confirmation
     * text and the submission.
     */
    private String selectedShiftName = "Ca sáng";

    /**
     * Also used by confirmAndSubmitOpening so the confirmation AlertDialog gets an Activity
     * context.
     */
    private static Context resolveActivityContext(Context context) {
        if (context == null) {
            return SytaRexApp.get();
        }
        if (context instanceof Activity) {
            return context;
        }
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return context;
    }

    /**
     * Receives the server's returned opening after a successful submission, just before the dialog
     * is dismissed.
     */
    public interface OnShiftOpenedListener {
        void onShiftOpened(ShiftOpening opening);
    }

    private OnShiftOpenedListener onShiftOpenedListener;

    public void setOnShiftOpenedListener(OnShiftOpenedListener listener) {
        this.onShiftOpenedListener = listener;
    }

    public ShiftOpeningDialog(Context context) {
        super(resolveActivityContext(context));
        this.apiClient = SytaRexApp.get().getApiClient();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_shift_opening);

        // 1. Mapping bindings
        tvCurrentOpeningStatus = findViewById(R.id.tvCurrentOpeningStatus);
        rgShiftOpeningSelect = findViewById(R.id.rgShiftOpeningSelect);
        rbOpeningMorning = findViewById(R.id.rbOpeningMorning);
        rbOpeningEvening = findViewById(R.id.rbOpeningEvening);

        etOpeningInitialCash = findViewById(R.id.etOpeningInitialCash);
        tvOpeningInitialCashFormatted = findViewById(R.id.tvOpeningInitialCashFormatted);

        btnQuick0 = findViewById(R.id.btnQuick0);
        btnQuick500k = findViewById(R.id.btnQuick500k);
        btnQuick1m = findViewById(R.id.btnQuick1m);
        btnQuick1m5 = findViewById(R.id.btnQuick1m5);
        btnQuick2m = findViewById(R.id.btnQuick2m);

        etOpeningNote = findViewById(R.id.etOpeningNote);
        cbPrintOpeningReceipt = findViewById(R.id.cbPrintOpeningReceipt);

        btnCancel = findViewById(R.id.btnShiftOpeningCancel);
        btnSubmit = findViewById(R.id.btnShiftOpeningSubmit);
        btnClose = findViewById(R.id.btnShiftOpeningClose);

        // 2. Setup listeners
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dismiss());
        }
        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> dismiss());
        }

        // Set default shift based on current time
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        // Evening starts at 15:30. For example, 15:29 gives hour 15 and minute 29, which is not
        // evening; 15:30 and 16:05 are evening; 00:10 is morning.
        boolean isEvening = hour > 15 || (hour == 15 && minute >= 30);

        if (isEvening) {
            selectedShiftName = "Ca tối";
            if (rbOpeningEvening != null) {
                rbOpeningEvening.setChecked(true);
            }
        } else {
            selectedShiftName = "Ca sáng";
            if (rbOpeningMorning != null) {
                rbOpeningMorning.setChecked(true);
            }
        }

        if (rgShiftOpeningSelect != null) {
            // Registered after the default radio is checked, so the default is set directly above
            // rather than through this listener. Any checked id other than the evening button maps
            // to the morning label.
            rgShiftOpeningSelect.setOnCheckedChangeListener((group, checkedId) -> {
                if (checkedId == R.id.rbOpeningEvening) {
                    selectedShiftName = "Ca tối";
                } else {
                    selectedShiftName = "Ca sáng";
                }
            });
        }

        // Quick amount buttons
        if (btnQuick0 != null) btnQuick0.setOnClickListener(v -> setInitialCash(0));
        if (btnQuick500k != null) btnQuick500k.setOnClickListener(v -> setInitialCash(500000));
        if (btnQuick1m != null) btnQuick1m.setOnClickListener(v -> setInitialCash(1000000));
        if (btnQuick1m5 != null) btnQuick1m5.setOnClickListener(v -> setInitialCash(1500000));
        if (btnQuick2m != null) btnQuick2m.setOnClickListener(v -> setInitialCash(2000000));

        if (etOpeningInitialCash != null) {
            // Refreshes the formatted amount on every text change, including typed input.
            etOpeningInitialCash.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateFormattedCash();
                }
                @Override public void afterTextChanged(Editable s) {}
            });
            // Applied after the watcher is attached, so the formatted label shows the default
            // right away.
            setInitialCash(1000000); // Default 1,000,000
        }

        if (btnSubmit != null) {
            btnSubmit.setOnClickListener(v -> confirmAndSubmitOpening());
        }

        // 3. Load current active opening state
        loadCurrentOpeningStatus();
    }

    /**
     * Writes the value as plain digits and moves the cursor to the end. The explicit refresh also
     * runs when the field is missing, in which case the label shows the format of 0.
     */
    private void setInitialCash(long value) {
        if (etOpeningInitialCash != null) {
            etOpeningInitialCash.setText(String.valueOf(value));
            etOpeningInitialCash.setSelection(etOpeningInitialCash.getText().length());
        }
        updateFormattedCash();
    }

    private void updateFormattedCash() {
        if (tvOpeningInitialCashFormatted == null) return;
        tvOpeningInitialCashFormatted.setText(PrintFormatter.formatMoney(getEnteredCash()));
    }

    /**
     * Returns 0 for a missing field, for blank text, and for text Long.parseLong rejects. For
     * example, " 500000 " trims to 500000, while "1.000.000" or a number beyond the long range
     * gives 0.
     */
    private long getEnteredCash() {
        if (etOpeningInitialCash == null) return 0L;
        try {
            String str = etOpeningInitialCash.getText().toString().trim();
            if (str.isEmpty()) return 0L;
            return Long.parseLong(str);
        } catch (Exception e) {
            return 0L;
        }
    }

    private void loadCurrentOpeningStatus() {
        // Runs asynchronously. When no shift is open (null data) the status text keeps its layout
        // default, and errors are ignored.
        apiClient.getCurrentShiftOpening(new ApiClient.ApiCallback<ShiftOpening>() {
            @Override
            public void onSuccess(ShiftOpening data) {
                if (data != null && tvCurrentOpeningStatus != null) {
                    String openedTime = data.openedAt != null ? data.openedAt : "";
                    tvCurrentOpeningStatus.setText("ℹ️ Hiện đang có " + data.shiftName + " đang mở (Tiền đầu ca: "
                            + PrintFormatter.formatMoney(data.initialCash) + ").\n" +
                            "Nếu mở ca mới hoặc đổi số tiền, hệ thống sẽ lưu bản ghi mới nhất.");
                    tvCurrentOpeningStatus.setBackgroundColor(0xFFFEF3C7); // soft amber
                    tvCurrentOpeningStatus.setTextColor(0xFF92400E); // dark amber text

                    // An existing opening with 0 cash does not overwrite the prefilled 1,000,000.
                    // A positive amount replaces it and also triggers the formatted label.
                    if (etOpeningInitialCash != null && data.initialCash > 0) {
                        setInitialCash(data.initialCash);
                    }
                    if (etOpeningNote != null && data.note != null && !data.note.isEmpty()) {
                        etOpeningNote.setText(data.note);
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                // Nothing to show
            }
        });
    }

    private void confirmAndSubmitOpening() {
        // The amount is read once here and captured by the button lambda, so edits made while the
        // confirmation is open are not submitted.
        long finalCash = getEnteredCash();

        // Show confirmation dialog
        Context activityContext = resolveActivityContext(getContext());
        new AlertDialog.Builder(activityContext)
                .setTitle("Xác nhận Mở ca làm việc")
                .setMessage("Bạn chắc chắn muốn mở " + selectedShiftName + "?\n\n" +
                        "• Tiền mặt đầu ca trong két: " + PrintFormatter.formatMoney(finalCash) +
                        (cbPrintOpeningReceipt != null && cbPrintOpeningReceipt.isChecked() ? "\n• Sẽ in phiếu Mở ca trên máy SUNMI T2." : ""))
                .setPositiveButton("Mở ca ngay", (dialog, which) -> executeOpening(finalCash))
                .setNegativeButton("Kiểm tra lại", null)
                .show();
    }

    private void executeOpening(long cash) {
        if (btnSubmit != null) {
            // Disabling the button blocks a second submission while the request is pending. It is
            // turned back on only in onError, because success closes the dialog.
            btnSubmit.setEnabled(false);
        }

        String note = etOpeningNote != null ? etOpeningNote.getText().toString().trim() : "";

        apiClient.submitShiftOpening(selectedShiftId, selectedShiftName, cash, note, new ApiClient.ApiCallback<ShiftOpening>() {
            @Override
            public void onSuccess(ShiftOpening opening) {
                // If printer checked, print receipt
                if (cbPrintOpeningReceipt != null && cbPrintOpeningReceipt.isChecked()) {
                    SytaRexApp.get().getPrinterManager().printShiftOpening(opening, new NetworkPrinter.PrintCallback() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(getContext(), "🖨️ Đã in phiếu Mở ca thành công!", Toast.LENGTH_SHORT).show();
                        }
                        @Override
                        public void onError(String errorMessage) {
                            Toast.makeText(getContext(), "Mở ca thành công, lỗi in: " + errorMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                // The success toast, the listener call and the dismiss do not wait for the print
                // result, because printing reports back through its own callback.
                Toast.makeText(getContext(), "🟢 Đã mở " + opening.shiftName + " thành công (Tiền đầu ca: " + PrintFormatter.formatMoney(opening.initialCash) + ")", Toast.LENGTH_SHORT).show();
                if (onShiftOpenedListener != null) {
                    onShiftOpenedListener.onShiftOpened(opening);
                }
                dismiss();
            }

            @Override
            public void onError(String errorMessage) {
                if (btnSubmit != null) {
                    btnSubmit.setEnabled(true);
                }
                Toast.makeText(getContext(), "Lỗi khi mở ca: " + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
