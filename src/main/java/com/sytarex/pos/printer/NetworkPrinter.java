/*
 * Sends ESC/POS bytes to a LAN kitchen printer over raw TCP. printLazy queues each job on one
 * background thread, where the renderer builds the bytes and send opens, writes and closes a
 * socket, retrying on failure. testConnection only opens a socket, on its own thread. Results
 * reach the caller through PrintCallback posted to the main looper, and a missing IP is reported
 * the same way without touching the network.
 */
package com.sytarex.pos.printer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Máy in bếp qua mạng LAN (K200W / XP-N300H): gửi byte ESC/POS thô qua TCP, mặc định cổng 9100.
 *
 * Mọi kết nối chạy trên luồng nền; callback luôn được gọi trên main thread (người gọi hiện Toast,
 * cập nhật view trong callback).
 */
public class NetworkPrinter {
    private static final String TAG = "NetworkPrinter";
    private static final int DEFAULT_PORT = 9100;
    private static final int CONNECT_TIMEOUT_MS = 4000;
    private static final int SOCKET_TIMEOUT_MS = 10000;
    /**
     * With the 1500 ms pause between tries, a failing job holds the queue for three
     * connect-and-write cycles plus 3 s of sleep.
     */
    private static final int MAX_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MS = 1500L;

    public interface PrintCallback {
        void onSuccess();

        void onError(String message);
    }

    /** Tạo dữ liệu in (byte ESC/POS) ngay trước khi gửi, trên luồng nền của máy in. */
    public interface PayloadRenderer {
        byte[] render();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Một luồng duy nhất: các phiếu in lần lượt, không chen nhau trên máy in
    private final ExecutorService printQueue = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NetworkPrinter");
        t.setDaemon(true);
        return t;
    });

    /**
     * Render rồi gửi dữ liệu tới ip:port, thử lại tối đa {@value #MAX_ATTEMPTS} lần. Dữ liệu rỗng
     * được coi là in xong (không kết nối).
     */
    public void printLazy(String ip, int port, PayloadRenderer renderer, PrintCallback callback) {
        // A null or blank IP is rejected before queuing; a port of 0 or below falls back to 9100.
        final String host = ip != null ? ip.trim() : "";
        final int targetPort = port > 0 ? port : DEFAULT_PORT;
        if (host.isEmpty()) {
            deliverError(callback, "Chưa cấu hình IP máy in bếp");
            return;
        }
        printQueue.execute(() -> {
            byte[] data;
            try {
                // Rendering runs on the print thread, so building the bytes does not block the
                // caller. A renderer that throws is reported, and nothing is sent.
                data = renderer != null ? renderer.render() : null;
            } catch (Throwable e) {
                Log.e(TAG, "Render failed", e);
                deliverError(callback, "Lỗi tạo nội dung in: " + e.getMessage());
                return;
            }
            // A null renderer or an empty payload counts as success, with no connection made.
            if (data == null || data.length == 0) {
                deliverSuccess(callback);
                return;
            }

            // Holds the message of the latest failed try for the final error.
            String lastError = "";
            for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
                try {
                    send(host, targetPort, data);
                    deliverSuccess(callback);
                    return;
                } catch (Exception e) {
                    lastError = describe(e);
                    Log.w(TAG, "Print to " + host + ":" + targetPort + " failed (attempt " + attempt + "/" + MAX_ATTEMPTS + "): " + lastError);
                }
                if (attempt < MAX_ATTEMPTS) {
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException ie) {
                        // An interrupt during the pause stops retrying and reports the last error
                        // at once, keeping the thread's interrupt flag set.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            deliverError(callback, lastError + " (đã thử " + MAX_ATTEMPTS + " lần)");
        });
    }

    /** Chỉ mở rồi đóng kết nối TCP để kiểm tra máy in có phản hồi không (không in gì). */
    public void testConnection(String ip, int port, PrintCallback callback) {
        final String host = ip != null ? ip.trim() : "";
        final int targetPort = port > 0 ? port : DEFAULT_PORT;
        if (host.isEmpty()) {
            deliverError(callback, "Chưa nhập IP máy in");
            return;
        }
        // Runs on its own thread rather than printQueue, so a test is not delayed behind queued
        // print jobs.
        Thread t = new Thread(() -> {
            try (Socket socket = new Socket()) {
                // Succeeds once the connect completes within 4 s; nothing is written.
                socket.connect(new InetSocketAddress(host, targetPort), CONNECT_TIMEOUT_MS);
                deliverSuccess(callback);
            } catch (Exception e) {
                deliverError(callback, describe(e));
            }
        }, "NetworkPrinter-test");
        t.setDaemon(true);
        t.start();
    }

    private void send(String host, int port, byte[] data) throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
            // Báo hết dữ liệu trước khi đóng để máy in nhận đủ
            socket.shutdownOutput();
        }
    }

    private static String describe(Exception e) {
        String msg = e.getMessage();
        // Falls back to the exception's class name; for example, a SocketTimeoutException with no
        // message gives "SocketTimeoutException".
        return (msg == null || msg.isEmpty()) ? e.getClass().getSimpleName() : msg;
    }

    private void deliverSuccess(PrintCallback callback) {
        // A null callback is allowed and simply gets nothing. Results are always posted to the
        // main looper, even when raised on the caller's thread.
        if (callback != null) mainHandler.post(callback::onSuccess);
    }

    private void deliverError(PrintCallback callback, String message) {
        if (callback != null) mainHandler.post(() -> callback.onError(message));
    }
}
