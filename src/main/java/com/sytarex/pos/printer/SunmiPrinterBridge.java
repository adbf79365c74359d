/*
 * Drives the device's built-in thermal printer through SunmiPrinterService to print kitchen and
 * bar tickets, kitchen adjustment slips, payment bills, shift opening and closing reports, a test
 * page, raw bytes and plain text. The constructor starts the service binding, and the binder
 * callback stores the service in the shared volatile printer field and tells registered status
 * listeners on the main thread. Each public print method queues a job on one single-thread
 * executor, so jobs print one at a time in submission order. Each job rebinds if needed, sends its
 * formatting and text calls, and posts success or error back to the main thread. Kitchen and bar
 * order printing share a map of recent print times that drops repeat prints of the same order id
 * within ten seconds.
 */
package com.sytarex.pos.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.data.SessionPrefs;
import com.sytarex.pos.model.KitchenAdjustmentTicket;
import com.sytarex.pos.model.Order;
import com.sytarex.pos.model.OrderItem;
import com.sytarex.pos.model.PaymentItem;
import com.sytarex.pos.model.ShiftClosing;
import com.sytarex.pos.model.ShiftOpening;
import com.sytarex.pos.model.TableDetailResponse;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bridge tới máy in Sunmi nội bộ (built-in thermal printer).
 *
 * Sử dụng SunmiPrinterService để canh cột, chữ lớn, gạch ngang.
 */
public class SunmiPrinterBridge {
    /**
     * Application context, used for binding and unbinding the service; taking the application
     * context means the bridge does not keep an Activity alive.
     */
    private final Context context;
    /**
     * Current service, or null when not bound. It is volatile because the binder callback sets it
     * while the print worker reads it and clears it after a failure; every job checks it for null
     * after ensurePrinterConnected.
     */
    private volatile SunmiPrinterService printer;
    /**
     * Every status change and every PrintCallback result is posted through this handler, so
     * receivers run on the main thread and may touch UI.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs all print jobs in submission order, so two tickets never interleave
     * their formatting calls on the printer. A job waiting inside ensurePrinterConnected delays
     * every job behind it.
     */
    private final ExecutorService printQueue = Executors.newSingleThreadExecutor();

    /**
     * Chống in trùng: lưu thời điểm in gần nhất theo id đơn.
     */
    private final Map<String, Long> recentOrdersPrinted = new ConcurrentHashMap<>();

    /**
     * Listeners theo dõi online/offline của máy in nội bộ.
     */
    private final List<PrinterStatusListener> statusListeners = new CopyOnWriteArrayList<>();

    /**
     * Receives true on connect and false on disconnect; the calls driven by the binder callback
     * arrive on the main thread.
     */
    public interface PrinterStatusListener {
        void onStatusChanged(boolean online);
    }

    /**
     * A listener already in the list is ignored, so each one is registered at most once. A new
     * listener is told the current state at once on the caller's thread, so it does not have to
     * wait for the next connect or disconnect.
     */
    public void addStatusListener(PrinterStatusListener listener) {
        if (!statusListeners.contains(listener)) {
            statusListeners.add(listener);
            listener.onStatusChanged(isAvailable()); // sync trạng thái hiện tại
        }
    }

    /**
     * Removing a listener that was never added does nothing. Because the list is copy-on-write, a
     * removal during a notification loop does not disturb that loop.
     */
    public void removeStatusListener(PrinterStatusListener listener) {
        statusListeners.remove(listener);
    }

    /**
     * Binder callback handed to InnerPrinterManager. Apart from the catch blocks of the print
     * jobs, it is the only code that writes printer.
     */
    private final InnerPrinterCallback callback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            // The field is set before the listeners are posted, so a listener that calls
            // isAvailable sees true.
            printer = service;
            // Báo online trên main thread
            mainHandler.post(() -> {
                for (PrinterStatusListener l : statusListeners) {
                    // Each listener has its own try, so one throwing listener does not stop the
                    // others from hearing the change.
                    try { l.onStatusChanged(true); } catch (Exception ignored) {}
                }
            });
        }

        @Override
        protected void onDisconnected() {
            // Clearing the field makes the next job go through ensurePrinterConnected and bind
            // again.
            printer = null;
            // Báo offline trên main thread
            mainHandler.post(() -> {
                for (PrinterStatusListener l : statusListeners) {
                    try { l.onStatusChanged(false); } catch (Exception ignored) {}
                }
            });
        }
    };

    /**
     * Binding starts here but completes later. isAvailable stays false until onConnected runs, and
     * print jobs queued in the meantime wait for it in ensurePrinterConnected.
     */
    public SunmiPrinterBridge(Context context) {
        this.context = context.getApplicationContext();
        bind();
    }

    /**
     * Synchronized so that calls from the constructor and from the print worker do not issue
     * bindService at the same time. A bind exception is swallowed: printer then stays null, and
     * the waiting job reports an error.
     */
    public synchronized void bind() {
        try {
            InnerPrinterManager.getInstance().bindService(context, callback);
        } catch (InnerPrinterException ignored) {
        }
    }

    /**
     * Reflects only the last connect, disconnect or failed job; it does not probe the hardware.
     */
    public boolean isAvailable() {
        return printer != null;
    }

    /** Đảm bảo service binding còn sống, bind lại im lặng khi cần. */
    private void ensurePrinterConnected() {
        // Called only from the queued jobs, so the sleeps block the print worker and not the UI.
        // When the service is already set, it returns at once without binding.
        if (printer == null) {
            bind();
            // Cho bind 1 chút thời gian (tối đa 1s)
            for (int i = 0; i < 10; i++) {
                // The check comes before each sleep. Example: a connect arriving 350 ms after bind
                // is seen at the check made after the 400 ms mark. If nothing arrives during the
                // ten 100 ms waits, the loop ends after about one second and the caller finds
                // null.
                if (printer != null) break;
                // An interrupt only cuts one wait short. The loop carries on, and the interrupt
                // flag is not restored.
                try { Thread.sleep(100); } catch (InterruptedException ignored) {}
            }
        }
    }

    // ============================================================
    // IN BẾP
    // ============================================================
    public void printKitchenOrder(Order order, NetworkPrinter.PrintCallback cb) {
        // A null order is dropped without calling cb, so the caller gets neither success nor
        // error.
        if (order == null) return;

        // Dedup chống in trùng
        if (order.id > 0) {
            // Only orders with a positive id take part in dedup; ids of zero or below print every
            // time. printBarDrinkOrder uses the same map and the same key, so a print by either
            // method suppresses the other for the same id within ten seconds.
            String key = String.valueOf(order.id);
            Long lastPrinted = recentOrdersPrinted.get(key);
            long now = System.currentTimeMillis();

            // Dọn Map nếu quá lớn
            if (recentOrdersPrinted.size() > 100) {
                // Pruning starts only once the map holds more than 100 entries, and it removes
                // only stamps older than 60000 ms. With 101 entries all under a minute old,
                // nothing is removed.
                recentOrdersPrinted.entrySet().removeIf(e -> now - e.getValue() > 60000);
            }

            // Example: order 42 stamped at t=0 and sent again at t=4000 ms gives 4000 < 10000, so
            // it is not printed but cb still gets onSuccess. Sent again at t=12000 ms, it prints
            // and is stamped anew.
            if (lastPrinted != null && (now - lastPrinted < 10000)) {
                if (cb != null) mainHandler.post(cb::onSuccess);
                return;
            }
            // The stamp is written when the job is queued, before any printing. A second request
            // that arrives while the first is still queued or printing is therefore skipped as
            // well.
            recentOrdersPrinted.put(key, now);
        }

        // Everything below runs later on the worker thread. By then the dedup stamp has already
        // been written on the caller's thread.
        printQueue.execute(() -> {
            ensurePrinterConnected();
            if (printer == null) {
                // A failed print does not count against the duplicate check, so a retry prints.
                recentOrdersPrinted.remove(String.valueOf(order.id));
                if (cb != null) mainHandler.post(() -> cb.onError(""));
                return;
            }
            try {
                // Resets the printer's format state, so font size and alignment from a previous
                // job do not carry over; every job starts this way.
                printer.printerInit(null);

                // Header: bàn + giờ đặt đơn (không có thì lấy giờ hiện tại)
                printer.setAlignment(1, null);
                // Centre alignment (1) with a 34-point font for the title line, which holds the
                // table and the order time.
                printer.setFontSize(34f, null);
                
                printer.sendRAWData(new byte[]{}, null);

                // The title time and the date on the next line are both formatted from createdAt,
                // so they describe the same moment unless the fallback to the current time
                // applies.
                String vnTime = PrintFormatter.formatVnTimeOnly(order.createdAt);
                if (vnTime.isEmpty()) vnTime = PrintFormatter.getVnTimeOnlyNow();
                printer.printText(PrintFormatter.formatKitchenTableTitle(order) + "" + vnTime + "\n", null);
                
                printer.sendRAWData(new byte[]{}, null);
                // Drops to 24 points for the line with the order-type label, the order id and the
                // date.
                printer.setFontSize(24f, null);
                String orderDate = PrintFormatter.formatVnDateOnly(order.createdAt);
                String orderTypeLabel = "";
                // The label is picked by whether the order has food, drink or both. The final
                // branch covers every order without drinks, including one that has neither kind.
                if (order.hasFood() && order.hasDrink()) {
                    orderTypeLabel = "";
                } else if (order.hasDrink()) {
                    orderTypeLabel = "";
                } else {
                    orderTypeLabel = "";
                }
                printer.printText(orderTypeLabel + "" + order.id + "" + orderDate + "\n", null);
                printer.printText("", null);

                // Items
                printer.setAlignment(0, null); 
                // Items print left-aligned. A null item list goes straight to the order-wide note.
                if (order.items != null) {
                    for (OrderItem item : order.items) {
                        // Đồ uống in chữ lớn hơn
                        float currentSize = (item == null || !item.isDrink()) ? 28f : 32f;
                        // Drinks print at 32 points and all other items at 28; the size is set
                        // again for each item.
                        printer.setFontSize(currentSize, null);
                        printer.sendRAWData(new byte[]{}, null);
                        
                        // Each item prints on one line, with the quantity first and then
                        // getFullName.
                        printer.printText(" " + item.quantity + "" + item.getFullName() + "\n", null);
                        printer.sendRAWData(new byte[]{}, null);

                        // Combo lines + notes
                        if (item.comboLines != null && !item.comboLines.isEmpty()) {
                            // Combo component lines print at 24 points under their item, one per
                            // line, in list order.
                            printer.setFontSize(24f, null);
                            for (String ln : item.comboLines) {
                                printer.printText("" + ln + "\n", null);
                            }
                        }
                        // Item notes are trimmed and printed at 22 points; blank notes are
                        // skipped.
                        if (item.note != null && !item.note.trim().isEmpty()) {
                            printer.setFontSize(22f, null);
                            printer.printText("" + item.note.trim() + "\n", null);
                        }
                    }
                }

                // Ghi chú tổng ở cuối đơn
                if (order.note != null && !order.note.trim().isEmpty()) {
                    // The order-wide note prints once, after every item, at 24 points, and only
                    // when it is not blank after trimming.
                    printer.setFontSize(24f, null);
                    printer.printText("", null);
                    printer.sendRAWData(new byte[]{}, null);
                    printer.printText("" + order.note.trim() + "\n", null);
                    printer.sendRAWData(new byte[]{}, null);
                }

                printer.printText("", null);
                // Feeds three lines ahead of the cut. Every ticket type in this class ends with a
                // feed like this before cutPaper.
                printer.lineWrap(3, null);

                // The cut has its own catch, so an exception from cutPaper alone is swallowed and
                // the job still reports success.
                try {
                    printer.cutPaper(null);
                } catch (Exception ignored) {}

                // Success is posted only after every call above has returned without throwing.
                if (cb != null) mainHandler.post(cb::onSuccess);
            } catch (Throwable e) {
                // Lỗi: coi như mất kết nối service
                printer = null;
                // Any Throwable, runtime errors included, clears printer so the next job rebinds.
                // It also removes the dedup stamp, so a retry of this order prints.
                recentOrdersPrinted.remove(String.valueOf(order.id));
                if (cb != null) mainHandler.post(() -> cb.onError("" + e.getMessage()));
            }
        });
    }

    // ============================================================
    // IN PHIẾU BIẾN ĐỘNG BẾP
    // ============================================================
    public void printKitchenAdjustment(KitchenAdjustmentTicket ticket,
                                       NetworkPrinter.PrintCallback cb) {
        // A ticket with no items prints nothing and reports success at once. This method has no
        // dedup, so every call with items prints.
        if (ticket == null || ticket.items == null || ticket.items.isEmpty()) {
            if (cb != null) mainHandler.post(cb::onSuccess);
            return;
        }

        printQueue.execute(() -> {
            ensurePrinterConnected();
            if (printer == null) {
                // A failed connection is reported through cb.onError on the main thread, and
                // nothing is printed.
                if (cb != null) mainHandler.post(() -> cb.onError(""));
                return;
            }
            try {
                printer.printerInit(null);

                // Header: Bàn + Khu vực
                printer.setAlignment(1, null);
                // Centred header: first a 26-point line, then the table label at 36 points.
                printer.setFontSize(26f, null);
                printer.sendRAWData(new byte[]{}, null);
                printer.printText("", null);
                printer.setFontSize(36f, null);
                // A null label becomes empty; otherwise the label is trimmed, passed through
                // replaceAll and trimmed again before the checks below.
                String tbl = ticket.tableLabel != null ? ticket.tableLabel.trim().replaceAll("", "").trim() : "";
                // A non-empty cleaned label gets a prefix and is upper-cased. Otherwise the label
                // is replaced by a fixed string.
                if (!tbl.isEmpty() && !"".equals(tbl)) {
                    tbl = "" + tbl.toUpperCase();
                } else {
                    tbl = "";
                }
                // The area name is added only when it is not blank and the label does not already
                // contain it, compared in lower case. Example: a label already holding the word
                // garden with area Garden is left as it is.
                if (ticket.areaName != null && !ticket.areaName.trim().isEmpty()) {
                    if (!tbl.toLowerCase().contains(ticket.areaName.toLowerCase())) {
                        tbl = tbl + "" + ticket.areaName.trim() + "";
                    }
                }
                // Table and area print together as one 36-point line.
                printer.printText(tbl + "\n", null);
                
                printer.sendRAWData(new byte[]{}, null);
                // The action, the order id with its order time, and the adjust time with the
                // adjusting user follow at 22 points.
                printer.setFontSize(22f, null);
                // A null action prints as empty text, so toUpperCase is never called on null.
                printer.printText("" + (ticket.action != null ? ticket.action.toUpperCase() : "") + "", null);
                printer.printText(""
                        + ticket.orderId + ""
                        + PrintFormatter.formatVnDateTime(ticket.orderTime) + "\n", null);
                // The adjusting user is appended only when adjustedBy is not null.
                printer.printText(""
                        + PrintFormatter.formatVnDateTime(ticket.adjustTime)
                        + (ticket.adjustedBy != null ? "" + ticket.adjustedBy : "") + "\n", null);
                // The reason line prints only when the reason is not blank after trimming.
                if (ticket.reason != null && !ticket.reason.trim().isEmpty()) {
                    printer.printText("" + ticket.reason.trim() + "\n", null);
                }
                printer.printText("", null);

                // Items
                printer.setAlignment(0, null);
                // Each item gets exactly one of three layouts: cancelled, reduced quantity, or a
                // plain quantity line. Combo lines and notes follow whichever layout was used.
                for (KitchenAdjustmentTicket.KitchenAdjustmentItem i : ticket.items) {
                    // An item counts as cancelled when it is flagged, when its quantity is zero or
                    // below, or when its status matches the compared literal ignoring case. A
                    // cancelled item never gets the reduced layout.
                    boolean cancelledItem = i.isCancelled || i.quantity <= 0 || "".equalsIgnoreCase(i.status);
                    // The reduced layout needs the adjusted flag and a quantity that went down. An
                    // adjusted item whose quantity rose or stayed the same prints as a plain line.
                    boolean showQuantityDelta = i.isAdjusted && !cancelledItem && i.originalQuantity > i.quantity;
                    if (cancelledItem) {
                        // Món bị hủy: in số lượng ban đầu (ít nhất 1)
                        printer.setFontSize(28f, null);
                        printer.sendRAWData(new byte[]{}, null);
                        // Example: originalQuantity 3 prints 3, and originalQuantity 0 prints 1,
                        // so the slip never shows zero for a cancelled item.
                        int qtyToPrint = i.originalQuantity > 0 ? i.originalQuantity : 1;
                        printer.printText("" + qtyToPrint + "" + i.name + "\n", null);
                        
                        printer.sendRAWData(new byte[]{}, null);
                        printer.setFontSize(22f, null);
                        printer.printText("", null);
                    } else if (showQuantityDelta) {
                        // Giảm số lượng: in số lượng bị bớt, cũ và mới
                        int removed = Math.max(1, i.originalQuantity - i.quantity);
                        // removed is originalQuantity minus quantity, with a floor of 1. Example:
                        // 5 down to 3 prints 2 removed, with old 5 and new 3. This branch already
                        // requires originalQuantity > quantity, so the result is always at least 1
                        // before the floor applies.
                        printer.setFontSize(26f, null);
                        printer.sendRAWData(new byte[]{}, null);
                        // The name gets its own 26-point line; the removed, old and new counts
                        // follow at 22 points.
                        printer.printText("" + i.name + "\n", null);
                        
                        printer.sendRAWData(new byte[]{}, null);
                        printer.setFontSize(22f, null);
                        printer.printText(""
                                + removed + ""
                                + i.originalQuantity + ""
                                + i.quantity + "", null);
                    } else {
                        // Món mới / thường
                        printer.setFontSize(26f, null);
                        // Plain items show the current quantity and then the name, at 26 points.
                        printer.printText(" " + i.quantity + "" + i.name + "\n", null);
                    }
                    // Combo lines at 24 points and the trimmed note at 20 points print under all
                    // three layouts.
                    if (i.comboLines != null && !i.comboLines.isEmpty()) {
                        printer.setFontSize(24f, null);
                        for (String ln : i.comboLines) {
                            printer.printText("" + ln + "\n", null);
                        }
                    }
                    if (i.note != null && !i.note.trim().isEmpty()) {
                        printer.setFontSize(20f, null);
                        printer.printText("" + i.note.trim() + "\n", null);
                    }
                }

                printer.printText("", null);

                // Footer
                printer.setAlignment(1, null);
                // Centred 20-point footer, then the usual three-line feed and the cut.
                printer.setFontSize(20f, null);
                printer.sendRAWData(new byte[]{}, null);
                printer.printText("",
                        null);
                printer.sendRAWData(new byte[]{}, null);
                printer.printText("", null);
                
                printer.lineWrap(3, null);
                try { printer.cutPaper(null); } catch (Exception ignored) {}

                // Success is posted only after every call has returned. The catch below clears
                // printer so the next job rebinds; this method keeps no dedup stamp to undo.
                if (cb != null) mainHandler.post(cb::onSuccess);
            } catch (Throwable e) {
                printer = null;
                if (cb != null) mainHandler.post(() -> cb.onError("" + e.getMessage()));
            }
        });
    }

    // ============================================================
    // IN ĐƠN RIÊNG LẺ (Quầy bar)
    // ============================================================
    public void printBarDrinkOrder(Order order, NetworkPrinter.PrintCallback cb) {
        // As in printKitchenOrder, a null order is dropped without any callback.
        if (order == null) return;

        // Dedup chống in trùng
        if (order.id > 0) {
            String key = String.valueOf(order.id);
            Long last = recentOrdersPrinted.get(key);
            long now = System.currentTimeMillis();

            // Stale stamps are pruned the same way: only above 100 entries, and only those older
            // than 60 seconds.
            if (recentOrdersPrinted.size() > 100) {
                recentOrdersPrinted.entrySet().removeIf(e -> now - e.getValue() > 60000);
            }

            // A repeat within 10000 ms of the shared stamp reports success without printing.
            if (last != null && (now - last < 10000)) {
                if (cb != null) mainHandler.post(cb::onSuccess);
                return;
            }
            // The stamp is written at queue time. A failed print in this method keeps the stamp,
            // so a retry within ten seconds is treated as a duplicate.
            recentOrdersPrinted.put(key, now);
        }

        printQueue.execute(() -> {
            ensurePrinterConnected();
            if (printer == null) {
                if (cb != null) mainHandler.post(() -> cb.onError(""));
                return;
            }
            try {
                printer.printerInit(null);
                printer.setAlignment(1, null);
                // The title block matches the kitchen ticket: a centred 34-point table title with
                // the order time, falling back to the current time.
                printer.setFontSize(34f, null);
                printer.sendRAWData(new byte[]{}, null);
                String vnTime = PrintFormatter.formatVnTimeOnly(order.createdAt);
                if (vnTime.isEmpty()) vnTime = PrintFormatter.getVnTimeOnlyNow();
                printer.printText(PrintFormatter.formatKitchenTableTitle(order) + "" + vnTime + "\n", null);
                
                printer.sendRAWData(new byte[]{}, null);
                printer.setFontSize(24f, null);
                printer.sendRAWData(new byte[]{}, null);
                String orderDate = PrintFormatter.formatVnDateOnly(order.createdAt);
                // The order id and date line prints at 24 points, without the food or drink label
                // that the kitchen ticket adds.
                printer.printText(""
                        + order.id + ""
                        + orderDate + "\n", null);
                
                printer.sendRAWData(new byte[]{}, null);
                printer.printText("", null);

                printer.setAlignment(0, null);
                if (order.items != null) {
                    for (OrderItem it : order.items) {
                        // Every item prints at 32 points. Unlike the kitchen ticket, there is no
                        // drink check here.
                        printer.setFontSize(32f, null);
                        printer.sendRAWData(new byte[]{}, null);
                        printer.printText(" " + it.quantity + "" + it.getFullName() + "\n", null);
                        
                        printer.sendRAWData(new byte[]{}, null);
                        // Combo lines and notes use the same sizes as on the kitchen ticket, 24
                        // and 22 points.
                        if (it.comboLines != null && !it.comboLines.isEmpty()) {
                            printer.setFontSize(24f, null);
                            for (String ln : it.comboLines) {
                                printer.printText("" + ln + "\n", null);
                            }
                        }
                        if (it.note != null && !it.note.trim().isEmpty()) {
                            printer.setFontSize(22f, null);
                            printer.printText("" + it.note.trim() + "\n", null);
                        }
                    }
                }

                // The order note prints once after all items, and only when it is not blank.
                if (order.note != null && !order.note.trim().isEmpty()) {
                    printer.setFontSize(24f, null);
                    printer.printText("", null);
                    printer.sendRAWData(new byte[]{}, null);
                    printer.printText("" + order.note.trim() + "\n", null);
                    printer.sendRAWData(new byte[]{}, null);
                }

                printer.printText("", null);
                printer.lineWrap(3, null);
                try {
                    printer.cutPaper(null);
                } catch (Exception ignored) {}

                if (cb != null) mainHandler.post(cb::onSuccess);
            } catch (Throwable e) {
                // Clears printer so the next job rebinds.
                printer = null;
                if (cb != null) mainHandler.post(() -> cb.onError("" + e.getMessage()));
            }
        });
    }

    // ============================================================
    // IN HÓA ĐƠN THANH TOÁN
    // ============================================================
    public void printBill(TableDetailResponse bill, String methodLabel, NetworkPrinter.PrintCallback cb) {
        // The bill prints on the shared worker thread, after any jobs already in the queue.
        printQueue.execute(() -> {
            ensurePrinterConnected();
            if (printer == null) {
                if (cb != null) mainHandler.post(() -> cb.onError(""));
                return;
            }
            try {
                printer.printerInit(null);

                // Header quán
                printer.setAlignment(1, null);
                // Centred 32-point shop header, followed by 22-point lines beneath it.
                printer.setFontSize(32f, null);
                
                printer.sendRAWData(new byte[]{}, null);
                printer.printText("", null);
                printer.sendRAWData(new byte[]{}, null);

                printer.setFontSize(22f, null);
                printer.printText("", null);
                printer.printText("", null); 
                printer.printText("", null);

                // Title bàn, in lại nếu là bản in lại
                printer.setAlignment(0, null);
                // Left-aligned 24-point block. The reprint marker prints only when isReprint is
                // exactly Boolean.TRUE, so null counts as an original.
                printer.setFontSize(24f, null);
                if (bill != null && Boolean.TRUE.equals(bill.isReprint)) {
                    printer.sendRAWData(new byte[]{}, null);
                    printer.printText("", null);
                    printer.sendRAWData(new byte[]{}, null);
                }
                // The time line uses getVnTimeNow, the moment of printing, and not any time stored
                // on the bill.
                printer.printText(PrintFormatter.formatBillTableTitle(bill) + "\n", null);
                String vnNow = PrintFormatter.getVnTimeNow();
                printer.printText("" + vnNow + "\n", null);
                printer.printText("", null);
                
                printer.setFontSize(22f, null);
                
                // Tiêu đề cột
                printer.sendRAWData(new byte[]{}, null);
                // Column header row at 22 points. The item rows below pass the same width and
                // alignment arrays to printColumnsString, so the header and the rows line up.
                printer.printColumnsString(new String[]{"", "", "", ""}, new int[]{}, new int[]{}, null);
                printer.sendRAWData(new byte[]{}, null);
                printer.printText("", null);

                // Các dòng món
                if (bill.items != null) {
                    for (OrderItem it : bill.items) {
                        // The columns are name, quantity, unit price and subtotal, with both
                        // amounts in the short money format.
                        printer.printColumnsString(new String[]{
                                it.getFullName(),
                                String.valueOf(it.quantity),
                                PrintFormatter.formatShortMoney(it.price),
                                PrintFormatter.formatShortMoney(it.getSubtotal())
                        }, new int[]{}, new int[]{}, null);
                        // A note drops to 18 points for one line and then returns to 22, so the
                        // next item row keeps the table size.
                        if (it.note != null && !it.note.trim().isEmpty()) {
                            printer.setFontSize(18f, null);
                            printer.printText("" + it.note.trim() + "\n", null);
                            printer.setFontSize(22f, null);
                        }
                    }
                }
                printer.printText("", null);

                long displayGross = bill != null ? bill.getGrossTotal() : 0L;
                long displayDiscount = bill != null ? bill.getEffectiveDiscount() : 0L;
                long displayPayable = bill != null ? bill.getTotal() : 0L;
                
                // Có giảm giá: in tạm tính và giảm giá
                if (displayDiscount > 0) {
                    // When there is a discount, gross is raised to at least payable + discount,
                    // and payable is then recomputed as gross - discount with a floor of 0.
                    // Example: gross 100000, discount 20000 and total 85000 give 105000, so gross
                    // becomes 105000 and payable stays 85000. Gross 120000 with discount 20000 and
                    // total 90000 keeps gross at 120000 and prints payable 100000.
                    long expectedGross = displayPayable + displayDiscount;
                    if (displayGross < expectedGross) displayGross = expectedGross;
                    // Tính lại tổng phải trả cho khớp với tạm tính và giảm giá
                    displayPayable = Math.max(0L, displayGross - displayDiscount);
                    
                    // Subtotal and discount rows print only in this branch. Without a discount,
                    // only the payable row appears, and it shows the bill's own total.
                    printer.printColumnsString(new String[]{
                            "",
                            PrintFormatter.formatMoney(displayGross)
                    }, new int[]{}, new int[]{}, null);
                    
                    printer.printColumnsString(new String[]{
                            "",
                            "" + PrintFormatter.formatMoney(displayDiscount)
                    }, new int[]{}, new int[]{}, null);
                }
                
                // The payable row is enlarged to 26 points; the size then returns to 22 for the
                // payment rows.
                printer.setFontSize(26f, null);
                printer.sendRAWData(new byte[]{}, null);
                printer.printColumnsString(new String[]{
                        "",
                        PrintFormatter.formatMoney(displayPayable)
                }, new int[]{}, new int[]{}, null);
                printer.sendRAWData(new byte[]{}, null);
                printer.setFontSize(22f, null);

                // Multi-payment
                if (bill != null && bill.payments != null && bill.payments.size() > 1) {
                    // With more than one payment, each one prints its method label and amount in
                    // two 24-wide columns, aligned left and right.
                    printer.printText("", null);
                    for (PaymentItem p : bill.payments) {
                        String lbl = PaymentItem.getMethodLabel(p.method) + "";
                        String val = PrintFormatter.formatMoney(p.amount);
                        printer.printColumnsString(new String[]{"" + lbl, val},
                                new int[]{24, 24}, new int[]{0, 2}, null);
                    }
                } else if (methodLabel != null && !methodLabel.isEmpty()) {
                    // Reached for zero or one payment. A null or empty methodLabel prints no
                    // payment row at all.
                    printer.printColumnsString(new String[]{"", methodLabel}, new int[]{}, new int[]{}, null);
                }

                // Thông tin ngân hàng và mã QR thanh toán
                SessionPrefs prefs = SytaRexApp.get().getPrefs();
                // Bank details and the QR link are read from stored session preferences at print
                // time, so a change there shows on the next bill.
                String bName = prefs.getBankName();
                String bAcc = prefs.getBankAccount();
                String bHolder = prefs.getBankAccountName();
                String qrUrl = prefs.getPaymentQrUrl();

                // The payment block prints when either an account number or a QR link is set; a
                // bank name and holder alone are not enough. Inside it, each line prints only if
                // its own value is not empty.
                if ((bAcc != null && !bAcc.isEmpty()) || (qrUrl != null && !qrUrl.isEmpty())) {
                    printer.setAlignment(1, null); // Center
                    printer.printText("", null);
                    printer.setFontSize(22f, null);
                    
                    printer.sendRAWData(new byte[]{}, null); 
                    printer.printText("", null);
                    printer.sendRAWData(new byte[]{}, null);
                    
                    if (bName != null && !bName.isEmpty()) printer.printText("" + bName + "\n", null);
                    if (bAcc != null && !bAcc.isEmpty()) printer.printText("" + bAcc + "\n", null);
                    if (bHolder != null && !bHolder.isEmpty()) printer.printText("" + bHolder + "\n", null);

                    if (qrUrl != null && !qrUrl.isEmpty()) {
                        try {
                            // The QR code prints centred, with module size 6 and error-correction
                            // level 1. A QR failure is swallowed, so the rest of the bill still
                            // completes.
                            printer.printQRCode(qrUrl, 6, 1, null);
                        } catch (Exception ignored) {}
                    }
                }

                // Centred closing lines, then the feed and the cut as on the other tickets.
                printer.setAlignment(1, null);
                printer.printText("", null);
                printer.printText("", null);
                printer.lineWrap(3, null);
                try { printer.cutPaper(null); } catch (Exception ignored) {}

                if (cb != null) mainHandler.post(cb::onSuccess);
            } catch (Throwable e) {
                // Clears printer so the next job rebinds.
                printer = null;
                if (cb != null) mainHandler.post(() -> cb.onError("" + e.getMessage()));
            }
        });
    }

    // ============================================================
    // IN BÁO CÁO KẾT CA
    // ============================================================
    public void printShiftClosing(ShiftClosing sc, NetworkPrinter.PrintCallback callback) {
        // The fields of sc are read only when the job runs on the worker thread, so the object
        // should stay unchanged until the callback arrives.
        printQueue.execute(() -> {
            ensurePrinterConnected();
            if (printer == null) {
                if (callback != null) mainHandler.post(() -> callback.onError(""));
                return;
            }
            try {
                printer.printerInit(null);

                // Align Center
                printer.setAlignment(1, null);
                // Centred header: a 32-point title, a 22-point branch line, then a 26-point report
                // title.
                printer.setFontSize(32f, null);
                
                printer.sendRAWData(new byte[]{}, null);
                printer.printText("", null);
                
                printer.sendRAWData(new byte[]{}, null);
                printer.setFontSize(22f, null);
                // The branch name gets its prefix only when it is present and not empty.
                String branchName = (sc.branchName != null && !sc.branchName.isEmpty()) ? "" + sc.branchName : ""; 
                printer.printText(branchName + "\n", null);
                printer.setFontSize(26f, null);
                
                printer.sendRAWData(new byte[]{}, null);
                printer.printText("", null);
                
                printer.sendRAWData(new byte[]{}, null);
                // The reprint marker prints at 20 points, and only when isReprint is Boolean.TRUE.
                if (Boolean.TRUE.equals(sc.isReprint)) {
                    printer.setFontSize(20f, null);
                    printer.printText("", null);
                }
                printer.setFontSize(22f, null);
                printer.printText("", null);

                // Các thông tin kết ca (Align Left)
                printer.setAlignment(0, null);
                // Left-aligned 22-point details: shift name, work date, print time and operator.
                printer.setFontSize(22f, null);
                
                String shiftLbl = (sc.shiftName != null ? sc.shiftName : "");
                printer.printText("" + shiftLbl + "\n", null);
                printer.printText("" + (sc.workDate != null ? sc.workDate : "") + "\n", null);
                // The printed time is the moment of printing. The work date is taken from sc as it
                // is and prints empty when null.
                String vnNowFull = PrintFormatter.getVnTimeNow();
                printer.printText("" + vnNowFull + "\n", null);
                // The operator is cashierName, otherwise closedBy, otherwise empty.
                String operator = sc.cashierName != null ? sc.cashierName : (sc.closedBy != null ? sc.closedBy : "");
                printer.printText("" + operator + "\n", null);

                printer.printText("", null);

                // ---- TÌNH HÌNH GIAO DỊCH ----
                printer.sendRAWData(new byte[]{}, null);
                printer.printText("", null);
                
                printer.sendRAWData(new byte[]{}, null);
                // Cash and transfer rows always print. The row for other methods prints only when
                // otherAmount is above 0.
                printer.printColumnsString(new String[]{"", PrintFormatter.formatMoney(sc.cashAmount)}, new int[]{}, new int[]{}, null);
                printer.printColumnsString(new String[]{"", PrintFormatter.formatMoney(sc.transferAmount)}, new int[]{}, new int[]{}, null);
                if (sc.otherAmount > 0) {
                    printer.printColumnsString(new String[]{"", PrintFormatter.formatMoney(sc.otherAmount)}, new int[]{}, new int[]{}, null);
                }

                printer.printText("", null);

                // Tổng doanh thu to hơn
                printer.setFontSize(24f, null);
                printer.sendRAWData(new byte[]{}, null);
                // Total revenue prints at 24 points exactly as sc reports it; it is not summed
                // from the rows above.
                printer.printColumnsString(new String[]{"", PrintFormatter.formatMoney(sc.totalRevenue)}, new int[]{}, new int[]{}, null);

                // ---- ĐƠN HÀNG ----
                printer.sendRAWData(new byte[]{}, null);
                printer.setFontSize(22f, null);
                printer.printText("", null); 
                printer.sendRAWData(new byte[]{}, null);
                printer.printText("", null);
                
                printer.sendRAWData(new byte[]{}, null);
                // The dine-in and takeaway rows put the order count in the label column and the
                // revenue on the right. The total row shows only the count.
                printer.printColumnsString(new String[]{"" + sc.dineInOrders + "", PrintFormatter.formatMoney(sc.dineInRevenue)}, new int[]{}, new int[]{}, null);
                printer.printColumnsString(new String[]{"" + sc.takeawayOrders + "", PrintFormatter.formatMoney(sc.takeawayRevenue)}, new int[]{}, new int[]{}, null);
                printer.printColumnsString(new String[]{"", sc.totalOrders + ""}, new int[]{}, new int[]{}, null);

                // ---- TIỀN MẶT ----
                printer.printText("", null);
                printer.sendRAWData(new byte[]{}, null);
                printer.printText("", null);
                
                printer.sendRAWData(new byte[]{}, null);
                // Cash section: opening float, cash takings, expected drawer, counted cash and the
                // difference.
                printer.printColumnsString(new String[]{"", PrintFormatter.formatMoney(sc.initialCash)}, new int[]{}, new int[]{}, null);
                printer.printColumnsString(new String[]{"", PrintFormatter.formatMoney(sc.cashAmount)}, new int[]{}, new int[]{}, null);
                
                // A positive expectedCash from sc is used as given. Zero or below falls back to
                // initialCash + cashAmount, for example 500000 + 1200000 = 1700000.
                long totalExpected = sc.expectedCash > 0 ? sc.expectedCash : (sc.initialCash + sc.cashAmount);
                printer.printColumnsString(new String[]{"", PrintFormatter.formatMoney(totalExpected)}, new int[]{}, new int[]{}, null);
                printer.printColumnsString(new String[]{"", PrintFormatter.formatMoney(sc.actualCashCounted)}, new int[]{}, new int[]{}, null);
                
                // Chênh lệch tiền mặt
                String diffIcon = (sc.cashDifference == 0) ? "" : (sc.cashDifference > 0 ? "" : "");
                // The difference text gets a prefix that depends on the sign and a suffix chosen
                // by whether cashDifference is zero, positive or negative. The amount itself is
                // formatted by formatMoney.
                String diffStr = (sc.cashDifference > 0 ? "" : "") + PrintFormatter.formatMoney(sc.cashDifference) + diffIcon;
                printer.printColumnsString(new String[]{"", diffStr}, new int[]{}, new int[]{}, null);
                
                printer.printText("", null);

                // ---- BÀN CHƯA THANH TOÁN ----
                printer.sendRAWData(new byte[]{}, null);
                printer.printText("", null);
                
                printer.sendRAWData(new byte[]{}, null);
                // Each unpaid table prints its label (tableLabel, or tableNumber when the label is
                // null), its area when not empty, and its current total. A null or empty list
                // takes the else branch.
                if (sc.unpaidTables != null && !sc.unpaidTables.isEmpty()) {
                    for (ShiftClosing.UnpaidTable t : sc.unpaidTables) {
                        String lbl = "" + (t.tableLabel != null ? t.tableLabel : t.tableNumber);
                        if (t.areaName != null && !t.areaName.isEmpty()) {
                            lbl += "" + t.areaName + "";
                        }
                        printer.printColumnsString(new String[]{lbl, PrintFormatter.formatMoney(t.currentTotal)}, new int[]{}, new int[]{}, null);
                    }
                    printer.printText("", null);
                } else {
                    printer.printText("", null);
                }

                // --- Ghi chú ---
                printer.printText("", null);
                // The note section prints only when the trimmed note is not blank, and the note
                // text prints trimmed.
                if (sc.note != null && !sc.note.trim().isEmpty()) {
                    printer.sendRAWData(new byte[]{}, null);
                    printer.printText("", null);
                    
                    printer.sendRAWData(new byte[]{}, null);
                    printer.printText(sc.note.trim() + "\n", null);
                    printer.printText("", null);
                }

                // ---- KÝ TÊN ----
                printer.lineWrap(1, null);
                // Two two-column rows form the signature area. Four line feeds then leave space
                // before the cut.
                printer.printColumnsString(new String[]{"", ""}, new int[]{}, new int[]{}, null);
                printer.printColumnsString(new String[]{"", ""}, new int[]{}, new int[]{}, null);

                printer.lineWrap(4, null);
                try { printer.cutPaper(null); } catch (Exception ignored) {}

                if (callback != null) mainHandler.post(callback::onSuccess);
            } catch (Throwable e) {
                printer = null;
                if (callback != null) mainHandler.post(() -> callback.onError("" + e.getMessage()));
            }
        });
    }

    // ============================================================
    // IN BIÊN LAI ĐẦU CA (Khai ca)
    // ============================================================
    public void printShiftOpening(ShiftOpening so, NetworkPrinter.PrintCallback callback) {
        // Uses the same header and detail layout as the closing report, but the body is a single
        // enlarged opening-cash amount.
        printQueue.execute(() -> {
            ensurePrinterConnected();
            if (printer == null) {
                if (callback != null) mainHandler.post(() -> callback.onError(""));
                return;
            }
            try {
                printer.printerInit(null);

                // Align Center
                printer.setAlignment(1, null);
                printer.setFontSize(32f, null);
                
                printer.sendRAWData(new byte[]{}, null);
                printer.printText("", null);
                
                printer.sendRAWData(new byte[]{}, null);
                printer.setFontSize(22f, null);
                String branchName = (so.branchName != null && !so.branchName.isEmpty()) ? "" + so.branchName : ""; 
                printer.printText(branchName + "\n", null);
                printer.setFontSize(26f, null);
                
                printer.sendRAWData(new byte[]{}, null);
                printer.printText("", null);
                
                printer.sendRAWData(new byte[]{}, null);
                printer.setFontSize(22f, null);
                printer.printText("", null);

                // Các thông tin khai ca (Align Left)
                printer.setAlignment(0, null);
                printer.setFontSize(22f, null);
                
                String shiftLbl = (so.shiftName != null ? so.shiftName : "");
                printer.printText("" + shiftLbl + "\n", null);
                printer.printText("" + (so.workDate != null ? so.workDate : "") + "\n", null);
                String vnNowFull = PrintFormatter.getVnTimeNow();
                printer.printText("" + vnNowFull + "\n", null);
                // The operator falls back from cashierName to openedBy, then to empty.
                String operator = so.cashierName != null ? so.cashierName : (so.openedBy != null ? so.openedBy : "");
                printer.printText("" + operator + "\n", null);

                printer.printText("", null);

                // Nội dung chính: Số tiền
                printer.setAlignment(1, null);
                // Centred amount block: a 22-point caption, the opening cash at 32 points, then a
                // return to 22 points.
                printer.setFontSize(22f, null);
                printer.printText("", null);
                printer.setFontSize(32f, null);
                printer.sendRAWData(new byte[]{}, null);
                printer.printText(PrintFormatter.formatMoney(so.initialCash) + "\n", null);
                printer.sendRAWData(new byte[]{}, null);
                
                printer.setFontSize(22f, null);
                printer.printText("", null);

                // Ghi chú
                if (so.note != null && !so.note.trim().isEmpty()) {
                    // The note switches to left alignment. Without a note, the signature rows stay
                    // centred from the amount block.
                    printer.setAlignment(0, null);
                    printer.sendRAWData(new byte[]{}, null);
                    printer.printText("", null);
                    
                    printer.sendRAWData(new byte[]{}, null);
                    printer.printText(so.note.trim() + "\n", null);
                    printer.printText("", null);
                }

                // ---- KÝ TÊN ----
                printer.lineWrap(1, null);
                // Signature rows and a four-line feed close the slip, as in the closing report.
                printer.printColumnsString(new String[]{"", ""}, new int[]{}, new int[]{}, null);
                printer.printColumnsString(new String[]{"", ""}, new int[]{}, new int[]{}, null);

                printer.lineWrap(4, null);
                try { printer.cutPaper(null); } catch (Exception ignored) {}

                if (callback != null) mainHandler.post(callback::onSuccess);
            } catch (Throwable e) {
                printer = null;
                if (callback != null) mainHandler.post(() -> callback.onError("" + e.getMessage()));
            }
        });
    }

    // ============================================================
    // IN THỬ
    // ============================================================
    public void testPrint(NetworkPrinter.PrintCallback cb) {
        // Runs the same connect, format, feed and cut steps as the real tickets. The print time is
        // its only changing content.
        printQueue.execute(() -> {
            ensurePrinterConnected();
            if (printer == null) {
                if (cb != null) mainHandler.post(() -> cb.onError(""));
                return;
            }
            try {
                printer.printerInit(null);

                // Header
                printer.setAlignment(1, null);
                printer.setFontSize(30f, null);
                
                printer.sendRAWData(new byte[]{}, null);
                printer.printText("", null);
                printer.sendRAWData(new byte[]{}, null);
                printer.setFontSize(24f, null);
                printer.printText("", null);
                printer.printText("", null);

                // Info table
                printer.setAlignment(0, null);
                printer.setFontSize(24f, null);
                printer.printText("", null);
                printer.printText("", null);
                printer.printText("", null);
                printer.printText("", null);
                printer.printText("" + PrintFormatter.getVnTimeNow() + "\n", null);
                printer.printText("", null);

                printer.setAlignment(1, null);
                printer.printText("", null);
                printer.lineWrap(3, null);
                try { printer.cutPaper(null); } catch (Exception ignored) {}

                if (cb != null) mainHandler.post(cb::onSuccess);
            } catch (Throwable e) {
                printer = null;
                if (cb != null) mainHandler.post(() -> cb.onError("" + e.getMessage()));
            }
        });
    }

    /**
     * Sends the caller's bytes unchanged after printerInit, and adds no feed or cut. Unlike the
     * formatted tickets, an exception here leaves printer set, so the next job does not rebind.
     */
    public void printRaw(byte[] data, NetworkPrinter.PrintCallback cb) {
        printQueue.execute(() -> {
            ensurePrinterConnected();
            if (printer == null) {
                if (cb != null) mainHandler.post(() -> cb.onError(""));
                return;
            }
            try {
                printer.printerInit(null);
                printer.sendRAWData(data, null);
                if (cb != null) mainHandler.post(cb::onSuccess);
            } catch (Throwable e) {
                if (cb != null) mainHandler.post(() -> cb.onError("" + e.getMessage()));
            }
        });
    }

    /**
     * Prints one line of text with a trailing newline after printerInit, with no feed or cut. As
     * in printRaw, a failure here does not clear printer.
     */
    public void printText(String text, NetworkPrinter.PrintCallback cb) {
        printQueue.execute(() -> {
            ensurePrinterConnected();
            if (printer == null) {
                if (cb != null) mainHandler.post(() -> cb.onError(""));
                return;
            }
            try {
                printer.printerInit(null);
                printer.printText(text + "\n", null);
                if (cb != null) mainHandler.post(cb::onSuccess);
            } catch (Throwable e) {
                if (cb != null) mainHandler.post(() -> cb.onError("" + e.getMessage()));
            }
        });
    }

    /**
     * Unbinds first and then shuts the queue down. Jobs already queued still run, while any print
     * method called afterwards throws RejectedExecutionException from execute.
     */
    public void close() {
        try {
            InnerPrinterManager.getInstance().unBindService(context, callback);
        } catch (Exception ignored) {}
        printQueue.shutdown();
    }
}
