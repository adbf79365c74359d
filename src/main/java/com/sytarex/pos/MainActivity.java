/*
 * Builds the post-login screen for the role stored in SessionPrefs: kitchen accounts get the
 * kitchen and menu tabs, everyone else gets the service tabs, and every role gets settings. Each
 * tab's fragment is created in onCreate and added hidden, and showTab then flips visibility, so
 * every screen keeps its state and can take refresh calls while hidden. SocketManager events and
 * ApiClient results flow into the header and into whichever screens screen() reports as having a
 * view. The clock, the socket listener and the session-expiry listener start in onCreate and are
 * released in onDestroy.
 */
package com.sytarex.pos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.data.AppUpdateManager;
import com.sytarex.pos.data.SessionPrefs;
import com.sytarex.pos.data.SocketManager;
import com.sytarex.pos.model.Order;
import com.sytarex.pos.model.ShiftClosing;
import com.sytarex.pos.model.ShiftOpening;
import com.sytarex.pos.model.Table;
import com.sytarex.pos.model.TodayReport;
import com.sytarex.pos.printer.PrintFormatter;
import com.sytarex.pos.ui.AdminFragment;
import com.sytarex.pos.ui.AttendanceFragment;
import com.sytarex.pos.ui.BarOrdersFragment;
import com.sytarex.pos.ui.BillsFragment;
import com.sytarex.pos.ui.KitchenFragment;
import com.sytarex.pos.ui.MenuManagementFragment;
import com.sytarex.pos.ui.OrderFragment;
import com.sytarex.pos.ui.PendingOrdersFragment;
import com.sytarex.pos.ui.ReadyOrdersFragment;
import com.sytarex.pos.ui.SettingsFragment;
import com.sytarex.pos.ui.ShiftClosingDialog;
import com.sytarex.pos.ui.ShiftOpeningDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Main shell after login: a header with branch, clock, table stats, socket and printer status and
 * the shift buttons, a tab bar, and the screens of the signed-in role in fragmentContainer. The
 * screens are added once and switched with show/hide, and socket events refresh the ones they
 * concern.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Each constant is both the tab key and the FragmentManager tag of its screen. A tag must be
     * unique and must have its own case in createFragment, or it falls through to
     * SettingsFragment.
     */
    private static final String TAB_TABLES = "tables", TAB_ORDER = "order", TAB_PENDING = "pending",
            TAB_KITCHEN = "kitchen", TAB_READY = "ready", TAB_BAR = "bar", TAB_BILLS = "bills",
            TAB_MENU = "menu", TAB_ATTENDANCE = "attendance", TAB_SETTINGS = "settings";

    /**
     * tabTags, tabButtons and tabLabels are parallel lists: addTab appends to all three, so index
     * i names the same tab in each, and setBadge and showTab depend on that.
     */
    private final List<String> tabTags = new ArrayList<>();
    private final List<Button> tabButtons = new ArrayList<>();
    /**
     * Plain labels are kept apart from the button text, so a badge such as " (3)" is rebuilt from
     * the label each time instead of being appended to an earlier badge.
     */
    private final List<String> tabLabels = new ArrayList<>();

    private TextView tvBranchLabel, tvHeaderSubtitle, tvLiveClock, tvOccupiedStat, tvEmptyStat,
            tvRevenueStat, tvSocketStatus, tvPrinterStatus;

    /**
     * Main-looper handler for the clock; the runnable reposts itself every 1000 ms until onDestroy
     * removes it.
     */
    private final Handler clockHandler = new Handler(Looper.getMainLooper());
    private final Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            // Shows the current Vietnam time as dd/MM/yyyy HH:mm, so the displayed minute changes
            // at most about a second late.
            tvLiveClock.setText(PrintFormatter.getVnTimeNow());
            clockHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Routes socket events to the screens they touch. Each reload goes through screen(), so a
     * screen this role lacks, or one whose view is not created yet, is skipped without error.
     */
    private final SocketManager.SocketListener socketListener = new SocketManager.SocketListener() {
        @Override public void onTableUpdate() { refreshAdminTables(); }
        @Override public void onTablesUpdated() { refreshAdminTables(); }
        // The table number and delivery flag are not used; any order change reloads the whole
        // table grid and the header.
        @Override public void onOrderUpdated(int tableNumber, boolean isDelivery) { refreshAdminTables(); }
        @Override public void onConnectionChanged(boolean connected) { updateSocketStatus(connected); }
        @Override public void onNewPendingOrder(Order order) {
            PendingOrdersFragment pending = screen(TAB_PENDING);
            if (pending != null) pending.loadPendingOrders();
        }
        // A confirmed order leaves the pending list and enters kitchen and bar work, so all three
        // lists, the tables and the header are reloaded.
        @Override public void onOrderConfirmed(Order order) {
            PendingOrdersFragment pending = screen(TAB_PENDING);
            if (pending != null) pending.loadPendingOrders();
            KitchenFragment kitchen = screen(TAB_KITCHEN);
            if (kitchen != null) kitchen.loadKitchenOrders();
            BarOrdersFragment bar = screen(TAB_BAR);
            if (bar != null) bar.loadBarOrders();
            refreshAdminTables();
        }
        @Override public void onItemReady() {
            KitchenFragment kitchen = screen(TAB_KITCHEN);
            if (kitchen != null) kitchen.loadKitchenOrders();
            // Reuses onItemServed, so a ready item also reloads the ready and bar lists after the
            // kitchen list.
            onItemServed();
        }
        @Override public void onItemServed() {
            ReadyOrdersFragment ready = screen(TAB_READY);
            if (ready != null) ready.loadReadyOrders();
            BarOrdersFragment bar = screen(TAB_BAR);
            if (bar != null) bar.loadBarOrders();
        }
        @Override public void onMenuUpdated() {
            OrderFragment order = screen(TAB_ORDER);
            if (order != null) order.loadMenu();
            MenuManagementFragment menu = screen(TAB_MENU);
            if (menu != null) menu.loadMenu();
        }
        @Override public void onAttendanceUpdated() {
            AttendanceFragment attendance = screen(TAB_ATTENDANCE);
            if (attendance != null) attendance.loadRosterSilent();
        }
        // Shift events change only the header figures, so no screen is reloaded.
        @Override public void onShiftOpened(ShiftOpening opening) { loadHeaderStats(); }
        @Override public void onShiftClosed(ShiftClosing report) { loadHeaderStats(); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SytaRexApp app = SytaRexApp.get();
        SessionPrefs prefs = app.getPrefs();

        tvBranchLabel = findViewById(R.id.tvBranchLabel);
        tvHeaderSubtitle = findViewById(R.id.tvHeaderSubtitle);
        tvLiveClock = findViewById(R.id.tvLiveClock);
        tvOccupiedStat = findViewById(R.id.tvOccupiedStat);
        tvEmptyStat = findViewById(R.id.tvEmptyStat);
        tvRevenueStat = findViewById(R.id.tvRevenueStat);
        tvSocketStatus = findViewById(R.id.tvSocketStatus);
        tvPrinterStatus = findViewById(R.id.tvPrinterStatus);
        Button btnShiftOpening = findViewById(R.id.btnHeaderShiftOpening);
        Button btnShiftClosing = findViewById(R.id.btnHeaderShiftClosing);

        // Roles are compared ignoring case. Any value other than admin or kitchen, null included,
        // gets the staff subtitle and tabs.
        String role = prefs.getRole();
        tvBranchLabel.setText("Chi nhánh " + prefs.getBranchSlug().toUpperCase());
        if ("admin".equalsIgnoreCase(role)) {
            tvHeaderSubtitle.setText("Quản lý (Admin)");
        } else if ("kitchen".equalsIgnoreCase(role)) {
            tvHeaderSubtitle.setText("Bếp & Pha chế (KDS)");
        } else {
            tvHeaderSubtitle.setText("Nhân viên Phục vụ (Staff)");
        }

        // Kitchen accounts work the kitchen screen only; they neither open nor close shifts.
        if ("kitchen".equalsIgnoreCase(role)) {
            btnShiftOpening.setVisibility(View.GONE);
            btnShiftClosing.setVisibility(View.GONE);
            addTab(TAB_KITCHEN, getString(R.string.tab_kitchen));
            addTab(TAB_MENU, getString(R.string.tab_menu));
        } else {
            // Service roles get the tables tab first, so it is the one shown at start. The kitchen
            // tab is added only for admin.
            addTab(TAB_TABLES, getString(R.string.tab_admin));
            addTab(TAB_ORDER, getString(R.string.tab_pos));
            addTab(TAB_PENDING, getString(R.string.tab_pending));
            if ("admin".equalsIgnoreCase(role)) addTab(TAB_KITCHEN, getString(R.string.tab_kitchen));
            addTab(TAB_READY, "Món đã xong");
            addTab(TAB_BAR, "Quầy bar");
            addTab(TAB_BILLS, getString(R.string.tab_bills));
            addTab(TAB_MENU, getString(R.string.tab_menu));
            addTab(TAB_ATTENDANCE, "Chấm công");
        }
        // Settings is added for every role, so tabTags is never empty when tabTags.get(0) is read
        // below.
        addTab(TAB_SETTINGS, getString(R.string.tab_settings));

        btnShiftOpening.setOnClickListener(v -> {
            ShiftOpeningDialog dialog = new ShiftOpeningDialog(this);
            // Opening refreshes the header as soon as the dialog reports success. Closing sets no
            // listener here, so the header follows a closing only through onShiftClosed.
            dialog.setOnShiftOpenedListener(opening -> loadHeaderStats());
            dialog.show();
        });
        btnShiftClosing.setOnClickListener(v -> new ShiftClosingDialog(this).show());

        // Every screen of the role is added now, so each loads once and its badge is filled; only
        // the first is shown.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        for (String tag : tabTags) {
            // After the activity is recreated, the FragmentManager restores fragments under their
            // tags. Existing ones are therefore reused and only missing ones are created, so
            // screens are not stacked twice in the container.
            Fragment f = fm.findFragmentByTag(tag);
            if (f == null) {
                f = createFragment(tag);
                tx.add(R.id.fragmentContainer, f, tag);
            }
            // Every screen, new or restored, starts hidden; showTab then reveals exactly one.
            tx.hide(f);
        }
        // commitNow applies the transaction synchronously, so showTab below can find the fragments
        // by tag and read their hidden state.
        tx.commitNow();
        showTab(tabTags.get(0));

        ApiClient api = app.getApiClient();
        // An expired session that silent re-login cannot renew returns to the login screen.
        api.setSessionExpiryListener(() -> {
            Intent intent = new Intent(this, LoginActivity.class);
            // CLEAR_TOP with NEW_TASK brings up the login screen, and finish() removes this one so
            // Back cannot return to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        });
        // Passed a null callback; this screen does not wait for the result.
        api.fetchBranchConfig(null);

        SocketManager socket = app.getSocketManager();
        socket.addListener(socketListener);
        // The current state is read right after registering, so the badge is correct before the
        // first onConnectionChanged arrives.
        updateSocketStatus(socket.isConnected());

        applyKioskMode();
        loadHeaderStats();
        // Calling run() directly fills the clock at once and starts the one-second repost cycle.
        clockRunnable.run();
        AppUpdateManager.checkUpdate(this, false);
    }

    @Override
    protected void onDestroy() {
        // The clock runnable and both listeners point at this activity; removing them stops
        // updates to the views of a destroyed screen.
        clockHandler.removeCallbacks(clockRunnable);
        SytaRexApp.get().getSocketManager().removeListener(socketListener);
        SytaRexApp.get().getApiClient().setSessionExpiryListener(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In kiosk mode Back never leaves the app.
        if (SytaRexApp.get().getPrefs().isKioskMode()) return;
        super.onBackPressed();
    }

    private void addTab(String tag, String label) {
        // Buttons are created in code, so their order in the bar is the order of the addTab calls.
        LinearLayout tabBar = findViewById(R.id.mainTabLayout);
        Button btn = new Button(this);
        btn.setText(label);
        btn.setAllCaps(false);
        btn.setOnClickListener(v -> showTab(tag));
        // Zero width with weight 1 gives every tab button an equal share of the bar's width.
        tabBar.addView(btn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        tabTags.add(tag);
        tabLabels.add(label);
        tabButtons.add(btn);
    }

    private Fragment createFragment(String tag) {
        switch (tag) {
            case TAB_TABLES: return new AdminFragment();
            case TAB_ORDER: return new OrderFragment();
            case TAB_PENDING: return new PendingOrdersFragment();
            case TAB_KITCHEN: return new KitchenFragment();
            case TAB_READY: return new ReadyOrdersFragment();
            case TAB_BAR: return new BarOrdersFragment();
            case TAB_BILLS: return new BillsFragment();
            case TAB_MENU: return new MenuManagementFragment();
            case TAB_ATTENDANCE: return new AttendanceFragment();
            // TAB_SETTINGS and any unrecognised tag both end here.
            default: return new SettingsFragment();
        }
    }

    /** Shows the screen of a tab the role has; any other tag is ignored. */
    private void showTab(String tag) {
        // For example, a kitchen account calling showTablesTab does nothing here.
        if (!tabTags.contains(tag)) return;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        for (String t : tabTags) {
            Fragment f = fm.findFragmentByTag(t);
            if (f == null) continue;
            // Only visible fragments are hidden, so the transaction normally holds one show and
            // one hide, for the previously shown screen.
            if (t.equals(tag)) tx.show(f); else if (!f.isHidden()) tx.hide(f);
        }
        // Applied synchronously, so the new screen is visible before the buttons are restyled and
        // before the caller continues.
        tx.commitNow();
        for (int i = 0; i < tabButtons.size(); i++) {
            boolean active = tabTags.get(i).equals(tag);
            // The chosen tab gets the active background and light text; every other tab is reset
            // to the inactive style.
            tabButtons.get(i).setBackgroundResource(active ? R.drawable.bg_filter_active : R.drawable.bg_filter_inactive);
            tabButtons.get(i).setTextColor(ContextCompat.getColor(this, active ? R.color.text_light : R.color.text_primary));
        }
    }

    /** The fragment of a tab once its view exists, else null. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T screen(String tag) {
        Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        // The cast is unchecked: the caller's variable type must match the class createFragment
        // made for that tag, or the assignment throws ClassCastException.
        return f != null && f.isAdded() && f.getView() != null ? (T) f : null;
    }

    private void setBadge(String tag, int count) {
        int i = tabTags.indexOf(tag);
        // Roles without this tab get no badge.
        if (i < 0) return;
        // A count above zero shows as the label plus " (n)", so 3 gives the label followed by "
        // (3)"; zero or less restores the plain label.
        tabButtons.get(i).setText(count > 0 ? tabLabels.get(i) + " (" + count + ")" : tabLabels.get(i));
    }

    public void updatePendingBadge(int count) { setBadge(TAB_PENDING, count); }

    public void updateReadyBadge(int count) { setBadge(TAB_READY, count); }

    public void updateBarBadge(int count) { setBadge(TAB_BAR, count); }

    /**
     * Header stats are reloaded even when the tables screen is absent, as it is for a kitchen
     * account.
     */
    public void refreshAdminTables() {
        AdminFragment tables = screen(TAB_TABLES);
        if (tables != null) tables.loadTablesSilent();
        loadHeaderStats();
    }

    public void openOrderForTable(int tableNumber) {
        openOrderForTable(tableNumber, null);
    }

    public void openOrderForTable(int tableNumber, String sessionId) {
        // Looked up directly rather than through screen(), so the target is set even if the order
        // screen's view does not exist yet. A role without the order tab gets nothing.
        OrderFragment order = (OrderFragment) getSupportFragmentManager().findFragmentByTag(TAB_ORDER);
        if (order == null) return;
        // The target is set before the tab is shown, so the order screen already points at the
        // table when it appears.
        order.setTargetTable(tableNumber, sessionId);
        showTab(TAB_ORDER);
    }

    public void showTablesTab() { showTab(TAB_TABLES); }

    public void showSettingsTab() { showTab(TAB_SETTINGS); }

    public void showBillsScreen() { showTab(TAB_BILLS); }

    public void showMenuScreen() { showTab(TAB_MENU); }

    /** Occupied and empty tables (takeaway aside), today's revenue and the printers. */
    public void loadHeaderStats() {
        SessionPrefs prefs = SytaRexApp.get().getPrefs();
        // Printer status is set at once from local state: the built-in printer check and the
        // stored kitchen printer address and port.
        tvPrinterStatus.setText("🖨️ " + (SytaRexApp.get().getPrinterManager().isSunmiAvailable()
                ? getString(R.string.status_ready) : getString(R.string.status_offline))
                + " · Bếp " + prefs.getNetworkPrinterIp() + ":" + prefs.getNetworkPrinterPort());
        ApiClient api = SytaRexApp.get().getApiClient();
        // The two requests run independently. Each updates only its own text views, and an error
        // leaves that figure at its previous value.
        api.getTablesStatus(new ApiClient.ApiCallback<List<Table>>() {
            @Override
            public void onSuccess(List<Table> tables) {
                // isFinishing() skips results that arrive after the activity is leaving; a null
                // list changes nothing.
                if (isFinishing() || tables == null) return;
                int occupied = 0, empty = 0;
                for (Table t : tables) {
                    // Table number 0 is left out of both counts. For example, tables 0, 1, 2 and 3
                    // with only 1 active give occupied 1 and empty 2.
                    if (t.number == 0) continue;
                    if (t.isActive()) occupied++; else empty++;
                }
                tvOccupiedStat.setText(getString(R.string.stat_occupied) + ": " + occupied);
                tvEmptyStat.setText(getString(R.string.stat_empty) + ": " + empty);
            }
            @Override public void onError(String error) {}
        });
        api.getTodayReport(new ApiClient.ApiCallback<TodayReport>() {
            @Override
            public void onSuccess(TodayReport report) {
                if (isFinishing() || report == null) return;
                // Revenue uses the short form; for example, 1250000 shows as 1.250k.
                tvRevenueStat.setText(getString(R.string.stat_revenue) + ": " + PrintFormatter.formatShortMoney(report.revenue));
            }
            @Override public void onError(String error) {}
        });
    }

    private void updateSocketStatus(boolean connected) {
        // Connected reuses the table "empty" badge style and colour, and disconnected the
        // "occupied" one.
        tvSocketStatus.setText(getString(connected ? R.string.status_online : R.string.status_offline));
        tvSocketStatus.setBackgroundResource(connected ? R.drawable.bg_badge_empty : R.drawable.bg_badge_occupied);
        tvSocketStatus.setTextColor(ContextCompat.getColor(this, connected ? R.color.status_empty : R.color.status_occupied));
    }

    /** Kiosk mode keeps the screen on and hides the system bars. */
    public void applyKioskMode() {
        View decor = getWindow().getDecorView();
        // Both branches set and clear their own flags, so calling this again after the preference
        // changes switches either way without a restart.
        if (SytaRexApp.get().getPrefs().isKioskMode()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // IMMERSIVE_STICKY lets a swipe show the bars briefly, after which they hide again.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
}
