/*
 * Drives the bill history, bill edit, menu item, attendance PIN and shift dialogs under
 * Robolectric, each opened from the button or card the app uses. Each test signs in with
 * TestEnv.openMain and seeds server data through otherPos requests. It then acts on the dialog and
 * checks both the rendered text and the server's state() snapshot. Printed slips are read back
 * from log lines under the printer stub's tag, so a test clears ShadowLog just before the action
 * that prints. Toasts are forgotten before each action so awaitToast matches only the message that
 * action causes.
 */
package com.sytarex.pos;

import static com.sytarex.pos.TestEnv.awaitRow;
import static com.sytarex.pos.TestEnv.awaitToast;
import static com.sytarex.pos.TestEnv.click;
import static com.sytarex.pos.TestEnv.confirmAlert;
import static com.sytarex.pos.TestEnv.forgetToasts;
import static com.sytarex.pos.TestEnv.latest;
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
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;


import com.sytarex.pos.ui.AttendancePinDialog;
import com.sytarex.pos.ui.BillEditDialog;
import com.sytarex.pos.ui.BillHistoryDetailDialog;
import com.sytarex.pos.ui.EditMenuItemDialog;
import com.sytarex.pos.ui.ShiftClosingDialog;
import com.sytarex.pos.ui.ShiftClosingHistoryDialog;
import com.sytarex.pos.ui.ShiftOpeningDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;


/** Bill detail and edit, menu item, attendance PIN and shift dialogs, opened where the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class BillAndShiftDialogsTest {


    @After
    public void closeApp() {
        // Runs after every test through @After, whether the test passed or failed.
        TestEnv.closeApp();
    }

    /** The items ordered at the table, paid with the body; the app's socket is closed first so no remote receipt prints. */
    private void paidBill(int table, String items, String payBody) {
        SytaRexApp.get().getSocketManager().disconnect();
        // The order is placed before the table is paid, so the pay call has something to settle.
        // payBody is sent unchanged, so a caller can give either a single payment_method or a
        // payments list.
        otherPos("POST", "/api/staff/orders", "{\"table_number\":" + table + ",\"items\":" + items + "}");
        otherPos("POST", "/api/tables/" + table + "/pay", payBody);
    }

    /** Waits for a dialog of the type to show and returns its content. */
    private static View dialog(Class<? extends Dialog> type) {
        // The decor view is returned rather than the content view, so findViewById reaches every
        // view the dialog's window holds.
        return latest(type).getWindow().getDecorView();
    }

    /** Whether the dialog of this content is still on screen. */
    private static boolean showing(View dialog) {
        // A dismissed dialog's views leave the window, so this turns false once the dialog closes;
        // it is read on the main thread through onMain.
        return onMain(dialog::isAttachedToWindow);
    }

    /** The built-in printer's output since the log was last cleared, once a slip is cut. */
    private static String slip() {
        // Polls until the cut marker is logged, then reads the log again, so the returned text
        // holds every printed line logged up to that point.
        waitUntil("slip printed", () -> printed().contains("[cut]"));
        return printed();
    }

    private static String printed() {
        StringBuilder s = new StringBuilder();
        // Joins every message under the printer stub's tag, one per line. Because callers clear
        // ShadowLog first, this holds only what was printed since.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SunmiStub")) s.append(item.msg).append('\n');
        return s.toString();
    }

    private static JSONObject session(String id) throws Exception {
        // Finds the session with this id in the server snapshot. A missing id fails the test with
        // an AssertionError that names it, rather than returning null.
        JSONArray list = state().getJSONArray("sessions");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) return list.getJSONObject(i);
        }
        throw new AssertionError("no session " + id);
    }

    /** Opens the bill of the table from a card in the Bills tab. */
    private static View billDetail(MainActivity main, String badge) {
        View bills = openTab(main, "Hóa đơn", "bills");
        // The bill was paid by another device after the tab loaded, so the list is refreshed
        // before the card is looked for.
        click(bills, R.id.btnRefreshBills);
        // awaitRow finds the card whose badge reads, for example, "BÀN 3". The click runs on the
        // main thread.
        onMain(() -> awaitRow(bills, R.id.rvBills, R.id.tvBillTableBadge, badge).performClick());
        View d = dialog(BillHistoryDetailDialog.class);
        // The dialog fills its item list after it opens, so the test waits for at least one row
        // before handing it back.
        waitUntil("bill items", () -> rows(d, R.id.rvHistDetailItems) > 0);
        return d;
    }

    @Test
    public void billDetailReprintsThePaidBillAndReopensItsTable() throws Exception {
        MainActivity main = TestEnv.openMain("admin");
        // One item of id 5 at 145.000đ, paid by bank transfer, which the detail shows as "Chuyển
        // khoản" with the amount.
        paidBill(3, "[{\"menu_item_id\":5,\"quantity\":1}]", "{\"payment_method\":\"bank_transfer\"}");
        View d = billDetail(main, "BÀN 3");
        assertEquals("💳 Hình thức: Chuyển khoản (145.000đ)", text(d, R.id.tvHistDetailMethod));
        assertEquals("145.000đ", text(d, R.id.tvHistDetailTotal));

        // Log and toasts are cleared so the slip and the toast checked next come only from the
        // reprint.
        ShadowLog.clear();
        forgetToasts();
        click(d, R.id.btnHistReprint);
        String slip = slip();
        // Slip item lines read name | quantity | unit price | line total, with prices in
        // thousands, so one 145.000đ item prints "145k | 145k".
        assertTrue(slip, slip.contains("Bò lúc lắc | 1 | 145k | 145k") && slip.contains("145.000đ") && slip.contains("Chuyển khoản"));
        awaitToast("In lại hóa đơn thành công!");

        // While a new guest sits at the table the server refuses, and the bill stays open on screen.
        int order = otherPos("POST", "/api/staff/orders", "{\"table_number\":3,\"items\":[{\"menu_item_id\":2,\"quantity\":1}]}").getJSONObject("order").getInt("id");
        // A 409 from the server is shown as a toast. The dialog stays open, and the session stays
        // paid.
        forgetToasts();
        click(d, R.id.btnHistReopen);
        confirmAlert();
        awaitToast("Lỗi mở lại bill: HTTP 409");
        assertTrue(showing(d));
        assertEquals("paid", session("s1").getString("status"));
        // Cancelling the new guest's order frees the table, so the second reopen is accepted.
        otherPos("POST", "/api/orders/" + order + "/cancel", "{}");

        forgetToasts();
        click(d, R.id.btnHistReopen);
        confirmAlert();
        awaitToast("Đã mở lại bill thành công!");
        // A successful reopen closes the dialog. The session is "open" again, the table card shows
        // it occupied, and the bill drops out of the paid list.
        assertFalse(showing(d));
        assertEquals("open", session("s1").getString("status"));
        View tables = openTab(main, "Bàn", "tables");
        waitUntil("table 3 occupied", () -> {
            View card = row(tables, R.id.rvTables, R.id.tvTableNumber, "3");
            return card != null && text(card, R.id.tvTableStatusPill).equals("Có khách");
        });
        // The Bills fragment is found by its tag, because the Tables tab is now in front.
        View bills = main.getSupportFragmentManager().findFragmentByTag("bills").getView();
        waitUntil("bill gone from the paid list", () -> rows(bills, R.id.rvBills) == 0);
    }

    /** A bill paid by card ("thẻ") is left out of the cash filter and reprints as card, not cash. */
    @Test
    public void aCardBillIsNeitherFilteredNorPrintedAsCash() throws Exception {
        MainActivity main = TestEnv.openMain("admin");
        // The payments list uses the raw method "thẻ" for the full 145.000đ, with no
        // payment_method field.
        paidBill(3, "[{\"menu_item_id\":5,\"quantity\":1}]", "{\"payments\":[{\"method\":\"thẻ\",\"amount\":145000}]}");
        View d = billDetail(main, "BÀN 3");
        ShadowLog.clear();
        click(d, R.id.btnHistReprint);
        String slip = slip();
        assertTrue(slip, slip.contains("Thẻ") && !slip.contains("Tiền mặt"));
        click(d, R.id.btnHistDetailClose);
        View bills = main.getSupportFragmentManager().findFragmentByTag("bills").getView();
        // The cash filter shows no bill, because the only bill was paid by card.
        click(bills, R.id.btnBillMethodCash);
        assertEquals(0, rows(bills, R.id.rvBills));
    }

    @Test
    public void editingAPaidBillSavesItemsDiscountAndSplitPaymentsThenReprints() throws Exception {
        MainActivity main = TestEnv.openMain("admin");
        // 2 × 145.000đ (item 5) + 1 × 55.000đ (item 2) = 345.000đ, paid in cash as a single row.
        paidBill(2, "[{\"menu_item_id\":5,\"quantity\":2},{\"menu_item_id\":2,\"quantity\":1}]", "{\"payment_method\":\"cash\"}");
        View d = billDetail(main, "BÀN 2");
        click(d, R.id.btnHistEdit);
        View e = dialog(BillEditDialog.class);
        assertEquals("345.000đ", text(e, R.id.tvBillEditNetTotal));

        // Minus takes the beef item from 2 to 1. Remove marks the other item cancelled, so it
        // stays listed with the "[ĐÃ HỦY]" tag instead of vanishing.
        click(awaitRow(e, R.id.rvBillEditItems, R.id.tvEditItemName, "Bò lúc lắc"), R.id.btnEditItemMinus);
        click(awaitRow(e, R.id.rvBillEditItems, R.id.tvEditItemName, "Chả giò"), R.id.btnEditItemRemove);
        awaitRow(e, R.id.rvBillEditItems, R.id.tvEditItemName, "Chả giò  [ĐÃ HỦY]");
        // The 10% quick discount works on the gross 145.000đ left after the edits: −14.500đ, so
        // the net is 130.500đ. The single payment row follows the net, so the balance already
        // matches.
        click(e, R.id.btnBillEditQuickPct10);
        assertEquals("145.000đ", text(e, R.id.tvBillEditGrossTotal));
        assertEquals("-14.500đ", text(e, R.id.tvBillEditDiscountAmount));
        assertEquals("✓ Đã khớp tổng bill 130.500đ", text(e, R.id.tvBillEditPaymentBalance));

        // A second row splits the bill; while the rows do not add up the bill is not sent.
        click(e, R.id.btnBillEditAddPaymentRow);
        ViewGroup payRows = onMain(() -> (ViewGroup) e.findViewById(R.id.layoutBillEditPaymentRows));
        // Setting the first row to 100.000đ leaves 130.500 − 100.000 = 30.500đ uncovered, as the
        // balance line then shows.
        onMain(() -> ((EditText) payRows.getChildAt(0).findViewById(R.id.etPaymentAmount)).setText("100000"));
        assertEquals("⚠️ Còn thiếu 30.500đ / 130.500đ", text(e, R.id.tvBillEditPaymentBalance));
        forgetToasts();
        click(e, R.id.btnBillEditSaveOnly);
        awaitToast("Tổng các khoản (100.000đ) phải bằng tổng hóa đơn (130.500đ)");
        // The refused save sent nothing, so the server still holds the original single payment of
        // 345.000đ.
        assertEquals(345000, session("s1").getJSONArray("payments").getJSONObject(0).getInt("amount"));

        // This button fills the second row with the 30.500đ still uncovered. The row's method
        // spinner sits at position 1, which is saved as bank_transfer.
        click(e, R.id.btnBillEditBalanceRemaining);
        assertEquals("1", onMain(() -> String.valueOf(((Spinner) payRows.getChildAt(1).findViewById(R.id.spPaymentMethod)).getSelectedItemPosition())));
        ShadowLog.clear();
        forgetToasts();
        click(e, R.id.btnBillEditSaveAndReprint);
        awaitToast("✅ Đã cập nhật hóa đơn thành công!");
        JSONObject s = session("s1");
        // With two different methods the session's payment_method becomes "mixed". Each row is
        // stored with its method, amount and an empty reference.
        assertEquals("mixed", s.getString("payment_method"));
        assertEquals("[{\"method\":\"cash\",\"amount\":100000,\"reference\":\"\"},{\"method\":\"bank_transfer\",\"amount\":30500,\"reference\":\"\"}]",
                s.getJSONArray("payments").toString());
        assertEquals("percent", s.getJSONObject("discount").getString("type"));
        // The edits reach the order itself: the first item's quantity drops to 1, and the second
        // item's status becomes cancelled.
        JSONArray items = state().getJSONArray("orders").getJSONObject(0).getJSONArray("items");
        assertEquals(1, items.getJSONObject(0).getInt("quantity"));
        assertEquals("cancelled", items.getJSONObject(1).getString("status"));
        String slip = slip();
        assertTrue(slip, slip.contains("Bò lúc lắc | 1 | 145k | 145k") && slip.contains("130.500đ") && slip.contains("100.000đ"));
        assertFalse(showing(e));
        // After saving, the edit dialog closes and the detail dialog underneath shows the new
        // total and discount.
        assertEquals("130.500đ", text(d, R.id.tvHistDetailTotal));
        assertEquals("-14.500đ", text(d, R.id.tvHistDetailDiscount));
    }

    @Test
    public void menuItemDialogCreatesAndEditsItemsAndRefusesAnEmptyNameOrPrice() throws Exception {
        MainActivity main = TestEnv.openMain("admin");
        View menu = openTab(main, "Thực đơn", "menu");
        // The seeded menu has 17 items, so the item created next gets id 18.
        waitUntil("whole menu", () -> rows(menu, R.id.rvMenuItems) == 17);
        click(menu, R.id.btnAddMenuItem);
        View d = dialog(EditMenuItemDialog.class);
        forgetToasts();
        // An empty name is refused first; with a name but an empty price, the price is refused
        // next.
        click(d, R.id.btnSaveEditItem);
        awaitToast("Vui lòng nhập tên món");
        type(d, R.id.etEditItemName, "Trà đào");
        type(d, R.id.etEditItemPrice, "");
        forgetToasts();
        click(d, R.id.btnSaveEditItem);
        awaitToast("Vui lòng nhập giá bán hợp lệ");
        type(d, R.id.etEditItemPrice, "30000");
        type(d, R.id.etEditItemVariants, "Ít đường, Nhiều đá");
        // Spinner position 5 is stored as category_id 6. When the dialog reopens, that category
        // reads "Đồ uống".
        onMain(() -> ((Spinner) d.findViewById(R.id.spEditItemCategory)).setSelection(5));
        forgetToasts();
        click(d, R.id.btnSaveEditItem);
        awaitToast("✅ Đã lưu món thành công");
        JSONObject created = menuItem(18);
        assertEquals("Trà đào", created.getString("name"));
        assertEquals(30000, created.getInt("price"));
        assertEquals(6, created.getInt("category_id"));
        // The comma-separated variants text is split and trimmed into a JSON array of two strings.
        assertEquals("[\"Ít đường\",\"Nhiều đá\"]", created.getJSONArray("variants").toString());
        waitUntil("new item listed", () -> rows(menu, R.id.rvMenuItems) == 18);

        // The search text has no diacritics, yet it finds "Trà đào", so the menu search matches
        // without accents.
        type(menu, R.id.etMenuSearch, "tra dao");
        click(awaitRow(menu, R.id.rvMenuItems, R.id.tvMenuItemName, "Trà đào"), R.id.btnEditMenuItem);
        View e = dialog(EditMenuItemDialog.class);
        assertEquals("30000", text(e, R.id.etEditItemPrice));
        assertEquals("Ít đường, Nhiều đá", text(e, R.id.etEditItemVariants));
        assertEquals("Đồ uống", onMain(() -> ((Spinner) e.findViewById(R.id.spEditItemCategory)).getSelectedItem().toString()));
        type(e, R.id.etEditItemPrice, "32000");
        // An unchecked availability box is saved as is_available 0, and the list then names the
        // item with a "(Hết)" suffix.
        onMain(() -> ((CheckBox) e.findViewById(R.id.cbEditItemAvailable)).setChecked(false));
        forgetToasts();
        click(e, R.id.btnSaveEditItem);
        awaitToast("✅ Đã lưu món thành công");
        assertEquals(32000, menuItem(18).getInt("price"));
        assertEquals(0, menuItem(18).getInt("is_available"));
        assertEquals(6, menuItem(18).getInt("category_id"));
        // Deleted meanwhile on another POS: the server refuses and the dialog stays for another try.
        click(awaitRow(menu, R.id.rvMenuItems, R.id.tvMenuItemName, "Trà đào (Hết)"), R.id.btnEditMenuItem);
        View again = dialog(EditMenuItemDialog.class);
        // The item is deleted on the server after this dialog opened. The save is then answered
        // with 404, the dialog stays, and its save button is enabled again for another try.
        otherPos("DELETE", "/api/menu/18", null);
        forgetToasts();
        click(again, R.id.btnSaveEditItem);
        awaitToast("Lỗi khi lưu: HTTP 404");
        assertTrue(showing(again));
        assertTrue(onMain(() -> again.findViewById(R.id.btnSaveEditItem).isEnabled()));
    }

    private static JSONObject menuItem(int id) throws Exception {
        // Looks up a menu item by id in the server snapshot, and fails the test naming the id if
        // it is absent.
        JSONArray menu = state().getJSONArray("menu");
        for (int i = 0; i < menu.length(); i++) {
            if (menu.getJSONObject(i).getInt("id") == id) return menu.getJSONObject(i);
        }
        throw new AssertionError("no menu item " + id);
    }

    private static void pin(View d, String digits) {
        // Index i of this array is the button for digit i, so c - '0' maps '7' to 7 and btnPin7. A
        // character other than 0–9 would fall outside the array.
        int[] ids = {R.id.btnPin0, R.id.btnPin1, R.id.btnPin2, R.id.btnPin3, R.id.btnPin4, R.id.btnPin5, R.id.btnPin6, R.id.btnPin7, R.id.btnPin8, R.id.btnPin9};
        for (char c : digits.toCharArray()) click(d, ids[c - '0']);
    }

    @Test
    public void attendancePinClocksInAndOutAndShowsTheServersRefusal() throws Exception {
        MainActivity main = TestEnv.openMain("admin");
        SytaRexApp.get().getSocketManager().disconnect();
        View att = openTab(main, "Chấm công", "attendance");
        // The roster holds five employees, and the summary line counts how many of them are
        // clocked in.
        waitUntil("roster", () -> rows(att, R.id.rvAttendanceEmployees) == 5);

        onMain(() -> awaitRow(att, R.id.rvAttendanceEmployees, R.id.tvEmpName, "Nguyễn Văn An").performClick());
        View d = dialog(AttendancePinDialog.class);
        // The dialog tries the PIN once the third digit is entered. A wrong PIN shows the error,
        // clears the digit boxes and writes no attendance record.
        pin(d, "123");
        waitUntil("refusal", () -> d.findViewById(R.id.tvPinError).getVisibility() == View.VISIBLE);
        assertEquals("Sai mã PIN, vui lòng thử lại", text(d, R.id.tvPinError));
        assertEquals("", text(d, R.id.tvPinDigit1));
        assertEquals(0, state().getJSONArray("attendance").length());

        // "12", then backspace, then "11" enters 1-1-1. The backspace drops the last digit, so the
        // PIN sent is "111".
        pin(d, "12");
        click(d, R.id.btnPinBackspace);
        forgetToasts();
        pin(d, "11");
        waitUntil("clocked in", () -> !showing(d));
        awaitToast("clock-in", t -> t.startsWith("Nguyễn Văn An đã vào Ca"));
        waitUntil("roster updated", () -> text(att, R.id.tvAttendanceSummary).startsWith("Đang làm việc: 1 / 5"));
        // While the employee is clocked in, the record's check_out_at is null.
        assertTrue(state().getJSONArray("attendance").getJSONObject(0).isNull("check_out_at"));

        onMain(() -> awaitRow(att, R.id.rvAttendanceEmployees, R.id.tvEmpName, "Nguyễn Văn An").performClick());
        View out = dialog(AttendancePinDialog.class);
        // Reopened for an employee who is clocked in, the same dialog switches to ending the
        // shift. The same PIN then fills check_out_at.
        assertEquals("⏹️ KẾT THÚC CA LÀM VIỆC", text(out, R.id.tvPinActionBadge));
        pin(out, "111");
        waitUntil("clocked out", () -> !showing(out));
        waitUntil("roster updated", () -> text(att, R.id.tvAttendanceSummary).startsWith("Đang làm việc: 0 / 5"));
        assertFalse(state().getJSONArray("attendance").getJSONObject(0).isNull("check_out_at"));
    }

    @Test
    public void openingAShiftFromTheHeaderSavesItAndPrintsItsSlip() throws Exception {
        MainActivity main = TestEnv.openMain("admin");
        click(main.getWindow().getDecorView(), R.id.btnHeaderShiftOpening);
        View d = dialog(ShiftOpeningDialog.class);
        // The evening radio saves the shift as "Ca tối", and the 500k quick button sets the
        // initial cash to 500.000đ.
        click(d, R.id.rbOpeningEvening);
        click(d, R.id.btnQuick500k);
        assertEquals("500.000đ", text(d, R.id.tvOpeningInitialCashFormatted));
        type(d, R.id.etOpeningNote, "Két đủ tiền lẻ");
        ShadowLog.clear();
        click(d, R.id.btnShiftOpeningSubmit);
        confirmAlert();
        waitUntil("dialog closed", () -> !showing(d));
        // The first opening on the server carries the cash, shift name and note entered above. The
        // slip prints all three.
        JSONObject op = state().getJSONArray("openings").getJSONObject(0);
        assertEquals(500000, op.getInt("initial_cash"));
        assertEquals("Ca tối", op.getString("shift_name"));
        assertEquals("Két đủ tiền lẻ", op.getString("note"));
        String slip = slip();
        assertTrue(slip, slip.contains(op.getString("shift_name")) && slip.contains("500.000đ") && slip.contains("Két đủ tiền lẻ"));

        // Opened again, it shows the open shift and takes its cash.
        click(main.getWindow().getDecorView(), R.id.btnHeaderShiftOpening);
        View again = dialog(ShiftOpeningDialog.class);
        String shift = op.getString("shift_name");
        // Once a shift is open, the dialog states it and pre-fills its initial cash as raw digits.
        waitUntil("open shift shown", () -> text(again, R.id.tvCurrentOpeningStatus).startsWith("ℹ️ Hiện đang có " + shift));
        assertEquals("500000", text(again, R.id.etOpeningInitialCash));
    }

    @Test
    public void closingAShiftPreviewsTheServersFiguresShowsTheDifferenceAndPrints() throws Exception {
        MainActivity main = TestEnv.openMain("admin");
        // Cash 145.000đ at table 1, and 2 × 65.000đ = 130.000đ by transfer at table 2: revenue
        // 275.000đ from 2 bills. Table 4's unpaid 55.000đ is listed apart from revenue.
        paidBill(1, "[{\"menu_item_id\":5,\"quantity\":1}]", "{\"payment_method\":\"cash\"}");
        paidBill(2, "[{\"menu_item_id\":6,\"quantity\":2}]", "{\"payment_method\":\"bank_transfer\"}");
        otherPos("POST", "/api/staff/orders", "{\"table_number\":4,\"items\":[{\"menu_item_id\":2,\"quantity\":1}]}");
        otherPos("POST", "/api/shifts/opening", "{\"initial_cash\":1000000}");
        click(main.getWindow().getDecorView(), R.id.btnHeaderShiftClosing);
        View d = dialog(ShiftClosingDialog.class);
        waitUntil("preview", () -> text(d, R.id.tvShiftTotalRevenue).equals("275.000đ"));
        assertEquals("145.000đ", text(d, R.id.tvShiftCashAmount));
        assertEquals("130.000đ", text(d, R.id.tvShiftTransferAmount));
        assertEquals("2 đơn", text(d, R.id.tvShiftTotalOrders));
        assertTrue(text(d, R.id.tvShiftUnpaidTables).startsWith("• 4 (Tầng 1): 55.000đ"));
        assertEquals("1000000", text(d, R.id.etShiftInitialCash));
        // Expected cash is the opening cash plus cash sales only: 1.000.000 + 145.000 =
        // 1.145.000đ. The counted cash starts equal to it, so the difference reads 0đ.
        assertEquals("1.145.000đ", text(d, R.id.tvShiftExpectedCash));
        assertEquals("Chênh lệch két: 0đ (Khớp hoàn toàn)", text(d, R.id.tvShiftCashDiff));
        type(d, R.id.etShiftActualCash, "1100000");
        // Counted minus expected: 1.100.000 − 1.145.000 = −45.000đ is short, and 1.150.000 −
        // 1.145.000 = +5.000đ is over.
        assertEquals("Chênh lệch két: -45.000đ (Thiếu tiền)", text(d, R.id.tvShiftCashDiff));
        type(d, R.id.etShiftActualCash, "1150000");
        assertEquals("Chênh lệch két: +5.000đ (Thừa tiền)", text(d, R.id.tvShiftCashDiff));

        ShadowLog.clear();
        click(d, R.id.btnShiftClosingSubmit);
        confirmAlert();
        waitUntil("dialog closed", () -> !showing(d));
        // The closing stores the counted cash, the +5.000đ difference and the revenue, and the
        // open shift's opening is marked closed.
        JSONObject cl = state().getJSONArray("closings").getJSONObject(0);
        assertEquals(1150000, cl.getInt("actual_cash_counted"));
        assertEquals(5000, cl.getInt("cash_difference"));
        assertEquals(275000, cl.getInt("total_revenue"));
        assertEquals("closed", state().getJSONArray("openings").getJSONObject(0).getString("status"));
        String slip = slip();
        assertTrue(slip, slip.contains(cl.getString("shift_name")) && slip.contains("1.150.000đ") && slip.contains("5.000đ") && slip.contains("275.000đ"));
    }

    /** An afternoon shift ("Ca chiều") shows on the evening button and is closed as itself. */
    @Test
    public void closingAnAfternoonShiftSubmitsThatShift() throws Exception {
        MainActivity main = TestEnv.openMain("admin");
        // Shift id 3 is opened with no cash. The closing dialog shows it on the evening radio, yet
        // submits shift_id 3 named "Ca chiều".
        otherPos("POST", "/api/shifts/opening", "{\"shift_id\":3,\"initial_cash\":0}");
        click(main.getWindow().getDecorView(), R.id.btnHeaderShiftClosing);
        View d = dialog(ShiftClosingDialog.class);
        waitUntil("preview", () -> ((RadioButton) d.findViewById(R.id.rbShiftEvening)).isChecked());
        click(d, R.id.btnShiftClosingSubmit);
        confirmAlert();
        waitUntil("dialog closed", () -> !showing(d));
        JSONObject cl = state().getJSONArray("closings").getJSONObject(0);
        assertEquals(3, cl.getInt("shift_id"));
        assertEquals("Ca chiều", cl.getString("shift_name"));
    }

    @Test
    public void shiftClosingHistoryListsTheServersClosingsAndReprintsOne() throws Exception {
        MainActivity main = TestEnv.openMain("admin");
        View settings = openTab(main, "Cài đặt", "settings");
        click(settings, R.id.btnSettingsOpenShiftHistory);
        View d = dialog(ShiftClosingHistoryDialog.class);
        // The history shows its empty notice before any closing exists. After a refresh it shows
        // the list instead.
        waitUntil("empty history", () -> d.findViewById(R.id.tvShiftHistoryEmpty).getVisibility() == View.VISIBLE);

        // 480.000đ counted against 500.000đ initial cash gives the −20.000đ shortfall shown on the
        // card.
        otherPos("POST", "/api/shifts/closing", "{\"shift_name\":\"Ca sáng\",\"initial_cash\":500000,\"actual_cash_counted\":480000}");
        click(d, R.id.btnRefreshShiftHistory);
        waitUntil("one closing", () -> d.findViewById(R.id.rvShiftHistoryList).getVisibility() == View.VISIBLE && rows(d, R.id.rvShiftHistoryList) == 1);
        View card = awaitRow(d, R.id.rvShiftHistoryList, R.id.tvHistoryShiftBadge, "Ca sáng");
        assertEquals("-20.000đ (Thiếu tiền)", text(card, R.id.tvHistoryDiff));

        ShadowLog.clear();
        forgetToasts();
        // The reprint prints the closing's shift name and both cash amounts, then reports success
        // in a toast.
        click(card, R.id.btnHistoryReprint);
        String slip = slip();
        assertTrue(slip, slip.contains("Ca sáng") && slip.contains("480.000đ") && slip.contains("500.000đ"));
        awaitToast("✅ Đã in lại phiếu kết ca thành công!");
    }
}
