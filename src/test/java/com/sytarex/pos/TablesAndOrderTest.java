/*
 * Drives MainActivity's table map and ordering tab end to end against the Node server that TestEnv
 * starts, checking both what the screens show and the server state read back through
 * TestEnv.state(). The static helpers find views by their text in the visible view tree, click
 * tabs, and place orders as a second device would. Each helper does its view work through onMain,
 * because views may only be touched on the main looper's thread. Every test signs in through
 * TestEnv, and closeApp in @After tears the app down so that nothing reaches the next test.
 */
package com.sytarex.pos;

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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.model.Order;
import com.sytarex.pos.model.OrderItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The table map and taking an order, through MainActivity's tabs against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TablesAndOrderTest {

    // ---- helpers shared with KitchenFlowTest

    /** Opens the main screen and waits for the socket, so no event of the test is missed. */
    static MainActivity openOnline(String role) {
        // openMain asks the socket to connect but returns before it is online. Polling the status
        // label until it equals the app's own status_online string keeps events the server sends
        // early from being lost.
        MainActivity main = TestEnv.openMain(role);
        waitUntil("socket online", () -> main.getString(R.string.status_online)
                .equals(((TextView) main.findViewById(R.id.tvSocketStatus)).getText().toString()));
        return main;
    }

    /** Clicks the tab whose label starts with the text (badges add " (n)"). */
    static void tab(MainActivity main, String label) {
        // The first tab whose label starts with the text is clicked, so a label that is a prefix
        // of another tab's label picks whichever comes first in the bar. Every child of
        // mainTabLayout is cast to Button.
        onMain(() -> {
            ViewGroup bar = main.findViewById(R.id.mainTabLayout);
            for (int i = 0; i < bar.getChildCount(); i++) {
                Button b = (Button) bar.getChildAt(i);
                if (b.getText().toString().startsWith(label)) { b.performClick(); return; }
            }
            // Reached only when no tab label starts with the text.
            throw new AssertionError("no tab " + label);
        });
    }

    /**
     * Returns the whole label of the first matching tab, badge suffix included, or null when none
     * matches, so callers can read a badge count from it.
     */
    static String tabText(MainActivity main, String label) {
        return onMain(() -> {
            ViewGroup bar = main.findViewById(R.id.mainTabLayout);
            for (int i = 0; i < bar.getChildCount(); i++) {
                String t = ((Button) bar.getChildAt(i)).getText().toString();
                if (t.startsWith(label)) return t;
            }
            return null;
        });
    }

    /** Every text shown under the view, depth first. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE is skipped together with its whole subtree, so text on hidden
        // screens never matches.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        }
        return out;
    }

    /**
     * This is a substring match over every visible text under v, so "3" would also match "13" or
     * "30". tile() is used where an exact table number matters.
     */
    static boolean shows(View v, String text) {
        for (String t : texts(v)) if (t.contains(text)) return true;
        return false;
    }

    /** The first visible view under root whose text contains the text. */
    static View withText(View root, String text) {
        // A null root returns null, so callers can pass a row that may be missing. The search is
        // depth first and checks a parent before its children.
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = withText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The list row (a direct child of the RecyclerView) that shows the text. */
    static View row(RecyclerView rv, String text) {
        // Only laid-out children are searched, not every adapter item, so a row outside the
        // RecyclerView's bounds is not found.
        for (int i = 0; i < rv.getChildCount(); i++) if (shows(rv.getChildAt(i), text)) return rv.getChildAt(i);
        return null;
    }

    /** The table tile whose number label is exactly the text. */
    static View tile(RecyclerView rv, String label) {
        // Rows without a tvTableNumber view give null here and are skipped. The exact equals keeps
        // "3" from matching "13".
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView n = rv.getChildAt(i).findViewById(R.id.tvTableNumber);
            if (n != null && n.getText().toString().equals(label)) return rv.getChildAt(i);
        }
        return null;
    }

    /** An order taken as another POS would, through the app's API client. */
    static void otherPosOrder(int table, int... menuIds) {
        // Each menu id becomes its own item of quantity 1, so a repeated id adds a separate line
        // rather than raising a quantity.
        List<OrderItem> items = new ArrayList<>();
        for (int id : menuIds) {
            OrderItem it = new OrderItem();
            it.menuItemId = id;
            it.quantity = 1;
            items.add(it);
        }
        // The latch lets the test thread wait for the asynchronous callback, while the API call
        // itself is started on the main thread.
        CountDownLatch done = new CountDownLatch(1);
        // Table 0 is sent with the takeaway flag set and an empty note. A server refusal throws
        // from the callback, and TestEnv.await still limits the wait to 10 seconds.
        onMain(() -> SytaRexApp.get().getApiClient().createStaffOrder(table, items, "", table == 0, new ApiClient.ApiCallback<Order>() {
            @Override public void onSuccess(Order o) { done.countDown(); }
            @Override public void onError(String e) { throw new AssertionError(e); }
        }));
        TestEnv.await(done);
    }

    /**
     * Searches the activity's whole window, unlike TestEnv.click, which searches under a given
     * root view.
     */
    static void click(android.app.Activity a, int id) {
        onMain(() -> a.findViewById(id).performClick());
    }

    // ---- tests

    @After
    public void closeApp() {
        // Must run after every test, so that the socket, print queues and activities of one test
        // cannot act during the next.
        TestEnv.closeApp();
    }

    @Test
    public void tableMapShowsAreasStatusFiltersAndRefresh() {
        // Opened without waiting for the socket, because this test turns the socket off anyway.
        MainActivity main = TestEnv.openMain("admin");
        RecyclerView rv = main.findViewById(R.id.rvTables);
        // The map loads asynchronously; tile 3 appearing means the first table list has been
        // bound.
        waitUntil("tables shown", () -> tile(rv, "3") != null);
        // Checks the seed state: the area label "Tầng 1", a count of eight tables, and table 3
        // showing "Trống".
        assertTrue(onMain(() -> shows(rv, "Tầng 1") && shows(rv, "· 8 bàn") && shows(tile(rv, "3"), "Trống")));
        // With the socket down, only Refresh brings another POS's order onto the map.
        SytaRexApp.get().getSocketManager().disconnect();
        // Puts one item of menu id 4 at table 3 through the API.
        otherPosOrder(3, 4);
        click(main, R.id.btnRefreshTables);
        waitUntil("table 3 occupied", () -> tile(rv, "3") != null && shows(tile(rv, "3"), "Có khách"));
        assertTrue(onMain(() -> shows(tile(rv, "3"), "1 đơn") && shows(tile(rv, "3"), "85.000đ")));

        // With the occupied filter on, the adapter holds two items while only tile 3 is present,
        // and the count text drops to one table.
        click(main, R.id.btnFilterOccupied);
        waitUntil("only table 3", () -> rv.getAdapter().getItemCount() == 2 && tile(rv, "3") != null);
        assertTrue(onMain(() -> shows(rv, "· 1 bàn")));
        click(main, R.id.btnFilterEmpty);
        // With the empty filter on, tile 3 is gone and tile 4 is present. Seven tables are
        // counted, and "Có khách" appears nowhere in the list.
        waitUntil("empty tables", () -> tile(rv, "3") == null && tile(rv, "4") != null);
        assertTrue(onMain(() -> shows(rv, "· 7 bàn") && !shows(rv, "Có khách")));
        click(main, R.id.btnFilterAll);
        waitUntil("all tables", () -> tile(rv, "3") != null && tile(rv, "4") != null);
        // Once the filter is lifted, the adapter's full item count is 25, more than the eight
        // tables counted for the first area.
        assertEquals(25, (int) onMain(() -> rv.getAdapter().getItemCount()));
    }

    @Test
    public void takeAnOrderForATableWithOptionAndNotes() throws Exception {
        // The printer process started on TestEnv.printerPort writes what it receives into this
        // temp directory, and the finally block stops that process even when an assertion fails.
        File dir = Files.createTempDirectory("kitchen").toFile();
        Process printer = TestEnv.startPrinter(TestEnv.printerPort, dir);
        try {
            MainActivity main = openOnline("admin");
            // openOnline is used rather than openMain, so that the order-submitted socket event
            // checked later is not missed.
            tab(main, "Gọi món");
            RecyclerView menu = main.findViewById(R.id.rvOrderMenu), cart = main.findViewById(R.id.rvOrderCart);
            waitUntil("menu", () -> row(menu, "Chả giò") != null);
            // The wait below shows the category filter has been applied before Trà đá is clicked.
            onMain(() -> withText(main.findViewById(R.id.layoutOrderCategories), "Đồ uống").performClick());
            waitUntil("drinks only", () -> row(menu, "Trà đá") != null && row(menu, "Chả giò") == null);
            onMain(() -> row(menu, "Trà đá").performClick());
            onMain(() -> main.findViewById(R.id.btnOrderCatAll).performClick());
            // The search text "bo luc" has no diacritics yet must match "Bò lúc lắc", and exactly
            // one laid-out row may remain.
            onMain(() -> ((EditText) main.findViewById(R.id.etOrderSearch)).setText("bo luc"));
            waitUntil("search", () -> menu.getChildCount() == 1 && row(menu, "Bò lúc lắc") != null);
            onMain(() -> row(menu, "Bò lúc lắc").performClick());
            // Clicking Bò lúc lắc opens a choice dialog. Picking position 1 puts "Phần lớn" on the
            // cart line, and the server later records option_id 2 for that item.
            chooseInDialog(1);
            waitUntil("cart", () -> row(cart, "Phần lớn") != null && row(cart, "Trà đá") != null);
            // The item note, general note and table are set in one main-thread pass. Spinner
            // position 5 becomes table 5, as the cart title then confirms.
            onMain(() -> {
                ((EditText) row(cart, "Phần lớn").findViewById(R.id.etPosCartItemNote)).setText("ít cay");
                ((EditText) main.findViewById(R.id.etOrderGeneralNote)).setText("khách quen");
                ((Spinner) main.findViewById(R.id.spOrderTable)).setSelection(5);
            });
            waitUntil("cart title", () -> shows(main.findViewById(R.id.tvOrderCartTitle), "BÀN 5"));
            // The wait below needs the map to be shown, so a successful submit is expected to
            // leave the ordering tab.
            click(main, R.id.btnOrderSubmit);

            RecyclerView tables = main.findViewById(R.id.rvTables);
            waitUntil("table 5 occupied on the map", () -> tables.isShown() && tile(tables, "5") != null
                    && shows(tile(tables, "5"), "Có khách") && shows(tile(tables, "5"), "215.000đ"));
            // Index 0 is the only order, since the reset in signIn starts from the seed state.
            // Items index 1 is Bò lúc lắc because Trà đá was added to the cart first.
            JSONObject order = state().getJSONArray("orders").getJSONObject(0);
            assertEquals(5, order.getInt("table_number"));
            assertEquals("confirmed", order.getString("status"));
            assertEquals("khách quen", order.getString("note"));
            JSONObject bo = order.getJSONArray("items").getJSONObject(1);
            assertEquals(2, bo.getInt("option_id"));
            assertEquals("ít cay", bo.getString("note"));
            // The server records the socket event it received, and the text is matched anywhere in
            // the whole state JSON.
            waitUntil("socket event", () -> state().toString().contains("order-submitted (received)"));
            // The built-in printer's output is read from the SunmiStub log tag. The ticket must
            // carry the option in brackets and the item note.
            waitUntil("kitchen ticket", () -> sunmi().contains("Bò lúc lắc [Phần lớn]") && sunmi().contains("ít cay"));
            // The network kitchen printer counts as having received a ticket once any file in dir
            // is non-empty.
            waitUntil("network kitchen ticket", () -> {
                for (File f : dir.listFiles()) if (f.length() > 0) return true;
                return false;
            });
            // After a successful send, the cart is cleared.
            assertTrue(onMain(() -> cartEmpty(main)));
        } finally {
            printer.destroy();
        }
    }

    @Test
    public void orderRulesEmptyCartToppingTakeawayAndFailure() throws Exception {
        // Opened without the socket wait, because nothing in this test depends on pushed events.
        MainActivity main = TestEnv.openMain("admin");
        tab(main, "Gọi món");
        RecyclerView menu = main.findViewById(R.id.rvOrderMenu), cart = main.findViewById(R.id.rvOrderCart);
        waitUntil("menu", () -> row(menu, "Chả giò") != null);
        // An empty cart cannot be sent.
        assertTrue(onMain(() -> !main.findViewById(R.id.btnOrderSubmit).isEnabled()));
        // View.performClick calls the listener even on a disabled view, so the handler's own
        // empty-cart toast is tested as well. Forgetting toasts first keeps an earlier toast from
        // satisfying the wait.
        forgetToasts();
        click(main, R.id.btnOrderSubmit);
        awaitToast("Giỏ hàng đang trống!");
        // A hot-pot topping needs a hot pot.
        forgetToasts();
        // A topping is refused while the cart holds no hot pot, and nothing is added to the cart.
        onMain(() -> row(menu, "Bò Mỹ thêm").performClick());
        awaitToast("topping refused", t -> t.contains("Topping lẩu"));
        assertTrue(onMain(() -> cartEmpty(main)));

        // Sold out meanwhile: the server refuses, the message shows and the cart stays.
        onMain(() -> row(menu, "Chả giò").performClick());
        // Menu item id 2, which the following checks treat as Chả giò, is made unavailable after
        // it is already in the cart, so the app learns of it only on submit. onError is ignored,
        // which leaves any failure to the latch timeout.
        CountDownLatch off = new CountDownLatch(1);
        onMain(() -> SytaRexApp.get().getApiClient().toggleMenuItemAvailable(2, false, new ApiClient.ApiCallback<Boolean>() {
            @Override public void onSuccess(Boolean r) { off.countDown(); }
            @Override public void onError(String e) {}
        }));
        TestEnv.await(off);
        forgetToasts();
        click(main, R.id.btnOrderSubmit);
        // The toast is matched by prefix because the server's message follows "HTTP 400". The cart
        // keeps its line, the button is enabled again, and no order is stored.
        awaitToast("order refused", t -> t.startsWith("Lỗi gửi bếp: HTTP 400"));
        assertTrue(onMain(() -> row(cart, "Chả giò") != null && main.findViewById(R.id.btnOrderSubmit).isEnabled()));
        assertEquals(0, state().getJSONArray("orders").length());

        // Takeaway (the spinner's first entry) goes to the takeaway tile.
        onMain(() -> row(cart, "Chả giò").findViewById(R.id.btnPosCartRemove).performClick());
        // With Chả giò removed, only Khoai tây chiên is in the cart. The table spinner has not
        // been touched since the screen opened, so the order goes out as takeaway.
        onMain(() -> row(menu, "Khoai tây chiên").performClick());
        click(main, R.id.btnOrderSubmit);
        RecyclerView tables = main.findViewById(R.id.rvTables);
        // The takeaway tile is found with row() rather than tile(), because its label is not a
        // table number.
        waitUntil("takeaway tile", () -> tables.isShown() && row(tables, "🛍️ Mang về") != null && shows(row(tables, "🛍️ Mang về"), "Có đơn"));
        // Index 0 is the only order, since the refused submit stored none.
        assertTrue(state().getJSONArray("orders").getJSONObject(0).getBoolean("is_takeaway"));
    }

    /**
     * Both conditions must hold: the empty label must be visible and the adapter must hold zero
     * items. A visible label over a stale list therefore does not pass.
     */
    static boolean cartEmpty(MainActivity main) {
        return main.findViewById(R.id.tvOrderCartEmpty).getVisibility() == View.VISIBLE && ((RecyclerView) main.findViewById(R.id.rvOrderCart)).getAdapter().getItemCount() == 0;
    }

    /**
     * Joins every message logged under SunmiStub, one per line, so contains() can match text
     * spread over several log calls.
     */
    static String sunmi() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("SunmiStub")) sb.append(l.msg).append('\n');
        return sb.toString();
    }

    /** Picks a row of the single-choice list of the open dialog and presses its positive button. */
    static void chooseInDialog(int position) {
        // Uses the latest AlertDialog that Robolectric recorded, which must be the choice dialog.
        // The list child at the position must already be laid out, and position is passed as the
        // id as well.
        onMain(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ListView lv = d.getListView();
            lv.performItemClick(lv.getChildAt(position), position, position);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
    }
}
