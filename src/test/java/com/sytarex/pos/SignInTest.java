/*
 * Exercises LoginActivity. Each test starts it directly, fills the server URL, role radio button
 * and password in one main-thread step, and then checks where the app goes. Success is seen
 * through TestEnv.followStart reaching MainActivity, the role saved in SessionPrefs and the socket
 * status text. Failure is seen through the error TextView, the login button staying enabled and an
 * empty saved token.
 */
package com.sytarex.pos;

import static com.sytarex.pos.TestEnv.onMain;
import static com.sytarex.pos.TestEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sytarex.pos.data.SessionPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in through LoginActivity against the server stand-in, and the saved session. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Starts LoginActivity from the application context, which requires FLAG_ACTIVITY_NEW_TASK,
     * and blocks until the activity is up.
     */
    private LoginActivity startLogin() {
        Intent intent = new Intent(SytaRexApp.get(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return (LoginActivity) InstrumentationRegistry.getInstrumentation().startActivitySync(intent);
    }

    /**
     * The URL always points at the test server. roleId selects the role's radio button before the
     * password is typed and login is pressed.
     */
    private void submit(LoginActivity login, int roleId, String password) {
        onMain(() -> {
            ((EditText) login.findViewById(R.id.etServerUrl)).setText(TestEnv.serverUrl());
            login.findViewById(roleId).performClick();
            ((EditText) login.findViewById(R.id.etPassword)).setText(password);
            login.findViewById(R.id.btnLogin).performClick();
        });
    }

    @After
    public void closeApp() {
        TestEnv.closeApp();
    }

    @Test
    public void eachRoleSignsInAndReachesTheMainScreenWithTheSocketOnline() {
        // Each row pairs the role string the prefs must hold afterwards with that role's password.
        // ids[i] is the radio button for roles[i], so the two arrays must stay in the same order.
        String[][] roles = {{"staff", TestEnv.STAFF_PASSWORD}, {"admin", TestEnv.ADMIN_PASSWORD}, {"kitchen", TestEnv.KITCHEN_PASSWORD}};
        int[] ids = {R.id.rbStaff, R.id.rbAdmin, R.id.rbKitchen};
        for (int i = 0; i < roles.length; i++) {
            // Clearing matters because the previous iteration's saved token would otherwise make
            // LoginActivity resume straight to the main screen (see
            // aSavedTokenResumesStraightToTheMainScreen) and skip the form.
            SytaRexApp.get().getPrefs().clearAuth();
            submit(startLogin(), ids[i], roles[i][1]);
            MainActivity main = TestEnv.followStart(MainActivity.class);
            assertEquals(roles[i][0], SytaRexApp.get().getPrefs().getRole());
            // Compares against the app's own online string resource instead of a literal, so a
            // change in wording does not break the test.
            waitUntil("socket online", () -> main.getString(R.string.status_online)
                    .equals(((TextView) main.findViewById(R.id.tvSocketStatus)).getText().toString()));
            onMain(main::finish);
        }
    }

    @Test
    public void emptyUrlAndEmptyPasswordAreRefusedWithoutARequest() {
        LoginActivity login = startLogin();
        // Only the URL is emptied, yet the error is about the server address, so the URL is
        // validated before anything else.
        onMain(() -> {
            ((EditText) login.findViewById(R.id.etServerUrl)).setText("");
            login.findViewById(R.id.btnLogin).performClick();
        });
        TextView error = login.findViewById(R.id.tvLoginError);
        assertEquals("Vui lòng nhập địa chỉ máy chủ", onMain(() -> error.getText().toString()));
        // The second submit fills the URL but leaves the password empty, so the password error
        // replaces the first one.
        submit(login, R.id.rbStaff, "");
        assertEquals("Vui lòng nhập mật khẩu", onMain(() -> error.getText().toString()));
        // After a refusal the button stays enabled, so the user can correct the form and retry at
        // once.
        assertTrue(onMain(() -> login.findViewById(R.id.btnLogin).isEnabled()));
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndKeepsTheForm() {
        LoginActivity login = startLogin();
        submit(login, R.id.rbAdmin, "wrong");
        TextView error = login.findViewById(R.id.tvLoginError);
        // The server's answer arrives asynchronously, so the test waits for the error to become
        // visible before reading its text.
        waitUntil("error shown", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("Mật khẩu không đúng", onMain(() -> error.getText().toString()));
        assertTrue(onMain(() -> login.findViewById(R.id.btnLogin).isEnabled()));
        // An empty token shows that the failed sign-in stored nothing.
        assertTrue(SytaRexApp.get().getPrefs().getToken().isEmpty());
    }

    @Test
    public void aSavedTokenResumesStraightToTheMainScreen() {
        // TestEnv.signIn stores a staff session. Starting LoginActivity afterwards must lead on to
        // MainActivity without the form, which followStart waits for.
        TestEnv.signIn("staff");
        startLogin();
        TestEnv.followStart(MainActivity.class);
    }

    @Test
    public void aRejectedSavedTokenShowsTheFormAgain() {
        SessionPrefs prefs = SytaRexApp.get().getPrefs();
        TestEnv.signIn("staff");
        // The saved staff password is cleared before the server's tokens are expired. After that,
        // only the form can restore a session.
        prefs.setStaffPassword("");
        // This test-only server endpoint invalidates the tokens already issued.
        TestEnv.post(TestEnv.serverUrl() + "/__test/expire-tokens", "{}");
        LoginActivity login = startLogin();
        TextView error = login.findViewById(R.id.tvLoginError);
        waitUntil("error shown", () -> error.getVisibility() == View.VISIBLE);
        assertTrue(onMain(() -> login.findViewById(R.id.btnLogin).isEnabled()));
    }
}
