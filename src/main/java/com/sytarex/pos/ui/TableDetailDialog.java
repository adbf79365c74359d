/*
 * Shows a modal detail view for one dine-in table, or for all open takeaway tickets when the table
 * number is 0, and runs the table actions offered from it. onCreate inflates the layout, attaches
 * one of two adapters to the same RecyclerView and starts an asynchronous load. The result is
 * stored in currentDetail and rendered by displayDetail, which switches among the takeaway,
 * empty-table and has-items layouts. Transfer, merge, unmerge, lock, cancel and item-adjust each
 * open a confirmation AlertDialog and call the ApiClient; on success they notify the
 * OnTableDetailActionListener and then either reload the detail or close this dialog. Printing and
 * payment reuse currentDetail, or a response built from a single takeaway ticket, and each
 * AlertDialog built here gets the immersive flags when the kiosk preference is on.
 */
package com.sytarex.pos.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.R;
import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.model.Table;
import com.sytarex.pos.model.TableDetailResponse;
import com.sytarex.pos.printer.NetworkPrinter;
import com.sytarex.pos.ui.adapter.TableDetailGroupedAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * State is per instance: tableNumber fixes the mode (0 is the takeaway list, above 0 is one
 * table), currentDetail holds the last loaded response, and the view fields are bound once in
 * onCreate and then reused by every displayDetail call.
 */
public class TableDetailDialog extends androidx.appcompat.app.AppCompatDialog {

    /**
     * Walks the ContextWrapper chain to find the hosting Activity, so the dialog is attached to an
     * activity window rather than a wrapper. A null context falls back to SytaRexApp.get(). If
     * no Activity is found, the context passed in is returned as is, not the innermost base
     * context.
     */
    private static android.content.Context resolveActivityContext(android.content.Context context) {
        if (context == null) {
            return SytaRexApp.get();
        }
        if (context instanceof android.app.Activity) {
            return context;
        }
        android.content.Context current = context;
        // Each pass unwraps one ContextWrapper layer. The loop ends at the first Activity, or at a
        // context that is not a wrapper at all.
        while (current instanceof android.content.ContextWrapper) {
            if (current instanceof android.app.Activity) {
                return current;
            }
            current = ((android.content.ContextWrapper) current).getBaseContext();
        }
        return context;
    }

    /**
     * Called after every successful transfer, merge, unmerge, lock toggle, cancellation, item
     * adjustment or payment so the caller can refresh its own view. It may be null, and every call
     * site checks for that.
     */
    public interface OnTableDetailActionListener {
        void onTableUpdated();
    }

    /**
     * 0 selects the takeaway list and a positive value selects that table. The value never changes
     * for the life of the dialog, which is why a successful transfer closes the dialog instead of
     * reloading it.
     */
    private final int tableNumber;
    private final OnTableDetailActionListener listener;
    /**
     * rvItems, tvTitle, btnClose, btnOrder, btnTransfer, btnMerge, btnPrintBill and btnPay are
     * used in onCreate without a null check, so the layout must contain them. Every other view
     * field is checked before each use.
     */
    private TextView tvTitle, tvSubtitle;
    private ImageButton btnClose;
    private LinearLayout layoutItemsHeader;
    private RecyclerView rvItems;
    private LinearLayout layoutDetailEmpty;
    private TextView tvEmpty;
    private Button btnEmptyOrderNow, btnEmptyMerge, btnEmptyUnmerge, btnEmptyLock;
    private LinearLayout layoutSummary;
    private TextView tvGross, tvDiscount, tvTotal;
    private LinearLayout layoutDiscountRow;
    private LinearLayout layoutTakeawayHeader;
    private TextView tvTakeawaySummary;
    private android.widget.Button btnTakeawayNewOrder;
    private LinearLayout layoutDetailActions;
    private Button btnOrder, btnTransfer, btnMerge, btnDetailUnmerge, btnPrintBill, btnPay, btnDetailLock;

    /**
     * Both adapters drive the single rvItems list. adapter shows the orders and items of one
     * table, takeawayAdapter shows takeaway tickets, and displayDetail attaches whichever one
     * matches tableNumber.
     */
    private TableDetailGroupedAdapter adapter;
    private com.sytarex.pos.ui.adapter.TakeawayOrdersAdapter takeawayAdapter;

    /**
     * The Activity lookup runs before the superclass constructor, so the dialog window is created
     * on an activity context whenever one can be found.
     */
    public TableDetailDialog(android.content.Context context, int tableNumber, OnTableDetailActionListener listener) {
        super(resolveActivityContext(context), R.style.AppDialogTheme);
        this.tableNumber = tableNumber;
        this.listener = listener;
    }

    /**
     * Uses the same wrapper walk as resolveActivityContext, but only MainActivity counts and null
     * means none was found. Every caller checks for null and then simply skips opening the order
     * screen.
     */
    private com.sytarex.pos.MainActivity findMainActivity(android.content.Context context) {
        android.content.Context c = context;
        while (c instanceof android.content.ContextWrapper) {
            if (c instanceof com.sytarex.pos.MainActivity) {
                return (com.sytarex.pos.MainActivity) c;
            }
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    @Override
    public void show() {
        // Showing is skipped when the host activity is finishing or destroyed, because adding a
        // window for a dead activity throws a bad-token error from the window manager.
        try {
            android.content.Context context = getContext();
            if (context instanceof android.app.Activity) {
                android.app.Activity activity = (android.app.Activity) context;
                if (activity.isFinishing()) {
                    return;
                }
                if (activity.isDestroyed()) {
                    return;
                }
            }
            super.show();
        } catch (Throwable ex) {
            // Any failure is absorbed here. The error is logged, reported through sendCrashLog and
            // shown as a toast, and for a real table the user is sent to that table's order screen
            // instead. Each step has its own try block, so one failing step does not stop the
            // next.
            android.util.Log.e("TableDetailDialog", "Safe catch showing dialog", ex);
            try {
                com.sytarex.pos.SytaRexApp.get().getApiClient().sendCrashLog(
                        android.os.Build.MODEL,
                        com.sytarex.pos.SytaRexApp.getAppVersion(),
                        "TableDetailDialog.show() error: " + ex.getMessage(),
                        android.util.Log.getStackTraceString(ex));
            } catch (Throwable ex2) {
            }
            try {
                android.widget.Toast.makeText(getContext(), "Lỗi mở chi tiết bàn: " + ex.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {
            }
            try {
                com.sytarex.pos.MainActivity mainActivity = findMainActivity(getContext());
                // Only a positive table number has an order screen to fall back to. For the
                // takeaway list (0), nothing opens after a failure.
                if (mainActivity != null && tableNumber > 0) {
                    mainActivity.openOrderForTable(tableNumber);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Dismisses only while the dialog is showing and swallows any error. Asynchronous callbacks
     * can therefore call it even after the window has gone.
     */
    public void safeDismiss() {
        try {
            if (isShowing()) {
                dismiss();
            }
        } catch (Throwable ex) {
        }
    }

    @Override
    protected void onStart() {
        // The window adjustments run on every start. Any exception is only logged, so the dialog
        // still appears at its default size.
        super.onStart();
        try {
            if (getWindow() != null) {
                if (SytaRexApp.get().getPrefs().isKioskMode()) {
                    // When kiosk mode is on, the decor view hides the status and navigation bars
                    // using sticky immersive behaviour.
                    getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
                android.util.DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                // The width is 880 dp, capped at 92% of the screen width, and the height follows
                // the content. Example: at density 2.0 on a 1280 px screen, maxWidth is 1760 and
                // screenWidthMax is 1177, so the window is 1177 px wide. On a 2560 px screen the
                // 1760 px cap is used instead.
                int maxWidth = (int) (880 * dm.density);
                int screenWidthMax = (int) (dm.widthPixels * 0.92f);
                int targetWidth = Math.min(maxWidth, screenWidthMax);
                getWindow().setLayout(targetWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } catch (Throwable ex) {
            android.util.Log.w("TableDetailDialog", "Error in onStart adjusting window layout", ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById call below depends on this layout having been set first.
        setContentView(R.layout.dialog_table_detail);

        tvTitle = findViewById(R.id.tvDetailTitle);
        tvSubtitle = findViewById(R.id.tvDetailSubtitle);
        btnClose = findViewById(R.id.btnDetailClose);
        layoutTakeawayHeader = findViewById(R.id.layoutTakeawayHeader);
        tvTakeawaySummary = findViewById(R.id.tvTakeawaySummary);
        btnTakeawayNewOrder = findViewById(R.id.btnTakeawayNewOrder);
        layoutItemsHeader = findViewById(R.id.layoutItemsHeader);
        rvItems = findViewById(R.id.rvDetailItems);
        layoutDetailEmpty = findViewById(R.id.layoutDetailEmpty);
        tvEmpty = findViewById(R.id.tvDetailEmpty);
        btnEmptyOrderNow = findViewById(R.id.btnEmptyOrderNow);
        btnEmptyMerge = findViewById(R.id.btnEmptyMerge);
        btnEmptyUnmerge = findViewById(R.id.btnEmptyUnmerge);
        btnEmptyLock = findViewById(R.id.btnEmptyLock);

        layoutSummary = findViewById(R.id.layoutSummary);
        tvGross = findViewById(R.id.tvDetailGross);
        layoutDiscountRow = findViewById(R.id.layoutDiscountRow);
        tvDiscount = findViewById(R.id.tvDetailDiscount);
        tvTotal = findViewById(R.id.tvDetailTotal);

        layoutDetailActions = findViewById(R.id.layoutDetailActions);
        btnOrder = findViewById(R.id.btnDetailOrder);
        btnTransfer = findViewById(R.id.btnDetailTransfer);
        btnMerge = findViewById(R.id.btnDetailMerge);
        btnDetailUnmerge = findViewById(R.id.btnDetailUnmerge);
        btnPrintBill = findViewById(R.id.btnDetailPrintBill);
        btnPay = findViewById(R.id.btnDetailPay);
        btnDetailLock = findViewById(R.id.btnDetailLock);

        // Setup adapter
        rvItems.setLayoutManager(new LinearLayoutManager(getContext()));
        // Cancel and adjust taps in the table list are routed to the confirmation dialogs further
        // down. Those dialogs reload this detail after a successful change.
        adapter = new TableDetailGroupedAdapter(getContext(), new TableDetailGroupedAdapter.OnOrderActionListener() {
            @Override
            public void onCancelOrder(com.sytarex.pos.model.Order order, int lanOrder) {
                showCancelOrderDialog(order, lanOrder);
            }

            @Override
            public void onAdjustItem(com.sytarex.pos.model.Order order, com.sytarex.pos.model.OrderItem item) {
                showAdjustItemDialog(order, item);
            }
        });

        // Setup takeaway adapter
        takeawayAdapter = new com.sytarex.pos.ui.adapter.TakeawayOrdersAdapter(getContext(),
                new com.sytarex.pos.ui.adapter.TakeawayOrdersAdapter.OnTakeawayActionListener() {
                    @Override
                    public void onPay(com.sytarex.pos.model.TableDetailResponse.TakeawayTicket ticket) {
                        openTakeawayPaymentDialog(ticket);
                    }

                    @Override
                    public void onAddMore(com.sytarex.pos.model.TableDetailResponse.TakeawayTicket ticket) {
                        // Closes this dialog first, then opens table 0 together with the ticket's
                        // session id. The new-order button below passes null for the session
                        // instead.
                        TableDetailDialog.this.safeDismiss();
                        com.sytarex.pos.MainActivity mainActivity = findMainActivity(getContext());
                        if (mainActivity != null) {
                            mainActivity.openOrderForTable(0, ticket.sessionId);
                        }
                    }

                    @Override
                    public void onPrint(com.sytarex.pos.model.TableDetailResponse.TakeawayTicket ticket) {
                        printTakeawayTicket(ticket);
                    }

                    @Override
                    public void onCancel(com.sytarex.pos.model.TableDetailResponse.TakeawayTicket ticket) {
                        showCancelTakeawayDialog(ticket);
                    }

                    @Override
                    public void onAdjustItem(com.sytarex.pos.model.TableDetailResponse.TakeawayTicket ticket,
                            com.sytarex.pos.model.OrderItem item) {
                        // Finds the order that owns the item by comparing item.orderId with each
                        // order id. If no order matches, the ticket's first order is used instead.
                        com.sytarex.pos.model.Order parentOrder = null;
                        if (ticket.orders != null) {
                            for (com.sytarex.pos.model.Order o : ticket.orders) {
                                if (o.id == item.orderId) {
                                    parentOrder = o;
                                    break;
                                }
                            }
                            if (parentOrder == null && !ticket.orders.isEmpty()) {
                                parentOrder = ticket.orders.get(0);
                            }
                        }
                        if (parentOrder != null) {
                            showAdjustItemDialog(parentOrder, item);
                        } else {
                            // Fallback wrapper order
                            parentOrder = new com.sytarex.pos.model.Order();
                            // Reached only when ticket.orders is null or empty.
                            // showAdjustItemDialog reads only this order id, so the id alone is
                            // enough for the request.
                            parentOrder.id = item.orderId;
                            parentOrder.tableNumber = 0;
                            showAdjustItemDialog(parentOrder, item);
                        }
                    }
                });

        // Opens the order screen for table 0 with a null session id, which starts a new takeaway
        // order rather than adding to an existing ticket.
        if (btnTakeawayNewOrder != null) {
            btnTakeawayNewOrder.setOnClickListener(v -> {
                safeDismiss();
                com.sytarex.pos.MainActivity mainActivity = findMainActivity(getContext());
                if (mainActivity != null) {
                    mainActivity.openOrderForTable(0, null);
                }
            });
        }

        // The adapter and a first title are chosen from tableNumber before any data arrives.
        // displayDetail later rebuilds the title from the server's label and area.
        if (tableNumber == 0) {
            rvItems.setAdapter(takeawayAdapter);
            tvTitle.setText("🛍️ Chi tiết Đơn Mang Về");
        } else {
            rvItems.setAdapter(adapter);
            tvTitle.setText("Chi tiết " + com.sytarex.pos.model.Table.formatTableTitle(null, tableNumber));
        }

        btnClose.setOnClickListener(v -> dismiss());

        // Shared by the action-bar order button and the empty-state order button. It closes this
        // dialog and then opens the order screen for tableNumber, which is 0 in takeaway mode.
        android.view.View.OnClickListener mainOrderClick = v -> {
            dismiss();
            com.sytarex.pos.MainActivity mainActivity = findMainActivity(getContext());
            if (mainActivity != null) {
                mainActivity.openOrderForTable(tableNumber);
            }
        };
        btnOrder.setOnClickListener(mainOrderClick);
        if (btnEmptyOrderNow != null) {
            btnEmptyOrderNow.setOnClickListener(mainOrderClick);
        }
        // Merge, unmerge and lock can be reached from both the empty-state panel and the action
        // bar, and both paths call the same methods.
        if (btnEmptyMerge != null) {
            btnEmptyMerge.setOnClickListener(v -> showMergeDialog());
        }
        if (btnEmptyUnmerge != null) {
            btnEmptyUnmerge.setOnClickListener(v -> confirmUnmerge());
        }
        if (btnEmptyLock != null) {
            btnEmptyLock.setOnClickListener(v -> confirmToggleLock());
        }
        if (btnDetailUnmerge != null) {
            btnDetailUnmerge.setOnClickListener(v -> confirmUnmerge());
        }
        if (btnDetailLock != null) {
            btnDetailLock.setOnClickListener(v -> confirmToggleLock());
        }

        // The load is asynchronous, and the buttons wired below read currentDetail. Until the
        // first result arrives, print and pay do nothing, while transfer and merge work from
        // tableNumber alone.
        loadTableDetail();

        btnTransfer.setOnClickListener(v -> showTransferDialog());

        btnMerge.setOnClickListener(v -> showMergeDialog());

        btnPrintBill.setOnClickListener(v -> printTemporaryBill());

        btnPay.setOnClickListener(v -> openPaymentDialog());
    }

    /**
     * The response is stored before it is rendered, so actions see the new data even if rendering
     * throws. Render and load errors become toasts and leave the previous views in place. This
     * method is called again after each successful change that keeps the dialog open.
     */
    private void loadTableDetail() {
        SytaRexApp.get().getApiClient().getTableSession(tableNumber,
                new ApiClient.ApiCallback<TableDetailResponse>() {
                    @Override
                    public void onSuccess(TableDetailResponse data) {
                        try {
                            currentDetail = data;
                            displayDetail(data);
                        } catch (Exception e) {
                            android.util.Log.e("TableDetailDialog", "Error displaying table detail", e);
                            Toast.makeText(getContext(), "Lỗi hiển thị chi tiết bàn: " + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(getContext(), "Lỗi tải chi tiết bàn: " + error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Holds the last successful response, or null before the first load. Printing, payment,
     * transfer, merge, unmerge and lock all read it, and a failed reload keeps the older value.
     */
    private TableDetailResponse currentDetail;

    private void displayDetail(TableDetailResponse data) {
        if (data == null)
            return;

        // Takeaway mode hides the subtitle, items header, totals and action bar, then shows either
        // the empty panel or the ticket list. It returns before any dine-in logic runs.
        if (tableNumber == 0) {
            tvTitle.setText("🛍️ Chi tiết Đơn Mang Về");
            if (tvSubtitle != null)
                tvSubtitle.setVisibility(View.GONE);

            if (layoutItemsHeader != null)
                layoutItemsHeader.setVisibility(View.GONE);
            if (layoutSummary != null)
                layoutSummary.setVisibility(View.GONE);
            if (layoutDetailActions != null)
                layoutDetailActions.setVisibility(View.GONE);

            List<com.sytarex.pos.model.TableDetailResponse.TakeawayTicket> takeawayOrders = data.takeawayOrders;
            // With no tickets, the empty panel reuses btnEmptyOrderNow as a new-takeaway button
            // and hides merge and unmerge. Its click still goes through mainOrderClick with table
            // 0.
            if (takeawayOrders == null || takeawayOrders.isEmpty()) {
                if (layoutTakeawayHeader != null)
                    layoutTakeawayHeader.setVisibility(View.GONE);
                if (rvItems != null)
                    rvItems.setVisibility(View.GONE);
                if (layoutDetailEmpty != null)
                    layoutDetailEmpty.setVisibility(View.VISIBLE);

                if (tvEmpty != null) {
                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Hiện chưa có đơn gọi mang về nào đang phục vụ.");
                }
                if (btnEmptyOrderNow != null) {
                    btnEmptyOrderNow.setText("➕ Tạo đơn mang về mới");
                    btnEmptyOrderNow.setVisibility(View.VISIBLE);
                }
                if (btnEmptyMerge != null)
                    btnEmptyMerge.setVisibility(View.GONE);
                if (btnEmptyUnmerge != null)
                    btnEmptyUnmerge.setVisibility(View.GONE);
                return;
            }

            if (layoutTakeawayHeader != null) {
                layoutTakeawayHeader.setVisibility(View.VISIBLE);
                if (tvTakeawaySummary != null) {
                    tvTakeawaySummary
                            .setText("🛍️ " + takeawayOrders.size() + " đơn mang về (Tổng: "
                                    + com.sytarex.pos.printer.PrintFormatter.formatMoney(data.getTotal()) + ")");
                }
            }

            if (layoutDetailEmpty != null)
                layoutDetailEmpty.setVisibility(View.GONE);

            if (rvItems != null) {
                rvItems.setVisibility(View.VISIBLE);
                // The takeaway adapter is reattached only when another adapter is currently set,
                // so repeated reloads do not swap adapters needlessly.
                if (rvItems.getAdapter() != takeawayAdapter) {
                    rvItems.setAdapter(takeawayAdapter);
                }
                takeawayAdapter.setTickets(takeawayOrders);

                ViewGroup.LayoutParams rvParams = rvItems.getLayoutParams();
                if (rvParams != null) {
                    // More than two tickets give the list a fixed height of 380 dp, while two or
                    // fewer wrap their content. Example: 3 tickets at density 2.0 give a 760 px
                    // list.
                    rvParams.height = takeawayOrders.size() > 2
                            ? (int) (380 * getContext().getResources().getDisplayMetrics().density)
                            : ViewGroup.LayoutParams.WRAP_CONTENT;
                    rvItems.setLayoutParams(rvParams);
                }
                rvItems.requestLayout();
            }
            return;
        } else {
            // Dine-in path: hides the takeaway header and makes sure the table adapter is attached
            // before the shared rendering below.
            if (layoutTakeawayHeader != null) {
                layoutTakeawayHeader.setVisibility(View.GONE);
            }
            if (rvItems != null && rvItems.getAdapter() != adapter) {
                rvItems.setAdapter(adapter);
            }
        }

        if (tvTitle != null) {
            String areaName = null;
            // A non-blank areaName in the response takes priority over the table's own areaName.
            // The area is appended in parentheses only when the title does not already contain it
            // (ignoring case) and the response is not marked as takeaway. Example: area "Garden"
            // with a title that lacks "garden" gets " (Garden)" appended.
            if (data.areaName != null && !data.areaName.trim().isEmpty()) {
                areaName = data.areaName.trim();
            } else if (data.table != null) {
                areaName = data.table.areaName;
            }
            String formattedTitle = com.sytarex.pos.model.Table.formatTableTitle(data.tableLabel, tableNumber);
            String detailsTitle = "Chi tiết " + formattedTitle;
            if (areaName != null && !areaName.trim().isEmpty() && !detailsTitle.toLowerCase().contains(areaName.toLowerCase())) {
                if (!data.isTakeaway) {
                    detailsTitle += " (" + areaName.trim() + ")";
                }
            }
            tvTitle.setText(detailsTitle);
        }

        // A group counts as merged only when it has more than one table number. Locked is true if
        // either the session-level Boolean is true (null counts as false) or the table's own flag
        // is set.
        boolean isGhep = (data.tableNumbers != null && data.tableNumbers.size() > 1);
        boolean hasItems = (data.items != null && !data.items.isEmpty());

        boolean isLocked = (data.isLocked != null && data.isLocked)
                || (data.table != null && data.table.isLocked);

        // In the subtitle, lock status takes priority over merge status. A locked merged table
        // shows both states, a merged table shows only the group label, and a plain table hides
        // the subtitle. Each state has its own fixed text color.
        if (isLocked) {
            if (tvSubtitle != null) {
                tvSubtitle.setVisibility(View.VISIBLE);
                if (isGhep) {
                    tvSubtitle.setText("(Đang gộp bàn: " + (data.tableLabel != null ? data.tableLabel : "")
                            + ") · 🔒 BÀN ĐANG TẠM KHÓA");
                } else {
                    tvSubtitle.setText("🔒 BÀN ĐANG TẠM KHÓA");
                }
                tvSubtitle.setTextColor(android.graphics.Color.parseColor("#D97706"));
            }
        } else if (isGhep) {
            if (tvSubtitle != null) {
                tvSubtitle.setVisibility(View.VISIBLE);
                tvSubtitle.setText("(Đang gộp bàn: " + (data.tableLabel != null ? data.tableLabel : "") + ")");
                tvSubtitle.setTextColor(android.graphics.Color.parseColor("#287DBB"));
            }
        } else {
            if (tvSubtitle != null)
                tvSubtitle.setVisibility(View.GONE);
        }

        // A table with no items hides the list, summary and action bar and shows the empty panel.
        // The panel's text and buttons follow the same locked, merged and plain split.
        if (!hasItems) {
            if (layoutItemsHeader != null)
                layoutItemsHeader.setVisibility(View.GONE);
            if (rvItems != null)
                rvItems.setVisibility(View.GONE);
            if (layoutDetailEmpty != null)
                layoutDetailEmpty.setVisibility(View.VISIBLE);
            if (tvEmpty != null)
                tvEmpty.setVisibility(View.VISIBLE);
            if (layoutSummary != null)
                layoutSummary.setVisibility(View.GONE);
            if (layoutDetailActions != null)
                layoutDetailActions.setVisibility(View.GONE);

            if (btnEmptyLock != null) {
                // Lock is offered only for real tables (number above 0). Its label and text color
                // change with the current lock state.
                btnEmptyLock.setVisibility(tableNumber > 0 ? View.VISIBLE : View.GONE);
                if (isLocked) {
                    btnEmptyLock.setText("🔓 Mở khóa bàn");
                    btnEmptyLock.setTextColor(android.graphics.Color.parseColor("#16A34A"));
                } else {
                    btnEmptyLock.setText("🔒 Khóa bàn");
                    btnEmptyLock.setTextColor(android.graphics.Color.parseColor("#D97706"));
                }
            }

            // Merge stays visible in all three empty cases. Unmerge appears only when the table
            // belongs to a group.
            if (isLocked) {
                if (tvEmpty != null)
                    tvEmpty.setText("🔒 Bàn đang tạm khóa\nBàn chưa nhận khách hoặc chưa mở order");
                if (btnEmptyOrderNow != null)
                    btnEmptyOrderNow.setText("➕ Mở bàn & Đặt món");
                if (btnEmptyMerge != null)
                    btnEmptyMerge.setVisibility(View.VISIBLE);
                if (btnEmptyUnmerge != null)
                    btnEmptyUnmerge.setVisibility(isGhep ? View.VISIBLE : View.GONE);
            } else if (isGhep) {
                if (tvEmpty != null)
                    tvEmpty.setText("Bàn đang gộp: "
                            + com.sytarex.pos.model.Table.formatTableTitle(data.tableLabel, tableNumber)
                            + "\nChưa có món nào được order");
                if (btnEmptyOrderNow != null)
                    btnEmptyOrderNow.setText("➕ Mở bàn & Đặt món");
                if (btnEmptyMerge != null)
                    btnEmptyMerge.setVisibility(View.VISIBLE);
                if (btnEmptyUnmerge != null)
                    btnEmptyUnmerge.setVisibility(View.VISIBLE);
            } else {
                if (tvEmpty != null)
                    tvEmpty.setText("Bàn trống - Chưa có khách ngồi hoặc chưa gọi món");
                if (btnEmptyOrderNow != null)
                    btnEmptyOrderNow.setText("➕ Mở bàn & Đặt món");
                if (btnEmptyMerge != null)
                    btnEmptyMerge.setVisibility(View.VISIBLE);
                if (btnEmptyUnmerge != null)
                    btnEmptyUnmerge.setVisibility(View.GONE);
            }
            return;
        }

        // Has items
        if (layoutItemsHeader != null)
            layoutItemsHeader.setVisibility(View.GONE);
        // The items header stays hidden in this branch too, while the list, summary and action bar
        // are shown.
        if (rvItems != null)
            rvItems.setVisibility(View.VISIBLE);
        if (layoutDetailEmpty != null)
            layoutDetailEmpty.setVisibility(View.GONE);
        if (tvEmpty != null)
            tvEmpty.setVisibility(View.GONE);
        if (layoutSummary != null)
            layoutSummary.setVisibility(View.VISIBLE);
        if (layoutDetailActions != null)
            layoutDetailActions.setVisibility(View.VISIBLE);

        // Every action button is shown and enabled again on each render, because the same views
        // are reused across reloads. Unmerge depends on the table being grouped, and lock depends
        // on a real table number.
        if (btnOrder != null) {
            btnOrder.setVisibility(View.VISIBLE);
            btnOrder.setEnabled(true);
            btnOrder.setText("🛍️ Thêm món");
        }
        if (btnTransfer != null) {
            btnTransfer.setVisibility(View.VISIBLE);
            btnTransfer.setEnabled(true);
        }
        if (btnMerge != null) {
            btnMerge.setVisibility(View.VISIBLE);
            btnMerge.setEnabled(true);
        }
        if (btnDetailUnmerge != null) {
            btnDetailUnmerge.setVisibility(isGhep ? View.VISIBLE : View.GONE);
            btnDetailUnmerge.setEnabled(true);
        }
        if (btnDetailLock != null) {
            btnDetailLock.setVisibility(tableNumber > 0 ? View.VISIBLE : View.GONE);
            if (isLocked) {
                btnDetailLock.setText("🔓 Mở khóa");
                btnDetailLock.setTextColor(android.graphics.Color.parseColor("#16A34A"));
            } else {
                btnDetailLock.setText("🔒 Khóa bàn");
                btnDetailLock.setTextColor(android.graphics.Color.parseColor("#D97706"));
            }
        }
        if (btnPrintBill != null) {
            btnPrintBill.setVisibility(View.VISIBLE);
            btnPrintBill.setEnabled(true);
        }
        if (btnPay != null) {
            btnPay.setVisibility(View.VISIBLE);
            btnPay.setEnabled(true);
        }

        // Both the order list and the flat item list are passed to the table adapter on every
        // render.
        adapter.setData(data.orders, data.items);

        // A null order list counts as one order, so in that case only the item count decides the
        // height. Example: 3 items in 1 order wrap their content, while 4 items, or 2 orders of
        // any size, set the list to 320 dp (640 px at density 2.0).
        int itemCount = data.items != null ? data.items.size() : 0;
        int orderCount = data.orders != null ? data.orders.size() : 1;
        if (rvItems != null) {
            ViewGroup.LayoutParams rvParams = rvItems.getLayoutParams();
            if (rvParams != null) {
                if (itemCount <= 3 && orderCount <= 1) {
                    rvParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    rvParams.height = (int) (320 * getContext().getResources().getDisplayMetrics().density);
                }
                rvItems.setLayoutParams(rvParams);
            }
            rvItems.requestLayout();
        }

        // Gross, discount and total all come from the response's getters and are formatted by
        // PrintFormatter.
        if (tvGross != null) {
            tvGross.setText(com.sytarex.pos.printer.PrintFormatter.formatMoney(data.getGrossTotal()));
        }

        if (layoutDiscountRow != null) {
            // The discount row appears only for a positive effective discount, shown with a
            // leading minus sign. A value of zero or below hides the row.
            long discount = data.getEffectiveDiscount();
            if (discount > 0) {
                layoutDiscountRow.setVisibility(View.VISIBLE);
                if (tvDiscount != null) {
                    tvDiscount.setText("-" + com.sytarex.pos.printer.PrintFormatter.formatMoney(discount));
                }
            } else {
                layoutDiscountRow.setVisibility(View.GONE);
            }
        }

        if (tvTotal != null) {
            tvTotal.setText(com.sytarex.pos.printer.PrintFormatter.formatMoney(data.getTotal()));
        }
    }

    /**
     * Prints the last loaded detail as a provisional bill and does nothing before the first load.
     * The toasts use the application context, so they still work if this dialog has closed by the
     * time the printer answers.
     */
    private void printTemporaryBill() {
        if (currentDetail == null)
            return;
        SytaRexApp.get().getPrinterManager().printBill(currentDetail, "Tạm tính",
                new NetworkPrinter.PrintCallback() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(SytaRexApp.get(), "Đã in phiếu tạm tính!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(SytaRexApp.get(), "Lỗi in: " + error, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void openTakeawayPaymentDialog(com.sytarex.pos.model.TableDetailResponse.TakeawayTicket ticket) {
        if (ticket == null || getContext() == null)
            return;
        // Builds a response for one ticket so PaymentDialog can be reused. Gross and total are
        // both set to the ticket total, and the label is the ticket's order index.
        com.sytarex.pos.model.TableDetailResponse data = new com.sytarex.pos.model.TableDetailResponse();
        data.tableLabel = String.valueOf(ticket.orderIndex);
        data.items = ticket.items;
        data.orders = ticket.orders;
        data.total = ticket.total;
        data.grossTotal = ticket.total;
        data.isTakeaway = true;

        // Passes table number 0 with the ticket's session id and bill version. After payment, this
        // dialog stays open and reloads the ticket list rather than closing.
        PaymentDialog pd = new PaymentDialog(getContext(), 0, ticket.sessionId, ticket.billVersion, data, () -> {
            if (listener != null)
                listener.onTableUpdated();
            loadTableDetail();
        });
        pd.show();
    }

    private void printTakeawayTicket(com.sytarex.pos.model.TableDetailResponse.TakeawayTicket ticket) {
        if (ticket == null)
            return;
        // Builds the same one-ticket response as the payment path, except that the label puts a
        // takeaway prefix in front of the ticket number.
        com.sytarex.pos.model.TableDetailResponse data = new com.sytarex.pos.model.TableDetailResponse();
        data.tableLabel = "Mang về #" + ticket.orderIndex;
        data.items = ticket.items;
        data.orders = ticket.orders;
        data.total = ticket.total;
        data.grossTotal = ticket.total;
        data.isTakeaway = true;

        SytaRexApp.get().getPrinterManager().printBill(data, "Tạm tính", new NetworkPrinter.PrintCallback() {
            @Override
            public void onSuccess() {
                Toast.makeText(SytaRexApp.get(), "Đã in phiếu tạm tính Đơn #" + ticket.orderIndex + "!",
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(SytaRexApp.get(), "Lỗi in: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches every table's status, lists the valid targets, and on confirmation asks the server
     * to move this table to the chosen number. Success notifies the listener and closes this
     * dialog instead of reloading it.
     */
    private void showTransferDialog() {
        SytaRexApp.get().getApiClient().getTablesStatus(new ApiClient.ApiCallback<List<Table>>() {
            @Override
            public void onSuccess(List<Table> tables) {
                if (tables == null)
                    return;
                final List<Table> availableTables = new ArrayList<>();
                // Numbers already in this table's group, plus tableNumber itself, are excluded as
                // targets. When no detail has loaded, only tableNumber is excluded.
                List<Integer> myNumbers = (currentDetail != null && currentDetail.tableNumbers != null)
                        ? currentDetail.tableNumbers
                        : new ArrayList<>();
                if (!myNumbers.contains(tableNumber)) {
                    myNumbers.add(tableNumber);
                }
                for (Table t : tables) {
                    // A target must be idle, outside this group, a real table (above 0) and
                    // unlocked. Merged tables can still qualify and are labelled as merged in the
                    // list.
                    if (!t.isActive() && !myNumbers.contains(t.number) && t.number > 0 && !t.isLocked) {
                        availableTables.add(t);
                    }
                }
                if (availableTables.isEmpty()) {
                    Toast.makeText(SytaRexApp.get(), "Hiện không có bàn trống nào để chuyển!", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                String[] names = new String[availableTables.size()];
                for (int i = 0; i < availableTables.size(); i++) {
                    Table t = availableTables.get(i);
                    String zoneName = t.getAreaOrFloor();
                    String mergedSuffix = t.isMerged() ? " · Đang ghép bàn" : "";
                    // Each row shows the title, an optional zone, a merged marker and an idle
                    // marker. The rows keep the order of availableTables, so a chosen index maps
                    // straight back to a table.
                    names[i] = t.getFormattedTitle() + (zoneName.isEmpty() ? "" : " · " + zoneName) + mergedSuffix + " (Trống)";
                }

                // A one-element array lets the click lambda change the choice. It starts at 0 to
                // match the preselected first row.
                final int[] selectedIndex = { 0 };

                androidx.appcompat.app.AlertDialog selectDialog = new androidx.appcompat.app.AlertDialog.Builder(
                        getContext())
                        .setTitle("Chuyển " + com.sytarex.pos.model.Table.formatTableTitle(
                                currentDetail != null ? currentDetail.tableLabel : null, tableNumber) + " sang bàn mới")
                        .setSingleChoiceItems(names, 0, (d, which) -> selectedIndex[0] = which)
                        .setPositiveButton("Chuyển bàn", (d, which) -> {
                            // The index is range-checked before it is used to look up the target
                            // table number.
                            if (selectedIndex[0] < 0 || selectedIndex[0] >= availableTables.size())
                                return;
                            int selectedTableNum = availableTables.get(selectedIndex[0]).number;
                            SytaRexApp.get().getApiClient().transferTable(tableNumber, selectedTableNum,
                                    new ApiClient.ApiCallback<Boolean>() {
                                        @Override
                                        public void onSuccess(Boolean data) {
                                            Toast.makeText(SytaRexApp.get(), "✅ Đã chuyển bàn thành công!",
                                                    Toast.LENGTH_SHORT).show();
                                            if (listener != null)
                                                listener.onTableUpdated();
                                            safeDismiss();
                                        }

                                        @Override
                                        public void onError(String error) {
                                            Toast.makeText(SytaRexApp.get(), "Lỗi chuyển bàn: " + error,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                        })
                        .setNegativeButton("Hủy", null)
                        .create();

                // Kiosk flags are set after create() and before show(), the same order
                // applyKioskAndShow uses.
                if (selectDialog.getWindow() != null && SytaRexApp.get().getPrefs().isKioskMode()) {
                    selectDialog.getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
                selectDialog.show();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(SytaRexApp.get(), "Lỗi tải danh sách bàn: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Offers every other real, unlocked table as a merge partner, whether busy or idle. Tables
     * already in this group are pre-checked, and the full selection, including tableNumber, is
     * sent to the server.
     */
    private void showMergeDialog() {
        SytaRexApp.get().getApiClient().getTablesStatus(new ApiClient.ApiCallback<List<Table>>() {
            @Override
            public void onSuccess(List<Table> tables) {
                if (tables == null)
                    return;
                final List<Table> availableTables = new ArrayList<>();
                for (Table t : tables) {
                    if (t.number != tableNumber && t.number != 0 && !t.isLocked) {
                        availableTables.add(t);
                    }
                }
                if (availableTables.isEmpty()) {
                    Toast.makeText(SytaRexApp.get(), "Không có bàn khác để ghép!", Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] names = new String[availableTables.size()];
                // checked serves as both the dialog's initial state and the live selection, which
                // the multi-choice listener updates.
                boolean[] checked = new boolean[availableTables.size()];
                for (int i = 0; i < availableTables.size(); i++) {
                    Table t = availableTables.get(i);
                    String zoneName = t.getAreaOrFloor();
                    names[i] = t.getFormattedTitle() + (zoneName.isEmpty() ? "" : " (" + zoneName + ")")
                            + (t.isActive() ? " (Đang có khách)" : " (Trống)");
                    if (currentDetail != null && currentDetail.tableNumbers != null
                            && currentDetail.tableNumbers.contains(t.number)) {
                        checked[i] = true;
                    }
                }

                androidx.appcompat.app.AlertDialog selectDialog = new androidx.appcompat.app.AlertDialog.Builder(
                        getContext())
                        .setTitle("Ghép nhiều bàn")
                        .setMultiChoiceItems(names, checked, (d, which, isChecked) -> checked[which] = isChecked)
                        .setPositiveButton("Xác nhận ghép", (d, which) -> {
                            // The list always starts with tableNumber, so fewer than two entries
                            // means nothing else was checked. Example: table 5 with 7 and 9
                            // checked sends [5, 7, 9], and the toast reports 3 tables.
                            final List<Integer> selectedTables = new ArrayList<>();
                            selectedTables.add(tableNumber);
                            for (int i = 0; i < checked.length; i++) {
                                if (checked[i]) {
                                    selectedTables.add(availableTables.get(i).number);
                                }
                            }
                            if (selectedTables.size() < 2) {
                                Toast.makeText(SytaRexApp.get(), "Vui lòng chọn ít nhất 1 bàn khác để ghép!",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            SytaRexApp.get().getApiClient().mergeMultipleTables(tableNumber, selectedTables,
                                    new ApiClient.ApiCallback<Boolean>() {
                                        @Override
                                        public void onSuccess(Boolean data) {
                                            Toast.makeText(SytaRexApp.get(),
                                                    "✅ Đã ghép " + selectedTables.size() + " bàn thành công!",
                                                    Toast.LENGTH_SHORT).show();
                                            if (listener != null)
                                                listener.onTableUpdated();
                                            // Unlike transfer, a successful merge keeps this
                                            // dialog open and reloads it so the new group is
                                            // shown.
                                            loadTableDetail();
                                        }

                                        @Override
                                        public void onError(String error) {
                                            Toast.makeText(SytaRexApp.get(), "Lỗi ghép bàn: " + error,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                        })
                        .setNegativeButton("Hủy", null)
                        .create();

                if (selectDialog.getWindow() != null && SytaRexApp.get().getPrefs().isKioskMode()) {
                    selectDialog.getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
                selectDialog.show();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(SytaRexApp.get(), "Lỗi tải danh sách bàn: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * When the group has more than two tables, the user chooses between detaching only this table
     * and splitting the whole group. With two or fewer tables, only the single unmerge is offered.
     */
    private void confirmUnmerge() {
        if (getContext() == null)
            return;
        boolean isGroupedMerge = (currentDetail != null && currentDetail.tableNumbers != null
                && currentDetail.tableNumbers.size() > 2);

        if (isGroupedMerge) {
            androidx.appcompat.app.AlertDialog splitDialog = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                    .setTitle("Hủy gộp bàn")
                    .setMessage("Bạn muốn tách bàn này ra riêng hay tách tất cả các bàn trong nhóm ghép?")
                    .setPositiveButton("Tách bàn này", (d, which) -> doUnmerge(false))
                    .setNeutralButton("Tách tất cả", (d, which) -> doUnmerge(true))
                    .setNegativeButton("Đóng", null)
                    .create();
            applyKioskAndShow(splitDialog);
        } else {
            androidx.appcompat.app.AlertDialog confirmDialog = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                    .setTitle("Hủy gộp bàn")
                    .setMessage("Bạn có chắc muốn hủy gộp " + com.sytarex.pos.model.Table.formatTableTitle(
                            currentDetail != null ? currentDetail.tableLabel : null, tableNumber) + " không?")
                    .setPositiveButton("Hủy gộp", (d, which) -> doUnmerge(false))
                    .setNegativeButton("Đóng", null)
                    .create();
            applyKioskAndShow(confirmDialog);
        }
    }

    /**
     * unmergeAll selects the group-wide split. In either case, success notifies the listener and
     * reloads the detail, and the toast wording follows the flag.
     */
    private void doUnmerge(boolean unmergeAll) {
        SytaRexApp.get().getApiClient().unmergeTable(tableNumber, unmergeAll, new ApiClient.ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                Toast.makeText(SytaRexApp.get(),
                        unmergeAll ? "✅ Đã tách tất cả các bàn về độc lập!" : "✅ Đã hủy gộp bàn!",
                        Toast.LENGTH_SHORT).show();
                if (listener != null)
                    listener.onTableUpdated();
                loadTableDetail();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(SytaRexApp.get(), "Lỗi hủy gộp: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Takeaway (0) has no lock. The current state is read from the same two flags displayDetail
     * uses, and with no loaded detail it counts as unlocked, so confirming would send a lock
     * request.
     */
    private void confirmToggleLock() {
        if (getContext() == null || tableNumber == 0)
            return;

        final boolean isCurrentlyLocked = (currentDetail != null && (
                (currentDetail.isLocked != null && currentDetail.isLocked) ||
                (currentDetail.table != null && currentDetail.table.isLocked)));

        String action = isCurrentlyLocked ? "mở khóa" : "khóa";
        String fullTableTitle = com.sytarex.pos.model.Table.formatTableTitle(
                currentDetail != null ? currentDetail.tableLabel : null, tableNumber);
        String title = isCurrentlyLocked ? "🔓 Mở khóa " + fullTableTitle : "🔒 Khóa " + fullTableTitle;
        String message = isCurrentlyLocked
                ? "Mở khóa " + fullTableTitle + " để tiếp tục đón khách và nhận order?"
                : "Khóa " + fullTableTitle + "? Bàn này sẽ tạm dừng nhận khách và không thể gửi order qua mã QR.";

        androidx.appcompat.app.AlertDialog confirmDialog = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(isCurrentlyLocked ? "Mở khóa bàn" : "Khóa bàn", (d, w) -> {
                    // Sends the opposite of the current state. The action word and title built
                    // above are reused in both result toasts.
                    SytaRexApp.get().getApiClient().toggleTableLock(tableNumber, !isCurrentlyLocked, new ApiClient.ApiCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean data) {
                            Toast.makeText(SytaRexApp.get(), "✅ Đã " + action + " " + fullTableTitle + " thành công!", Toast.LENGTH_SHORT).show();
                            if (listener != null) listener.onTableUpdated();
                            loadTableDetail();
                        }

                        @Override
                        public void onError(String error) {
                            Toast.makeText(SytaRexApp.get(), "Lỗi " + action + " bàn: " + error, Toast.LENGTH_LONG).show();
                        }
                    });
                })
                .setNegativeButton("Hủy", null)
                .create();

        applyKioskAndShow(confirmDialog);
    }

    /**
     * Applies the kiosk flags to the decor view when kiosk mode is on, then shows the dialog. The
     * flags are set before show(), so the dialog's first frame already has them.
     */
    private void applyKioskAndShow(androidx.appcompat.app.AlertDialog dialog) {
        if (dialog.getWindow() != null && com.sytarex.pos.SytaRexApp.get().getPrefs().isKioskMode()) {
            dialog.getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        dialog.show();
    }

    /**
     * Pays the whole table using the last loaded detail. A missing session gives a null session
     * id. After payment the listener is notified and this dialog closes.
     */
    private void openPaymentDialog() {
        if (currentDetail == null)
            return;
        String sessionId = currentDetail.session != null ? currentDetail.session.id : null;
        int billVersion = currentDetail.getBillVersion();
        PaymentDialog pd = new PaymentDialog(getContext(), tableNumber, sessionId, billVersion, currentDetail, () -> {
            if (listener != null)
                listener.onTableUpdated();
            safeDismiss();
        });
        pd.show();
    }

    /**
     * Sets the same flags as applyKioskAndShow without showing the dialog, so callers can show it
     * themselves and then adjust its buttons. A null dialog or window is ignored.
     */
    private void applyKioskMode(android.app.Dialog dialog) {
        if (dialog == null || dialog.getWindow() == null)
            return;
        if (com.sytarex.pos.SytaRexApp.get().getPrefs().isKioskMode()) {
            dialog.getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * Confirms cancelling one order round. lanOrder only labels the title and toasts; order.id is
     * what the server receives, and it appears in the title only when it is positive.
     */
    private void showCancelOrderDialog(com.sytarex.pos.model.Order order, int lanOrder) {
        if (order == null || getContext() == null)
            return;

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setTitle("❌ Hủy Order lần " + lanOrder + (order.id > 0 ? " (#" + order.id + ")" : ""));

        android.widget.LinearLayout layout = new android.widget.LinearLayout(getContext());
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        // Padding is 20 dp on the sides and half that at the top and bottom, which is 40 px and 20
        // px at density 2.0.
        int padding = (int) (20 * getContext().getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, padding / 2);

        android.widget.TextView tvMsg = new android.widget.TextView(getContext());
        tvMsg.setText("Bạn có chắc chắn muốn hủy lượt order này không?\nCác món trong lượt này sẽ bị hủy và trừ tiền khỏi bàn.");
        tvMsg.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.text_primary));
        tvMsg.setTextSize(14);
        layout.addView(tvMsg);

        android.widget.TextView tvReasonLabel = new android.widget.TextView(getContext());
        tvReasonLabel.setText("\nLý do hủy:");
        tvReasonLabel.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.text_secondary));
        tvReasonLabel.setTextSize(13);
        layout.addView(tvReasonLabel);

        // The reason field is prefilled and its text is selected on focus, so typing replaces it.
        // A blank entry falls back to the same default when the cancellation is confirmed.
        final android.widget.EditText etReason = new android.widget.EditText(getContext());
        etReason.setText("Khách hủy order");
        etReason.setSelectAllOnFocus(true);
        etReason.setBackgroundResource(R.drawable.bg_edittext);
        int etPadding = (int) (10 * getContext().getResources().getDisplayMetrics().density);
        etReason.setPadding(etPadding, etPadding, etPadding, etPadding);
        layout.addView(etReason);

        builder.setView(layout);

        builder.setNegativeButton("Đóng", (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton("Xác nhận hủy", (dialog, which) -> {
            String reason = etReason.getText().toString().trim();
            if (reason.isEmpty()) {
                reason = "Khách hủy order";
            }
            SytaRexApp.get().getApiClient().cancelOrder(order.id, reason, new ApiClient.ApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    Toast.makeText(getContext(), "✅ Đã hủy order Lần " + lanOrder + " thành công!", Toast.LENGTH_SHORT).show();
                    // Here the detail is reloaded before the listener is notified, the reverse of
                    // the merge and lock paths. Both steps run only on success.
                    loadTableDetail();
                    if (listener != null) listener.onTableUpdated();
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(getContext(), "Lỗi hủy order: " + error, Toast.LENGTH_LONG).show();
                }
            });
        });

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        applyKioskMode(dialog);
        dialog.show();
        // AlertDialog buttons exist only after show(), so the positive button is recolored after
        // the dialog is shown.
        android.widget.Button btnPositive = dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
        if (btnPositive != null) {
            btnPositive.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.status_occupied));
        }
    }

    /**
     * Cancels an entire takeaway session by its session id, using the same reason prefill and
     * blank fallback as order cancellation.
     */
    private void showCancelTakeawayDialog(com.sytarex.pos.model.TableDetailResponse.TakeawayTicket ticket) {
        if (ticket == null || getContext() == null)
            return;

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setTitle("❌ Hủy đơn mang về #" + ticket.orderIndex);

        android.widget.LinearLayout layout = new android.widget.LinearLayout(getContext());
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        int padding = (int) (20 * getContext().getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, padding / 2);

        android.widget.TextView tvMsg = new android.widget.TextView(getContext());
        // The message includes the ticket number and its total, formatted by PrintFormatter.
        tvMsg.setText("Bạn có chắc chắn muốn hủy đơn mang về #" + ticket.orderIndex + " (" + com.sytarex.pos.printer.PrintFormatter.formatMoney(ticket.total) + ") không?\nĐơn sẽ bị hủy và bếp sẽ in phiếu gạch món.");
        tvMsg.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.text_primary));
        tvMsg.setTextSize(14);
        layout.addView(tvMsg);

        android.widget.TextView tvReasonLabel = new android.widget.TextView(getContext());
        tvReasonLabel.setText("\nLý do hủy đơn:");
        tvReasonLabel.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.text_secondary));
        tvReasonLabel.setTextSize(13);
        layout.addView(tvReasonLabel);

        final android.widget.EditText etReason = new android.widget.EditText(getContext());
        etReason.setText("Khách hủy đơn mang về");
        etReason.setSelectAllOnFocus(true);
        etReason.setBackgroundResource(R.drawable.bg_edittext);
        int etPadding = (int) (10 * getContext().getResources().getDisplayMetrics().density);
        etReason.setPadding(etPadding, etPadding, etPadding, etPadding);
        layout.addView(etReason);

        builder.setView(layout);

        builder.setNegativeButton("Đóng", (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton("Xác nhận hủy", (dialog, which) -> {
            String reason = etReason.getText().toString().trim();
            if (reason.isEmpty()) {
                reason = "Khách hủy đơn mang về";
            }
            SytaRexApp.get().getApiClient().cancelTakeawaySession(ticket.sessionId, reason, new ApiClient.ApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    Toast.makeText(getContext(), "✅ Đã hủy đơn mang về #" + ticket.orderIndex + " thành công!", Toast.LENGTH_SHORT).show();
                    loadTableDetail();
                    if (listener != null) listener.onTableUpdated();
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(getContext(), "Lỗi hủy đơn mang về: " + error, Toast.LENGTH_LONG).show();
                }
            });
        });

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        applyKioskMode(dialog);
        dialog.show();
        android.widget.Button btnPositive = dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
        if (btnPositive != null) {
            btnPositive.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.status_occupied));
        }
    }

    /**
     * Edits one item's quantity within the range 0 to 99, where 0 removes the item and shows a
     * warning line. Only a valid quantity that differs from the original reaches the server.
     */
    private void showAdjustItemDialog(com.sytarex.pos.model.Order order, com.sytarex.pos.model.OrderItem item) {
        if (item == null || order == null || getContext() == null)
            return;

        int originalQty = item.quantity;

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setTitle("✏️ Sửa món: " + item.getFullName());

        android.widget.LinearLayout layout = new android.widget.LinearLayout(getContext());
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        int padding = (int) (20 * getContext().getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, padding / 2);

        android.widget.TextView tvQtyLabel = new android.widget.TextView(getContext());
        tvQtyLabel.setText("Số lượng:");
        tvQtyLabel.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.text_secondary));
        tvQtyLabel.setTextSize(13);
        layout.addView(tvQtyLabel);

        android.widget.LinearLayout qtyRow = new android.widget.LinearLayout(getContext());
        qtyRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        qtyRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        qtyRow.setPadding(0, padding / 4, 0, padding / 4);

        final android.widget.Button btnMinus = new android.widget.Button(getContext());
        btnMinus.setText("−");
        btnMinus.setTextSize(18);
        // The minus and plus buttons are 44 dp squares and share one LayoutParams object. The
        // quantity field is 80 dp wide, as tall as the buttons, and has side margins.
        int btnSize = (int) (44 * getContext().getResources().getDisplayMetrics().density);
        android.widget.LinearLayout.LayoutParams btnParams = new android.widget.LinearLayout.LayoutParams(btnSize, btnSize);
        btnMinus.setLayoutParams(btnParams);

        final android.widget.EditText etQty = new android.widget.EditText(getContext());
        etQty.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        etQty.setText(String.valueOf(originalQty));
        etQty.setGravity(android.view.Gravity.CENTER);
        etQty.setTextSize(18);
        etQty.setBackgroundResource(R.drawable.bg_edittext);
        android.widget.LinearLayout.LayoutParams etParams = new android.widget.LinearLayout.LayoutParams(
            (int) (80 * getContext().getResources().getDisplayMetrics().density), btnSize);
        etParams.setMargins(padding / 2, 0, padding / 2, 0);
        etQty.setLayoutParams(etParams);

        final android.widget.Button btnPlus = new android.widget.Button(getContext());
        btnPlus.setText("+");
        btnPlus.setTextSize(18);
        btnPlus.setLayoutParams(btnParams);

        qtyRow.addView(btnMinus);
        qtyRow.addView(etQty);
        qtyRow.addView(btnPlus);
        layout.addView(qtyRow);

        final android.widget.TextView tvWarning = new android.widget.TextView(getContext());
        tvWarning.setText("⚠️ Số lượng = 0 sẽ hủy món này khỏi đơn!");
        tvWarning.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.status_occupied));
        tvWarning.setTextSize(12);
        // The warning starts visible only when the item already has quantity 0. After that, the
        // minus and plus handlers keep it in sync.
        tvWarning.setVisibility(originalQty == 0 ? android.view.View.VISIBLE : android.view.View.GONE);
        layout.addView(tvWarning);

        // Minus stops at 0. If the field text does not parse as a number, the field is left
        // unchanged.
        btnMinus.setOnClickListener(v -> {
            try {
                int val = Integer.parseInt(etQty.getText().toString().trim());
                if (val > 0) {
                    val--;
                    etQty.setText(String.valueOf(val));
                    tvWarning.setVisibility(val == 0 ? android.view.View.VISIBLE : android.view.View.GONE);
                }
            } catch (Exception ignored) {}
        });

        // Plus has no upper limit here; values above 99 are rejected when the change is saved.
        btnPlus.setOnClickListener(v -> {
            try {
                int val = Integer.parseInt(etQty.getText().toString().trim());
                val++;
                etQty.setText(String.valueOf(val));
                tvWarning.setVisibility(val == 0 ? android.view.View.VISIBLE : android.view.View.GONE);
            } catch (Exception ignored) {}
        });

        android.widget.TextView tvReasonLabel = new android.widget.TextView(getContext());
        tvReasonLabel.setText("\nLý do điều chỉnh:");
        tvReasonLabel.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.text_secondary));
        tvReasonLabel.setTextSize(13);
        layout.addView(tvReasonLabel);

        final android.widget.EditText etReason = new android.widget.EditText(getContext());
        etReason.setText("Khách đổi món");
        etReason.setSelectAllOnFocus(true);
        etReason.setBackgroundResource(R.drawable.bg_edittext);
        int etPadding = (int) (10 * getContext().getResources().getDisplayMetrics().density);
        etReason.setPadding(etPadding, etPadding, etPadding, etPadding);
        layout.addView(etReason);

        builder.setView(layout);

        builder.setNegativeButton("Đóng", (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton("Lưu thay đổi", (dialog, which) -> {
            int newQty;
            try {
                // Checks run in this order: unparsable, then out of range, then unchanged.
                // Example: an original of 2, pressed minus twice, gives 0, which is in range and
                // differs from 2, so it is sent with the reason, or with the remove default if the
                // reason is blank.
                newQty = Integer.parseInt(etQty.getText().toString().trim());
            } catch (Exception e) {
                Toast.makeText(getContext(), "Số lượng không hợp lệ", Toast.LENGTH_SHORT).show();
                return;
            }

            if (newQty < 0 || newQty > 99) {
                Toast.makeText(getContext(), "Số lượng phải từ 0 đến 99", Toast.LENGTH_SHORT).show();
                return;
            }

            // An unchanged quantity closes the dialog without a request, even if the reason text
            // was edited.
            if (newQty == originalQty) {
                dialog.dismiss();
                return;
            }

            String reason = etReason.getText().toString().trim();
            if (reason.isEmpty()) {
                reason = newQty == 0 ? "Hủy món" : "Khách đổi món";
            }
            // The request carries only order.id, item.id, the new quantity and the reason. On
            // success the detail is reloaded and then the listener is notified.
            SytaRexApp.get().getApiClient().adjustOrderItem(order.id, item.id, newQty, reason, new ApiClient.ApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    Toast.makeText(getContext(), "✅ Đã cập nhật món thành công!", Toast.LENGTH_SHORT).show();
                    loadTableDetail();
                    if (listener != null) listener.onTableUpdated();
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(getContext(), "Lỗi sửa món: " + error, Toast.LENGTH_LONG).show();
                }
            });
        });

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        applyKioskMode(dialog);
        dialog.show();
    }
}
