package com.sytarex.pos;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void emptyUrlAndEmptyPasswordAreRefused() {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.etServerUrl)).setText("");
            activity.findViewById(R.id.btnLogin).performClick();
            TextView error = activity.findViewById(R.id.tvLoginError);
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals("Vui lòng nhập địa chỉ máy chủ", error.getText().toString());

            ((EditText) activity.findViewById(R.id.etServerUrl)).setText("http://127.0.0.1:1");
            activity.findViewById(R.id.btnLogin).performClick();
            assertEquals("Vui lòng nhập mật khẩu", error.getText().toString());
        });
    }
}
