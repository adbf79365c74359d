package com.sytarex.pos;

import static com.sytarex.pos.TestEnv.onMain;
import static com.sytarex.pos.TestEnv.otherPos;
import static com.sytarex.pos.TestEnv.state;
import static com.sytarex.pos.TestEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sytarex.pos.data.SessionPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;


/**
 * The app's background work against the stand-ins: socket events, the missed-order sync, kitchen
 * printing and its queue, crash capture, start after boot, expired token and the app update.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * A fresh folder per test for printer job files, which JUnit removes afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();


    @After
    public void closeApp() {
        TestEnv.closeApp();
    }

    /**
     * The test server's base address as stored in preferences; the __test endpoints hang off it.
     */
    private static String url() {
        return SytaRexApp.get().getPrefs().getServerUrl();
    }

    /** A staff order for the table (confirmed at once), as the other POS takes it; returns the order. */
    private static JSONObject staffOrder(int table, String items) throws Exception {
        // Returns the server's "order" object, whose id and item ids later calls use.
        return otherPos("POST", "/api/staff/orders", "{\"table_number\":" + table + ",\"items\":" + items + "}").getJSONObject("order");
    }

    /** Lines of the built-in printer's slips (its stand-in logs them) containing the text. */
    private static long slipLines(String text) {
        // Counts log lines, not slips, so a slip carrying the text twice counts twice.
        return ShadowLog.getLogsForTag("SunmiStub").stream().filter(l -> l.msg.contains(text)).count();
    }

    /** Jobs the kitchen printer stand-in received (its port check at start leaves an empty file). */
    private static long jobs(File out) {
        File[] files = out.listFiles();
        return files == null ? 0 : java.util.Arrays.stream(files).filter(f -> f.length() > 0).count();
    }

    private static void waitToast(String text) {
        // Matches by prefix, for toasts that carry more text after their fixed part.
        TestEnv.awaitToast(text, t -> t.startsWith(text));
    }

    @Test
    public void socketEventsSoundTheAlertAndPrintKitchenTicketsBillsAndTheShiftSlip() throws Exception {
        File out = tmp.newFolder();
        MainActivity main = TestEnv.openMain("staff");
        // The socket must be up before any order is placed, or its events would not reach this
        // app.
        waitUntil("socket online", () -> SytaRexApp.get().getSocketManager().isConnected());
        Process printer = TestEnv.startPrinter(TestEnv.printerPort, out);
        try {
            Vibrator vibrator = (Vibrator) SytaRexApp.get().getSystemService(Context.VIBRATOR_SERVICE);
            JSONObject pending = otherPos("POST", "/api/orders", "{\"table_number\":3,\"items\":[{\"menu_item_id\":2,\"quantity\":1}]}");
            // A customer order through /api/orders arrives pending and sets off a 500 ms
            // vibration.
            waitUntil("new order alert", () -> shadowOf(vibrator).getMilliseconds() == 500);

            // Auto-print on (the default): the confirmed order's ticket, then the adjustment.
            JSONObject order = otherPos("POST", "/api/staff/orders/" + pending.getInt("id") + "/confirm", "{}").getJSONObject("order");
            // Confirming prints the ticket on the built-in printer (one " 1Chả giò" line) and at
            // the kitchen (one job).
            waitUntil("kitchen ticket", () -> slipLines(" 1Chả giò") == 1 && jobs(out) == 1);
            // Raising the first item's quantity to 2 sends a second kitchen job.
            otherPos("PUT", "/api/orders/" + order.getInt("id") + "/items/" + order.getJSONArray("items").getJSONObject(0).getInt("id"), "{\"quantity\":2}");
            waitUntil("adjustment ticket", () -> jobs(out) == 2);

            // Auto-print off in Settings: a confirmed order prints nothing.
            onMain(() -> main.findViewById(R.id.cbSettingsAutoKitchen).performClick());
            // The click unchecks the box from its default on, and the preference is off at once.
            assertFalse(SytaRexApp.get().getPrefs().isAutoPrintKitchen());
            // So this table 5 order of menu item 3 prints nothing, as the zero count of its line
            // below confirms.
            staffOrder(5, "[{\"menu_item_id\":3,\"quantity\":1}]");

            // A provisional bill asked twice at once prints once; the receipt names the method.
            otherPos("POST", "/api/tables/5/provisional-print", "{}");
            otherPos("POST", "/api/tables/5/provisional-print", "{}");
            // Table 3 is paid by transfer, and the receipt prints a line naming the method.
            otherPos("POST", "/api/tables/3/pay", "{\"payments\":[{\"method\":\"bank_transfer\",\"amount\":110000}]}");
            waitUntil("receipt", () -> slipLines(" | Chuyển khoản") == 1);
            assertEquals(1, slipLines(" | Tạm tính"));
            assertEquals(0, slipLines(" 1Khoai tây chiên"));
            // Still one Chả giò ticket line and two kitchen jobs, so neither bill nor the
            // unprinted order reached the kitchen.
            assertEquals(1, slipLines(" 1Chả giò"));
            assertEquals(2, jobs(out));

            // Closing the shift returns an id; reprinting that closing produces a toast whose
            // prefix is checked.
            String closing = otherPos("POST", "/api/shifts/closing", "{\"actual_cash_counted\":0}").getJSONObject("closing").getString("id");
            TestEnv.forgetToasts();
            otherPos("POST", "/api/shifts/closings/" + closing + "/reprint", "{}");
            waitToast("📋 In lại phiếu kết ca: ");
        } finally {
            // Destroy, then wait for the exit, so the port is free for the next test.
            printer.destroy();
            printer.waitFor();
        }
    }

    @Test
    public void theFirstSyncOnlySeedsAndALaterMissedConfirmedOrderIsPrinted() throws Exception {
        // Signed in, with no activity opened and the socket not yet connected.
        TestEnv.signIn("staff");
        SytaRexApp app = SytaRexApp.get();
        int before = staffOrder(2, "[{\"menu_item_id\":2,\"quantity\":1}]").getInt("id");
        app.getSocketManager().connect();
        // The first sync on connecting marks the existing order as printed without printing it, as
        // the zero Chả giò count at the end shows.
        waitUntil("seeded", () -> app.getPrinterManager().hasPrintedOrder(before));
        // With the socket cut, the next order is missed and only a sync can find it.
        app.getSocketManager().disconnect();

        staffOrder(4, "[{\"menu_item_id\":3,\"quantity\":1}]");
        // A manual sync prints only the missed table 4 order.
        onMain(app::syncMissedConfirmedOrders);
        waitUntil("missed order printed", () -> slipLines(" 1Khoai tây chiên") == 1);
        assertEquals(0, slipLines(" 1Chả giò"));
    }

    @Test
    public void foodLinesWaitForTheKitchenPrinterAndPrintWhenItIsBack() throws Exception {
        File out = tmp.newFolder();
        MainActivity main = TestEnv.openMain("admin");
        waitUntil("socket online", () -> SytaRexApp.get().getSocketManager().isConnected());
        TestEnv.forgetToasts();
        // Table 6 orders menu item 12, and table 7 orders item 2 plus item 13; the toast names
        // only table 7's order as saved.
        staffOrder(6, "[{\"menu_item_id\":12,\"quantity\":1}]");
        JSONObject order = staffOrder(7, "[{\"menu_item_id\":2,\"quantity\":1},{\"menu_item_id\":13,\"quantity\":1}]");
        int food = order.getInt("id");
        waitToast("⚠️ Máy in bếp XP-N300H (127.0.0.1:" + TestEnv.printerPort + ") chưa phản hồi! Đã lưu Đơn #" + food);
        // The built-in printer still printed every line, once each.
        assertEquals(1, slipLines(" 1Trà đá"));
        assertEquals(1, slipLines(" 1Chả giò"));
        assertEquals(1, slipLines(" 1Coca-Cola"));
        // An adjustment is not queued: it falls back to the built-in printer.
        TestEnv.forgetToasts();
        // Setting the first item of the saved order to quantity 0 makes an adjustment, which goes
        // to the built-in printer with a CANCEL_ITEM line instead of being saved.
        otherPos("PUT", "/api/orders/" + food + "/items/" + order.getJSONArray("items").getJSONObject(0).getInt("id"), "{\"quantity\":0}");
        waitToast("⚠️ Máy in bếp XP-N300H (127.0.0.1) mất kết nối! Đã in phiếu điều chỉnh ra máy T2");
        waitUntil("adjustment slip", () -> slipLines("CANCEL_ITEM") == 1);

        // With the printer back, the kitchen test button sends the saved order too, and two
        // non-empty jobs arrive.
        Process printer = TestEnv.startPrinter(TestEnv.printerPort, out);
        try {
            TestEnv.forgetToasts();
            onMain(() -> main.findViewById(R.id.btnTestKitchenTicket).performClick());
            waitToast("✅ Máy in bếp XP-N300H đã kết nối lại và in bù Đơn #" + food);
            assertEquals(2, jobs(out));
        } finally {
            printer.destroy();
            printer.waitFor();
        }
    }

    @Test
    public void anUncaughtErrorIsSavedAndReportedAgainOnTheNextStart() throws Exception {
        TestEnv.signIn("staff");
        SytaRexApp app = SytaRexApp.get();
        // An exception left uncaught on a thread named "worker" reaches the app's crash capture.
        Thread worker = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
        worker.start();
        worker.join();
        // The saved report names the thread and the exception class, and it is also sent to the
        // server at once.
        File crash = new File(app.getFilesDir(), "last_crash.txt");
        String saved = new String(Files.readAllBytes(crash.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("Thread: worker") && saved.contains("Class: java.lang.IllegalStateException"));
        waitUntil("crash sent", () -> state("crash_logs").length() == 1);
        assertEquals("java.lang.IllegalStateException: boom", state("crash_logs").getJSONObject(0).getString("message"));

        // Calling onCreate again acts as the next start. The saved report is sent once more with a
        // fixed message, its file is deleted, and last_crash_reported.txt is written.
        onMain(app::onCreate); // the next start
        waitUntil("crash sent on start", () -> state("crash_logs").length() == 2);
        JSONObject report = state("crash_logs").getJSONObject(1);
        assertEquals("Khởi động sau sự cố trước đó", report.getString("message"));
        assertTrue(report.getString("stack").contains("Message: boom"));
        assertFalse(crash.exists());
        assertTrue(new File(app.getFilesDir(), "last_crash_reported.txt").exists());
    }

    private static Intent bootAndTakeStart() {
        SytaRexApp app = SytaRexApp.get();
        // The broadcast is limited to the app's own package so its boot receiver gets it, and the
        // empty task lets the main queue deliver it.
        onMain(() -> app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName())));
        onMain(() -> {});
        // Null when the receiver started nothing.
        return onMain(() -> shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootOpensLoginOrMainOnlyWithAutoStart() {
        SessionPrefs prefs = SytaRexApp.get().getPrefs();
        // Signed out, boot opens login; signed in, it opens main; with auto-start off, it opens
        // nothing.
        assertEquals(LoginActivity.class.getName(), bootAndTakeStart().getComponent().getClassName());
        TestEnv.signIn("staff");
        assertEquals(MainActivity.class.getName(), bootAndTakeStart().getComponent().getClassName());
        prefs.setAutoStart(false);
        assertNull(bootAndTakeStart());
    }

    @Test
    public void anExpiredTokenSignsInAgainSilentlyElseReturnsToLogin() throws Exception {
        MainActivity main = TestEnv.openMain("staff");
        SessionPrefs prefs = SytaRexApp.get().getPrefs();
        String oldToken = prefs.getToken();
        // Test endpoint that makes the server reject every token issued so far.
        TestEnv.post(url() + "/__test/expire-tokens", "{}");
        // The refused header-stats load makes the app sign in again with the saved staff password
        // and get a new token.
        onMain(main::loadHeaderStats);
        waitUntil("new token", () -> !prefs.getToken().isEmpty() && !prefs.getToken().equals(oldToken));
        // Waits for every call, including retries and sign-ins, before reading the server's token
        // list.
        waitUntil("both calls and their sign-ins ended", TestEnv::serverCallsEnded);
        assertTrue(TestEnv.get(url() + "/__test/state").getJSONObject("tokens").has(prefs.getToken()));
        assertFalse(main.isFinishing());

        // With no saved password there is no silent sign-in, so the app clears the token and
        // returns to login.
        prefs.setStaffPassword("");
        TestEnv.post(url() + "/__test/expire-tokens", "{}");
        onMain(main::loadHeaderStats);
        TestEnv.followStart(LoginActivity.class);
        assertTrue(main.isFinishing());
        assertTrue(prefs.getToken().isEmpty());
    }

    private static AlertDialog latestDialog() {
        // Reads the newest dialog on the main thread and casts it to AppCompat's AlertDialog.
        return (AlertDialog) onMain(() -> (Dialog) ShadowDialog.getLatestDialog());
    }

    @Test
    public void checkUpdateInSettingsOffersTheNewerVersionAndHandsTheDownloadOn() throws Exception {
        MainActivity main = TestEnv.openMain("admin");
        // With the server at version 48, the check only toasts and shows no dialog.
        TestEnv.post(url() + "/__test/app-version", "{\"version_code\":48,\"version_name\":\"1.4.7\"}");
        TestEnv.forgetToasts();
        onMain(() -> main.findViewById(R.id.btnCheckAppUpdate).performClick());
        waitToast("Ứng dụng đang ở phiên bản mới nhất (v1.4.7)");
        assertNull(ShadowDialog.getLatestDialog());

        // Version 49 is offered in a dialog whose title carries its name.
        TestEnv.post(url() + "/__test/app-version", "{\"version_code\":49,\"version_name\":\"1.5.0\",\"file_name\":\"pos-1.5.0.apk\"}");
        onMain(() -> main.findViewById(R.id.btnCheckAppUpdate).performClick());
        waitUntil("update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("🚀 Có phiên bản mới: v1.5.0", onMain(() -> ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString()));
        // Without the install permission the user is sent to the system setting first.
        onMain(() -> latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        onMain(() -> latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        Intent settings = onMain(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

        // With it the file is downloaded; the stand-in's file carries no signature, so the signer
        // check refuses it. Signed as this app (as the package manager would read it), it goes to
        // the installer through the app's file provider.
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        pm.setCanRequestPackageInstalls(true);
        // The first pass downloads an unsigned file, which is refused with a toast. The second
        // pass gives the installed package and the download's target file the same signature, so
        // the check passes.
        for (boolean signed : new boolean[]{false, true}) {
            if (signed) {
                // Any value serves here, as long as both sides carry the same one.
                Signature[] ours = {new Signature("5ca1ab1e")};
                pm.getInternalMutablePackageInfo(main.getPackageName()).signatures = ours;
                PackageInfo archive = new PackageInfo();
                archive.packageName = main.getPackageName();
                archive.signatures = ours;
                pm.setPackageArchiveInfo(new File(main.getExternalFilesDir(null), "sytarex-update.apk").getAbsolutePath(), archive);
            }
            onMain(() -> main.findViewById(R.id.btnCheckAppUpdate).performClick());
            waitUntil("update dialog", () -> ShadowDialog.getLatestDialog().isShowing());
            TestEnv.forgetToasts();
            onMain(() -> latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
            if (!signed) waitToast("Lỗi tải bản cập nhật: Tệp cập nhật không hợp lệ");
        }
        AtomicReference<Intent> install = new AtomicReference<>();
        // getNextStartedActivity hands each started intent out only once, so the first non-null
        // one is kept across polls.
        waitUntil("installer", () -> install.updateAndGet(i -> i != null ? i : shadowOf(main.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install.get().getAction());
        assertEquals("application/vnd.android.package-archive", install.get().getType());
        // The intent reaches the downloaded file through the app's provider authority.
        assertEquals("content://com.sytarex.pos.provider/updates/sytarex-update.apk", install.get().getData().toString());
        assertEquals(64 * 1024, new File(main.getExternalFilesDir(null), "sytarex-update.apk").length());
    }
}
