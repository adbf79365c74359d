/*
 * Tests the table detail dialog opened from a card on the table map, the dialogs it opens (adjust,
 * cancel, transfer, merge, unmerge, lock, payment, takeaway tickets) and the pending order editor.
 * Results are checked against the server's state lists and the lines the printers produced. Setup
 * orders are made through TestEnv.otherPos inside openMain's setup, before MainActivity starts, so
 * the app's first sync takes them as already printed. Helpers find views by text, climb to the row
 * that holds a given button id, pick list-dialog entries by prefix and count printer log lines.
 * Every view access goes through onMain, and every asynchronous result is awaited with waitUntil.
 */
package com.sytarex.pos;

import static com.sytarex.pos.KitchenFlowTest.tickets;
import static com.sytarex.pos.TablesAndOrderTest.tile;
import static com.sytarex.pos.TablesAndOrderTest.withText;
import static com.sytarex.pos.TestEnv.awaitToast;
import static com.sytarex.pos.TestEnv.click;
import static com.sytarex.pos.TestEnv.forgetToasts;
import static com.sytarex.pos.TestEnv.latest;
import static com.sytarex.pos.TestEnv.onMain;
import static com.sytarex.pos.TestEnv.state;
import static com.sytarex.pos.TestEnv.text;
import static com.sytarex.pos.TestEnv.type;
import static com.sytarex.pos.TestEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.sytarex.pos.ui.PaymentDialog;
import com.sytarex.pos.ui.PendingOrderEditDialog;
import com.sytarex.pos.ui.TableDetailDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/** The table detail dialog and what it opens (from a card of the table map), and the pending order editor. */
@RunWith(RobolectricTestRunner.class)
public class TableDialogsTest {

    /** A confirmed order of one of each menu id (table 0: a new takeaway ticket), as a second POS makes it. */
    static int order(int table, int... menuIds) {
        StringBuilder items = new StringBuilder();
        // The items JSON is built by hand, with one entry of quantity 1 per id and a comma before
        // every entry but the first. For example, order(3, 4, 12) sends two items, ids 4 and 12,
        // and a repeated id gives two separate lines.
        for (int id : menuIds) items.append(items.length() > 0 ? "," : "").append("{\"menu_item_id\":").append(id).append(",\"quantity\":1}");
        try {
            // Returns the new order's id from the response's order object. A JSONException is
            // rethrown unchecked, so callers inside lambdas need no throws clause.
            return TestEnv.otherPos("POST", "/api/staff/orders", "{\"table_number\":" + table + ",\"items\":[" + items + "]}").getJSONObject("order").getInt("id");
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** The entry of the stand-in's state list whose key has the value. */
    static JSONObject find(String list, String key, Object value) {
        // Reads the named list through TestEnv.state, then searches it with the overload below.
        return find(state(list), key, value);
    }

    static JSONObject find(JSONArray list, String key, Object value) {
        // Both sides are compared through String.valueOf, so the int 5 matches a stored 5 or "5".
        // The first matching entry is returned, or null when none matches.
        for (int i = 0; i < list.length(); i++) if (String.valueOf(value).equals(String.valueOf(list.optJSONObject(i).opt(key)))) return list.optJSONObject(i);
        return null;
    }

    static JSONObject item(int orderId, String name) {
        // Finds the order by id, then its first item whose name matches.
        return find(find("orders", "id", orderId).optJSONArray("items"), "name", name);
    }

    /** Clicks the button with the id nearest to the text (in the same row or card). */
    static void clickNear(View root, String text, int id) {
        // Waits outside the main thread first, because the row may still be loading.
        waitUntil("\"" + text + "\" shown", () -> withText(root, text) != null);
        onMain(() -> {
            View v = withText(root, text);
            while (v.findViewById(id) == null) v = (View) v.getParent();
            v.findViewById(id).performClick();
        });
    }

    static void clickText(View root, String text) { // a button, by its text
        waitUntil("\"" + text + "\" shown", () -> withText(root, text) != null);
        onMain(() -> withText(root, text).performClick());
    }

    static View window(Dialog d) {
        // The decor view roots the whole dialog window, so text searches cover its title, content
        // and buttons alike.
        return d.getWindow().getDecorView();
    }

    /**
     * Signs in as admin, runs the setup (orders made elsewhere), then opens the main screen as
     * LoginActivity does and waits for its socket. The app's first sync takes the orders confirmed
     * before it as printed, so no kitchen ticket of the setup is left in flight.
     */
    static MainActivity openMain(Runnable setup) {
        TestEnv.signIn("admin");
        setup.run();
        // The socket is connected only after setup has run, so the setup orders reach the app
        // through its first sync rather than as live events.
        SytaRexApp.get().getSocketManager().connect();
        Intent intent = new Intent(SytaRexApp.get(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity main = (MainActivity) InstrumentationRegistry.getInstrumentation().startActivitySync(intent);
        waitUntil("socket online", () -> SytaRexApp.get().getSocketManager().isConnected());
        return main;
    }

    static View card(MainActivity main, String label) {
        // Returns null until the tile with that label is laid out in the table grid, and openTable
        // waits on that.
        return tile(main.findViewById(R.id.rvTables), label);
    }

    /** Clicks the card of the table on the map (its label as shown) and returns the dialog it opens. */
    static TableDetailDialog openTable(MainActivity main, String label) {
        waitUntil("card " + label, () -> card(main, label) != null);
        onMain(() -> card(main, label).performClick());
        // latest picks the most recently shown dialog of the class, so the click has to come
        // before it.
        return latest(TableDetailDialog.class);
    }

    static void button(AlertDialog d, int which) {
        // which is one of the DialogInterface.BUTTON_* constants.
        onMain(() -> d.getButton(which).performClick());
    }

    /** Clicks the entry of a list dialog that starts with the text. */
    static void pick(AlertDialog list, String text) {
        onMain(() -> {
            ListView lv = list.getListView();
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                // Entries are matched by prefix, so callers pass labels such as "Bàn 4 " with a
                // trailing space to keep table 4 from also matching table 40-something. The
                // position is passed as the item id too.
                if (lv.getAdapter().getItem(i).toString().startsWith(text)) { lv.performItemClick(null, i, i); return; }
            }
            throw new AssertionError("no entry " + text);
        });
    }

    /** How many times the built-in printer stand-in printed the line. */
    static int printed(String line) {
        int n = 0;
        // Counts exact matches among the entries logged under the built-in printer's log tag.
        // Tests compare these counts with 0 or 1.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("SunmiStub")) if (l.msg.equals(line)) n++;
        return n;
    }

    static Dialog openPayment(MainActivity main, String table) {
        // Opens the table's dialog and presses its pay button, found by its text.
        clickText(window(openTable(main, table)), "Thanh toán");
        return latest(PaymentDialog.class);
    }

    @After
    public void closeApp() {
        TestEnv.closeApp();
    }

    @Test
    public void tableDetailShowsEachOrderWithItsItemsAndOpensTheOrderScreen() {
        // An array lets the setup lambda hand back the ids it creates.
        int[] ids = new int[2];
        // Two rounds on table 3: ids 4 and 12 total 90.000, and id 2 totals 55.000. The dialog
        // should therefore show 90.000 + 55.000 = 145.000.
        MainActivity main = openMain(() -> { ids[0] = order(3, 4, 12); ids[1] = order(3, 2); });
        TableDetailDialog dialog = openTable(main, "3");
        View w = window(dialog);
        waitUntil("orders shown", () -> withText(w, "Lần 2 (#" + ids[1] + ")") != null);
        assertTrue(onMain(() -> withText(w, "Chi tiết Bàn 3 (Tầng 1)") != null && withText(w, "Lần 1 (#" + ids[0] + ")") != null
                && withText(w, "Trà đá") != null && withText(w, "Tổng lần 1: 90.000đ") != null && withText(w, "Tổng lần 2: 55.000đ") != null));
        assertEquals("145.000đ", text(w, R.id.tvDetailTotal));

        click(w, R.id.btnDetailOrder);
        waitUntil("order tab", () -> main.getSupportFragmentManager().findFragmentByTag("order").isVisible());
        assertTrue(!dialog.isShowing());
        // The spinner position equals the table number here, because position 0 is the takeaway
        // entry (see the takeaway test).
        assertEquals(3, (int) onMain(() -> ((Spinner) main.findViewById(R.id.spOrderTable)).getSelectedItemPosition()));
    }

    @Test
    public void adjustingAndCancellingPrintsKitchenAdjustmentTickets() throws Exception {
        // A port of this test's own: kitchen tickets earlier tests left retrying go to TestEnv.printerPort.
        int port = TestEnv.freePort();
        // A fresh port and temporary directory give this test its own network printer, and every
        // ticket it receives is counted in dir.
        File dir = Files.createTempDirectory("kitchen").toFile();
        Process printer = TestEnv.startPrinter(port, dir);
        try {
            int[] ids = new int[2];
            MainActivity main = openMain(() -> {
                // The port is set inside setup, before MainActivity starts, so the app prints
                // kitchen tickets to this printer from the start.
                SytaRexApp.get().getPrefs().setNetworkPrinterPort(port);
                ids[0] = order(3, 4, 2);
                ids[1] = order(3, 1);
            });
            // Waits until the first sync has marked the last setup order as printed. After that,
            // tickets in dir count only this test's changes: 1, 2 and then 3.
            waitUntil("first sync", () -> SytaRexApp.get().getPrinterManager().hasPrintedOrder(ids[1]));
            View w = window(openTable(main, "3"));

            clickNear(w, "Cơm chiên hải sản", R.id.btnAdjustItem);
            AlertDialog adjust = latest(AlertDialog.class);
            // Pressing "+" once raises the quantity from 1 to 2, and OK sends it, which prints one
            // increase ticket.
            clickText(window(adjust), "+");
            button(adjust, DialogInterface.BUTTON_POSITIVE);
            waitUntil("quantity 2", () -> item(ids[0], "Cơm chiên hải sản").optInt("quantity") == 2);
            waitUntil("increase ticket", () -> tickets(dir) == 1);
            waitUntil("reloaded", () -> withText(w, "x2") != null);

            // Out of range: refused by the dialog, nothing sent.
            clickNear(w, "Chả giò", R.id.btnAdjustItem);
            AlertDialog tooMany = latest(AlertDialog.class);
            // The quantity field is found by its current text "1" and set beyond the accepted
            // range of 0 to 99.
            onMain(() -> ((EditText) withText(window(tooMany), "1")).setText("100"));
            // Toasts seen so far are dropped, so awaitToast matches only the refusal.
            forgetToasts();
            button(tooMany, DialogInterface.BUTTON_POSITIVE);
            awaitToast("Số lượng phải từ 0 đến 99");
            assertEquals(1, item(ids[0], "Chả giò").optInt("quantity"));

            // Down to 0 cancels the item.
            clickNear(w, "Chả giò", R.id.btnAdjustItem);
            AlertDialog remove = latest(AlertDialog.class);
            // Pressing "−" from 1 reaches 0, and the dialog warns that this will cancel the item.
            clickText(window(remove), "−");
            assertTrue(onMain(() -> withText(window(remove), "sẽ hủy món này") != null));
            button(remove, DialogInterface.BUTTON_POSITIVE);
            waitUntil("item cancelled", () -> "cancelled".equals(item(ids[0], "Chả giò").optString("status")));
            waitUntil("cancel-item ticket", () -> tickets(dir) == 2);

            // The second round cancelled as a whole, with the default reason.
            waitUntil("reloaded", () -> withText(w, "x0") != null);
            // This is the cancel button in round 2's header row. It is confirmed without typing a
            // reason, so the default reason is stored.
            clickNear(w, "Lần 2", R.id.btnCancelOrderGroup);
            button(latest(AlertDialog.class), DialogInterface.BUTTON_POSITIVE);
            waitUntil("order cancelled", () -> "cancelled".equals(find("orders", "id", ids[1]).optString("status")));
            assertEquals("Khách hủy order", find("orders", "id", ids[1]).optString("cancel_reason"));
            waitUntil("cancel-order ticket", () -> tickets(dir) == 3);
            waitUntil("shown cancelled", () -> withText(w, "Đã hủy") != null);
        } finally {
            // Runs even when an assertion fails, so the printer process never outlives the test.
            printer.destroy();
        }
    }

    @Test
    public void transferMergeUnmergeAndLockFromTheTableDialog() {
        // Tables 3 and 5 each get an open session.
        MainActivity main = openMain(() -> { order(3, 4); order(5, 12); });
        TableDetailDialog at3 = openTable(main, "3");
        clickText(window(at3), "Chuyển bàn");
        AlertDialog to = latest(AlertDialog.class);
        assertEquals(18, (int) onMain(() -> to.getListView().getAdapter().getCount())); // free tables only
        pick(to, "Bàn 4 ");
        button(to, DialogInterface.BUTTON_POSITIVE);
        // The session moves to table 4 while keeping its identity: its table list becomes [4].
        // find returns the first open session, which is table 3's because it was made first.
        waitUntil("moved to 4", () -> find("sessions", "status", "open").optJSONArray("table_numbers").toString().equals("[4]"));
        waitUntil("dialog closed", () -> !at3.isShowing());

        TableDetailDialog at4 = openTable(main, "4");
        View w = window(at4);
        clickText(w, "Gộp bàn");
        // Confirming the merge dialog with nothing picked is refused with a toast and changes
        // nothing.
        forgetToasts();
        button(latest(AlertDialog.class), DialogInterface.BUTTON_POSITIVE);
        awaitToast("Vui lòng chọn ít nhất 1 bàn khác để ghép!");
        clickText(w, "Gộp bàn");
        AlertDialog merge = latest(AlertDialog.class);
        // Two picks before OK choose tables 5 and 6 as members.
        pick(merge, "Bàn 5 ");
        pick(merge, "Bàn 6 ");
        button(merge, DialogInterface.BUTTON_POSITIVE);
        // Merged tables record the host table's number, 4, as their group.
        waitUntil("merged", () -> find("tables", "number", 5).optInt("group") == 4 && find("tables", "number", 6).optInt("group") == 4);
        waitUntil("merged subtitle", () -> withText(w, "(Đang gộp bàn: 4 + 5 + 6)") != null);
        assertTrue(onMain(() -> withText(w, "Trà đá") != null)); // table 5's order joined the bill

        click(w, R.id.btnDetailUnmerge);
        // The neutral button separates every table at once, so afterwards neither host 4 nor
        // member 6 keeps a group.
        button(latest(AlertDialog.class), DialogInterface.BUTTON_NEUTRAL); // all tables apart
        waitUntil("unmerged", () -> find("tables", "number", 4).isNull("group") && find("tables", "number", 6).isNull("group"));
        waitUntil("no subtitle", () -> at4.findViewById(R.id.tvDetailSubtitle).getVisibility() == View.GONE);
        onMain(at4::dismiss);

        View w7 = window(openTable(main, "7"));
        // The same text button toggles between locking and unlocking, and its label follows the
        // table's state.
        clickText(w7, "🔒 Khóa bàn");
        button(latest(AlertDialog.class), DialogInterface.BUTTON_POSITIVE);
        waitUntil("locked", () -> find("tables", "number", 7).optBoolean("is_locked"));
        waitUntil("shown locked", () -> withText(w7, "Bàn đang tạm khóa") != null);
        clickText(w7, "🔓 Mở khóa bàn");
        button(latest(AlertDialog.class), DialogInterface.BUTTON_POSITIVE);
        waitUntil("unlocked", () -> !find("tables", "number", 7).optBoolean("is_locked"));
        waitUntil("shown unlocked", () -> withText(w7, "🔒 Khóa bàn") != null);
    }

    @Test
    public void provisionalBillPrintsOnTheBuiltInPrinter() {
        // One item of id 4 at 85.000, so the provisional bill shows that row and the 85.000đ total
        // once each.
        MainActivity main = openMain(() -> order(3, 4));
        View w = window(openTable(main, "3"));
        forgetToasts();
        clickText(w, "In tạm tính");
        awaitToast("Đã in phiếu tạm tính!");
        assertEquals(1, printed(" | Tạm tính"));
        assertEquals(1, printed("Cơm chiên hải sản | 1 | 85k | 85k"));
        assertEquals(1, printed(" | 85.000đ"));
    }

    @Test
    public void takeawayTicketsPrintCancelAddMoreAndPay() {
        // Table 0 creates two takeaway tickets: id 4 at 85.000 and id 2 at 55.000, which together
        // make the 140.000 shown.
        MainActivity main = openMain(() -> { order(0, 4); order(0, 2); });
        TableDetailDialog d = openTable(main, "🛍️ Mang về");
        View w = window(d);
        waitUntil("tickets", () -> withText(w, "🛍️ 2 đơn mang về (Tổng: 140.000đ)") != null);

        forgetToasts();
        clickNear(w, "ĐƠN #1", R.id.btnTakeawayTicketPrint);
        awaitToast("Đã in phiếu tạm tính Đơn #1!");
        // Ticket #1 holds only id 4, so its bill totals 85.000đ.
        assertEquals(1, printed(" | 85.000đ"));

        clickNear(w, "ĐƠN #1", R.id.btnTakeawayTicketCancel);
        button(latest(AlertDialog.class), DialogInterface.BUTTON_POSITIVE);
        // Takeaway tickets are separate sessions, told apart by order_index.
        waitUntil("ticket 1 cancelled", () -> "cancelled".equals(find("sessions", "order_index", 1).optString("status")));
        waitUntil("one ticket left", () -> withText(w, "ĐƠN #1") == null);

        // More for ticket 2, taken on the order screen.
        clickNear(w, "ĐƠN #2", R.id.btnTakeawayTicketAddMore);
        waitUntil("order tab", () -> main.getSupportFragmentManager().findFragmentByTag("order").isVisible());
        assertTrue(!d.isShowing());
        assertEquals(0, (int) onMain(() -> ((Spinner) main.findViewById(R.id.spOrderTable)).getSelectedItemPosition()));
        type(main.getWindow().getDecorView(), R.id.etOrderSearch, "trà đá");
        clickNear(main.findViewById(R.id.rvOrderMenu), "Trà đá", R.id.btnPosMenuAdd);
        click(main.getWindow().getDecorView(), R.id.btnOrderSubmit);
        // Ticket 2's session id, used for the checks that follow.
        String session2 = find("sessions", "order_index", 2).optString("id");
        // The third order must join ticket 2's session. Its 55.000 plus the tea's 5.000 gives the
        // 60.000đ due later.
        waitUntil("added to ticket 2", () -> state("orders").length() == 3);
        assertEquals(session2, state("orders").optJSONObject(2).optString("session_id"));

        // Tab 0 is the tables tab, where the takeaway card lives.
        onMain(() -> ((ViewGroup) main.findViewById(R.id.mainTabLayout)).getChildAt(0).performClick());
        View again = window(openTable(main, "🛍️ Mang về"));
        clickNear(again, "ĐƠN #2", R.id.btnTakeawayTicketPay);
        Dialog pay = latest(PaymentDialog.class);
        assertTrue(onMain(() -> withText(window(pay), "Thanh toán Đơn Mang về #2") != null));
        assertEquals("60.000đ", text(window(pay), R.id.tvPaymentAmountDue));
        click(window(pay), R.id.btnPayOnly);
        waitUntil("ticket 2 paid", () -> "paid".equals(find("sessions", "id", session2).optString("status")));
        // The single default payment row carries the full 60.000.
        assertEquals(60000, find("sessions", "id", session2).optJSONArray("payments").optJSONObject(0).optInt("amount"));
        waitUntil("no tickets left", () -> withText(again, "Hiện chưa có đơn gọi mang về nào") != null);
    }

    @Test
    public void paymentTakesADiscountSplitsRowsGivesChangeAndPrintsWhenAsked() {
        MainActivity main = openMain(() -> order(3, 4, 2));
        // Turned off after setup, so only the pay-and-print button can print the bill below.
        SytaRexApp.get().getPrefs().setAutoPrintBill(false);
        View w = window(openPayment(main, "3"));
        assertEquals("140.000đ", text(w, R.id.tvPaymentAmountDue));
        // In amount mode, 140.000 − 20.000 = 120.000, and the single payment row already covers
        // that whole amount.
        type(w, R.id.etPaymentDiscount, "20000");
        assertEquals("120.000đ", text(w, R.id.tvPaymentAmountDue));
        assertEquals("✓ Đã chia đủ 120.000đ", text(w, R.id.tvPaymentBalance));
        click(w, R.id.btnDiscountModePercent); // 20000 is no percentage: dropped
        assertEquals("140.000đ", text(w, R.id.tvPaymentAmountDue));
        // 10% of 140.000 is 14.000, which leaves 126.000 due.
        click(w, R.id.btnQuickPct10);
        assertEquals("126.000đ", text(w, R.id.tvPaymentAmountDue));
        assertEquals("(10% = -14.000đ)", text(w, R.id.tvDiscountConverted));

        click(w, R.id.btnAddPaymentRow);
        ViewGroup rows = w.findViewById(R.id.layoutPaymentRows);
        // The first row is set to 100.000, which leaves 126.000 − 100.000 = 26.000 unpaid, so
        // pay-and-print is disabled.
        type(rows.getChildAt(0), R.id.etPaymentAmount, "100000");
        assertEquals("⚠️ Còn thiếu 26.000đ", text(w, R.id.tvPaymentBalance));
        assertTrue(!onMain(() -> w.findViewById(R.id.btnPayAndPrint).isEnabled()));
        // A short payment is refused by the dialog itself, even if the button is reached.
        forgetToasts();
        click(w, R.id.btnPayAndPrint);
        awaitToast("Số tiền các khoản chưa bằng tổng thu (126.000đ)");
        // The refused attempt left the session open.
        assertEquals("open", find("sessions", "table_number", 3).optString("status"));

        type(rows.getChildAt(1), R.id.etPaymentAmount, "26000");
        assertEquals("✓ Đã chia đủ 126.000đ", text(w, R.id.tvPaymentBalance));
        type(w, R.id.etCashReceived, "50000");
        // 50.000 received for the 26.000 cash row gives 24.000 in change.
        assertEquals("24.000đ", text(w, R.id.tvCashChange));

        // This device's socket is dropped, so only the dialog's own print can reach the printer.
        SytaRexApp.get().getSocketManager().disconnect();
        click(w, R.id.btnPayAndPrint);
        waitUntil("paid", () -> "paid".equals(find("sessions", "table_number", 3).optString("status")));
        JSONObject paid = find("sessions", "table_number", 3);
        // The discount is stored as type percent with value 10, and payment row index 1 is the
        // cash row.
        assertEquals("percent 10", paid.optJSONObject("discount").optString("type") + " " + paid.optJSONObject("discount").optInt("value"));
        assertEquals("cash", paid.optJSONArray("payments").optJSONObject(1).optString("method"));
        waitUntil("bill printed", () -> printed("Tiền mặt | 26.000đ") == 1);
        // The product is 1 only if each of the three lines printed exactly once.
        assertEquals(1, printed("Chuyển khoản | 100.000đ") * printed(" | 14.000đ") * printed(" | 126.000đ"));
        // Refreshing the map shows table 3 as free.
        click(main.getWindow().getDecorView(), R.id.btnRefreshTables);
        waitUntil("table 3 free", () -> withText(card(main, "3"), "Trống") != null);
    }

    @Test
    public void payOnlyPrintsWithAutoPrintOnAndAChangedBillIsRefused() {
        MainActivity main = openMain(() -> { order(3, 4); order(4, 2); });
        Dialog pay3 = openPayment(main, "3");
        // The bill changes after the payment dialog has read it. The server refuses the payment
        // with HTTP 409, and the dialog stays open and usable.
        order(3, 2); // another screen adds to the bill meanwhile
        forgetToasts();
        click(window(pay3), R.id.btnPayOnly);
        awaitToast("Lỗi thanh toán: HTTP 409");
        assertTrue(onMain(() -> pay3.isShowing() && pay3.findViewById(R.id.btnPayOnly).isEnabled()));
        assertEquals("open", find("sessions", "table_number", 3).optString("status"));
        onMain(pay3::dismiss);

        Dialog again = openPayment(main, "3");
        click(window(again), R.id.btnPayOnly); // auto-print is on by default
        waitUntil("3 paid", () -> "paid".equals(find("sessions", "table_number", 3).optString("status")));
        // One bill printed, detected by its payment-method line.
        waitUntil("bill printed", () -> printed(" | Chuyển khoản") == 1);

        SytaRexApp.get().getPrefs().setAutoPrintBill(false);
        Dialog pay4 = openPayment(main, "4");
        click(window(pay4), R.id.btnPayOnly);
        waitUntil("4 paid", () -> "paid".equals(find("sessions", "table_number", 4).optString("status")));
        waitUntil("dialog closed", () -> !pay4.isShowing());
        // Table 4's 55.000 total never printed with auto-print off, and the count from table 3's
        // bill stays at 1.
        assertEquals(0, printed(" | 55.000đ"));
        assertEquals(1, printed(" | Chuyển khoản"));
    }

    static Dialog editPending(MainActivity main, int orderId) {
        // Tab index 2 is the pending tab in the admin tab order.
        onMain(() -> ((ViewGroup) main.findViewById(R.id.mainTabLayout)).getChildAt(2).performClick());
        // Pending rows are found by "#" followed by the order id.
        clickNear(main.findViewById(R.id.rvPendingOrders), "#" + orderId, R.id.btnEditOrder);
        return latest(PendingOrderEditDialog.class);
    }

    @Test
    public void editAPendingCustomerOrderThenSaveAndConfirmIt() {
        MainActivity main = openMain(() -> {});
        // Posted to the customer endpoint, so the order stays pending: id 4 once and id 12 twice,
        // with a note.
        int id = TestEnv.post(SytaRexApp.get().getPrefs().getServerUrl() + "/api/orders", "{\"table_number\":5,\"note\":\"ít cay\","
                + "\"items\":[{\"menu_item_id\":4,\"quantity\":1},{\"menu_item_id\":12,\"quantity\":2}]}").optInt("id");
        Dialog edit = editPending(main, id);
        View w = window(edit), cart = w.findViewById(R.id.rvEditOrderCart);
        waitUntil("cart", () -> withText(cart, "Trà đá") != null);
        assertEquals("ít cay", text(w, R.id.etEditOrderGeneralNote));
        // The cart edits raise id 4 to 2, remove the tea and add one Chả giò. That gives 2 ×
        // 85.000 + 55.000 = 225.000.
        clickNear(cart, "Cơm chiên hải sản", R.id.btnPosCartPlus);
        clickNear(cart, "Trà đá", R.id.btnPosCartRemove);
        // A search without diacritics still finds the dish.
        type(w, R.id.etEditOrderSearch, "cha gio");
        clickNear(w.findViewById(R.id.rvEditOrderMenu), "Chả giò", R.id.btnPosMenuAdd);
        type(w, R.id.etEditOrderGeneralNote, "không hành");
        assertEquals("225.000đ", text(w, R.id.tvEditOrderTotal));
        // Save-only keeps the order pending, which the status check below confirms.
        click(w, R.id.btnEditOrderSaveOnly);
        waitUntil("saved", () -> !edit.isShowing());
        JSONObject saved = find("orders", "id", id);
        assertEquals("pending", saved.optString("status"));
        assertEquals("không hành", saved.optString("note"));
        assertEquals(2, saved.optJSONArray("items").length());
        assertEquals(2, item(id, "Cơm chiên hải sản").optInt("quantity"));
        assertEquals(1, item(id, "Chả giò").optInt("quantity"));

        // Saved and confirmed: the dialog prints the kitchen ticket itself (this device's socket is dropped).
        SytaRexApp.get().getSocketManager().disconnect();
        View again = window(editPending(main, id));
        // Waits until the cart shows the saved edit before confirming.
        waitUntil("cart", () -> withText(again.findViewById(R.id.rvEditOrderCart), "Chả giò") != null);
        click(again, R.id.btnEditOrderSaveAndConfirm);
        waitUntil("confirmed", () -> "confirmed".equals(find("orders", "id", id).optString("status")));
        // Each kitchen ticket line starts with a space, then the quantity, then the name.
        waitUntil("kitchen ticket", () -> printed(" 2Cơm chiên hải sản") == 1 && printed(" 1Chả giò") == 1);
        // Once confirmed, the order drops off the pending list.
        waitUntil("left the pending list", () -> withText(main.findViewById(R.id.rvPendingOrders), "#" + id) == null);
    }
}
