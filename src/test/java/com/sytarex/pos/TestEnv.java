/*
 * A test harness for the Robolectric UI tests. It runs Node scripts under stubs/ as child
 * processes on free loopback ports, signs the app in against the server script through the app's
 * own ApiClient, and opens MainActivity. It also offers main-thread view helpers, polling waits,
 * toast and dialog checks, and direct HTTP calls to the server. Test code runs on its own thread
 * while the main looper runs on another, so every view access goes through onMain and every wait
 * polls through waitUntil. The server process is kept in static fields for the whole run; signIn
 * resets its state, and closeApp must run in each @After.
 */
package com.sytarex.pos;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.data.SessionPrefs;
import com.sytarex.pos.printer.PrinterManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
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
    /**
     * These must match the accounts the server script accepts, or signIn and otherPos fail.
     */
    public static final String STAFF_PASSWORD = "staff123", ADMIN_PASSWORD = "admin123", KITCHEN_PASSWORD = "kitchen123";

    /**
     * Set on first use by serverUrl under the class lock, so one process serves every test.
     */
    private static Process server;
    private static int serverPort;
    /** The kitchen printer port the app is pointed at; startPrinter(printerPort, dir) serves it. */
    public static final int printerPort = freePort();
    /**
     * Used only for the test's own direct calls; it is separate from the two ApiClient clients
     * that serverCallsEnded counts.
     */
    private static final OkHttpClient http = new OkHttpClient();

    private TestEnv() {}

    /** The server stand-in, started once for the whole run (signIn resets its state). */
    public static synchronized String serverUrl() {
        // synchronized keeps two threads from starting two servers, and waitForPort blocks until
        // the script accepts connections.
        if (server == null) {
            serverPort = freePort();
            server = start("stubs/server/server.js", String.valueOf(serverPort));
            waitForPort(serverPort);
        }
        return "http://127.0.0.1:" + serverPort;
    }

    /**
     * Ends the test's app, from each test class's @After, before Robolectric resets for the next
     * test. Its socket is closed and its kitchen print queue stopped; then, on the main thread once
     * none of its calls to the server is in flight and the kitchen results (which fall back to the
     * receipt printer) have run, its receipt print queue is stopped, the work its parts scheduled
     * there is dropped (its sync, print results and printer retry loops), its dialogs are
     * dismissed and its activities finished and taken through to destroyed. So no late answer
     * reaches a closed screen, and nothing of the app reaches the main looper or a window of the
     * next test.
     */
    public static void closeApp() {
        SytaRexApp app = SytaRexApp.get();
        PrinterManager printers = app.getPrinterManager();
        ApiClient api = app.getApiClient();
        // Disconnecting first stops socket events from queuing new main-thread work during the
        // rest of the shutdown.
        app.getSocketManager().disconnect();
        // The network printer queue is stopped before the wait, while the receipt printer queue it
        // falls back to stays alive until in-flight results have run.
        stopPrintQueue(printers.getNetworkPrinter());
        // This body runs on the main thread and returns false until both HTTP clients are idle, so
        // no server answer can post to a handler after the handler has been cleared. The usual
        // 10-second limit applies.
        waitUntil("server calls ended", () -> {
            if (!serverCallsEnded()) return false;
            stopPrintQueue(printers.getSunmiBridge());
            // Each part has a Handler field named mainHandler. Passing null to
            // removeCallbacksAndMessages drops every pending and delayed post at once.
            for (Object part : new Object[]{app, app.getSocketManager(), api, printers, printers.getNetworkPrinter(), printers.getSunmiBridge()}) {
                ReflectionHelpers.<Handler>getField(part, "mainHandler").removeCallbacksAndMessages(null);
            }
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
            // openActivities reads the lifecycle registry, which is why it is called here on the
            // main thread.
            for (Activity a : openActivities()) destroy(a);
            return true;
        });
        // Run again on the main thread to confirm that every stage except DESTROYED is now empty.
        assertTrue("activities left open", onMain(TestEnv::openActivities).isEmpty());
    }

    /** Finishes the activity and takes it through to destroyed, on the main thread. */
    public static void destroy(Activity a) {
        // finish alone only marks the activity as finishing. Closing the ActivityController, read
        // from the shadow's controller field, runs the remaining lifecycle through to destroyed.
        a.finish();
        ReflectionHelpers.<ActivityController<?>>getField(Shadows.shadowOf(a), "controller").close();
    }

    /** True when no call of the app's ApiClient to the server, with its silent sign-in, is in flight. */
    public static boolean serverCallsEnded() {
        // Both OkHttp clients of ApiClient are read by reflection. runningCallsCount counts calls
        // that are executing, synchronous or asynchronous, but not calls still waiting in the
        // queue.
        ApiClient api = SytaRexApp.get().getApiClient();
        return ReflectionHelpers.<OkHttpClient>getField(api, "client").dispatcher().runningCallsCount()
                + ReflectionHelpers.<OkHttpClient>getField(api, "clientWithoutAuth").dispatcher().runningCallsCount() == 0;
    }

    private static void stopPrintQueue(Object printer) {
        // shutdownNow interrupts the running job and drops queued ones. awaitTermination then
        // waits up to 10 seconds and fails the test if a job is still running.
        ExecutorService queue = ReflectionHelpers.getField(printer, "printQueue");
        queue.shutdownNow();
        try {
            assertTrue("print queue still busy", queue.awaitTermination(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts activities in every lifecycle stage except DESTROYED, so created, paused and stopped
     * activities count as open too.
     */
    private static List<Activity> openActivities() {
        List<Activity> open = new ArrayList<>();
        for (Stage stage : Stage.values()) {
            if (stage != Stage.DESTROYED) open.addAll(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage));
        }
        return open;
    }

    /** A kitchen printer stand-in on its own port; its received files land in outDir. */
    public static Process startPrinter(int port, File outDir) {
        // The arguments are the port followed by the output directory, and the method returns once
        // the port accepts connections.
        Process p = start("stubs/printer/printer.js", String.valueOf(port), outDir.getAbsolutePath());
        waitForPort(port);
        return p;
    }

    public static int freePort() {
        // Binding port 0 lets the operating system pick a free port, and the socket is closed at
        // once so the script can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static Process start(String script, String... args) {
        try {
            // Builds the command "node <script> <args...>", so node must be on the PATH.
            String[] cmd = new String[args.length + 2];
            cmd[0] = "node";
            cmd[1] = script;
            System.arraycopy(args, 0, cmd, 2, args.length);
            // Output and errors go together into a temp log file, so the child does not block on a
            // full pipe.
            File log = Files.createTempFile("stub", ".log").toFile();
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
            // The shutdown hook kills the process when the JVM exits, which also covers the
            // server, since nothing here destroys it otherwise.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            return p;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void waitForPort(int port) {
        // Tries to connect every 100 ms for up to 15 seconds. The first accepted connection is
        // closed at once and counts as ready.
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
        // The reset gives each test the seed state, and the prefs are written before the login
        // call below.
        post(serverUrl() + "/__test/reset", "{}");
        prefs.setServerUrl(serverUrl());
        prefs.setNetworkPrinterIp("127.0.0.1");
        prefs.setNetworkPrinterPort(printerPort);
        prefs.setRole(role);
        // The error is stored before the latch is counted down, so it is visible once await
        // returns; a null error means success.
        AtomicReference<String> error = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        ApiClient.ApiCallback<Boolean> cb = new ApiClient.ApiCallback<Boolean>() {
            @Override public void onSuccess(Boolean result) { done.countDown(); }
            @Override public void onError(String e) { error.set(e); done.countDown(); }
        };
        ApiClient api = SytaRexApp.get().getApiClient();
        // Any role other than admin or kitchen signs in as the user "staff".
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
        // connect returns without waiting for the socket, and openOnline in the tests waits for
        // it.
        SytaRexApp.get().getSocketManager().connect();
        // The flag is needed because the start comes from the application context;
        // startActivitySync returns the started activity.
        Intent intent = new Intent(SytaRexApp.get(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return (MainActivity) InstrumentationRegistry.getInstrumentation().startActivitySync(intent);
    }

    public static void onMain(Runnable r) {
        // Blocks the test thread until r has run on the main looper's thread.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(r);
    }

    public static <T> T onMain(Supplier<T> s) {
        // The AtomicReference carries the result from the main thread back to the caller, and it
        // is read after runOnMainSync returns.
        AtomicReference<T> out = new AtomicReference<>();
        onMain(() -> out.set(s.get()));
        return out.get();
    }

    /** Polls the condition on the main thread until it holds, or fails after 10 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // Each check runs on the main thread so the condition can read views. Between checks the
        // test thread sleeps 50 ms, giving about 200 polls in 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        AtomicBoolean ok = new AtomicBoolean();
        while (System.currentTimeMillis() < end) {
            onMain(() -> ok.set(condition.getAsBoolean()));
            if (ok.get()) return;
            sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Forgets the toasts shown so far: the next awaitToast counts only those shown after this. */
    public static void forgetToasts() {
        // ShadowToast.reset clears the recorded toasts, and it runs on the main thread.
        onMain(ShadowToast::reset);
    }

    /** Waits for a toast, shown since forgetToasts(), of exactly this text. */
    public static void awaitToast(String text) {
        awaitToast(text, text::equals);
    }

    /**
     * Waits for a toast, shown since forgetToasts(), whose text passes the check, wherever it
     * stands among them: one shown later (a kitchen print failing meanwhile) does not hide it.
     */
    public static void awaitToast(String what, Predicate<String> check) {
        try {
            // anyMatch runs over every recorded toast, not only the latest one.
            waitUntil("toast " + what, () -> toasts().stream().anyMatch(check));
        } catch (AssertionError e) {
            // Rethrown with the texts of the toasts that were shown, so a timeout reports what did
            // appear.
            throw new AssertionError(e.getMessage() + ", toasts shown: " + onMain(TestEnv::toasts));
        }
    }

    private static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast t : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The text is read by reflection from the toast shadow's text field.
            texts.add(ReflectionHelpers.getField(Shadows.shadowOf(t), "text"));
        }
        return texts;
    }

    public static void await(CountDownLatch latch) {
        try {
            // Waits at most 10 seconds; a timeout fails with "timed out", and an interrupt becomes
            // a RuntimeException.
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
        // getNextStartedActivity removes one recorded intent per poll, so starts of other classes
        // seen while waiting are dropped.
        waitUntil("start of " + type.getSimpleName(), () -> {
            Intent i = org.robolectric.Shadows.shadowOf(SytaRexApp.get()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) started.set(i);
            return started.get() != null;
        });
        // Launches the recorded intent and returns the new activity cast to the type.
        return type.cast(InstrumentationRegistry.getInstrumentation().startActivitySync(started.get()));
    }

    /** The stand-in's whole state (serverUrl() alone doesn't reset it). */
    public static JSONObject state() {
        // Each call fetches the state afresh over HTTP.
        return get(serverUrl() + "/__test/state");
    }

    /** A list of the stand-in's state. */
    public static JSONArray state(String list) {
        return state().optJSONArray(list);
    }

    /** A call to the server stand-in from a second POS signed in as admin; it must succeed. */
    public static JSONObject otherPos(String method, String path, String json) {
        // Signs in again on every call through the admin login route and sends the returned token
        // as a Bearer header.
        String token = post(serverUrl() + "/api/auth/admin", "{\"password\":\"" + ADMIN_PASSWORD + "\"}").optString("token");
        // A null json sends no body, which OkHttp requires for GET.
        RequestBody body = json == null ? null : RequestBody.create(json, MediaType.get("application/json"));
        Request req = new Request.Builder().url(serverUrl() + path).method(method, body).header("Authorization", "Bearer " + token).build();
        try (Response r = http.newCall(req).execute()) {
            // The body is parsed before the status is checked, so a reply that is not JSON ends as
            // a RuntimeException rather than the assertion.
            JSONObject out = new JSONObject(r.body().string());
            assertTrue(path + ": " + out, r.isSuccessful());
            return out;
        } catch (IOException | org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** Clicks the tab whose label starts with the text and returns its screen's view. */
    public static View openTab(MainActivity main, String label, String tag) {
        // Unlike TablesAndOrderTest.tab, this clicks every tab whose label starts with the text
        // and raises nothing when none matches. The screen's view is then found by fragment tag.
        return onMain(() -> {
            ViewGroup bar = main.findViewById(R.id.mainTabLayout);
            for (int i = 0; i < bar.getChildCount(); i++) {
                Button b = (Button) bar.getChildAt(i);
                if (b.getText().toString().startsWith(label)) b.performClick();
            }
            return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
        });
    }

    public static void click(View root, int id) {
        onMain(() -> root.findViewById(id).performClick());
    }

    public static void type(View root, int id, String text) {
        onMain(() -> ((EditText) root.findViewById(id)).setText(text));
    }

    public static String text(View root, int id) {
        return onMain(() -> ((TextView) root.findViewById(id)).getText().toString());
    }

    public static int rows(View root, int rvId) {
        // Counts every adapter item, including items that are not laid out.
        return onMain(() -> ((RecyclerView) root.findViewById(rvId)).getAdapter().getItemCount());
    }

    /** The laid-out row whose text view starts with the prefix, or null. */
    public static View row(View root, int rvId, int textId, String prefix) {
        // Only laid-out children are searched, by prefix match on the view with textId.
        return onMain(() -> {
            RecyclerView rv = root.findViewById(rvId);
            for (int i = 0; i < rv.getChildCount(); i++) {
                TextView t = rv.getChildAt(i).findViewById(textId);
                if (t != null && t.getText().toString().startsWith(prefix)) return rv.getChildAt(i);
            }
            return null;
        });
    }

    public static View awaitRow(View root, int rvId, int textId, String prefix) {
        // The returned row comes from a fresh lookup made after the wait.
        waitUntil("row " + prefix, () -> row(root, rvId, textId, prefix) != null);
        return row(root, rvId, textId, prefix);
    }

    /** Waits for a dialog of the type to show and returns it. */
    public static <D extends Dialog> D latest(Class<D> type) {
        // Holds only when the most recent dialog is of the type and still showing, so an older
        // dialog of that type does not count.
        waitUntil(type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** Waits for a confirmation (an alert with a positive button) and accepts it. */
    public static void confirmAlert() {
        waitUntil("confirmation", () -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            // button1 is the platform id of an alert's positive button.
            return d != null && d.isShowing() && d.findViewById(android.R.id.button1) != null;
        });
        // The latest dialog is looked up again here, after the wait has passed.
        onMain(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick());
    }

    /** A direct call to the server stand-in, as another device (a customer, a second POS) would make. */
    public static JSONObject post(String url, String json) {
        // Sends JSON without any Authorization header.
        return call(new Request.Builder().url(url).post(RequestBody.create(json, MediaType.get("application/json"))).build());
    }

    public static JSONObject get(String url) {
        return call(new Request.Builder().url(url).get().build());
    }

    private static JSONObject call(Request req) {
        try (Response r = http.newCall(req).execute()) {
            // A body that does not start with "{" is wrapped as {"body": text}, so callers always
            // get a JSONObject; for example, OK becomes {"body":"OK"}. The status code is not
            // checked here.
            String body = r.body() != null ? r.body().string() : "";
            return new JSONObject(body.startsWith("{") ? body : "{\"body\":" + JSONObject.quote(body) + "}");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
