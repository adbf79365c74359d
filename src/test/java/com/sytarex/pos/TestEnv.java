package com.sytarex.pos;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.data.SessionPrefs;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Starts the stand-ins of stubs/ (the POS server, the kitchen printer) as Node processes on free
 * loopback ports, and drives the app under Robolectric's INSTRUMENTATION_TEST looper, where the
 * main looper has its own thread.
 */
public final class TestEnv {
    public static final String STAFF_PASSWORD = "staff123", ADMIN_PASSWORD = "admin123", KITCHEN_PASSWORD = "kitchen123";

    private static Process server;
    private static SytaRexApp lastApp;
    private static int serverPort;
    /** The kitchen printer port the app is pointed at; startPrinter(printerPort, dir) serves it. */
    public static final int printerPort = freePort();
    private static final OkHttpClient http = new OkHttpClient();

    private TestEnv() {}

    /** The server stand-in, started once for the whole run (signIn resets its state). */
    public static synchronized String serverUrl() {
        retirePreviousApp();
        if (server == null) {
            serverPort = freePort();
            server = start("stubs/server/server.js", String.valueOf(serverPort));
            waitForPort(serverPort);
        }
        return "http://127.0.0.1:" + serverPort;
    }

    /**
     * Each test gets a new application, but the previous one lives on: its socket would go on
     * reacting to server events, and its sync and printer retry loops would print into this
     * test. Its socket is closed and the work its parts scheduled on the main looper is dropped.
     */
    private static synchronized void retirePreviousApp() {
        SytaRexApp app = SytaRexApp.get();
        if (lastApp != null && lastApp != app) {
            lastApp.getSocketManager().disconnect();
            for (Object part : new Object[]{lastApp, lastApp.getSocketManager(), lastApp.getPrinterManager()}) {
                try {
                    java.lang.reflect.Field f = part.getClass().getDeclaredField("mainHandler");
                    f.setAccessible(true);
                    ((android.os.Handler) f.get(part)).removeCallbacksAndMessages(null);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        lastApp = app;
    }

    /** A kitchen printer stand-in on its own port; its received files land in outDir. */
    public static Process startPrinter(int port, File outDir) {
        retirePreviousApp();
        Process p = start("stubs/printer/printer.js", String.valueOf(port), outDir.getAbsolutePath());
        waitForPort(port);
        return p;
    }

    public static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static Process start(String script, String... args) {
        try {
            String[] cmd = new String[args.length + 2];
            cmd[0] = "node";
            cmd[1] = script;
            System.arraycopy(args, 0, cmd, 2, args.length);
            File log = Files.createTempFile("stub", ".log").toFile();
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            return p;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void waitForPort(int port) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                sleep(100);
            }
        }
        throw new AssertionError("stand-in did not listen on " + port);
    }

    /**
     * Points the app at the server stand-in and the kitchen printer at this machine (a port where
     * nothing listens unless a test starts the printer stand-in there), then signs in through
     * ApiClient for the role, on the stand-in's seed state.
     */
    public static void signIn(String role) {
        SessionPrefs prefs = SytaRexApp.get().getPrefs();
        post(serverUrl() + "/__test/reset", "{}");
        prefs.setServerUrl(serverUrl());
        prefs.setNetworkPrinterIp("127.0.0.1");
        prefs.setNetworkPrinterPort(printerPort);
        prefs.setRole(role);
        AtomicReference<String> error = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        ApiClient.ApiCallback<Boolean> cb = new ApiClient.ApiCallback<Boolean>() {
            @Override public void onSuccess(Boolean result) { done.countDown(); }
            @Override public void onError(String e) { error.set(e); done.countDown(); }
        };
        ApiClient api = SytaRexApp.get().getApiClient();
        onMain(() -> {
            if ("admin".equals(role)) api.loginAdmin(ADMIN_PASSWORD, cb);
            else if ("kitchen".equals(role)) api.loginKitchen(KITCHEN_PASSWORD, cb);
            else api.loginStaff("staff", STAFF_PASSWORD, cb);
        });
        await(done);
        assertTrue("sign-in failed: " + error.get(), error.get() == null);
    }

    /** Signs in for the role and opens MainActivity as LoginActivity does. */
    public static MainActivity openMain(String role) {
        signIn(role);
        SytaRexApp.get().getSocketManager().connect();
        Intent intent = new Intent(SytaRexApp.get(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return (MainActivity) InstrumentationRegistry.getInstrumentation().startActivitySync(intent);
    }

    public static void onMain(Runnable r) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(r);
    }

    public static <T> T onMain(Supplier<T> s) {
        AtomicReference<T> out = new AtomicReference<>();
        onMain(() -> out.set(s.get()));
        return out.get();
    }

    /** Polls the condition on the main thread until it holds, or fails after 10 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        AtomicBoolean ok = new AtomicBoolean();
        while (System.currentTimeMillis() < end) {
            onMain(() -> ok.set(condition.getAsBoolean()));
            if (ok.get()) return;
            sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static void await(CountDownLatch latch) {
        try {
            assertTrue("timed out", latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Robolectric records the activity starts the app makes without launching them: this waits for
     * the app to start one of the given class and launches it as the system would.
     */
    public static <A extends Activity> A followStart(Class<A> type) {
        AtomicReference<Intent> started = new AtomicReference<>();
        waitUntil("start of " + type.getSimpleName(), () -> {
            Intent i = org.robolectric.Shadows.shadowOf(SytaRexApp.get()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) started.set(i);
            return started.get() != null;
        });
        return type.cast(InstrumentationRegistry.getInstrumentation().startActivitySync(started.get()));
    }

    /** A direct call to the server stand-in, as another device (a customer, a second POS) would make. */
    public static JSONObject post(String url, String json) {
        return call(new Request.Builder().url(url).post(RequestBody.create(json, MediaType.get("application/json"))).build());
    }

    public static JSONObject get(String url) {
        return call(new Request.Builder().url(url).get().build());
    }

    private static JSONObject call(Request req) {
        try (Response r = http.newCall(req).execute()) {
            String body = r.body() != null ? r.body().string() : "";
            return new JSONObject(body.startsWith("{") ? body : "{\"body\":" + JSONObject.quote(body) + "}");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
