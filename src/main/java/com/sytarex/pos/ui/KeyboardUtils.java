package com.sytarex.pos.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Tiện ích ẩn bàn phím ảo (IME).
 */
public class KeyboardUtils {

    /** Ẩn bàn phím đang mở dưới context/activity của {@code anyView}. No-op nếu {@code anyView} null. */
    public static void hideKeyboard(View anyView) {
        if (anyView == null) return;
        InputMethodManager imm = (InputMethodManager)
                anyView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flag 0 hides the keyboard without conditions. The view only supplies the window
            // token, so any attached view in that window works.
            imm.hideSoftInputFromWindow(anyView.getWindowToken(), 0);
        }
    }

    /** Ẩn bàn phím đang mở trong cửa sổ của Activity. Dùng content view nếu không có view focus. */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        // The Activity overload hands off to the View overload with whichever view it finds.
        View focusView = activity.getCurrentFocus();
        if (focusView == null) {
            // Fall back to content view — ensures the IME call still reaches the window
            focusView = activity.findViewById(android.R.id.content);
        }
        hideKeyboard(focusView);
    }
}
