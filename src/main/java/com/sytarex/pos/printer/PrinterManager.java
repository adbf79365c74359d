package com.sytarex.pos.printer;

import android.content.Context;

import com.sytarex.pos.data.SessionPrefs;
import com.sytarex.pos.model.KitchenAdjustmentTicket;
import com.sytarex.pos.model.Order;
import com.sytarex.pos.model.OrderItem;
import com.sytarex.pos.model.ShiftClosing;
import com.sytarex.pos.model.ShiftOpening;
import com.sytarex.pos.model.TableDetailResponse;

/**
 * Facade over the Sunmi built-in printer and the network kitchen printer.
 *
 * Routes the printing calls:
 *  - <b>Kitchen orders</b> → the whole order goes to the Sunmi built-in printer; the food lines
 *    also go to the network kitchen printer (K200W / XP-N300H) configured in Settings. Food
 *    tickets that fail there are queued and retried automatically.
 *  - <b>Kitchen adjustment tickets</b> → network kitchen printer, falling back to the Sunmi
 *    printer on error or when no kitchen IP is set.
 *  - <b>Cancel tickets</b> → network kitchen printer only.
 *  - <b>Bill / shift opening / shift closing / raw bytes</b> → Sunmi built-in printer.
 */
public class PrinterManager {
    private final SunmiPrinterBridge sunmiBridge;
    private final NetworkPrinter networkPrinter;
    private final Context context;
    private final SessionPrefs prefs;
    // Last request time per dedup key, used to ignore repeated print requests.
    private final java.util.Map<String, Long> recentKitchenPrints = new java.util.concurrent.ConcurrentHashMap<>();
    // Orders already sent to the kitchen; persisted in SessionPrefs.
    private final java.util.Set<Integer> printedOrderIds = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<Integer, Boolean>());

    // Food orders already printed on the K200W network printer; persisted in SessionPrefs.
    private final java.util.Set<Integer> k200wPrintedOrderIds = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<Integer, Boolean>());

    // Food orders that failed on the K200W and wait for an automatic retry.
    private final java.util.List<PendingK200WJob> pendingK200WOrders = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private boolean retryLoopScheduled = false;
    private volatile boolean flushInFlight = false;

    /**
     * The queue time is taken at construction and used for the 25-minute staleness cut-off.
     */
    private static class PendingK200WJob {
        final Order foodOrder;
        final long queuedAtMs;
        PendingK200WJob(Order foodOrder) {
            this.foodOrder = foodOrder;
            this.queuedAtMs = System.currentTimeMillis();
        }
    }

    public PrinterManager(Context context, SessionPrefs prefs) {
        // The application context is kept so toasts shown later do not depend on a screen's
        // lifetime.
        this.context = context != null ? context.getApplicationContext() : null;
        this.prefs = prefs;
        this.sunmiBridge = new SunmiPrinterBridge(context);
        this.networkPrinter = new NetworkPrinter();
        // Reload previously-printed order IDs so the dedup gate stays armed across restarts.
        if (prefs != null) {
            try {
                // A failed reload is ignored and the sets start empty, so construction never fails
                // on stored data.
                printedOrderIds.addAll(prefs.getPrintedOrderIds());
                // Also reload the IDs already printed on the K200W kitchen printer.
                k200wPrintedOrderIds.addAll(prefs.getK200WPrintedOrderIds());
            } catch (Exception ignored) {}
        }
    }

    private void persistPrintedIds() {
        if (prefs == null) return;
        try { prefs.savePrintedOrderIds(printedOrderIds); } catch (Exception ignored) {}
    }

    private void markK200WPrinted(int orderId) {
        // Ids <= 0 are never recorded as printed on the kitchen printer.
        if (orderId <= 0) return;
        k200wPrintedOrderIds.add(orderId);
        if (prefs != null) {
            try { prefs.saveK200WPrintedOrderIds(k200wPrintedOrderIds); } catch (Exception ignored) {}
        }
    }

    /**
     * Marks an order as already printed so the automatic kitchen print skips it.
     */
    public void markOrderSeeded(int orderId) {
        // Non-positive ids are ignored, matching hasPrintedOrder, which never reports them as
        // printed.
        if (orderId > 0) {
            printedOrderIds.add(orderId);
            persistPrintedIds();
        }
    }

    public boolean hasPrintedOrder(int orderId) {
        return orderId > 0 && printedOrderIds.contains(orderId);
    }

    public SunmiPrinterBridge getSunmiBridge() { return sunmiBridge; }
    public NetworkPrinter getNetworkPrinter() { return networkPrinter; }

    public boolean isSunmiAvailable() { return sunmiBridge.isAvailable(); }

    /**
     * Reprint an existing kitchen order.
     *
     * Unlike {@link #printKitchenOrder(Order, NetworkPrinter.PrintCallback)}, this skips the
     * duplicate-print check.
     */
    public void reprintKitchenOrder(Order order, NetworkPrinter.PrintCallback callback) {
        printKitchenOrderInternal(order, true, callback);
    }

    /**
     * Print an order to the kitchen.
     *
     *  - The whole order goes to the Sunmi built-in printer.
     *  - FOOD lines (anything not a drink) also go to the XP-N300H network printer. If that
     *    printer does not answer, the food ticket is queued for automatic retry and a warning
     *    toast is shown. With no kitchen IP set, the food ticket is not sent there.
     *  - Repeated requests for an order already printed, or requested within 15 s, are ignored.
     */
    public void printKitchenOrder(Order order, NetworkPrinter.PrintCallback callback) {
        printKitchenOrderInternal(order, false, callback);
    }

    private void printKitchenOrderInternal(Order order, boolean reprint, NetworkPrinter.PrintCallback callback) {
        // Empty or null orders report success, so callers can treat them as done.
        if (order == null || order.items == null || order.items.isEmpty()) {
            if (callback != null) callback.onSuccess();
            return;
        }
        // Orders with id <= 0 skip both the duplicate check and the printed-id record, so every
        // call for them prints again.
        if (order.id > 0 && !reprint) {
            synchronized (this) {
                String cacheKey = "kitchen_order:" + order.id;
                long now = System.currentTimeMillis();
                // Check if this order was already printed OR recently requested
                Long lastPrintMs = recentKitchenPrints.get(cacheKey);

                // Cleanup old dedup entries
                if (recentKitchenPrints.size() > 100) {
                    // Old entries are pruned only once the map holds more than 100 keys; only
                    // entries older than 60 000 ms are dropped.
                    recentKitchenPrints.entrySet().removeIf(e -> now - e.getValue() > 60000);
                }

                // An order is ignored if its id is in the persisted printed set or if it was
                // requested less than 15 s ago. For example, with requests at t=0 and t=10 000 ms,
                // the second is dropped and the caller still gets onSuccess.
                if (printedOrderIds.contains(order.id) || (lastPrintMs != null && (now - lastPrintMs) < 15000)) {
                    android.util.Log.d("PrinterManager", "Duplicate kitchen print request for order #" + order.id + ", ignoring");
                    if (callback != null) callback.onSuccess();
                    return;
                }
                recentKitchenPrints.put(cacheKey, now);
                // Mark printed before printing so rapid repeat calls see it as already printed.
                printedOrderIds.add(order.id);
            }
            persistPrintedIds();
        } else if (order.id > 0) {
            printedOrderIds.add(order.id);
            persistPrintedIds();
        }

        // Split drink and food lines; only the food lines go to the network kitchen printer.
        java.util.List<OrderItem> drinkItems = new java.util.ArrayList<>();
        java.util.List<OrderItem> foodItems = new java.util.ArrayList<>();
        for (OrderItem it : order.items) {
            // Null items are skipped; anything that is not a drink counts as food.
            if (it != null && it.isDrink()) drinkItems.add(it);
            else if (it != null) foodItems.add(it);
        }

        // Whole order → Sunmi built-in printer; its result is not awaited.
        sunmiBridge.printKitchenOrder(order, null);

        // FOOD ROUTE → XP-N300H LAN.
        if (!foodItems.isEmpty()) {
            // Clone of the order with only the food items, sent to the LAN printer
            Order foodOrder = order.cloneWithItems(foodItems);

            // Printer settings are read on every call, so a change in Settings applies to the next
            // ticket.
            String ip = prefs.getNetworkPrinterIp();
            int port = prefs.getNetworkPrinterPort();
            if (ip != null && !ip.trim().isEmpty()) {
                networkPrinter.printLazy(ip, port, () -> K200WRasterPrinter.renderOrderTicket(foodOrder), new NetworkPrinter.PrintCallback() {
                    @Override public void onSuccess() {
                        // Recording the id lets the flush drop any queued copy of this food
                        // ticket.
                        markK200WPrinted(foodOrder.id);
                        removePendingK200WOrder(foodOrder.id);
                        // The callback reports only the network printer result; the Sunmi print is
                        // not awaited.
                        if (callback != null) callback.onSuccess();
                        // The printer answers again, so print any queued tickets.
                        flushPendingK200WOrders();
                    }
                    @Override public void onError(String message) {
                        android.util.Log.e("PrinterManager", "K200W kitchen printer error after retries: " + message + ", queuing for auto-retry");
                        // Queue the ticket for automatic retry and tell the cashier the kitchen printer is offline.
                        enqueuePendingK200WOrder(foodOrder);
                        // Toasts need a looper thread. Posting to the main handler works whatever
                        // thread the callback runs on.
                        mainHandler.post(() -> {
                            if (context != null) android.widget.Toast.makeText(context, "⚠️ Máy in bếp XP-N300H (" + ip + ":" + port + ") chưa phản hồi! Đã lưu Đơn #" + foodOrder.id + " vào hàng đợi tự động in bù khi máy in bếp kết nối lại.", android.widget.Toast.LENGTH_LONG).show();
                        });
                        // The caller sees an error even though the ticket is now queued for retry.
                        if (callback != null) callback.onError(message);
                    }
                });
            } else {
                // No kitchen IP set — the food ticket is not sent to a network printer.
                if (callback != null) callback.onSuccess();
            }
        } else {
            // No food lines — nothing to send to the network printer.
            if (callback != null) callback.onSuccess();
        }
    }

    /**
     * Queue a food order that failed on the K200W for automatic retry.
     * The queue holds at most 30 jobs.
     */
    private void enqueuePendingK200WOrder(Order order) {
        if (order == null) return;
        long now = System.currentTimeMillis();
        // Remove stale (older than 25 minutes)
        for (PendingK200WJob job : pendingK200WOrders) {
            // 25 * 60 * 1000L = 1 500 000 ms. Removing during the loop is allowed because
            // CopyOnWriteArrayList iterates over a snapshot.
            if (now - job.queuedAtMs > 25 * 60 * 1000L) {
                pendingK200WOrders.remove(job);
            }
        }
        // Check for duplicates in queue by orderId
        if (order.id > 0) {
            // The duplicate check applies only to positive ids, so jobs with id <= 0 can be queued
            // more than once.
            for (PendingK200WJob existing : pendingK200WOrders) {
                if (existing.foodOrder != null && existing.foodOrder.id == order.id) {
                    // Already queued
                    scheduleK200WRetryLoop();
                    return;
                }
            }
        }
        // A full queue (30 jobs) silently drops the new job, but the retry loop is still scheduled
        // for the jobs already waiting.
        if (pendingK200WOrders.size() < 30) {
            pendingK200WOrders.add(new PendingK200WJob(order));
        }
        scheduleK200WRetryLoop();
    }

    private void removePendingK200WOrder(int orderId) {
        if (orderId <= 0) return;
        for (PendingK200WJob job : pendingK200WOrders) {
            if (job.foodOrder != null && job.foodOrder.id == orderId) {
                pendingK200WOrders.remove(job);
            }
        }
    }

    private void scheduleK200WRetryLoop() {
        // At most one retry runnable is pending. Later enqueues reuse it instead of posting
        // another.
        if (retryLoopScheduled) return;
        retryLoopScheduled = true;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is reset whenever the loop ends, so the next enqueue starts a fresh
                // loop.
                if (pendingK200WOrders.isEmpty()) {
                    retryLoopScheduled = false;
                    return;
                }
                flushPendingK200WOrders();
                if (!pendingK200WOrders.isEmpty()) {
                    // Schedule retry every 12 seconds
                    mainHandler.postDelayed(this, 12000L);
                } else {
                    retryLoopScheduled = false;
                }
            }
        }, 12000L);
    }

    /**
     * Prints the oldest queued food ticket on the network kitchen printer. Stale jobs
     * (older than 25 minutes) and orders already printed there are dropped first; after a
     * success the next queued ticket follows one second later.
     */
    public void flushPendingK200WOrders() {
        if (pendingK200WOrders.isEmpty()) return;
        // With no kitchen IP, queued jobs stay put until they go stale.
        String ip = prefs.getNetworkPrinterIp();
        int port = prefs.getNetworkPrinterPort();
        if (ip == null || ip.trim().isEmpty()) return;
        synchronized (this) {
            // Only one queued job is sent at a time. The flag is set under the lock and cleared by
            // the print callback, not when this method returns.
            if (flushInFlight) return;
            long now = System.currentTimeMillis();
            // Remove stale / already printed
            for (PendingK200WJob job : pendingK200WOrders) {
                if (now - job.queuedAtMs > 25 * 60 * 1000L) {
                    pendingK200WOrders.remove(job);
                    continue;
                }
                if (job.foodOrder != null && job.foodOrder.id > 0 && k200wPrintedOrderIds.contains(job.foodOrder.id)) {
                    pendingK200WOrders.remove(job);
                }
            }
            if (pendingK200WOrders.isEmpty()) return;
            flushInFlight = true;
        }
        // Jobs are taken from the head, so queued tickets print oldest first.
        // The iterator reads a snapshot, so a job removed meanwhile on another thread gives null.
        final java.util.Iterator<PendingK200WJob> head = pendingK200WOrders.iterator();
        final PendingK200WJob nextJob = head.hasNext() ? head.next() : null;
        if (nextJob == null || nextJob.foodOrder == null) {
            pendingK200WOrders.remove(nextJob);
            flushInFlight = false;
            return;
        }
        networkPrinter.printLazy(ip, port, () -> {
            // If the order reached the kitchen printer after it was queued, an empty payload is
            // sent instead of a second ticket.
            if (nextJob.foodOrder.id > 0 && k200wPrintedOrderIds.contains(nextJob.foodOrder.id)) return new byte[0];
            return K200WRasterPrinter.renderOrderTicket(nextJob.foodOrder);
        }, new NetworkPrinter.PrintCallback() {
                @Override public void onSuccess() {
                    // This is read before markK200WPrinted so the reconnect toast appears only for
                    // a ticket this job actually printed.
                    boolean alreadyPrinted = nextJob.foodOrder.id > 0 && k200wPrintedOrderIds.contains(nextJob.foodOrder.id);
                    markK200WPrinted(nextJob.foodOrder.id);
                    pendingK200WOrders.remove(nextJob);
                    flushInFlight = false;
                    if (context != null && !alreadyPrinted) {
                        android.widget.Toast.makeText(context, "✅ Máy in bếp XP-N300H đã kết nối lại và in bù Đơn #" + nextJob.foodOrder.id, android.widget.Toast.LENGTH_SHORT).show();
                    }
                    if (!pendingK200WOrders.isEmpty()) {
                        // The next queued ticket follows 1 s after a success. The retry loop keeps
                        // running in parallel, but flushInFlight keeps them from overlapping.
                        mainHandler.postDelayed(() -> flushPendingK200WOrders(), 1000L);
                    }
                }
                @Override public void onError(String message) {
                    // On error the job stays at the head of the queue, and the 12 s retry loop
                    // tries it again.
                    flushInFlight = false;
                }
            }
        );
    }

    /** Cancel ticket thermal tới bếp (đơn bị hủy sau khi đã in). Printed on the network
     *  kitchen printer only; reports success without printing when no IP is set. */
    public void printCancelTicket(String tableName, String itemName, int quantity, String reason, String note, NetworkPrinter.PrintCallback callback) {
        String ip = prefs.getNetworkPrinterIp();
        int port = prefs.getNetworkPrinterPort();
        // With no IP the cancel ticket is printed nowhere, but the caller is told it succeeded.
        if (ip == null || ip.trim().isEmpty()) { if (callback != null) callback.onSuccess(); return; }
        networkPrinter.printLazy(ip, port, () -> K200WRasterPrinter.renderCancelTicket(tableName, itemName, quantity, reason, note), callback);
    }

    /** Print a kitchen-only adjustment ticket. Tries the network kitchen printer first and
     *  prints on the Sunmi printer if that fails or no kitchen IP is set. */
    public void printKitchenAdjustment(KitchenAdjustmentTicket ticket, NetworkPrinter.PrintCallback callback) {
        if (ticket == null || ticket.items == null || ticket.items.isEmpty()) {
            if (callback != null) callback.onSuccess();
            return;
        }

        // Ignore the same adjustment requested again within 8 s
        String cacheKey = "adjust:" + ticket.orderId + "_" + (ticket.adjustTime != null ? ticket.adjustTime : "");
        // The key combines order id and adjustTime. With a null adjustTime, all adjustments of one
        // order share a key.
        Long lastPrintMs = recentKitchenPrints.get(cacheKey);
        long now = System.currentTimeMillis();
        if (recentKitchenPrints.size() > 100) recentKitchenPrints.entrySet().removeIf(e -> now - e.getValue() > 60000);
        // The window is 8 s: a repeat at t=7 999 ms is dropped, one at t=8 000 ms prints.
        if (lastPrintMs != null && (now - lastPrintMs) < 8000) {
            android.util.Log.d("PrinterManager", "Duplicate kitchen adjustment ticket prevented for " + cacheKey);
            if (callback != null) callback.onSuccess();
            return;
        }
        // The time is stored before printing, so a repeat arriving during a slow print is still
        // caught.
        recentKitchenPrints.put(cacheKey, now);

        String ip = prefs.getNetworkPrinterIp();
        int port = prefs.getNetworkPrinterPort();
        if (ip != null && !ip.trim().isEmpty()) {
            networkPrinter.printLazy(ip, port, () -> K200WRasterPrinter.renderKitchenAdjustmentTicket(ticket), new NetworkPrinter.PrintCallback() {
                @Override public void onSuccess() {
                    android.util.Log.d("PrinterManager", "Kitchen adjustment ticket printed on K200W (" + ip + ":" + port + ")");
                    if (callback != null) callback.onSuccess();
                    // A working kitchen printer is a chance to print any queued food tickets.
                    flushPendingK200WOrders();
                }

                @Override public void onError(String message) {
                    // Network printer failed — warn the cashier and print on the Sunmi printer instead.
                    android.util.Log.w("PrinterManager", "K200W print failed: " + message + ". Fallback printing to Sunmi T2.");
                    if (context != null) mainHandler.post(() -> android.widget.Toast.makeText(context, "⚠️ Máy in bếp XP-N300H (" + ip + ") mất kết nối! Đã in phiếu điều chỉnh ra máy T2 để tránh sót.", android.widget.Toast.LENGTH_LONG).show());
                    // The caller's callback moves to the Sunmi print, so the caller sees the
                    // fallback outcome.
                    sunmiBridge.printKitchenAdjustment(ticket, callback);
                }
            });
        } else {
            sunmiBridge.printKitchenAdjustment(ticket, callback);
        }
    }

    /**
     * Prints the bill on the Sunmi built-in printer.
     */
    public void printBill(TableDetailResponse detail, String methodLabel, NetworkPrinter.PrintCallback callback) {
        sunmiBridge.printBill(detail, methodLabel, callback);
    }

    public void printShiftOpening(ShiftOpening opening, NetworkPrinter.PrintCallback callback) {
        sunmiBridge.printShiftOpening(opening, callback);
    }

    public void printShiftClosing(ShiftClosing closing, NetworkPrinter.PrintCallback callback) {
        sunmiBridge.printShiftClosing(closing, callback);
    }

    /** Public API: Print a test page on the Sunmi built-in printer */
    public void testSunmiPrinter(NetworkPrinter.PrintCallback callback) {
        sunmiBridge.testPrint(callback);
    }

    /** Prints a sample order ticket on the network kitchen printer through the order raster
     *  renderer. Fails with a message when no kitchen IP is set. */
    public void testKitchenPrinter(NetworkPrinter.PrintCallback callback) {
        String ip = prefs.getNetworkPrinterIp();
        int port = prefs.getNetworkPrinterPort();
        if (ip == null || ip.trim().isEmpty()) {
            if (callback != null) callback.onError("Chưa cấu hình IP máy in bếp");
            return;
        }
        Order order = new Order();
        // The test order goes straight to printLazy. It is never recorded as printed, never
        // deduplicated and never queued on failure.
        order.id = 999;
        order.tableNumber = 1;
        order.tableLabel = "TEST";
        order.items = new java.util.ArrayList<>();
        OrderItem first = new OrderItem();
        first.name = "Mì cay Hàn Quốc cấp độ 2";
        first.quantity = 2;
        first.optionName = "Size L";
        first.variant = "Cay vừa";
        first.note = "Ít ngọt, nhiều kim chi";
        order.items.add(first);
        OrderItem second = new OrderItem();
        second.name = "Gà sốt tương tỏi giòn";
        second.quantity = 1;
        second.note = "Mang ra trước";
        order.items.add(second);
        networkPrinter.printLazy(ip, port, () -> K200WRasterPrinter.renderOrderTicket(order), new NetworkPrinter.PrintCallback() {
            @Override public void onSuccess() {
                if (callback != null) callback.onSuccess();
                // A successful test also shows the printer is reachable, so queued tickets are
                // flushed.
                flushPendingK200WOrders();
            }

            @Override public void onError(String message) {
                // A failed test print is reported only; nothing is queued.
                if (callback != null) callback.onError(message);
            }
        });
    }

    /** Public API: Test the kitchen printer when an IP is set, otherwise the Sunmi printer */
    public void testPrint(NetworkPrinter.PrintCallback callback) {
        String ip = prefs.getNetworkPrinterIp();
        if (ip != null && !ip.trim().isEmpty()) {
            // A configured kitchen IP takes priority. The Sunmi printer is tested only when no IP
            // is set.
            testKitchenPrinter(callback);
        } else {
            testSunmiPrinter(callback);
        }
    }

    /**
     * Send raw bytes to the Sunmi built-in printer.
     */
    public void printRaw(byte[] data, NetworkPrinter.PrintCallback callback) {
        sunmiBridge.printRaw(data, callback);
    }

    public void close() {
        sunmiBridge.close();
    }
}
