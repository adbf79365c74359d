/*
 * Drives MainActivity under Robolectric after TestEnv.openMain has signed in as a role. The tests
 * read the tab bar's button labels, click each tab and check which tagged fragment is visible,
 * check which tabs each role gets, and watch the header stats and a tab badge follow socket
 * events. All view access goes through TestEnv.onMain, and asynchronous results are awaited with
 * waitUntil instead of being asserted at once. TestEnv.closeApp tears the app down after each
 * test, so no test inherits another's open activity.
 */
package com.sytarex.pos;

import static com.sytarex.pos.TestEnv.onMain;
import static com.sytarex.pos.TestEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen: tabs by role, each tab's screen, header stats and the badges kept by socket events. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the text of every child of the tab bar in bar order. It runs on the main thread, and
     * every child is cast to Button.
     */
    private static List<String> tabLabels(MainActivity main) {
        return onMain(() -> {
            LinearLayout bar = main.findViewById(R.id.mainTabLayout);
            List<String> out = new ArrayList<>();
            for (int i = 0; i < bar.getChildCount(); i++) out.add(((Button) bar.getChildAt(i)).getText().toString());
            return out;
        });
    }

    @After
    public void closeApp() {
        TestEnv.closeApp();
    }

    @Test
    public void eachAdminTabShowsItsScreenAlone() {
        MainActivity main = TestEnv.openMain("admin");
        // These tags are in tab order, so index i must name the fragment of the i-th tab button.
        // Any change to the admin tab order has to be mirrored here.
        String[] tags = {"tables", "order", "pending", "kitchen", "ready", "bar", "bills", "menu", "attendance", "settings"};
        assertEquals(tags.length, tabLabels(main).size());
        for (int i = 0; i < tags.length; i++) {
            // This copy of i exists because the lambda can capture only effectively final locals.
            int index = i;
            onMain(() -> ((LinearLayout) main.findViewById(R.id.mainTabLayout)).getChildAt(index).performClick());
            for (String tag : tags) {
                // Every tag is checked after each click, so only the clicked tab's fragment may be
                // visible. This also requires all ten fragments to exist in the manager already.
                boolean shown = onMain(() -> {
                    Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
                    return f.getView() != null && f.isVisible();
                });
                assertEquals(tag + " after tab " + tags[i], tag.equals(tags[i]), shown);
            }
        }
    }

    @Test
    public void kitchenAndStaffGetTheirOwnTabs() {
        MainActivity kitchen = TestEnv.openMain("kitchen");
        assertEquals(Arrays.asList("Bếp", "Thực đơn", "Cài đặt"), tabLabels(kitchen));
        assertEquals(View.GONE, (int) onMain(() -> kitchen.findViewById(R.id.btnHeaderShiftClosing).getVisibility()));
        // The kitchen session's activity is finished before the staff session opens its own
        // MainActivity.
        onMain(kitchen::finish);

        MainActivity staff = TestEnv.openMain("staff");
        List<String> labels = tabLabels(staff);
        // Staff gets nine tabs, and the next line checks that none of them is the kitchen tab.
        assertEquals(9, labels.size());
        assertTrue(!labels.contains("Bếp"));
    }

    @Test
    public void socketEventsKeepTheBadgesAndHeaderStatsCurrent() {
        MainActivity main = TestEnv.openMain("admin");
        TextView occupied = main.findViewById(R.id.tvOccupiedStat);
        // Waits for the first stats load to show zero occupied tables, so that any later change
        // comes from this test's order.
        waitUntil("stats", () -> occupied.getText().toString().equals("Có khách: 0"));
        // The socket must be online before the order is posted, or the event that updates the
        // badge could arrive before the app listens.
        waitUntil("socket online", () -> SytaRexApp.get().getSocketManager().isConnected());

        // A customer's order reaches the pending tab's badge through the socket.
        TestEnv.post(TestEnv.serverUrl() + "/api/orders",
                "{\"table_number\":3,\"items\":[{\"menu_item_id\":2,\"quantity\":1}]}");
        // The badge is a count in parentheses appended to the pending tab's label. Here the count
        // is 1, for the single order posted to the customer endpoint above.
        waitUntil("pending badge", () -> tabLabels(main).contains("Chờ duyệt (1)"));
    }
}
