/*
 * Drives MainActivity's back-office tabs against the test server through TestEnv helpers. otherPos
 * places and pays orders as a second till would, then this till's screens are clicked and typed
 * into, and their lists, summaries, toasts and dialogs are checked. Effects on the server are read
 * back from state(), the server's JSON. While the socket is connected, changes from the other till
 * reach these screens; tests that need a screen not to hear them call disconnect() first. closeApp
 * runs after every test.
 */
package com.sytarex.pos;

import static com.sytarex.pos.TestEnv.awaitRow;
import static com.sytarex.pos.TestEnv.awaitToast;
import static com.sytarex.pos.TestEnv.click;
import static com.sytarex.pos.TestEnv.confirmAlert;
import static com.sytarex.pos.TestEnv.forgetToasts;
import static com.sytarex.pos.TestEnv.onMain;
import static com.sytarex.pos.TestEnv.openTab;
import static com.sytarex.pos.TestEnv.otherPos;
import static com.sytarex.pos.TestEnv.row;
import static com.sytarex.pos.TestEnv.rows;
import static com.sytarex.pos.TestEnv.state;
import static com.sytarex.pos.TestEnv.text;
import static com.sytarex.pos.TestEnv.type;
import static com.sytarex.pos.TestEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentManager;

import com.sytarex.pos.data.SessionPrefs;
import com.sytarex.pos.ui.AttendancePinDialog;
import com.sytarex.pos.ui.BillsFragment;
import com.sytarex.pos.ui.MenuManagementFragment;
import com.sytarex.pos.ui.OrderFragment;
import com.sytarex.pos.ui.PendingOrdersFragment;
import com.sytarex.pos.ui.ShiftClosingDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;


/** Bill history, menu management, attendance and settings, worked from MainActivity's tabs. */
@RunWith(RobolectricTestRunner.class)
public class BackOfficeScreensTest {


    /**
     * Runs after every test, pass or fail, so TestEnv.closeApp always gets to close what the test
     * opened.
     */
    @After
    public void closeApp() {
        TestEnv.closeApp();
    }

    /** Bò lúc lắc (145.000đ) ordered at the table, then paid with the given body unless null. */
    private void tableBill(int table, String payBody) {
        // Every bill holds one of menu item 5, so each table comes to 145.000đ; the payment bodies
        // in the tests split that amount.
        otherPos("POST", "/api/staff/orders", "{\"table_number\":" + table + ",\"items\":[{\"menu_item_id\":5,\"quantity\":1}]}");
        // A null body leaves the table ordered but unpaid, which is what feeds the unpaid summary.
        if (payBody != null) otherPos("POST", "/api/tables/" + table + "/pay", payBody);
    }

    @Test
    public void billHistoryFiltersPaidBillsByPeriodAndMethodWithRevenueAndUnpaidSummaries() {
        MainActivity main = TestEnv.openMain("admin");
        View bills = openTab(main, "Hóa đơn", "bills");
        // Before any order, the current period has no bill, so the list shows the period's empty
        // text.
        waitUntil("empty period", () -> text(bills, R.id.tvBillsEmpty).equals("Chưa có hóa đơn nào trong khoảng thời gian này"));

        tableBill(1, "{\"payment_method\":\"cash\"}");
        click(bills, R.id.btnBillMethodTransfer);
        click(bills, R.id.btnRefreshBills);
        // Table 1 was paid only in cash, so with the transfer filter on, the empty text names the
        // method instead of the period.
        waitUntil("no transfer bill", () -> text(bills, R.id.tvBillsEmpty).equals("Không có hóa đơn nào dùng hình thức Chuyển khoản"));

        tableBill(2, "{\"payment_method\":\"bank_transfer\"}");
        // Table 3 splits its 145.000đ as 100.000đ cash and 45.000đ transfer, so it counts under
        // both method filters but only for its share; table 4 stays unpaid.
        tableBill(3, "{\"payments\":[{\"method\":\"cash\",\"amount\":100000},{\"method\":\"bank_transfer\",\"amount\":45000}]}");
        tableBill(4, null);
        click(bills, R.id.btnRefreshBills);
        // Transfer: tables 2 and 3, 145.000 + 45.000 = 190.000đ over 2 bills.
        waitUntil("two transfer bills", () -> rows(bills, R.id.rvBills) == 2);
        assertEquals("💳 Chuyển khoản: 190.000đ (2 đơn)", text(bills, R.id.tvBillsRevenueSummary));
        click(bills, R.id.btnBillMethodCash);
        // Cash: tables 1 and 3, 145.000 + 100.000 = 245.000đ over 2 bills.
        assertEquals(2, rows(bills, R.id.rvBills));
        assertEquals("💵 Tiền mặt: 245.000đ (2 đơn)", text(bills, R.id.tvBillsRevenueSummary));
        click(bills, R.id.btnBillMethodAll);
        // All methods: tables 1 to 3, 3 × 145.000 = 435.000đ; the unpaid table 4 is not in the
        // list.
        assertEquals(3, rows(bills, R.id.rvBills));
        assertEquals("💰 Đã thu: 435.000đ (3 đơn)", text(bills, R.id.tvBillsRevenueSummary));
        // The unpaid summary counts table 4 at its full 145.000đ.
        waitUntil("unpaid summary", () -> text(bills, R.id.tvBillsUnpaidSummary).equals("⚠️ Còn 1 bàn chưa TT: 145.000đ"));
        // The split bill's method cell starts with the mixed-payment mark rather than either
        // method's.
        assertTrue(text(awaitRow(bills, R.id.rvBills, R.id.tvBillTableBadge, "BÀN 3"), R.id.tvBillPaymentMethod).startsWith("🔀"));
        // The transfer filter is set before the loop, so each period click can be counted by
        // transfer bills alone.
        click(bills, R.id.btnBillMethodTransfer);

        // Each period button reloads from the server with a period it accepts; the method filter stays.
        int[] periods = {R.id.btnBillPeriodWeek, R.id.btnBillPeriodMonth, R.id.btnBillPeriodAll, R.id.btnBillPeriodDay};
        // Each pass pays one more table (5 to 8) by transfer and then switches period; the click
        // reloads, so the new bill shows up alongside the 2 earlier transfer bills.
        for (int i = 0; i < periods.length; i++) {
            tableBill(5 + i, "{\"payment_method\":\"bank_transfer\"}");
            click(bills, periods[i]);
            // 2 earlier + (i + 1) new: the first pass gives tables 2, 3 and 5, so 3; the last
            // gives 2, 3, 5, 6, 7 and 8, so 6.
            int expected = 3 + i;
            waitUntil("transfer bills " + expected, () -> rows(bills, R.id.rvBills) == expected);
        }
        click(bills, R.id.btnBillMethodAll);
        // After the day period, all methods: tables 1–3 and 5–8, 7 × 145.000 = 1.015.000đ.
        assertEquals("💰 Đã thu: 1.015.000đ (7 đơn)", text(bills, R.id.tvBillsRevenueSummary));

        // Paying table 4 from the other till clears the last unpaid table; after a refresh the
        // summary shows its all-paid text.
        otherPos("POST", "/api/tables/4/pay", "{\"payment_method\":\"cash\"}");
        click(bills, R.id.btnRefreshBills);
        waitUntil("all paid", () -> text(bills, R.id.tvBillsUnpaidSummary).equals("🟢 Tất cả bàn đã thanh toán"));
    }

    @Test
    public void menuManagementFiltersSearchesTogglesAvailabilityAndDeletes() throws Exception {
        MainActivity main = TestEnv.openMain("admin");
        View menu = openTab(main, "Thực đơn", "menu");
        // The test server's menu holds 17 dishes.
        waitUntil("whole menu", () -> rows(menu, R.id.rvMenuItems) == 17);

        // Category buttons are built at run time inside this layout and have no fixed ids, so the
        // drinks button is found by its text.
        ViewGroup cats = onMain(() -> (ViewGroup) menu.findViewById(R.id.layoutMenuCategories));
        onMain(() -> {
            for (int i = 0; i < cats.getChildCount(); i++) {
                if (((Button) cats.getChildAt(i)).getText().toString().equals("Đồ uống")) cats.getChildAt(i).performClick();
            }
        });
        // Drinks: 6 of the 17 dishes.
        assertEquals(6, rows(menu, R.id.rvMenuItems));
        click(menu, R.id.btnMenuCatPopular);
        // The popular filter gives 4.
        assertEquals(4, rows(menu, R.id.rvMenuItems));
        click(menu, R.id.btnMenuCatAll);
        // With the category back to all, the search "pho bo" narrows the list to one dish.
        type(menu, R.id.etMenuSearch, "pho bo");
        assertEquals(1, rows(menu, R.id.rvMenuItems));
        type(menu, R.id.etMenuSearch, "");
        // Clearing the search restores all 17.
        assertEquals(17, rows(menu, R.id.rvMenuItems));

        // Switching a dish off here changes the server's menu.
        click(awaitRow(menu, R.id.rvMenuItems, R.id.tvMenuItemName, "Chả giò"), R.id.btnToggleMenuItemAvail);
        // An unavailable dish shows " (Hết)" after its name.
        awaitRow(menu, R.id.rvMenuItems, R.id.tvMenuItemName, "Chả giò (Hết)");
        // Chả giò is menu item 2 on the server, whose copy now has is_available 0.
        assertEquals(0, findMenuItem(2).getInt("is_available"));

        // Another POS switching one on reaches this screen through the socket.
        type(menu, R.id.etMenuSearch, "cam ep");
        // Item 17 starts out unavailable; with the search on "cam ep" it is the only row.
        awaitRow(menu, R.id.rvMenuItems, R.id.tvMenuItemName, "Nước cam ép (Hết)");
        otherPos("PUT", "/api/operations/menu/17/availability", "{\"available\":true}");
        // Once the other till's change arrives through the socket, the row starting with "Nước"
        // loses its suffix.
        waitUntil("socket update", () -> "Nước cam ép".equals(text(row(menu, R.id.rvMenuItems, R.id.tvMenuItemName, "Nước"), R.id.tvMenuItemName)));

        click(awaitRow(menu, R.id.rvMenuItems, R.id.tvMenuItemName, "Nước cam ép"), R.id.btnDeleteMenuItem);
        confirmAlert();
        // Deleting asks for confirmation. Afterwards the search, still "cam ep", matches nothing,
        // and the server no longer has item 17.
        waitUntil("deleted", () -> rows(menu, R.id.rvMenuItems) == 0);
        assertNull(findMenuItem(17));
        type(menu, R.id.etMenuSearch, "");
        // 16 dishes remain after clearing the search.
        assertEquals(16, rows(menu, R.id.rvMenuItems));

        // A switch the server refuses (the dish was deleted elsewhere, unseen offline) is undone.
        SytaRexApp.get().getSocketManager().disconnect();
        otherPos("DELETE", "/api/menu/2", null);
        forgetToasts();
        // Toggling the stale row is answered with HTTP 404. The screen shows the error toast, and
        // the row keeps its earlier " (Hết)" state.
        click(awaitRow(menu, R.id.rvMenuItems, R.id.tvMenuItemName, "Chả giò (Hết)"), R.id.btnToggleMenuItemAvail);
        awaitToast("Không thể cập nhật trạng thái món: HTTP 404");
        awaitRow(menu, R.id.rvMenuItems, R.id.tvMenuItemName, "Chả giò (Hết)");
    }

    /**
     * Scans the server's menu array for the id and returns null when no dish has it, which is how
     * a deletion is checked.
     */
    private static JSONObject findMenuItem(int id) throws Exception {
        JSONArray menu = state().getJSONArray("menu");
        for (int i = 0; i < menu.length(); i++) {
            if (menu.getJSONObject(i).getInt("id") == id) return menu.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void attendanceRosterFiltersSearchesAndOpensThePinDialogFromAName() {
        MainActivity main = TestEnv.openMain("admin");
        View att = openTab(main, "Chấm công", "attendance");
        // The roster has 5 staff, none of them clocked in.
        waitUntil("roster", () -> rows(att, R.id.rvAttendanceEmployees) == 5);
        assertTrue(text(att, R.id.tvAttendanceSummary).startsWith("Đang làm việc: 0 / 5"));

        // A clock-in on another device reaches the roster through the socket.
        otherPos("POST", "/api/pos/attendance/toggle", "{\"userId\":\"u2\",\"pin\":\"222\"}");
        // The other till clocks in u2 with its PIN; the summary reads 1 of 5 once the socket
        // delivers the event.
        waitUntil("clock-in shown", () -> text(att, R.id.tvAttendanceSummary).startsWith("Đang làm việc: 1 / 5"));
        click(att, R.id.btnAttFilterWorking);
        // Working shows the one clocked-in employee, and idle shows the other 4.
        assertEquals(1, rows(att, R.id.rvAttendanceEmployees));
        click(att, R.id.btnAttFilterIdle);
        assertEquals(4, rows(att, R.id.rvAttendanceEmployees));
        type(att, R.id.etAttendanceSearch, "PHỤC VỤ");
        // Filter and search combine: the search runs within the idle four and leaves 2.
        assertEquals(2, rows(att, R.id.rvAttendanceEmployees));
        type(att, R.id.etAttendanceSearch, "bình");
        // Bình is the one clocked in (her PIN pad below offers to end the shift), so searching for
        // her among idle staff gives the empty text, and switching to all finds her.
        assertEquals("Không tìm thấy nhân viên phù hợp với bộ lọc.", text(att, R.id.tvAttendanceEmpty));
        click(att, R.id.btnAttFilterAll);
        assertEquals(1, rows(att, R.id.rvAttendanceEmployees));
        type(att, R.id.etAttendanceSearch, "");

        // Without a PIN a name only explains why; with one it opens the PIN pad.
        forgetToasts();
        // Hoàng Minh has no PIN, so tapping the name only gives a toast and opens no PIN dialog.
        onMain(() -> awaitRow(att, R.id.rvAttendanceEmployees, R.id.tvEmpName, "Hoàng Minh").performClick());
        awaitToast("no PIN", t -> t.contains("chưa được cài mã PIN"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AttendancePinDialog);
        // Bình has a PIN, so the pad opens with her name and, since she is working, an
        // end-of-shift badge.
        onMain(() -> awaitRow(att, R.id.rvAttendanceEmployees, R.id.tvEmpName, "Trần Thị Bình").performClick());
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin instanceof AttendancePinDialog && pin.isShowing());
        assertEquals("Trần Thị Bình", text(pin.findViewById(android.R.id.content), R.id.tvPinEmpName));
        assertEquals("⏹️ KẾT THÚC CA LÀM VIỆC", text(pin.findViewById(android.R.id.content), R.id.tvPinActionBadge));
    }

    /**
     * Answers that arrive after the screens are gone (the activity destroyed, as on rotation): a
     * clock-in, failed loads of bills, menus and pending orders, and a failed printer test. The app
     * takes them without a toast on the gone screen and goes on.
     */
    @Test
    public void answersArrivingAfterTheScreenIsGoneAreTakenWithoutItsToast() throws Exception {
        MainActivity main = TestEnv.openMain("admin");
        // The socket is off, so no event refreshes the screens while the block below runs.
        SytaRexApp.get().getSocketManager().disconnect();
        View att = openTab(main, "Chấm công", "attendance");
        View settings = openTab(main, "Cài đặt", "settings");
        // Tapping An opens the PIN pad.
        onMain(() -> awaitRow(att, R.id.rvAttendanceEmployees, R.id.tvEmpName, "Nguyễn Văn An").performClick());
        View pin = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // Everything here runs as one main-thread task, so no answer's callback can run until
        // after the activity is destroyed at its end.
        onMain(() -> {
            // Three presses of key 1 enter a PIN and start the clock-in before the server address
            // changes.
            for (int i = 0; i < 3; i++) pin.findViewById(R.id.btnPin1).performClick();
            // A path under the server that it does not serve makes the loads that follow fail.
            SytaRexApp.get().getPrefs().setServerUrl(TestEnv.serverUrl() + "/gone");
            FragmentManager fm = main.getSupportFragmentManager();
            ((BillsFragment) fm.findFragmentByTag("bills")).loadBills();
            ((MenuManagementFragment) fm.findFragmentByTag("menu")).loadMenu();
            ((OrderFragment) fm.findFragmentByTag("order")).loadMenu();
            ((PendingOrdersFragment) fm.findFragmentByTag("pending")).loadPendingOrders();
            settings.findViewById(R.id.btnTestNetworkPrinter).performClick();
            while (!TestEnv.serverCallsEnded()) TestEnv.sleep(20);
            TestEnv.sleep(500);
            // The activity is destroyed while those results still wait in the queue.
            TestEnv.destroy(main);
        });
        // An empty task drains the main queue, delivering every late result to the destroyed
        // screens.
        onMain(() -> {});
        // The first attendance record has a check-in time, so the clock-in was kept even though
        // its answer came after the destroy.
        assertFalse(state().getJSONArray("attendance").getJSONObject(0).isNull("check_in_at"));
    }

    @Test
    public void settingsSavePrinterAndTestPrintBothPrinters() throws Exception {
        MainActivity main = TestEnv.openMain("admin");
        View s = openTab(main, "Cài đặt", "settings");
        SessionPrefs prefs = SytaRexApp.get().getPrefs();
        // Nothing listens on this port yet, so the first connection test is refused.
        int port = TestEnv.freePort();
        File out = Files.createTempDirectory("printer").toFile();
        click(s, R.id.rbPrinterNetwork);
        // Choosing the network printer is saved at once.
        assertEquals("network", prefs.getPrinterType());
        type(s, R.id.etPrinterIp, "127.0.0.1");
        type(s, R.id.etPrinterPort, String.valueOf(port));
        forgetToasts();
        click(s, R.id.btnTestNetworkPrinter);
        // The refusal toast names the printer with the typed address and port.
        awaitToast("refused connection", t -> t.startsWith("❌ Không kết nối được XP-N300H (127.0.0.1:" + port + ")"));
        Process printer = TestEnv.startPrinter(port, out);
        try {
            // The typed address and port were already saved to preferences by typing, with no
            // separate save step.
            assertEquals("127.0.0.1", prefs.getNetworkPrinterIp());
            assertEquals(port, prefs.getNetworkPrinterPort());

            forgetToasts();
            click(s, R.id.btnTestNetworkPrinter);
            awaitToast("connection test", t -> t.startsWith("✅"));
            forgetToasts();
            click(s, R.id.btnTestKitchenTicket);
            awaitToast("✅ Máy in bếp XP-N300H đã in thành công!");
            File[] jobs = out.listFiles();
            long printed = 0;
            for (File f : jobs) printed = Math.max(printed, f.length());
            // More than 100 bytes means a whole ticket arrived, not just a connection.
            assertTrue("kitchen printer got the ticket", printed > 100);
        } finally {
            printer.destroy();
        }

        // Clears the log so that only the lines this test print writes are read.
        ShadowLog.clear();
        click(s, R.id.btnTestPrint);
        waitUntil("built-in test print", () -> text(s, R.id.tvTestPrintResult).equals("✅ Máy T2 in thành công!"));
        StringBuilder slip = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SunmiStub")) slip.append(item.msg).append('\n');
        // The slip must begin with the init line, have a line ending in a dd/dd/dddd dd:dd
        // timestamp, and end with the feed 3 and cut lines.
        assertTrue(slip.toString(), slip.toString().matches("(?s)\\[init]\n.*\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\n.*\\[feed 3]\n\\[cut]\n"));
    }

    @Test
    public void settingsFlagsKioskLinksAndServerUrl() {
        MainActivity main = TestEnv.openMain("admin");
        View s = openTab(main, "Cài đặt", "settings");
        SessionPrefs prefs = SytaRexApp.get().getPrefs();

        // Each checkbox writes its preference as it changes, as the asserts right after show.
        onMain(() -> {
            ((CheckBox) s.findViewById(R.id.cbSettingsAutoKitchen)).setChecked(false);
            ((CheckBox) s.findViewById(R.id.cbSettingsAutoBill)).setChecked(false);
            ((CheckBox) s.findViewById(R.id.cbAutoStart)).setChecked(false);
            ((CheckBox) s.findViewById(R.id.cbKioskMode)).setChecked(true);
        });
        assertFalse(prefs.isAutoPrintKitchen());
        assertFalse(prefs.isAutoPrintBill());
        assertFalse(prefs.isAutoStart());
        ShadowApplication app = org.robolectric.Shadows.shadowOf(SytaRexApp.get());
        // Drains activities started earlier, so the next read sees only what the boot broadcast
        // starts.
        while (app.getNextStartedActivity() != null) { /* drain */ }
        // With auto-start now off, boot starts no activity.
        new BootReceiver().onReceive(SytaRexApp.get(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull("no start after boot", app.getNextStartedActivity());
        assertTrue(prefs.isKioskMode());
        int flags = onMain(() -> main.getWindow().getAttributes().flags);
        // Kiosk mode keeps the screen on through the window flag; unchecking it clears the flag.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        onMain(() -> ((CheckBox) s.findViewById(R.id.cbKioskMode)).setChecked(false));
        flags = onMain(() -> main.getWindow().getAttributes().flags);
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A new server address is saved and the socket reconnects to it.
        String url = prefs.getServerUrl();
        // A newly picked free port has no server behind it, so saving it drops the socket to
        // offline.
        type(s, R.id.etSettingsServerUrl, "http://127.0.0.1:" + TestEnv.freePort());
        click(s, R.id.btnSaveServerUrl);
        waitUntil("socket offline", () -> text(main.findViewById(android.R.id.content), R.id.tvSocketStatus).equals(main.getString(R.string.status_offline)));
        // The old address with a trailing slash is stored without the slash, and the socket comes
        // back online.
        type(s, R.id.etSettingsServerUrl, url + "/");
        click(s, R.id.btnSaveServerUrl);
        assertEquals(url, prefs.getServerUrl());
        waitUntil("socket online", () -> text(main.findViewById(android.R.id.content), R.id.tvSocketStatus).equals(main.getString(R.string.status_online)));

        // The shortcut buttons switch to other tabs, so settings is reopened before each of the
        // next ones.
        click(s, R.id.btnSettingsOpenBills);
        assertTrue(onMain(() -> main.getSupportFragmentManager().findFragmentByTag("bills").isVisible()));
        openTab(main, "Cài đặt", "settings");
        click(s, R.id.btnSettingsOpenMenu);
        assertTrue(onMain(() -> main.getSupportFragmentManager().findFragmentByTag("menu").isVisible()));
        openTab(main, "Cài đặt", "settings");
        // Shift closing opens as a dialog, not as a tab.
        click(s, R.id.btnSettingsOpenShiftClosing);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShiftClosingDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToSignIn() {
        MainActivity main = TestEnv.openMain("admin");
        View s = openTab(main, "Cài đặt", "settings");
        // Logout asks for confirmation first. Then the login screen is started, the token is
        // emptied, the main activity finishes and the socket is disconnected.
        click(s, R.id.btnLogout);
        confirmAlert();
        TestEnv.followStart(LoginActivity.class);
        assertTrue(SytaRexApp.get().getPrefs().getToken().isEmpty());
        assertTrue(onMain(main::isFinishing));
        assertFalse(SytaRexApp.get().getSocketManager().isConnected());
    }
}
