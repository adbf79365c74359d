/*
 * Tests customer orders waiting for approval, the kitchen display, food marked ready, and bar
 * drinks through MainActivity's tabs. Orders arrive as a customer's device or another POS would
 * send them, and reach the screen over the socket. Each test then checks the tab badges, the list
 * rows and the server's state() snapshot. Actions taken by another device call ApiClient directly
 * on the main thread and block on a CountDownLatch until the callback answers. The kitchen display
 * test also runs a network printer process and counts the ticket files it writes.
 */
package com.sytarex.pos;

import static com.sytarex.pos.TablesAndOrderTest.openOnline;
import static com.sytarex.pos.TablesAndOrderTest.otherPosOrder;
import static com.sytarex.pos.TablesAndOrderTest.row;
import static com.sytarex.pos.TablesAndOrderTest.shows;
import static com.sytarex.pos.TablesAndOrderTest.sunmi;
import static com.sytarex.pos.TablesAndOrderTest.tab;
import static com.sytarex.pos.TablesAndOrderTest.tabText;
import static com.sytarex.pos.TablesAndOrderTest.withText;
import static com.sytarex.pos.TestEnv.awaitToast;
import static com.sytarex.pos.TestEnv.forgetToasts;
import static com.sytarex.pos.TestEnv.onMain;
import static com.sytarex.pos.TestEnv.state;
import static com.sytarex.pos.TestEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.data.GsonHelper;
import com.sytarex.pos.model.Order;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

/** Pending customer orders, the kitchen display, ready items and bar drinks, through MainActivity's tabs. */
@RunWith(RobolectricTestRunner.class)
public class KitchenFlowTest {

    /** An order sent as a customer's device would: no sign-in, it waits for the staff. */
    static void customerOrder(int table, String itemsJson) {
        // Posts to the public /api/orders path at the app's configured server URL, rather than the
        // staff path used by otherPos.
        TestEnv.post(SytaRexApp.get().getPrefs().getServerUrl() + "/api/orders",
                "{\"table_number\":" + table + ",\"items\":" + itemsJson + "}");
    }

    static JSONObject order(int i) throws Exception {
        // Orders are indexed in the server's creation order, so order(0) is the first one placed
        // in the test.
        return state().getJSONArray("orders").getJSONObject(i);
    }

    static String itemStatus(int order, int item) throws Exception {
        return order(order).getJSONArray("items").getJSONObject(item).getString("status");
    }

    static void positive() {
        // Clicks the positive button of the most recently shown AlertDialog, on the main thread.
        onMain(() -> ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
    }

    /** Marks an order complete as the kitchen's own device would. */
    static void kitchenCompletes(int orderId) {
        // The callback runs on the main thread, and the latch lets the test thread block until the
        // server has answered.
        CountDownLatch done = new CountDownLatch(1);
        onMain(() -> SytaRexApp.get().getApiClient().markOrderComplete(orderId, new ApiClient.ApiCallback<Boolean>() {
            @Override public void onSuccess(Boolean r) { done.countDown(); }
            @Override public void onError(String e) { throw new AssertionError(e); }
        }));
        TestEnv.await(done);
    }

    /** The serve button on the item row that names the item. */
    static View serveButton(RecyclerView rv, String item) {
        // withText finds the item's name view, and two parents up is its whole row. This depends
        // on that nesting depth in the row layout.
        return ((View) withText(rv, item).getParent().getParent()).findViewById(R.id.btnServeFoodItem);
    }

    @After
    public void closeApp() {
        TestEnv.closeApp();
    }

    @Test
    public void pendingOrdersArriveBySocketConfirmPrintsAndRejectRemoves() throws Exception {
        MainActivity main = openOnline("admin");
        tab(main, "Chờ duyệt");
        RecyclerView rv = main.findViewById(R.id.rvPendingOrders);
        waitUntil("empty list", () -> main.findViewById(R.id.tvEmptyPending).isShown());
        // 2 × 55.000đ (item 2) + 1 × 20.000đ (item 13) = 130.000đ, the total the first card shows.
        customerOrder(7, "[{\"menu_item_id\":2,\"quantity\":2},{\"menu_item_id\":13,\"quantity\":1}]");
        customerOrder(8, "[{\"menu_item_id\":3,\"quantity\":1}]");
        // Cards are matched by "#1 " with a trailing space, so "#12" or "#1" inside other text
        // cannot match.
        waitUntil("both orders by socket", () -> row(rv, "#1 ") != null && row(rv, "#2 ") != null);
        assertEquals("Chờ duyệt (2)", tabText(main, "Chờ duyệt"));
        assertTrue(onMain(() -> shows(row(rv, "#1 "), "Chả giò") && shows(row(rv, "#1 "), "Tổng: 130.000đ")));

        onMain(() -> row(rv, "#1 ").findViewById(R.id.btnConfirmOrder).performClick());
        positive();
        // A confirmed order leaves the list, and the tab count drops. The kitchen ticket then
        // prints both items.
        waitUntil("confirmed order leaves the list", () -> row(rv, "#1 ") == null && "Chờ duyệt (1)".equals(tabText(main, "Chờ duyệt")));
        assertEquals("confirmed", order(0).getString("status"));
        waitUntil("kitchen ticket", () -> sunmi().contains("Chả giò") && sunmi().contains("Coca-Cola"));

        onMain(() -> row(rv, "#2 ").findViewById(R.id.btnRejectOrder).performClick());
        onMain(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // The reject prompt's reason field is the only child of the dialog's custom frame. Its
            // text is stored as reject_reason.
            EditText reason = (EditText) ((FrameLayout) d.findViewById(android.R.id.custom)).getChildAt(0);
            reason.setText("Hết khoai tây");
        });
        positive();
        // With no orders waiting, the tab label has no count at all, not "(0)".
        waitUntil("rejected order leaves the list", () -> row(rv, "#2 ") == null && "Chờ duyệt".equals(tabText(main, "Chờ duyệt")));
        assertEquals("rejected", order(1).getString("status"));
        assertEquals("Hết khoai tây", order(1).getString("reject_reason"));
        assertTrue(onMain(() -> main.findViewById(R.id.tvEmptyPending).isShown()));
        // The confirm's and the reject's answers are closed, so their connections go back to the pool.
        ConnectionPool pool = ReflectionHelpers.<OkHttpClient>getField(SytaRexApp.get().getApiClient(), "client").connectionPool();
        waitUntil("connections back in the pool", () -> pool.connectionCount() == pool.idleConnectionCount());
    }

    /** An order's table, from whichever key the server sends it under; "?" when none does. */
    @Test
    public void anOrdersTableShowsFromAnyKeyTheServerSends() {
        Gson gson = GsonHelper.create();
        // Each key form maps to one display: a list of tables joins with " + ", a label is shown
        // as sent, and takeaway shows "Mang về" without the label's number.
        assertEquals("5", gson.fromJson("{\"tableNumber\":5}", Order.class).getDisplayTable());
        assertEquals("1 + 4", gson.fromJson("{\"table_numbers\":[1,4]}", Order.class).getDisplayTable());
        assertEquals("Bàn 2", gson.fromJson("{\"tableLabel\":\"Bàn 2\"}", Order.class).getDisplayTable());
        assertEquals("?", gson.fromJson("{}", Order.class).getDisplayTable());
        assertEquals("Mang về", gson.fromJson("{\"is_takeaway\":true,\"table_label\":\"Mang về #3\"}", Order.class).getDisplayTable());
    }

    @Test
    public void kitchenDisplayStartsCompletesAndReprints() throws Exception {
        File dir = Files.createTempDirectory("kitchen").toFile();
        Process printer = TestEnv.startPrinter(TestEnv.printerPort, dir);
        try {
            // The printer process is destroyed in finally, so it does not outlive a failing test.
            kitchenDisplay(dir);
        } finally {
            printer.destroy();
        }
    }

    static int tickets(File dir) {
        int n = 0;
        // Only non-empty files count as tickets. listFiles returns null if dir is missing, which
        // would throw here.
        for (File f : dir.listFiles()) if (f.length() > 0) n++;
        return n;
    }

    private void kitchenDisplay(File dir) throws Exception {
        MainActivity main = openOnline("kitchen");
        RecyclerView rv = main.findViewById(R.id.rvKitchenOrders);
        // The waiting tab's "(0)" badge shows that the first load finished before the order is
        // sent.
        waitUntil("waiting tab loaded", () -> shows(main.findViewById(R.id.btnKitchenPending), "(0)"));
        otherPosOrder(4, 2, 12);
        waitUntil("order arrives by socket", () -> row(rv, "#1") != null);
        View card = onMain(() -> row(rv, "#1"));
        // The kitchen card names the table and the food item, but leaves out "Trà đá".
        assertTrue(onMain(() -> shows(card, "BÀN 4") && shows(card, "Chả giò") && !shows(card, "Trà đá")));
        waitUntil("auto-printed", () -> sunmi().contains("Chả giò") && tickets(dir) >= 1);

        onMain(() -> row(rv, "#1").findViewById(R.id.btnStartPreparing).performClick());
        waitUntil("preparing", () -> row(rv, "#1") != null && !row(rv, "#1").findViewById(R.id.btnStartPreparing).isShown());
        assertEquals("preparing", order(0).getString("status"));

        // The ticket count is taken before the reprint, so a new file proves the reprint reached
        // the network printer.
        int printed = tickets(dir);
        forgetToasts();
        onMain(() -> row(rv, "#1").findViewById(R.id.btnReprintKitchen).performClick());
        awaitToast("Đã in lại phiếu đơn #1");
        waitUntil("reprinted", () -> tickets(dir) > printed);

        onMain(() -> row(rv, "#1").findViewById(R.id.btnCompleteOrder).performClick());
        waitUntil("left the waiting tab", () -> row(rv, "#1") == null && shows(main.findViewById(R.id.btnKitchenPending), "(0)"));
        assertEquals("completed", order(0).getString("status"));
        // Completing the order marks its food item ready, while the second item stays pending.
        assertEquals("ready", itemStatus(0, 0));
        assertEquals("pending", itemStatus(0, 1));

        onMain(() -> main.findViewById(R.id.btnKitchenCompleted).performClick());
        waitUntil("completed tab", () -> row(rv, "#1") != null);
        assertTrue(onMain(() -> !row(rv, "#1").findViewById(R.id.btnCompleteOrder).isShown()
                && shows(main.findViewById(R.id.btnKitchenCompleted), "(1)")));
    }

    @Test
    public void readyFoodAndBarDrinksAreServedAndLeaveTheirBadges() throws Exception {
        MainActivity main = openOnline("admin");
        otherPosOrder(6, 2, 13, 14);
        // Both drinks count on the bar badge at once. The ready tab has no count until the kitchen
        // completes the order.
        waitUntil("bar badge", () -> "Quầy bar (2)".equals(tabText(main, "Quầy bar")));
        assertEquals("Món đã xong", tabText(main, "Món đã xong"));
        kitchenCompletes(1);
        waitUntil("ready badge", () -> "Món đã xong (1)".equals(tabText(main, "Món đã xong")));

        tab(main, "Món đã xong");
        RecyclerView ready = main.findViewById(R.id.rvReadyOrders);
        waitUntil("ready item", () -> row(ready, "1× Chả giò") != null);
        onMain(() -> serveButton(ready, "Chả giò").performClick());
        waitUntil("served food leaves", () -> main.findViewById(R.id.layoutReadyEmpty).isShown() && "Món đã xong".equals(tabText(main, "Món đã xong")));
        assertEquals("served", itemStatus(0, 0));

        tab(main, "Quầy bar");
        RecyclerView bar = main.findViewById(R.id.rvBarOrders);
        waitUntil("drinks", () -> row(bar, "1× Coca-Cola") != null && row(bar, "1× Cà phê sữa đá") != null);
        // Another device serves the coffee while this screen is offline: serving it here fails
        // with the server's answer, and the reload drops it.
        SytaRexApp.get().getSocketManager().disconnect();
        // Items are read in the order placed, so index 2 is the third item, the coffee.
        int coffee = order(0).getJSONArray("items").getJSONObject(2).getInt("id");
        CountDownLatch served = new CountDownLatch(1);
        onMain(() -> SytaRexApp.get().getApiClient().markBarItemServed(coffee, new ApiClient.ApiCallback<Boolean>() {
            @Override public void onSuccess(Boolean r) { served.countDown(); }
            @Override public void onError(String e) { throw new AssertionError(e); }
        }));
        TestEnv.await(served);
        forgetToasts();
        onMain(() -> serveButton(bar, "Cà phê sữa đá").performClick());
        awaitToast("Lỗi xác nhận món nước: HTTP 409");
        // The refused serve triggers a reload that drops the coffee, leaving one drink on the bar
        // badge.
        waitUntil("stale drink dropped", () -> row(bar, "Cà phê sữa đá") == null && "Quầy bar (1)".equals(tabText(main, "Quầy bar")));

        onMain(() -> serveButton(bar, "Coca-Cola").performClick());
        waitUntil("served drink leaves", () -> main.findViewById(R.id.layoutBarEmpty).isShown() && "Quầy bar".equals(tabText(main, "Quầy bar")));
        assertEquals("served", itemStatus(0, 1));
    }
}
