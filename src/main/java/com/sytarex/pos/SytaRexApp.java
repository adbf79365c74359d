/*
 * Builds the app's shared services when the process starts and wires socket events to printing and
 * alerts. Confirmed orders and kitchen adjustment tickets are auto-printed when that setting is
 * on; remote bill and shift-closing requests are printed and announced with a toast; new pending
 * orders ring and vibrate. A background sync fetches recent confirmed orders and prints any the
 * printer manager has not printed yet. It runs at start, on every socket reconnect and every 10
 * seconds. Exceptions on the main thread are caught so the app keeps running. Every handled crash
 * is written to a file and sent to the server, and a leftover file is sent again on the next
 * start.
 */
package com.sytarex.pos;

import android.app.Application;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.data.LocalCache;
import com.sytarex.pos.data.SessionPrefs;
import com.sytarex.pos.data.SocketManager;
import com.sytarex.pos.model.KitchenAdjustmentTicket;
import com.sytarex.pos.model.Order;
import com.sytarex.pos.model.ShiftClosing;
import com.sytarex.pos.model.Table;
import com.sytarex.pos.model.TableDetailResponse;
import com.sytarex.pos.printer.NetworkPrinter;
import com.sytarex.pos.printer.PrinterManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;

/**
 * Other classes reach the services through get() and the getters. They return null until onCreate
 * has run.
 */
public class SytaRexApp extends Application {

    private static final String TAG = "SytaRexApp";
    /**
     * Assigned in onCreate. Until then get() returns null.
     */
    private static SytaRexApp instance;

    private SessionPrefs prefs;
    private ApiClient apiClient;
    private SocketManager socketManager;
    private PrinterManager printerManager;
    private LocalCache localCache;

    /**
     * Toasts from print and API callbacks are posted through this handler, so they run on the main
     * thread whatever thread the callback came from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so get() works for any toast or callback triggered by the setup below.
        instance = this;
        prefs = new SessionPrefs(this);
        apiClient = new ApiClient(prefs);
        socketManager = new SocketManager(prefs);
        printerManager = new PrinterManager(this, prefs);
        // Prefs must exist before the clients that take them. apiClient must exist before the
        // crash check below, which sends the old report through it.
        localCache = new LocalCache(this);

        // Kiểm tra crash log file cũ để báo cáo khi khởi động sau khi sập
        checkAndReportLastCrash();

        // Chạy lại Looper chính mỗi khi có ngoại lệ để ứng dụng không bị sập
        mainHandler.post(() -> {
            // This runnable is itself a main-looper message that re-enters Looper.loop(), so it
            // keeps draining the main queue. When a throwable escapes any message, it is caught
            // here and the loop starts again instead of the thread dying. Passing false makes
            // handleSafeCrash only record, report and toast.
            while (true) {
                try {
                    Looper.loop();
                } catch (Throwable t) {
                    Log.e(TAG, "Protected from Main Looper Exception: " + t.getMessage(), t);
                    handleSafeCrash(Thread.currentThread(), t, false);
                }
            }
        });

        // Thiết lập Global Exception Handler để ghi và báo cáo lỗi chưa được bắt
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Log.e(TAG, "Uncaught Exception on thread [" + thread.getName() + "]: " + throwable.getMessage(), throwable);
            // With true, handleSafeCrash restarts and kills the process for out-of-memory and
            // class-loading errors. Any other throwable is only recorded and reported.
            handleSafeCrash(thread, throwable, true);
        });

        // The only listener registered here. Its callbacks drive all printing that is triggered by
        // the socket.
        socketManager.addListener(new SocketManager.SocketListener() {
            @Override public void onTableUpdate() {}
            @Override public void onConnectionChanged(boolean connected) {
                if (connected) {
                    // Khi socket kết nối lại, kiểm tra xem có đơn nào bị lọt không
                    syncMissedConfirmedOrders();
                    if (printerManager != null) {
                        // The printer manager also flushes its pending K200W orders once the
                        // connection is back.
                        printerManager.flushPendingK200WOrders();
                    }
                }
            }
            @Override public void onNewPendingOrder(Order order) {
                playOrderAlertSound();
            }

            // Debounce state is kept inside this single listener object. Only the last accepted
            // bill is compared, so two alternating bills never block each other.
            private long lastProvisionalPrintTime = 0;
            private String lastProvisionalPrintKey = "";


            @Override 
            public void onOrderConfirmed(Order order) {
                // When the setting is off, socket-confirmed orders are not printed here. The
                // result is only logged.
                if (prefs.isAutoPrintKitchen() && order != null) {
                    printerManager.printKitchenOrder(order, new NetworkPrinter.PrintCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "Auto-printed order #" + order.id + " to kitchen printer");
                        }
                        @Override
                        public void onError(String error) {
                            Log.e(TAG, "Failed to auto-print order #" + order.id + ": " + error);
                        }
                    });
                }
            }
            @Override 
            public void onPrintKitchenAdjustment(KitchenAdjustmentTicket ticket) {
                // Same gate as kitchen orders, with an extra null check on the printer manager.
                if (prefs.isAutoPrintKitchen() && ticket != null && printerManager != null) {
                    printerManager.printKitchenAdjustment(ticket, new NetworkPrinter.PrintCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "Auto-printed kitchen adjustment ticket for order #" + ticket.orderId);
                        }
                        @Override
                        public void onError(String error) {
                            Log.e(TAG, "Failed to print kitchen adjustment ticket: " + error);
                        }
                    });
                }
            }

            @Override
            public void onPrintProvisionalBill(TableDetailResponse bill) {
                if (bill != null && printerManager != null) {
                    // Chống lặp bill (debounce) cho cả tạm tính và hóa đơn in lại
                    long currentTime = System.currentTimeMillis();
                    final boolean finalIsReprint = Boolean.TRUE.equals(bill.isReprint);
                    // Example: label "A1", session id 7 and a total printing as 150000 give
                    // "A1_7_150000". A reprint gives "A1_7_150000_reprint", so it is never blocked
                    // by the original print.
                    String currentKey = (bill.tableLabel != null ? bill.tableLabel : "") + "_" + 
                                        (bill.session != null ? bill.session.id : "") + "_" + 
                                        bill.getTotal() + (finalIsReprint ? "_reprint" : "");
                    
                    // Bill gốc chặn trùng 3.5s, bill in lại chặn trùng 1.2s
                    long debounceWindow = finalIsReprint ? 1200 : 3500;

                    // Example for one non-reprint bill: requests at 0 ms, 1000 ms, 2000 ms and
                    // 3600 ms print at 0 and 3600. The middle two fall inside the 3500 ms window.
                    if (currentKey.equals(lastProvisionalPrintKey) && 
                        (currentTime - lastProvisionalPrintTime < debounceWindow)) {
                        Log.d(TAG, "Ignoring duplicate print request for " + currentKey);
                        return;
                    }
                    // The key and time are updated only for accepted requests, so ignored repeats
                    // never stretch the window.
                    lastProvisionalPrintKey = currentKey;
                    lastProvisionalPrintTime = currentTime;

                    String paymentMethod;
                    // The label is chosen in priority order: an explicit method, then the
                    // snake-case field via getPaymentMethodDisplay(), then paid-session inference,
                    // and finally the provisional label.
                    if (bill.paymentMethod != null && !bill.paymentMethod.isEmpty()) {
                        paymentMethod = bill.paymentMethod;
                    } else if (bill.paymentMethodSnake != null && !bill.paymentMethodSnake.isEmpty()) {
                        paymentMethod = bill.getPaymentMethodDisplay();
                    } else if (bill.session != null && "paid".equalsIgnoreCase(bill.session.status)) {
                        // Hóa đơn đã thanh toán nhưng thiếu paymentMethod -> suy ra từ payments hoặc session
                        if (bill.payments != null && bill.payments.size() == 1) {
                            paymentMethod = bill.payments.get(0).method;
                            // Only "bank_transfer" and "cash" are translated, ignoring case. Any
                            // other code is printed as it is.
                            if ("bank_transfer".equalsIgnoreCase(paymentMethod)) {
                                paymentMethod = "Chuyển khoản";
                            } else if ("cash".equalsIgnoreCase(paymentMethod)) {
                                paymentMethod = "Tiền mặt";
                            }
                        } else if (bill.session.paymentMethod != null && !bill.session.paymentMethod.isEmpty()) {
                            paymentMethod = bill.session.paymentMethod;
                            if ("bank_transfer".equalsIgnoreCase(paymentMethod)) {
                                paymentMethod = "Chuyển khoản";
                            } else if ("cash".equalsIgnoreCase(paymentMethod)) {
                                paymentMethod = "Tiền mặt";
                            }
                        } else {
                            paymentMethod = "Đã thanh toán";
                        }
                    } else {
                        // The success toast compares against this exact string to choose its
                        // wording.
                        paymentMethod = "Tạm tính";
                    }
                    // Copied into a final local because the toast lambda below needs an
                    // effectively final value.
                    final String finalMethod = paymentMethod;
                    printerManager.printBill(bill, paymentMethod, new NetworkPrinter.PrintCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "Printed remote bill for table " + bill.tableLabel);
                            playOrderAlertSound();
                            mainHandler.post(() -> {
                                String methodText = "";
                                if (finalIsReprint) {
                                    methodText = "In lại HĐ ";
                                } else if (finalMethod.equals("Tạm tính")) {
                                    methodText = "In tạm tính ";
                                } else {
                                    methodText = "In hóa đơn ";
                                }
                                Toast.makeText(get(), "🖨️ Đã " + methodText + Table.formatTableTitle(bill.tableLabel), Toast.LENGTH_SHORT).show();
                            });
                        }
                        @Override
                        public void onError(String error) {
                            Log.e(TAG, "Failed to print remote bill: " + error);
                            // The error toast appears only on Sunmi hardware. Elsewhere a failed
                            // bill print is only logged.
                            if (printerManager.isSunmiAvailable() || (Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("SUNMI"))) {
                                mainHandler.post(() -> Toast.makeText(get(), "Lỗi in: " + error, Toast.LENGTH_LONG).show());
                            }
                        }
                    });
                }
            }

            @Override 
            public void onPrintShiftClosing(ShiftClosing data) {
                if (data != null && printerManager != null) {
                    printerManager.printShiftClosing(data, new NetworkPrinter.PrintCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "Printed shift closing report for " + data.shiftName);
                            playOrderAlertSound();
                            mainHandler.post(() -> Toast.makeText(get(), "📋 " + (Boolean.TRUE.equals(data.isReprint) ? "In lại phiếu kết ca: " : "Đã in phiếu kết ca: ") + (data.shiftName != null ? data.shiftName : "Ca làm việc"), Toast.LENGTH_SHORT).show());
                        }
                        @Override
                        public void onError(String error) {
                            Log.e(TAG, "Failed to print shift closing report: " + error);
                            // Unlike bill errors, shift-closing failures always show a toast.
                            mainHandler.post(() -> Toast.makeText(get(), "Lỗi in phiếu kết ca: " + error, Toast.LENGTH_LONG).show());
                        }
                    });
                }
            }
        });

        // Auto connect socket if already logged in
        if (!prefs.getToken().isEmpty()) {
            // At start, the socket is connected here only when a token is already stored.
            socketManager.connect();
            // With a token, this first sync seeds the already-confirmed orders, so later syncs
            // print only newer ones.
            syncMissedConfirmedOrders();
        }

        // Kiểm tra định kỳ mỗi 10 giây các đơn đã xác nhận bị lọt
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The try block keeps a failing sync from skipping the reschedule below.
                try {
                    // Unlike the reconnect and startup calls, the periodic sync runs only while
                    // auto-print is on.
                    if (prefs != null && !prefs.getToken().isEmpty() && prefs.isAutoPrintKitchen()) {
                        syncMissedConfirmedOrders();
                    }
                } catch (Exception ignored) {}
                // Reposts itself whatever the outcome, so polling continues every 10 seconds for
                // the life of the process.
                mainHandler.postDelayed(this, 10000);
            }
        }, 10000);
    }

    /**
     * Stays false until the first successful, non-null response. After that, sync only prints; it
     * no longer seeds.
     */
    private boolean initialConfirmedOrdersSeeded = false;
    /**
     * Set before the request and cleared in both callbacks, so overlapping calls from the timer,
     * the reconnect handler and startup are skipped while one request is in flight.
     */
    private boolean isSyncingConfirmedOrders = false;

    public void syncMissedConfirmedOrders() {
        // Without a token or the services, nothing is fetched and the in-flight flag is left
        // untouched.
        if (prefs == null || prefs.getToken().isEmpty() || apiClient == null || printerManager == null) return;

        // Tránh gọi chồng chéo khi lần đồng bộ trước chưa xong
        if (isSyncingConfirmedOrders) return;
        isSyncingConfirmedOrders = true;

        // Gọi API lấy danh sách các đơn hàng đã xác nhận gần đây
        apiClient.getRecentConfirmedOrders(new ApiClient.ApiCallback<List<Order>>() {
            @Override
            public void onSuccess(List<Order> orders) {
                isSyncingConfirmedOrders = false;
                // A null list neither seeds nor prints, so seeding waits for the next non-null
                // response.
                if (orders == null) return;

                // Example: the first response holds ids 10 and 11, which are marked seeded and
                // nothing prints. A later response with 10, 11 and 12 prints only 12, and only if
                // hasPrintedOrder(12) is false.
                if (!initialConfirmedOrdersSeeded) {
                    // Lần đồng bộ đầu tiên: đánh dấu toàn bộ các đơn hàng cũ là đã in,
                    // để chỉ in những đơn phát sinh sau khi khởi động ứng dụng.
                    for (Order o : orders) {
                        // Null entries and ids of 0 or below are skipped in both loops.
                        if (o != null && o.id > 0) {
                            printerManager.markOrderSeeded(o.id);
                        }
                    }
                    initialConfirmedOrdersSeeded = true;
                    return;
                }

                // Kiểm tra xem tính năng tự động in phiếu bếp có đang bật không
                if (!prefs.isAutoPrintKitchen()) return;

                // Duyệt qua danh sách đơn hàng vừa tải về từ máy chủ để tìm lọt đơn
                for (Order o : orders) {
                    if (o != null && o.id > 0 && !printerManager.hasPrintedOrder(o.id)) {
                        Log.i(TAG, "Caught missed confirmed order #" + o.id + " via background sync, printing now");
                        // A null callback is passed, so the outcome of this catch-up print is not
                        // logged or shown.
                        printerManager.printKitchenOrder(o, null);
                    }
                }
            }

            @Override
            public void onError(String error) {
                isSyncingConfirmedOrders = false;
                // Bỏ qua lỗi âm thầm, không thông báo lên màn hình
            }
        });
    }

    public void playOrderAlertSound() {
        // Any failure of the sound or vibration is swallowed, so an alert never breaks the print
        // or socket callback that called it.
        try {
            // Play the default notification tone
            Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notificationUri);
            if (ringtone != null) {
                ringtone.play();
            }
            // Vibrate the device for 500ms
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(500);
            }
        } catch (Exception ignored) {}
    }

    public static SytaRexApp get() { return instance; }

    /**
     * Reads versionName from the package manager. The literal below is returned when instance is
     * null or the lookup throws.
     */
    public static String getAppVersion() {
        try {
            if (instance != null) {
                return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
            }
        } catch (Throwable ignored) {}
        return "1.1.5";
    }

    public SessionPrefs getPrefs() { return prefs; }
    public ApiClient getApiClient() { return apiClient; }
    public SocketManager getSocketManager() { return socketManager; }
    public PrinterManager getPrinterManager() { return printerManager; }
    public LocalCache getLocalCache() { return localCache; }

    /**
     * Both crash paths come here. It builds the stack text, writes the crash file, sends the
     * report, and then either toasts and returns (main-looper path) or, for fatal error types,
     * restarts and kills the process.
     */
    private void handleSafeCrash(Thread thread, Throwable throwable, boolean fromUncaughtHandler) {
        // Null throwables and null messages become empty or "UnknownError" text, so the file and
        // the report never hold the word null.
        String exMsg = throwable != null && throwable.getMessage() != null ? throwable.getMessage() : "";
        String exClass = throwable != null ? throwable.getClass().getName() : "UnknownError";

        // In stack trace thành chuỗi để lưu trữ
        StringWriter sw = new StringWriter();
        if (throwable != null) {
            throwable.printStackTrace(new PrintWriter(sw));
        }
        String stackTrace = sw.toString();

        // Ghi lỗi xuống file để báo cáo lại ở lần khởi động sau
        try {
            File crashFile = new File(getFilesDir(), "last_crash.txt");
            // Opened with append set to false, so the file holds only the most recent crash.
            PrintWriter writer = new PrintWriter(new FileWriter(crashFile, false));
            writer.println("Timestamp: " + new Date().toString());
            writer.println("Thread: " + (thread != null ? thread.getName() : "unknown"));
            writer.println("Class: " + exClass);
            writer.println("Message: " + exMsg);
            writer.println("Stack:\n" + stackTrace);
            writer.flush();
            writer.close();
        } catch (Exception ignored) {}

        // 1. Gửi log crash lên máy chủ ngay lập tức
        if (apiClient != null) {
            // Sent on both paths before deciding whether the process survives.
            apiClient.sendCrashLog(Build.MODEL, getAppVersion(), exClass + ": " + exMsg, stackTrace);
        }

        if (!fromUncaughtHandler) {
            // Lỗi bắt được từ Looper chính => chỉ hiện Toast ngắn rồi tiếp tục chạy
            try {
                Toast.makeText(this, "⚠️ Đã bảo vệ ứng dụng: " + (exMsg.isEmpty() ? exClass : exMsg), Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {}
            return;
        }

        // 2. Nếu là lỗi nghiêm trọng (OOM hoặc lỗi nạp lớp) => khởi động lại MainActivity và kết thúc tiến trình
        if (throwable instanceof OutOfMemoryError || exClass.contains("VerifyError") || exClass.contains("NoClassDefFoundError")) {
            try {
                // Chỉ khởi động lại MainActivity khi đã đăng nhập
                if (prefs != null && !prefs.getToken().isEmpty()) {
                    Intent restart = new Intent(getApplicationContext(), MainActivity.class);
                    restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(restart);
                }
            } catch (Exception ignored) {}
            // Runs even if the restart intent failed, ending the process right after the restart
            // request.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    /**
     * Reads the whole leftover crash file into one string and reports it under a fixed startup
     * message.
     */
    private void checkAndReportLastCrash() {
        try {
            File crashFile = new File(getFilesDir(), "last_crash.txt");
            // A missing or empty file means there is nothing to report.
            if (crashFile.exists() && crashFile.length() > 0) {
                BufferedReader reader = new BufferedReader(new FileReader(crashFile));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                reader.close();

                // Gửi báo cáo sự cố lần trước lên máy chủ
                if (apiClient != null) {
                    // The rename that follows takes the file out of the check above. Once it
                    // succeeds, the next start does not send it again.
                    apiClient.sendCrashLog(Build.MODEL, getAppVersion(), "Khởi động sau sự cố trước đó", sb.toString());
                }
                // Đổi tên file để không gửi lặp lại lần sau
                crashFile.renameTo(new File(getFilesDir(), "last_crash_reported.txt"));
            }
        } catch (Throwable ignored) {}
    }
}
