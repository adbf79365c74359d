/*
 * Shows a three-digit PIN keypad for one employee and sends the PIN through the app's API client
 * to start or end that employee's shift. Each key press goes through appendDigit into pinBuffer,
 * and the third digit calls submitPin with no confirm step. While the request is pending,
 * isSubmitting makes the keypad, clear and backspace ignore input. On success the listener is told
 * and the dialog closes; on error the buffer is cleared and a message is shown. The constructor
 * looks for an Activity context first, and show() does nothing if that Activity is finishing or
 * destroyed.
 */
package com.sytarex.pos.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.R;
import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.model.PosAttendanceEmployee;
import com.sytarex.pos.model.PosAttendanceToggleResponse;

public class AttendancePinDialog extends androidx.appcompat.app.AppCompatDialog {

    public interface OnAttendanceToggledListener {
        void onAttendanceToggled(PosAttendanceToggleResponse response);
    }

    // Unwraps ContextWrapper chains to find the hosting Activity; falls back to the app context.
    private static Context resolveActivityContext(Context ctx) {
        // The app singleton is used only when ctx is null; if the loop below finds no Activity,
        // the original ctx is returned unchanged.
        if (ctx == null) return com.sytarex.pos.SytaRexApp.get();
        if (ctx instanceof android.app.Activity) return ctx;
        Context current = ctx;
        // The loop follows getBaseContext() links until it reaches a context that is not a
        // ContextWrapper, and returns the first Activity on the way.
        while (current instanceof android.content.ContextWrapper) {
            if (current instanceof android.app.Activity) return current;
            current = ((android.content.ContextWrapper) current).getBaseContext();
        }
        return ctx;
    }

    @Override
    public void show() {
        // Any Throwable from showing is caught and dropped, so show() never throws to its caller
        // and the dialog may simply stay hidden.
        try {
            Context ctx = getContext();
            // The finishing and destroyed checks run only when the dialog's context is itself an
            // Activity.
            if (ctx instanceof android.app.Activity) {
                android.app.Activity act = (android.app.Activity) ctx;
                if (act.isFinishing()) return;
                if (act.isDestroyed()) return;
            }
            super.show();
        } catch (Throwable t) {
        }
    }

    /**
     * May be null: the header then keeps its layout defaults, and submitPin returns at once, so
     * three digits fill the boxes but are never sent until the user clears them.
     */
    private final PosAttendanceEmployee employee;
    private final OnAttendanceToggledListener listener;

    private TextView tvEmpName, tvEmpSubtitle, tvActionBadge;
    private TextView tvDigit1, tvDigit2, tvDigit3, tvError;
    private ProgressBar pbLoading;

    /**
     * Holds zero to three typed digits; appendDigit caps it at three, and the error callback
     * empties it.
     */
    private final StringBuilder pinBuffer = new StringBuilder();
    /**
     * True from the start of submitPin until either callback runs.
     */
    private boolean isSubmitting = false;

    public AttendancePinDialog(@Nullable Context context,
                               @Nullable PosAttendanceEmployee employee,
                               @Nullable OnAttendanceToggledListener listener) {
        super(resolveActivityContext(context), R.style.AppDialogTheme);
        this.employee = employee;
        this.listener = listener;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_attendance_pin);

        tvEmpName = findViewById(R.id.tvPinEmpName);
        tvEmpSubtitle = findViewById(R.id.tvPinEmpSubtitle);
        tvActionBadge = findViewById(R.id.tvPinActionBadge);

        tvDigit1 = findViewById(R.id.tvPinDigit1);
        tvDigit2 = findViewById(R.id.tvPinDigit2);
        tvDigit3 = findViewById(R.id.tvPinDigit3);
        tvError = findViewById(R.id.tvPinError);
        pbLoading = findViewById(R.id.pbPinLoading);

        ImageButton btnClose = findViewById(R.id.btnPinClose);
        Button btnCancel = findViewById(R.id.btnPinCancel);

        if (btnClose != null) btnClose.setOnClickListener(v -> dismiss());
        if (btnCancel != null) btnCancel.setOnClickListener(v -> dismiss());

        // A null displayName or an empty position is replaced with fixed fallback text. isWorking
        // chooses the end-shift badge (red text) or the start-shift badge (green text).
        if (employee != null) {
            tvEmpName.setText(employee.displayName != null ? employee.displayName : "Nhân viên");
            String pos = (employee.position != null && !employee.position.isEmpty()) ? employee.position : "Phục vụ";

            if (employee.isWorking) {
                tvEmpSubtitle.setText(pos + " · Nhập PIN 3 số để kết thúc ca");
                tvActionBadge.setBackgroundResource(R.drawable.bg_badge_occupied);
                tvActionBadge.setTextColor(0xFFB91C1C);
                tvActionBadge.setText("⏹️ KẾT THÚC CA LÀM VIỆC");
            } else {
                tvEmpSubtitle.setText(pos + " · Nhập PIN 3 số để vào ca");
                tvActionBadge.setBackgroundResource(R.drawable.bg_balance_success);
                tvActionBadge.setTextColor(0xFF047857);
                tvActionBadge.setText("🟢 BẮT ĐẦU VÀO CA LÀM");
            }
        }

        // The array index is the digit each button adds, so this order must stay 0 to 9: btnIds[3]
        // appends "3".
        int[] btnIds = {
            R.id.btnPin0, R.id.btnPin1, R.id.btnPin2, R.id.btnPin3, R.id.btnPin4,
            R.id.btnPin5, R.id.btnPin6, R.id.btnPin7, R.id.btnPin8, R.id.btnPin9
        };
        for (int i = 0; i < btnIds.length; i++) {
            // A new final string is made on each pass so every lambda keeps its own digit.
            final String num = String.valueOf(i);
            View b = findViewById(btnIds[i]);
            if (b != null) {
                b.setOnClickListener(v -> appendDigit(num));
            }
        }

        View btnClear = findViewById(R.id.btnPinClear);
        if (btnClear != null) {
            btnClear.setOnClickListener(v -> {
                if (isSubmitting) return;
                pinBuffer.setLength(0);
                tvError.setVisibility(View.GONE);
                renderPinBoxes();
            });
        }

        View btnBackspace = findViewById(R.id.btnPinBackspace);
        if (btnBackspace != null) {
            btnBackspace.setOnClickListener(v -> {
                if (isSubmitting) return;
                if (pinBuffer.length() > 0) {
                    pinBuffer.deleteCharAt(pinBuffer.length() - 1);
                    tvError.setVisibility(View.GONE);
                    renderPinBoxes();
                }
            });
        }

        // On first display len is 0, so all three boxes are empty.
        renderPinBoxes();
    }

    private void appendDigit(@NonNull String digit) {
        if (isSubmitting) return;
        // Presses after the third digit are ignored; a press after an error also hides the error
        // text.
        if (pinBuffer.length() >= 3) return;

        tvError.setVisibility(View.GONE);
        pinBuffer.append(digit);
        renderPinBoxes();

        // Example: with "12" already typed, pressing 7 makes "127", fills the third box and
        // submits at once.
        if (pinBuffer.length() == 3) {
            submitPin();
        }
    }

    private void renderPinBoxes() {
        int len = pinBuffer.length();
        // The boxes show a mask dot for each digit and never the digit itself; with len 2, only
        // the first two boxes are filled.
        tvDigit1.setText(len >= 1 ? "●" : "");
        tvDigit2.setText(len >= 2 ? "●" : "");
        tvDigit3.setText(len >= 3 ? "●" : "");
    }

    private void submitPin() {
        // A second guard, so a repeat call while a request is pending never sends twice.
        if (employee == null || isSubmitting) return;
        isSubmitting = true;
        pbLoading.setVisibility(View.VISIBLE);
        tvError.setVisibility(View.GONE);

        // Sends the buffered digits as one string, e.g. "127", together with the employee's
        // userId.
        SytaRexApp.get().getApiClient().togglePosAttendance(employee.userId, pinBuffer.toString(), new ApiClient.ApiCallback<PosAttendanceToggleResponse>() {
            @Override
            public void onSuccess(PosAttendanceToggleResponse result) {
                isSubmitting = false;
                pbLoading.setVisibility(View.GONE);
                // A null result still closes the dialog, but the listener is not called.
                if (listener != null && result != null) {
                    listener.onAttendanceToggled(result);
                }
                dismiss();
            }

            @Override
            public void onError(String message) {
                isSubmitting = false;
                pbLoading.setVisibility(View.GONE);
                // After an error the whole PIN must be typed again. A null or blank message is
                // replaced with a default wrong-PIN text.
                pinBuffer.setLength(0);
                renderPinBoxes();
                tvError.setText(message == null || message.trim().isEmpty() ? "Mã PIN không đúng" : message);
                tvError.setVisibility(View.VISIBLE);
            }
        });
    }
}
