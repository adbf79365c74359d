/*
 * Wraps the POS server's HTTP API for the Android app: each public method builds a JSON request,
 * sends it asynchronously with OkHttp and hands the parsed result or an error string to an
 * ApiCallback on the main thread. Every request goes through newRequestBuilder, which reads the
 * server URL, branch slug and token from SessionPrefs at call time, so a new login takes effect on
 * the next call. Logins store the role, password and token in those prefs. When a later call gets
 * HTTP 401, the client's authenticator replays that stored login through performSilentLoginSync
 * and resends the request with the fresh token. When that cannot succeed, handleUnauthorized
 * clears the saved auth and notifies the SessionExpiryListener.
 */
package com.sytarex.pos.data;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sytarex.pos.model.AppVersionInfo;
import com.sytarex.pos.model.BillHistoryItem;
import com.sytarex.pos.model.Category;
import com.sytarex.pos.model.MenuItem;
import com.sytarex.pos.model.Order;
import com.sytarex.pos.model.OrderItem;
import com.sytarex.pos.model.PaymentItem;
import com.sytarex.pos.model.PosAttendanceRosterResponse;
import com.sytarex.pos.model.PosAttendanceToggleResponse;
import com.sytarex.pos.model.ShiftClosing;
import com.sytarex.pos.model.ShiftClosingPreview;
import com.sytarex.pos.model.ShiftOpening;
import com.sytarex.pos.model.Table;
import com.sytarex.pos.model.TableDetailResponse;
import com.sytarex.pos.model.TodayReport;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance holds two OkHttp clients, a Gson and a main-thread Handler. Its only mutable state
 * of its own is the session-expiry listener; login state lives in the shared SessionPrefs. Network
 * callbacks run on OkHttp's worker threads, so results are re-posted to the main looper before a
 * caller sees them.
 */
public class ApiClient {

    /**
     * Result sink for the asynchronous calls; the methods here invoke it through runOnMain, so
     * implementations run on the main thread. Depending on the method, error strings are the
     * server's "error" field, a fixed message, an exception message (which can be null) or "HTTP "
     * plus the status code.
     */
    public interface ApiCallback<T> {
        void onSuccess(T result);
        void onError(String error);
    }

    /**
     * Told once the stored session has been cleared, either because re-authentication failed or
     * because a 401 reached a method that checks for it; invoked on the main thread.
     */
    public interface SessionExpiryListener {
        void onSessionExpired();
    }

    /**
     * Read from OkHttp worker threads and from the main thread without synchronization. While it
     * is null, auth is still cleared on expiry but nobody is notified.
     */
    private SessionExpiryListener sessionExpiryListener;

    /**
     * Pass null to stop notifications; a notification that is already posted reads the field again
     * before calling it.
     */
    public void setSessionExpiryListener(SessionExpiryListener l) {
        this.sessionExpiryListener = l;
    }

    /**
     * Clears the saved auth first, synchronously on the calling thread, so any request built
     * afterwards carries no token; only the notification is posted to the main thread. Called from
     * the authenticator and from methods that inspect a 401 themselves.
     */
    private void handleUnauthorized() {
        prefs.clearAuth();
        if (sessionExpiryListener != null) {
            runOnMain(() -> {
                // Checked again inside the posted task because the listener may be replaced or set
                // to null between posting and running.
                if (sessionExpiryListener != null) {
                    sessionExpiryListener.onSessionExpired();
                }
            });
        }
    }

    /**
     * Counts this response plus every earlier one linked by priorResponse. The first 401 gives 1.
     * If the request resent by the authenticator also gets 401, the new response's prior is the
     * first one, giving 2, and a third 401 gives 3. Redirect hops in the chain also count.
     */
    private int responseCount(Response response) {
        int count = 1;
        while ((response = response.priorResponse()) != null) {
            count++;
        }
        return count;
    }

    /**
     * Gson target for the menu endpoints: a JSON object whose "categories" and "items" arrays map
     * onto these fields. A key that is absent leaves its list null.
     */
    public static class MenuResult {
        public List<Category> categories;
        public List<MenuItem> items;
    }

    /**
     * Content type for the JSON bodies sent here, UTF-8 encoded.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Shared with the rest of the app. Holds the server URL, branch slug, role, token and per-role
     * passwords, which this class reads on every request and writes on login.
     */
    private final SessionPrefs prefs;
    /**
     * Used only by performSilentLoginSync, so a refused background login comes back as a plain
     * response instead of re-entering the authenticator that called it.
     */
    private final OkHttpClient clientWithoutAuth;
    /**
     * Used for every other request, login calls included; its authenticator handles 401 replies.
     */
    private final OkHttpClient client;
    /**
     * Built by GsonHelper and used for every response-to-model mapping in this class.
     */
    private final Gson gson;
    /**
     * Bound to the main looper; runOnMain posts through it.
     */
    private final Handler mainHandler;

    /**
     * Re-runs the login for the role stored in prefs, using the password saved at the last
     * interactive login, and blocks until the server answers. Returns the new token after saving
     * it. Returns null when there is no saved password, when the server refuses, or when no token
     * can be found in the reply. A network IOException is thrown to the caller. Synchronized on
     * this instance, so concurrent 401s on several calls log in one after another, each making its
     * own request.
     */
    public synchronized String performSilentLoginSync() throws IOException {
        String role = prefs.getRole();
        String password;
        String endpoint;
        JSONObject body = new JSONObject();

        try {
            // Role matching ignores case; a null or unrecognised role falls through to the staff
            // login.
            if ("admin".equalsIgnoreCase(role)) {
                password = prefs.getAdminPassword();
                endpoint = "/api/auth/admin";
            } else if ("kitchen".equalsIgnoreCase(role)) {
                password = prefs.getKitchenPassword();
                endpoint = "/api/auth/kitchen";
            } else {
                password = prefs.getStaffPassword();
                endpoint = "/api/auth/staff";
                // Only the staff endpoint takes a username; it is the one saved by loginStaff.
                body.put("username", prefs.getStaffUsername());
            }

            // No request is made when nothing is saved for this role, so a device that never
            // logged in gets null at once.
            if (password == null || password.trim().isEmpty()) {
                return null;
            }

            body.put("password", password);

            // The branch slug goes in the body, as in the interactive logins. newRequestBuilder is
            // not used, so this request carries no branch header and no old token.
            String branch = prefs.getBranchSlug();
            if (branch != null && !branch.trim().isEmpty()) {
                body.put("branch", branch.trim());
            }

            String serverUrl = prefs.getServerUrl();
            String url = serverUrl + endpoint;

            RequestBody requestBody = RequestBody.create(JSON, body.toString());
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", "SytaRex-POS/1.0 (Android)")
                    .addHeader("Origin", serverUrl)
                    .post(requestBody);

            // try-with-resources closes the response on every path. A non-2xx reply falls out of
            // the block and ends in the null return.
            try (Response response = clientWithoutAuth.newCall(builder.build()).execute()) {
                if (response.isSuccessful()) {
                    String token = null;
                    if (response.body() != null) {
                        JSONObject json = new JSONObject(response.body().string());
                        // A token field in the JSON body takes precedence, but an empty string
                        // there still falls through to the cookie search below. A body that is not
                        // JSON throws, and the generic catch turns that into a null result.
                        if (json.has("token")) {
                            token = json.optString("token");
                        }
                    }

                    // Without a body token, each Set-Cookie header is scanned for the first of the
                    // four accepted cookie names; parseAndSaveAuth repeats the same search.
                    if (token == null || token.isEmpty()) {
                        for (String cookieHeader : response.headers("Set-Cookie")) {
                            // Splitting on semicolons separates the name=value pair from the
                            // attributes. For example "sytarex_staff_token=abc; Path=/; HttpOnly"
                            // yields "sytarex_staff_token=abc", " Path=/" and " HttpOnly", and
                            // only the first, once trimmed, matches a prefix.
                            String[] parts = cookieHeader.split(";");
                            for (String part : parts) {
                                String trimmed = part.trim();
                                if (trimmed.startsWith("sytarex_token=") ||
                                    trimmed.startsWith("sytarex_staff_token=") ||
                                    trimmed.startsWith("sytarex_admin_token=") ||
                                    trimmed.startsWith("sytarex_kitchen_token=")) {
                                    // Everything after the first equals sign is the value, so a
                                    // value that itself contains '=' keeps it: "sytarex_token=a=b"
                                    // gives "a=b".
                                    int equalsIndex = trimmed.indexOf('=');
                                    if (equalsIndex != -1) {
                                        token = trimmed.substring(equalsIndex + 1).trim();
                                        break;
                                    }
                                }
                            }
                            // Stops at the first header that yields a non-empty token. An empty
                            // value such as "sytarex_token=" ends the inner loop, and the scan
                            // moves on to the next header.
                            if (token != null && !token.isEmpty()) {
                                break;
                            }
                        }
                    }

                    // Saving here means the retried request and every later newRequestBuilder call
                    // pick up the new token.
                    if (token != null && !token.isEmpty()) {
                        prefs.setToken(token);
                        return token;
                    }
                }
            }
        } catch (IOException e) {
            // A network failure is not a refused sign-in: the caller keeps the session.
            throw e;
        } catch (Exception ignored) {}
        // Reached on refusal, on a missing token or on any non-IO exception such as malformed
        // JSON. Nothing is cleared here; callers decide what a null means.
        return null;
    }

    /**
     * Both clients use the same 10-second connect timeout and 15-second read and write timeouts;
     * only the second has the authenticator.
     */
    public ApiClient(SessionPrefs prefs) {
        this.prefs = prefs;

        // 1. Client dùng cho các yêu cầu Login (người dùng chưa có token)
        this.clientWithoutAuth = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();

        // 2. Client dùng cho các yêu cầu có xác thực
        this.client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .authenticator(new okhttp3.Authenticator() {
                    @Override
                    public okhttp3.Request authenticate(okhttp3.Route route, okhttp3.Response response) throws java.io.IOException {
                        // Using the count from responseCount, the third consecutive 401 for one
                        // call stops the retries. A request is therefore resent at most twice
                        // before the session is cleared.
                        if (responseCount(response) >= 3) {
                            handleUnauthorized();
                            return null; // Trả về null
                        }

                        // A 401 from a login endpoint means the password just typed was refused.
                        // Returning null without clearing auth lets the login callback report the
                        // error, and the stored password is not replayed over the new attempt.
                        String path = response.request().url().encodedPath();
                        if (path.startsWith("/api/auth/staff") || path.startsWith("/api/auth/admin") || path.startsWith("/api/auth/kitchen")) {
                            return null;
                        }

                        // OkHttp calls the authenticator synchronously on the thread running the
                        // call, so this blocking login holds that thread. An IOException thrown
                        // here propagates out of authenticate, so the original call fails with a
                        // network error and the session is kept.
                        String newToken = performSilentLoginSync();
                        if (newToken != null && !newToken.isEmpty()) {
                            // header() replaces the Cookie and Authorization values copied from
                            // the failed request, which newRequestBuilder had added with
                            // addHeader. The same token is sent under all four cookie names and as
                            // a Bearer token.
                            return response.request().newBuilder()
                                    .header("Cookie", "sytarex_token=" + newToken + "; sytarex_admin_token=" + newToken + "; sytarex_staff_token=" + newToken + "; sytarex_kitchen_token=" + newToken)
                                    .header("Authorization", "Bearer " + newToken)
                                    .build();
                        } else {
                            // A null token means the stored credentials no longer work, so the
                            // session is cleared and the 401 goes on to the caller's callback.
                            handleUnauthorized();
                            return null; // Trả về null
                        }
                    }
                })
                .build();
        
        this.gson = GsonHelper.create();
        // Fixed to the main looper so that results reach UI code on the main thread, whichever
        // thread finished the call.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Posts rather than runs, so even a task posted from the main thread runs later, after the
     * current message.
     */
    private void runOnMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Resolves the path against the current server URL and adds the identifying, branch and auth
     * headers; callers add the method and body. Values are read from prefs each time, so changing
     * the server or logging in again needs no new ApiClient.
     */
    private Request.Builder newRequestBuilder(String path) {
        String serverUrl = prefs.getServerUrl();
        String url;
        // Paths with or without a leading slash give the same URL: "api/menu" and "/api/menu" both
        // become serverUrl + "/api/menu".
        if (path.startsWith("/")) {
            url = serverUrl + path;
        } else {
            url = serverUrl + "/" + path;
        }

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", "SytaRex-POS/1.0 (Android)")
                .addHeader("Origin", serverUrl);

        // Here the branch goes in a header, unlike in the login bodies; a blank slug sends no
        // header at all.
        String branch = prefs.getBranchSlug();
        if (branch != null && !branch.trim().isEmpty()) {
            requestBuilder.addHeader("X-SytaRex-Branch", branch.trim());
        }

        // Without a saved token the request goes out with no auth headers; a 401 then reaches the
        // authenticator, which tries a silent login.
        String token = prefs.getToken();
        if (token != null && !token.isEmpty()) {
            requestBuilder.addHeader("Cookie", "sytarex_token=" + token + "; sytarex_admin_token=" + token + "; sytarex_staff_token=" + token + "; sytarex_kitchen_token=" + token);
            requestBuilder.addHeader("Authorization", "Bearer " + token);
        }
        return requestBuilder;
    }

    // ===== AUTH =====

    public void loginStaff(String username, final String pwd, final ApiCallback<Boolean> callback) {
        try {
            JSONObject json = new JSONObject();
            // A blank or null username is sent as "staff", and that same value is saved after
            // success.
            json.put("username", (username != null && !username.trim().isEmpty()) ? username.trim() : "staff");
            json.put("password", pwd);

            String branch = prefs.getBranchSlug();
            if (branch != null && !branch.trim().isEmpty()) {
                json.put("branch", branch.trim());
            }

            RequestBody body = RequestBody.create(JSON, json.toString());
            Request request = newRequestBuilder("/api/auth/staff").post(body).build();

            // Sent with the authenticating client, but the authenticator ignores 401s from the
            // auth paths, so a rejected password reaches the else branch below.
            client.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    runOnMain(() -> callback.onError(e.getMessage()));
                }
                @Override public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // Saves the token, branch, role and password before the callback fires, so
                        // the caller's first request after onSuccess already carries the new
                        // token.
                        parseAndSaveAuth(response, "staff", pwd);
                        // Saved from the JSON just sent, meaning the trimmed or defaulted
                        // username, which performSilentLoginSync later reuses.
                        prefs.setStaffUsername(json.optString("username"));
                        runOnMain(() -> callback.onSuccess(true));
                    } else {
                        // extractErrorMessage only peeks at the body. It falls back to a fixed
                        // message that includes the HTTP status.
                        String error = extractErrorMessage(response, "Sai mật khẩu nhân viên (HTTP " + response.code() + ")");
                        runOnMain(() -> callback.onError(error));
                    }
                    // Closed here because both helpers peek at the body instead of consuming it.
                    response.close();
                }
            });
        } catch (Exception e) {
            // Failures while building the JSON are reported through the same callback on the main
            // thread.
            runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * Same flow as loginStaff without a username; the role string decides which password slot is
     * saved.
     */
    public void loginAdmin(String pwd, ApiCallback<Boolean> callback) {
        loginRole("/api/auth/admin", "admin", pwd, callback);
    }

    public void loginKitchen(String pwd, ApiCallback<Boolean> callback) {
        loginRole("/api/auth/kitchen", "kitchen", pwd, callback);
    }

    // ===== STAFF ORDERS =====

    public void getPendingOrders(final ApiCallback<List<Order>> callback) {
        // Expects a JSON array of orders. A non-2xx status reports only the code, and the server's
        // message is dropped.
        Request req = newRequestBuilder("/api/staff/orders").get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    // An anonymous TypeToken subclass keeps the List<Order> generic type for Gson,
                    // which a plain List.class would lose.
                    Type type = new TypeToken<List<Order>>(){}.getType();
                    List<Order> orders = gson.fromJson(response.body().string(), type);
                    runOnMain(() -> callback.onSuccess(orders));
                } else {
                    // Only the status code is reported; the error body is not read.
                    runOnMain(() -> callback.onError("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * The order id is placed in the path, and the body is an empty JSON object.
     */
    public void confirmOrder(int orderId, ApiCallback<Boolean> callback) {
        RequestBody body = RequestBody.create(JSON, "{}");
        Request req = newRequestBuilder("/api/staff/orders/" + orderId + "/confirm").post(body).build();
        executeSimplePutOrPost(req, callback);
    }

    public void getRecentConfirmedOrders(ApiCallback<List<Order>> callback) {
        // Same parsing as getPendingOrders, against the recently confirmed list.
        Request req = newRequestBuilder("/api/staff/recent-confirmed-orders").get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    Type type = new TypeToken<List<Order>>(){}.getType();
                    List<Order> list = gson.fromJson(response.body().string(), type);
                    runOnMain(() -> callback.onSuccess(list));
                } else {
                    runOnMain(() -> callback.onError("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * A null reason is replaced by a fixed default text rather than left out.
     */
    public void rejectOrder(int orderId, String reason, ApiCallback<Boolean> callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("reason", reason != null ? reason : "Từ chối");
            RequestBody body = RequestBody.create(JSON, json.toString());
            Request req = newRequestBuilder("/api/staff/orders/" + orderId + "/reject").post(body).build();
            executeSimplePutOrPost(req, callback);
        } catch (Exception e) {
            runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * Replaces the item list of a pending order with a PUT; confirm_now is sent as given alongside
     * it. On success the reply is parsed as the updated Order.
     */
    public void updatePendingOrder(int orderId, List<OrderItem> items, String note, boolean confirmNow, final ApiCallback<Order> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("note", note != null ? note : "");
            payload.put("confirm_now", confirmNow);

            JSONArray itemsArray = new JSONArray();
            if (items != null) {
                for (OrderItem item : items) {
                    JSONObject itemObj = new JSONObject();
                    // When menuItemId is 0 the item's own id is used instead: menuItemId 0 and id
                    // 42 sends 42. The chosen value goes under both "id" and "menu_item_id".
                    int menuItemId = item.menuItemId != 0 ? item.menuItemId : item.id;
                    itemObj.put("id", menuItemId);
                    itemObj.put("menu_item_id", menuItemId);
                    itemObj.put("name", item.name != null ? item.name : "");
                    itemObj.put("price", item.price);
                    itemObj.put("quantity", item.quantity);
                    itemObj.put("variant", item.variant != null ? item.variant : "");
                    // JSONObject.NULL keeps the option keys present as JSON null, unlike
                    // createStaffOrder, which leaves them out.
                    itemObj.put("option_id", item.optionId != null ? item.optionId : JSONObject.NULL);
                    itemObj.put("option_name", item.optionName != null ? item.optionName : JSONObject.NULL);
                    itemObj.put("note", item.note != null ? item.note : "");
                    itemsArray.put(itemObj);
                }
            }
            payload.put("items", itemsArray);

            RequestBody body = RequestBody.create(JSON, payload.toString());
            // PUT on the order's update path; the order id is never part of the body.
            Request req = newRequestBuilder("/api/staff/orders/" + orderId + "/update").put(body).build();

            client.newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    runOnMain(() -> callback.onError(e.getMessage()));
                }
                @Override public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful() && response.body() != null) {
                        String respBody = response.body().string();
                        Order updatedOrder = gson.fromJson(respBody, Order.class);
                        runOnMain(() -> callback.onSuccess(updatedOrder));
                    } else {
                        // Prefers the server's "error" text. If the body is missing or not JSON,
                        // the status code message stays.
                        String errorMsg = "HTTP " + response.code();
                        try {
                            if (response.body() != null) {
                                String errBody = response.body().string();
                                JSONObject errJson = new JSONObject(errBody);
                                if (errJson.has("error")) {
                                    errorMsg = errJson.getString("error");
                                }
                            }
                        } catch (Exception ignored) {}
                        final String finalError = errorMsg;
                        runOnMain(() -> callback.onError(finalError));
                    }
                }
            });
        } catch (Exception e) {
            runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * Orders holding ready items, parsed the same way as the pending list.
     */
    public void getReadyItems(final ApiCallback<List<Order>> callback) {
        Request req = newRequestBuilder("/api/staff/ready-items").get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    Type type = new TypeToken<List<Order>>(){}.getType();
                    List<Order> list = gson.fromJson(response.body().string(), type);
                    runOnMain(() -> callback.onSuccess(list));
                } else {
                    runOnMain(() -> callback.onError("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Marks one item by id rather than a whole order; the outcome is only success or the status
     * code.
     */
    public void markItemServed(int itemId, ApiCallback<Boolean> callback) {
        RequestBody body = RequestBody.create(JSON, "{}");
        Request req = newRequestBuilder("/api/staff/items/" + itemId + "/served").put(body).build();
        executeSimplePutOrPost(req, callback);
    }

    /**
     * Bar items come back in the same List<Order> shape as the other staff lists.
     */
    public void getBarItems(final ApiCallback<List<Order>> callback) {
        Request req = newRequestBuilder("/api/staff/bar-items").get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    Type type = new TypeToken<List<Order>>(){}.getType();
                    List<Order> list = gson.fromJson(response.body().string(), type);
                    runOnMain(() -> callback.onSuccess(list));
                } else {
                    runOnMain(() -> callback.onError("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Marks a single bar entry by id.
     */
    public void markBarItemServed(int id, ApiCallback<Boolean> callback) {
        RequestBody body = RequestBody.create(JSON, "{}");
        Request req = newRequestBuilder("/api/staff/bar-items/" + id + "/served").put(body).build();
        executeSimplePutOrPost(req, callback);
    }

    /**
     * Marks every bar entry of one order through the order-scoped path.
     */
    public void markOrderBarServed(int orderId, ApiCallback<Boolean> callback) {
        RequestBody body = RequestBody.create(JSON, "{}");
        Request req = newRequestBuilder("/api/staff/bar-items/order/" + orderId + "/served").put(body).build();
        executeSimplePutOrPost(req, callback);
    }

    /**
     * Creates a new order for a table as staff. Unlike updatePendingOrder, optional item fields
     * are sent only when they hold a value, and the reply may be wrapped.
     */
    public void createStaffOrder(int tableNumber, String sessionId, List<OrderItem> items, String note, boolean isTakeaway, final ApiCallback<Order> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("table_number", tableNumber);
            // A null or blank session id leaves the key out entirely; a present one is trimmed.
            if (sessionId != null && !sessionId.trim().isEmpty()) {
                payload.put("session_id", sessionId.trim());
            }
            payload.put("note", note != null ? note : "");
            payload.put("is_takeaway", isTakeaway);

            JSONArray itemsArray = new JSONArray();
            if (items != null) {
                for (OrderItem item : items) {
                    JSONObject itemObj = new JSONObject();
                    itemObj.put("menu_item_id", item.menuItemId);
                    itemObj.put("quantity", item.quantity);
                    // option_id is sent only when positive, and variant and note only when
                    // non-blank, trimmed. An item with optionId 0, variant " " and note null sends
                    // just menu_item_id and quantity.
                    if (item.optionId != null && item.optionId > 0) {
                        itemObj.put("option_id", item.optionId);
                    }
                    if (item.variant != null && !item.variant.trim().isEmpty()) {
                        itemObj.put("variant", item.variant.trim());
                    }
                    if (item.note != null && !item.note.trim().isEmpty()) {
                        itemObj.put("note", item.note.trim());
                    }
                    itemsArray.put(itemObj);
                }
            }
            payload.put("items", itemsArray);

            RequestBody body = RequestBody.create(JSON, payload.toString());
            Request req = newRequestBuilder("/api/staff/orders").post(body).build();

            client.newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    runOnMain(() -> callback.onError(e.getMessage()));
                }
                @Override public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful() && response.body() != null) {
                        try {
                            String respBody = response.body().string();
                            JSONObject rootJson = new JSONObject(respBody);
                            // The reply may hold the order under "order" or be the order itself;
                            // both forms are handled.
                            JSONObject orderJson = rootJson.optJSONObject("order");

                            // A numeric is_takeaway is rewritten as a boolean before Gson sees it,
                            // so 1 becomes true and 0 becomes false; any non-zero number counts as
                            // true.
                            if (orderJson != null && orderJson.has("is_takeaway")) {
                                Object val = orderJson.opt("is_takeaway");
                                if (val instanceof Number) {
                                    orderJson.put("is_takeaway", ((Number) val).intValue() != 0);
                                }
                            }

                            Order order;
                            if (orderJson != null) {
                                order = gson.fromJson(orderJson.toString(), Order.class);
                            } else {
                                order = gson.fromJson(respBody, Order.class);
                            }
                            runOnMain(() -> callback.onSuccess(order));
                        } catch (Exception e) {
                            // Covers malformed JSON from either parser, reported with a fixed
                            // prefix.
                            runOnMain(() -> callback.onError("Lỗi đọc dữ liệu: " + e.getMessage()));
                        }
                    } else {
                        runOnMain(() -> callback.onError("HTTP " + response.code()));
                    }
                }
            });
        } catch (Exception e) {
            runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * Convenience form with no session id, which leaves session_id out of the payload.
     */
    public void createStaffOrder(int tableNumber, List<OrderItem> items, String note, boolean isTakeaway, final ApiCallback<Order> callback) {
        createStaffOrder(tableNumber, null, items, note, isTakeaway, callback);
    }

    /**
     * Empty POST on the table's provisional-print path; the result is only success or the status
     * code.
     */
    public void provisionalPrint(int tableId, ApiCallback<Boolean> callback) {
        RequestBody body = RequestBody.create(JSON, "{}");
        Request req = newRequestBuilder("/api/tables/" + tableId + "/provisional-print").post(body).build();
        executeSimplePutOrPost(req, callback);
    }

    // ===== CÁC HÀM TIỆN ÍCH =====

    private void parseAndSaveAuth(Response response, String role, String pwd) {
        // Pulls the token and branch from a successful login reply and saves them together with
        // the role and typed password, which performSilentLoginSync later needs.
        String token = null;
        try {
            if (response.body() != null) {
                // peekBody reads up to 65536 bytes without consuming the body. A longer reply is
                // cut off, fails to parse, and leaves only the cookie search.
                String bodyText = response.peekBody(65536).string();
                JSONObject json = new JSONObject(bodyText);
                if (json.has("token")) {
                    token = json.optString("token");
                }
                // A non-blank branch in the reply overwrites the saved slug, so later requests use
                // the branch the server returned.
                if (json.has("branch")) {
                    String branch = json.optString("branch");
                    if (branch != null && !branch.trim().isEmpty()) {
                        prefs.setBranchSlug(branch.trim());
                    }
                }
            }
        } catch (Exception ignored) {}

        // Same Set-Cookie scan as performSilentLoginSync: the first non-empty value of any of the
        // four cookie names wins.
        if (token == null || token.isEmpty()) {
            for (String cookieHeader : response.headers("Set-Cookie")) {
                String[] parts = cookieHeader.split(";");
                for (String part : parts) {
                    String trimmed = part.trim();
                    if (trimmed.startsWith("sytarex_token=") ||
                        trimmed.startsWith("sytarex_staff_token=") ||
                        trimmed.startsWith("sytarex_admin_token=") ||
                        trimmed.startsWith("sytarex_kitchen_token=")) {
                        int equalsIndex = trimmed.indexOf('=');
                        if (equalsIndex != -1) {
                            token = trimmed.substring(equalsIndex + 1).trim();
                            break;
                        }
                    }
                }
                if (token != null && !token.isEmpty()) {
                    break;
                }
            }
        }

        if (token != null && !token.isEmpty()) {
            prefs.setToken(token);
        }
        // Role and password are saved even when no token was found. In that case the old token
        // stays in prefs, and the next 401 triggers a silent login with these values.
        prefs.setRole(role);
        if ("admin".equals(role)) {
            prefs.setAdminPassword(pwd);
        } else if ("kitchen".equals(role)) {
            prefs.setKitchenPassword(pwd);
        } else {
            prefs.setStaffPassword(pwd);
        }
    }

    /**
     * Shared login for the admin and kitchen roles: POSTs the password (and the branch, if set) to
     * path, then saves state through parseAndSaveAuth under role.
     */
    private void loginRole(String path, final String role, final String pwd, final ApiCallback<Boolean> callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("password", pwd);
            String branch = prefs.getBranchSlug();
            if (branch != null && !branch.trim().isEmpty()) {
                json.put("branch", branch.trim());
            }

            RequestBody body = RequestBody.create(JSON, json.toString());
            Request request = newRequestBuilder(path).post(body).build();

            client.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    runOnMain(() -> callback.onError(e.getMessage()));
                }
                @Override public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        parseAndSaveAuth(response, role, pwd);
                        runOnMain(() -> callback.onSuccess(true));
                    } else {
                        String error = extractErrorMessage(response, "Sai mật khẩu (HTTP " + response.code() + ")");
                        runOnMain(() -> callback.onError(error));
                    }
                    response.close();
                }
            });
        } catch (Exception e) {
            runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    public void getTodayReport(final ApiCallback<TodayReport> callback) {
        // The report period is fixed to "day" in the query string.
        Request req = newRequestBuilder("/api/reports?period=day").get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    TodayReport report = gson.fromJson(response.body().string(), TodayReport.class);
                    runOnMain(() -> callback.onSuccess(report));
                } else {
                    runOnMain(() -> callback.onError("HTTP " + response.code()));
                }
            }
        });
    }

    public void getTablesStatus(final ApiCallback<List<Table>> callback) {
        // The query flag include_takeaway=1 is sent on every call; the reply is parsed as a list
        // of tables.
        Request req = newRequestBuilder("/api/tables/status?include_takeaway=1").get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    Type type = new TypeToken<List<Table>>(){}.getType();
                    List<Table> list = gson.fromJson(response.body().string(), type);
                    runOnMain(() -> callback.onSuccess(list));
                } else {
                    runOnMain(() -> callback.onError("HTTP " + response.code()));
                }
            }
        });
    }

    public void getTableSession(int tableId, final ApiCallback<TableDetailResponse> callback) {
        // Fetches one table's detail by id and parses it into a TableDetailResponse.
        Request req = newRequestBuilder("/api/tables/" + tableId).get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    // Throwable is caught, so even an Error raised while parsing becomes an
                    // onError with a fixed prefix.
                    try {
                        String respStr = response.body().string();
                        TableDetailResponse detail = gson.fromJson(respStr, TableDetailResponse.class);
                        runOnMain(() -> callback.onSuccess(detail));
                    } catch (Throwable e) {
                        runOnMain(() -> callback.onError("Lỗi phân tích dữ liệu bàn: " + e.getMessage()));
                    }
                } else {
                    runOnMain(() -> callback.onError("HTTP " + response.code()));
                }
            }
        });
    }

    public void getMenu(final ApiCallback<MenuResult> callback) {
        // The basic menu endpoint; it is also the last fallback of getAllMenu.
        Request req = newRequestBuilder("/api/menu").get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    MenuResult menu = gson.fromJson(response.body().string(), MenuResult.class);
                    runOnMain(() -> callback.onSuccess(menu));
                } else {
                    runOnMain(() -> callback.onError("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Tries three endpoints in order: the operations menu, then /api/menu/all, then getMenu. Any
     * non-2xx reply moves on to the next. A network failure on the first call is reported as an
     * error, while one on the second still falls back to getMenu.
     */
    public void getAllMenu(final ApiCallback<MenuResult> callback) {
        Request req = newRequestBuilder("/api/operations/menu").get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    MenuResult menu = gson.fromJson(response.body().string(), MenuResult.class);
                    runOnMain(() -> callback.onSuccess(menu));
                } else {
                    // The failed response is closed before moving on because its body is never
                    // read.
                    response.close();
                    Request req2 = newRequestBuilder("/api/menu/all").get().build();
                    client.newCall(req2).enqueue(new Callback() {
                        @Override public void onFailure(Call call, IOException e) {
                            // A network failure here falls back instead of reporting, so only
                            // getMenu's own outcome reaches the callback.
                            getMenu(callback);
                        }
                        @Override public void onResponse(Call call, Response response2) throws IOException {
                            if (response2.isSuccessful() && response2.body() != null) {
                                MenuResult menu = gson.fromJson(response2.body().string(), MenuResult.class);
                                runOnMain(() -> callback.onSuccess(menu));
                            } else {
                                response2.close();
                                getMenu(callback);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Availability is sent three ways in one payload: as a boolean, as 1 or 0, and with mode
     * "manual".
     */
    public void toggleMenuItemAvailable(int itemId, boolean available, ApiCallback<Boolean> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("available", available);
            payload.put("is_available", available ? 1 : 0);
            payload.put("mode", "manual");
            RequestBody body = RequestBody.create(JSON, payload.toString());
            Request req = newRequestBuilder("/api/operations/menu/" + itemId + "/availability").put(body).build();
            executeSimplePutOrPost(req, callback);
        } catch (Exception e) {
            runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * Creates or updates a menu item. Booleans are sent as 1 or 0, and a null description or
     * variants becomes an empty string.
     */
    public void saveMenuItem(int id, String name, long price, int categoryId,
                             String description, String variants, boolean isPopular, boolean isAvailable,
                             ApiCallback<Boolean> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("name", name);
            payload.put("price", price);
            payload.put("category_id", categoryId);
            payload.put("description", description != null ? description : "");
            payload.put("variants", variants != null ? variants : "");
            payload.put("is_popular", isPopular ? 1 : 0);
            payload.put("is_available", isAvailable ? 1 : 0);

            RequestBody body = RequestBody.create(JSON, payload.toString());
            Request req;
            // A positive id updates with PUT on that item's path; 0 or a negative id creates with
            // POST on the collection. For example id 15 goes to PUT /api/menu/15, and id 0 to POST
            // /api/menu.
            if (id > 0) {
                req = newRequestBuilder("/api/menu/" + id).put(body).build();
            } else {
                req = newRequestBuilder("/api/menu").post(body).build();
            }
            executeSimplePutOrPost(req, callback);
        } catch (Exception e) {
            runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * Signature without variants; it passes an empty variants string to the full form.
     */
    public void saveMenuItem(int id, String name, long price, int categoryId,
                             String description, boolean isPopular, boolean isAvailable,
                             ApiCallback<Boolean> callback) {
        saveMenuItem(id, name, price, categoryId, description, "", isPopular, isAvailable, callback);
    }

    /**
     * Uses the generic helper, so a failure reports only the status code.
     */
    public void deleteMenuItem(int id, ApiCallback<Boolean> callback) {
        Request req = newRequestBuilder("/api/menu/" + id).delete().build();
        executeSimplePutOrPost(req, callback);
    }

    /**
     * Orders for the kitchen screen, parsed as a List<Order>.
     */
    public void getKitchenOrders(final ApiCallback<List<Order>> callback) {
        Request req = newRequestBuilder("/api/kitchen/orders").get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    Type type = new TypeToken<List<Order>>(){}.getType();
                    List<Order> list = gson.fromJson(response.body().string(), type);
                    runOnMain(() -> callback.onSuccess(list));
                } else {
                    runOnMain(() -> callback.onError("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Completed kitchen orders, in the same list shape.
     */
    public void getKitchenCompleted(final ApiCallback<List<Order>> callback) {
        Request req = newRequestBuilder("/api/kitchen/completed").get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    Type type = new TypeToken<List<Order>>(){}.getType();
                    List<Order> list = gson.fromJson(response.body().string(), type);
                    runOnMain(() -> callback.onSuccess(list));
                } else {
                    runOnMain(() -> callback.onError("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Kitchen status change: PUT with an empty object, reporting only success or the status code.
     */
    public void markOrderPreparing(int orderId, ApiCallback<Boolean> callback) {
        RequestBody body = RequestBody.create(JSON, "{}");
        Request req = newRequestBuilder("/api/orders/" + orderId + "/preparing").put(body).build();
        executeSimplePutOrPost(req, callback);
    }

    /**
     * Same pattern as markOrderPreparing on the complete path.
     */
    public void markOrderComplete(int orderId, ApiCallback<Boolean> callback) {
        RequestBody body = RequestBody.create(JSON, "{}");
        Request req = newRequestBuilder("/api/orders/" + orderId + "/complete").put(body).build();
        executeSimplePutOrPost(req, callback);
    }

    /**
     * A null reason becomes an empty string, which is also what the two-argument form sends.
     */
    public void cancelOrder(int orderId, String reason, ApiCallback<Boolean> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("reason", reason != null ? reason : "");
            RequestBody body = RequestBody.create(JSON, payload.toString());
            Request req = newRequestBuilder("/api/orders/" + orderId + "/cancel").post(body).build();
            executeSimplePutOrPost(req, callback);
        } catch (Exception e) {
            runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    public void cancelOrder(int orderId, ApiCallback<Boolean> callback) {
        cancelOrder(orderId, "", callback);
    }

    /**
     * Sets the item's quantity within the order by PUT on /api/orders/{orderId}/items/{itemId};
     * qty is sent as given, with no range check here.
     */
    public void adjustOrderItem(int orderId, int itemId, int qty, String reason, ApiCallback<Boolean> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("quantity", qty);
            payload.put("reason", reason != null ? reason : "");
            RequestBody body = RequestBody.create(JSON, payload.toString());
            Request req = newRequestBuilder("/api/orders/" + orderId + "/items/" + itemId).put(body).build();
            executeSimplePutOrPost(req, callback);
        } catch (Exception e) {
            runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * Treats discount as a fixed amount: type "fixed", with value and amount both set to it, so
     * 20000 gives value 20000 and amount 20000.
     */
    public void payTable(int tableNumber, String sessionId, int billVersion,
                         List<PaymentItem> payments, long discount, String note,
                         ApiCallback<Boolean> callback) {
        payTable(tableNumber, sessionId, billVersion, payments, "fixed", discount, discount, note, callback);
    }

    /**
     * Settles a table's bill, with the table number in the path. Session id and bill version are
     * added only when present. The discount appears both as flat fields and as a nested object,
     * and payments either as a list or as the single cash default.
     */
    public void payTable(int tableNumber, String sessionId, int billVersion,
                         List<PaymentItem> payments, String discountType, long discountValue, long discountAmount,
                         String note, ApiCallback<Boolean> callback) {
        try {
            JSONObject payload = new JSONObject();
            if (sessionId != null && !sessionId.trim().isEmpty()) {
                payload.put("session_id", sessionId.trim());
            }
            // Zero or negative versions are left out of the payload.
            if (billVersion > 0) {
                payload.put("bill_version", billVersion);
            }

            // A null discount type is sent as "none", here and in the nested object.
            payload.put("discount_type", discountType != null ? discountType : "none");
            payload.put("discount_value", discountValue);
            payload.put("discount_amount", discountAmount);
            
            JSONObject discountObj = new JSONObject();
            discountObj.put("type", discountType != null ? discountType : "none");
            discountObj.put("value", discountValue);
            discountObj.put("amount", discountAmount);
            // The reason is the note when that is non-empty. Otherwise a percent discount gets a
            // generated text with its value and every other type a fixed text. With type
            // "percent", value 10 and an empty note, the reason is "Giảm 10%".
            discountObj.put("reason", note != null && !note.isEmpty() ? note : "percent".equals(discountType) ? "Giảm " + discountValue + "%" : "Giảm giá");
            payload.put("discount", discountObj);

            payload.put("note", note != null ? note : "");

            // Each payment falls back to "cash" when its method is null and to an empty reference
            // when none is given; the amount is sent as stored.
            if (payments != null && !payments.isEmpty()) {
                JSONArray paymentsArray = new JSONArray();
                for (PaymentItem p : payments) {
                    JSONObject pObj = new JSONObject();
                    pObj.put("method", p.method != null ? p.method : "cash");
                    pObj.put("amount", p.amount);
                    pObj.put("reference", p.reference != null ? p.reference : "");
                    paymentsArray.put(pObj);
                }
                payload.put("payments", paymentsArray);
                // The top-level payment_method copies the first payment's method, without the cash
                // fallback each entry gets. An empty or null list sends "cash" and no payments
                // array.
                payload.put("payment_method", payments.get(0).method);
            } else {
                payload.put("payment_method", "cash");
            }

            RequestBody body = RequestBody.create(JSON, payload.toString());
            Request req = newRequestBuilder("/api/tables/" + tableNumber + "/pay").post(body).build();
            executeSimplePutOrPost(req, callback);
        } catch (Exception e) {
            runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * Simpler payload with one payment method and a plain discount amount, posted to the same pay
     * endpoint.
     */
    public void payTable(int tableNumber, String sessionId, int billVersion, String paymentMethod,
                         long discountAmount, String note, ApiCallback<Boolean> callback) {
        try {
            JSONObject payload = new JSONObject();
            if (sessionId != null && !sessionId.trim().isEmpty()) {
                payload.put("session_id", sessionId.trim());
            }
            if (billVersion > 0) {
                payload.put("bill_version", billVersion);
            }
            payload.put("payment_method", paymentMethod);
            payload.put("discount_amount", discountAmount);
            payload.put("note", note != null ? note : "");

            RequestBody body = RequestBody.create(JSON, payload.toString());
            Request req = newRequestBuilder("/api/tables/" + tableNumber + "/pay").post(body).build();
            executeSimplePutOrPost(req, callback);
        } catch (Exception e) {
            runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * Passes null and 0 for session and bill version, which the overload above leaves out of the
     * payload.
     */
    public void payTable(int tableNumber, String paymentMethod, long discountAmount, String note,
                         ApiCallback<Boolean> callback) {
        payTable(tableNumber, null, 0, paymentMethod, discountAmount, note, callback);
    }

    /**
     * The destination table is sent under three key spellings in one payload.
     */
    public void transferTable(int fromTable, int toTable, ApiCallback<Boolean> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("to_table", toTable);
            payload.put("targetTable", toTable);
            payload.put("target_table", toTable);
            RequestBody body = RequestBody.create(JSON, payload.toString());
            Request req = newRequestBuilder("/api/tables/" + fromTable + "/transfer").post(body).build();
            executeSimplePutOrPost(req, callback);
        } catch (Exception e) {
            runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * Posts on the source table's path, naming the target both as target_table and as a
     * one-element tableNumbers array.
     */
    public void mergeTable(int fromTable, int toTable, ApiCallback<Boolean> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("target_table", toTable);
            JSONArray tableNumbers = new JSONArray();
            tableNumbers.put(toTable);
            payload.put("tableNumbers", tableNumbers);
            RequestBody body = RequestBody.create(JSON, payload.toString());
            Request req = newRequestBuilder("/api/tables/" + fromTable + "/merge").post(body).build();
            executeSimplePutOrPost(req, callback);
        } catch (Exception e) {
            runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * Merges several source tables into targetTable with one request.
     */
    public void mergeMultipleTables(int targetTable, List<Integer> sourceTables, ApiCallback<Boolean> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("primary_table", targetTable);
            JSONArray sources = new JSONArray();
            if (sourceTables != null) {
                for (Integer t : sourceTables) {
                    // Null and non-positive entries are dropped: sources [3, null, 0, 5] send [3,
                    // 5]. A null or fully filtered list still sends an empty array.
                    if (t != null && t > 0) {
                        sources.put(t);
                    }
                }
            }
            payload.put("table_numbers", sources);
            RequestBody body = RequestBody.create(JSON, payload.toString());
            Request req = newRequestBuilder("/api/tables/merge-multiple").post(body).build();
            executeSimplePutOrPost(req, callback);
        } catch (Exception e) {
            runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * detachAll is sent under two keys, "all" and "detachAll"; the short form passes false.
     */
    public void unmergeTable(int tableId, boolean detachAll, ApiCallback<Boolean> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("all", detachAll);
            payload.put("detachAll", detachAll);
            RequestBody body = RequestBody.create(JSON, payload.toString());
            Request req = newRequestBuilder("/api/tables/" + tableId + "/unmerge").post(body).build();
            executeSimplePutOrPost(req, callback);
        } catch (Exception e) {
            runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    public void unmergeTable(int tableId, ApiCallback<Boolean> callback) {
        unmergeTable(tableId, false, callback);
    }

    /**
     * Lock state is a PUT with is_locked as a JSON boolean.
     */
    public void toggleTableLock(int tableId, boolean locked, ApiCallback<Boolean> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("is_locked", locked);
            RequestBody body = RequestBody.create(JSON, payload.toString());
            Request req = newRequestBuilder("/api/tables/" + tableId + "/lock").put(body).build();
            executeSimplePutOrPost(req, callback);
        } catch (Exception e) {
            runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * A null or empty period defaults to "day"; any other value is appended to the query as given.
     */
    public void getBills(String period, final ApiCallback<List<BillHistoryItem>> callback) {
        String query = "?period=" + (period != null && !period.isEmpty() ? period : "day");
        Request req = newRequestBuilder("/api/bills" + query).get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    Type type = new TypeToken<List<BillHistoryItem>>(){}.getType();
                    List<BillHistoryItem> list = gson.fromJson(response.body().string(), type);
                    runOnMain(() -> callback.onSuccess(list));
                } else {
                    runOnMain(() -> callback.onError("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * The bill id is a string placed straight into the path; the reply uses the same model as a
     * table's detail.
     */
    public void getBillDetail(String billId, final ApiCallback<TableDetailResponse> callback) {
        Request req = newRequestBuilder("/api/bills/" + billId).get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    TableDetailResponse detail = gson.fromJson(response.body().string(), TableDetailResponse.class);
                    runOnMain(() -> callback.onSuccess(detail));
                } else {
                    runOnMain(() -> callback.onError("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Empty POST on the bill's reopen path; the result is only success or the status code.
     */
    public void reopenBill(String billId, ApiCallback<Boolean> callback) {
        RequestBody body = RequestBody.create(JSON, "{}");
        Request req = newRequestBuilder("/api/bills/" + billId + "/reopen").post(body).build();
        executeSimplePutOrPost(req, callback);
    }

    /**
     * Posts caller-built adjustment JSON to a bill and returns the updated detail. A null payload
     * sends an empty object.
     */
    public void adjustBill(String billId, JSONObject payload, ApiCallback<TableDetailResponse> callback) {
        String jsonText = payload != null ? payload.toString() : "{}";
        RequestBody body = RequestBody.create(JSON, jsonText);
        Request req = newRequestBuilder("/api/bills/" + billId + "/adjust").post(body).build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onError("Lỗi kết nối: " + e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                // A 401 that still arrives here, after the authenticator gave up, is handled as
                // expiry: auth is cleared, the listener is told and a fixed message is returned.
                if (response.code() == 401) {
                    handleUnauthorized();
                    runOnMain(() -> callback.onError("Phiên đăng nhập đã hết hạn"));
                    return;
                }

                // The body is read once into a string and reused by both the error and the success
                // branch, because a response body cannot be read twice.
                String responseBody = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    String errorMsg = "HTTP " + response.code();
                    try {
                        JSONObject errJson = new JSONObject(responseBody);
                        if (errJson.has("error")) {
                            errorMsg = errJson.getString("error");
                        }
                    } catch (Exception ignored) {}
                    String finalErr = errorMsg;
                    runOnMain(() -> callback.onError(finalErr));
                    return;
                }

                try {
                    JSONObject json = new JSONObject(responseBody);
                    // Accepts either a wrapper holding a "bill" object or the detail itself.
                    JSONObject billObj = json.optJSONObject("bill");
                    TableDetailResponse detail = gson.fromJson(billObj != null ? billObj.toString() : responseBody, TableDetailResponse.class);
                    runOnMain(() -> callback.onSuccess(detail));
                } catch (Exception e) {
                    runOnMain(() -> callback.onError("Lỗi xử lý phản hồi: " + e.getMessage()));
                }
            }
        });
    }

    /**
     * POST on the retry path of the kitchen print job with this id.
     */
    public void retryPrintJob(int id, ApiCallback<Boolean> callback) {
        RequestBody body = RequestBody.create(JSON, "{}");
        Request req = newRequestBuilder("/api/kitchen/print-jobs/" + id + "/retry").post(body).build();
        executeSimplePutOrPost(req, callback);
    }

    /**
     * Posts a new order to the general orders endpoint. Item fields are filtered as in
     * createStaffOrder, but the reply is parsed straight into an Order, with no unwrapping or
     * is_takeaway conversion.
     */
    public void submitOrder(String sessionId, int tableNumber, List<OrderItem> items, String note, final ApiCallback<Order> callback) {
        try {
            JSONObject payload = new JSONObject();
            // session_id is passed as given, without the blank check used in createStaffOrder.
            payload.put("session_id", sessionId);
            payload.put("table_number", tableNumber);
            payload.put("note", note != null ? note : "");

            JSONArray itemsArray = new JSONArray();
            if (items != null) {
                for (OrderItem item : items) {
                    JSONObject itemObj = new JSONObject();
                    itemObj.put("menu_item_id", item.menuItemId);
                    itemObj.put("quantity", item.quantity);
                    if (item.optionId != null && item.optionId > 0) {
                        itemObj.put("option_id", item.optionId);
                    }
                    if (item.variant != null && !item.variant.trim().isEmpty()) {
                        itemObj.put("variant", item.variant.trim());
                    }
                    if (item.note != null && !item.note.trim().isEmpty()) {
                        itemObj.put("note", item.note.trim());
                    }
                    itemsArray.put(itemObj);
                }
            }
            payload.put("items", itemsArray);

            RequestBody body = RequestBody.create(JSON, payload.toString());
            Request req = newRequestBuilder("/api/orders").post(body).build();

            client.newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    runOnMain(() -> callback.onError(e.getMessage()));
                }
                @Override public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful() && response.body() != null) {
                        Order order = gson.fromJson(response.body().string(), Order.class);
                        runOnMain(() -> callback.onSuccess(order));
                    } else {
                        // Reports the status code message unless the body has an "error" field.
                        String error = "HTTP " + response.code();
                        try {
                            if (response.body() != null) {
                                String bodyStr = response.body().string();
                                JSONObject j = new JSONObject(bodyStr);
                                if (j.has("error")) error = j.getString("error");
                            }
                        } catch (Exception ignored) {}
                        String finalError = error;
                        runOnMain(() -> callback.onError(finalError));
                    }
                }
            });
        } catch (Exception e) {
            runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * Fetches the version info from the server; parse failures, Errors included, are reported with
     * a fixed prefix.
     */
    public void checkAppUpdate(final ApiCallback<AppVersionInfo> callback) {
        Request req = newRequestBuilder("/api/app/version").get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String json = response.body().string();
                        AppVersionInfo info = gson.fromJson(json, AppVersionInfo.class);
                        runOnMain(() -> callback.onSuccess(info));
                    } catch (Throwable t) {
                        runOnMain(() -> callback.onError("Lỗi đọc thông tin bản cập nhật: " + t.getMessage()));
                    }
                } else {
                    runOnMain(() -> callback.onError("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Sends a crash report and forgets it: there is no callback, the reply body is discarded, and
     * failures are only logged or ignored.
     */
    public void sendCrashLog(String device, String version, String log, String stack) {
        try {
            JSONObject payload = new JSONObject();
            // A null device falls back to Build.MODEL, and a null version to a fixed string.
            payload.put("device", device != null ? device : Build.MODEL);
            payload.put("version", version != null ? version : "1.1.1");
            payload.put("message", log != null ? log : "");
            payload.put("stack", stack != null ? stack : "");
            // The timestamp comes from Date.toString, in the device's default time zone and that
            // method's fixed English format.
            payload.put("time", new java.util.Date().toString());

            RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                payload.toString()
            );

            Request req = newRequestBuilder("/api/app/crash-log")
                    .post(body)
                    .build();

            client.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Lỗi gửi crash log không cần làm phiền người dùng, ghi log cục bộ là đủ
                    android.util.Log.w("ApiClient", "Failed to upload crash log: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The body is closed unread to release the connection; the status is not
                    // checked.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            });
        } catch (Throwable t) {
            // Bỏ qua lỗi nếu json không hợp lệ
        }
    }

    /**
     * Common path for calls whose outcome is only success or failure. A 2xx gives onSuccess(true);
     * anything else gives onError with "HTTP " and the code, and the server's error text is not
     * read.
     */
    private void executeSimplePutOrPost(Request req, final ApiCallback<Boolean> callback) {
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) {
                boolean success = response.isSuccessful();
                // Closed before posting because the body is never read. The status code is still
                // readable on the closed response, and the posted lambda uses it.
                response.close();
                runOnMain(() -> {
                    if (success) callback.onSuccess(true);
                    else callback.onError("HTTP " + response.code());
                });
            }
        });
    }

    /**
     * Returns the trimmed "error" field of a JSON body. It returns fallback when the body is
     * missing, is not JSON, has no such field or holds only whitespace. peekBody leaves the body
     * unconsumed for the caller to close.
     */
    private String extractErrorMessage(Response response, String fallback) {
        try {
            if (response != null && response.body() != null) {
                String bodyStr = response.peekBody(65536).string();
                JSONObject j = new JSONObject(bodyStr);
                if (j.has("error")) {
                    String err = j.optString("error");
                    if (err != null && !err.trim().isEmpty()) {
                        return err.trim();
                    }
                }
            }
        } catch (Exception ignored) {}
        return fallback;
    }

    /**
     * Checks that the saved session is still valid for this device's role and silently logs in
     * again if it is not. Succeeds with true either way. A session-expired message comes only
     * after the silent login fails, and a network problem gives a NETWORK_ERROR-prefixed message.
     */
    public void checkAuth(final ApiCallback<Boolean> callback) {
        Request req = newRequestBuilder("/api/auth/check").get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onError("NETWORK_ERROR: " + e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String responseBody = response.body().string();
                        JSONObject json = new JSONObject(responseBody);
                        String myRole = prefs.getRole();
                        boolean isAuthenticated = false;
                        // The check reply holds one boolean per role. Only the field for the saved
                        // role counts, and an unknown or null role reads "staff".
                        if ("admin".equalsIgnoreCase(myRole)) {
                            isAuthenticated = json.optBoolean("admin", false);
                        } else if ("kitchen".equalsIgnoreCase(myRole)) {
                            isAuthenticated = json.optBoolean("kitchen", false);
                        } else {
                            isAuthenticated = json.optBoolean("staff", false);
                        }

                        if (isAuthenticated) {
                            runOnMain(() -> callback.onSuccess(true));
                            return;
                        }
                    } catch (Exception ignored) {}
                }
                // Reached on a non-2xx status, a parse failure or a false flag; all three lead to
                // a silent login.
                response.close();

                // The blocking silent login runs on a new thread, which frees this OkHttp callback
                // thread.
                new Thread(() -> {
                    String newToken;
                    try {
                        newToken = performSilentLoginSync();
                    } catch (IOException e) {
                        runOnMain(() -> callback.onError("NETWORK_ERROR: " + e.getMessage()));
                        return;
                    }
                    if (newToken != null && !newToken.isEmpty()) {
                        runOnMain(() -> callback.onSuccess(true));
                    } else {
                        // Clears auth directly; unlike handleUnauthorized, this path does not
                        // notify the SessionExpiryListener.
                        prefs.clearAuth();
                        runOnMain(() -> callback.onError("Phiên đăng nhập đã hết hạn"));
                    }
                }).start();
            }
        });
    }

    /**
     * Loads the branch config and saves only branch.kitchenMode; callback may be null.
     */
    public void fetchBranchConfig(final ApiCallback<Boolean> callback) {
        Request req = newRequestBuilder("/api/config").get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the body on every path, including after a parse
                // exception.
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        String jsonText = body.string();
                        JSONObject json = new JSONObject(jsonText);
                        if (json.has("branch")) {
                            JSONObject branchObj = json.getJSONObject("branch");
                            if (branchObj.has("kitchenMode")) {
                                // The mode is saved only when the branch object has a kitchenMode
                                // key; a missing key leaves the saved mode unchanged.
                                prefs.setKitchenMode(branchObj.optString("kitchenMode", "ticket"));
                            }
                        }
                        if (callback != null) runOnMain(() -> callback.onSuccess(true));
                    } else {
                        if (callback != null) runOnMain(() -> callback.onError("Status " + response.code()));
                    }
                } catch (Exception e) {
                    if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
                }
            }
        });
    }

    /**
     * shift_id is added to the query only when one is given; otherwise no parameter is sent.
     */
    public void getShiftClosingPreview(Integer shiftId, final ApiCallback<ShiftClosingPreview> callback) {
        String path = "/api/shifts/closing-preview" + (shiftId != null ? "?shift_id=" + shiftId : "");
        Request req = newRequestBuilder(path).get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        ShiftClosingPreview preview = gson.fromJson(body.string(), ShiftClosingPreview.class);
                        if (callback != null) runOnMain(() -> callback.onSuccess(preview));
                    } else {
                        // On failure the raw response body becomes the error text, whether JSON or
                        // empty; the fixed message is used only when there is no body.
                        String error = body != null ? body.string() : "Lỗi tải thông tin ca";
                        if (callback != null) runOnMain(() -> callback.onError(error));
                    }
                } catch (Exception e) {
                    if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
                }
            }
        });
    }

    /**
     * Returns the open shift's details, or null when the reply says no shift is open.
     */
    public void getCurrentShiftOpening(final ApiCallback<ShiftOpening> callback) {
        Request req = newRequestBuilder("/api/shifts/current-opening").get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        JSONObject json = new JSONObject(body.string());
                        boolean hasOpen = json.optBoolean("has_open_shift", false);
                        // Having no open shift is a success with null, so callers must null-check
                        // the result instead of waiting for onError.
                        if (hasOpen && json.has("opening") && !json.isNull("opening")) {
                            ShiftOpening opening = gson.fromJson(json.getJSONObject("opening").toString(), ShiftOpening.class);
                            if (callback != null) runOnMain(() -> callback.onSuccess(opening));
                        } else {
                            if (callback != null) runOnMain(() -> callback.onSuccess(null));
                        }
                    } else {
                        String error = body != null ? body.string() : "Lỗi kiểm tra ca mở";
                        if (callback != null) runOnMain(() -> callback.onError(error));
                    }
                } catch (Exception e) {
                    if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
                }
            }
        });
    }

    /**
     * Opens a shift with the starting cash. Shift id and name are optional and are left out when
     * null.
     */
    public void submitShiftOpening(Integer shiftId, String shiftName, long initialCash, String note, final ApiCallback<ShiftOpening> callback) {
        try {
            JSONObject payload = new JSONObject();
            if (shiftId != null) {
                payload.put("shift_id", shiftId);
            }
            if (shiftName != null) {
                payload.put("shift_name", shiftName);
            }
            payload.put("initial_cash", initialCash);
            payload.put("note", note != null ? note : "");

            RequestBody body = RequestBody.create(JSON, payload.toString());
            Request req = newRequestBuilder("/api/shifts/opening").post(body).build();
            client.newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
                }
                @Override public void onResponse(Call call, Response response) throws IOException {
                    try (ResponseBody body = response.body()) {
                        if (response.isSuccessful() && body != null) {
                            JSONObject json = new JSONObject(body.string());
                            // A 2xx reply without "opening" is still reported as an error, with a
                            // fixed message.
                            if (json.has("opening")) {
                                ShiftOpening opening = gson.fromJson(json.getJSONObject("opening").toString(), ShiftOpening.class);
                                if (callback != null) runOnMain(() -> callback.onSuccess(opening));
                            } else {
                                if (callback != null) runOnMain(() -> callback.onError("Dữ liệu mở ca không hợp lệ"));
                            }
                        } else {
                            String error = body != null ? body.string() : "Lỗi mở ca";
                            if (callback != null) runOnMain(() -> callback.onError(error));
                        }
                    } catch (Exception e) {
                        if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * Sends 0 as initial_cash.
     */
    public void submitShiftClosing(Integer shiftId, String shiftName, long actualCash, String note, final ApiCallback<ShiftClosing> callback) {
        submitShiftClosing(shiftId, shiftName, actualCash, 0, note, callback);
    }

    /**
     * Closes a shift with the counted cash and the starting cash; the reply must contain
     * "closing".
     */
    public void submitShiftClosing(Integer shiftId, String shiftName, long actualCash, long initialCash, String note, final ApiCallback<ShiftClosing> callback) {
        try {
            JSONObject payload = new JSONObject();
            if (shiftId != null) {
                payload.put("shift_id", shiftId);
            }
            if (shiftName != null) {
                payload.put("shift_name", shiftName);
            }
            // The counted cash goes under actual_cash_counted, separate from initial_cash.
            payload.put("actual_cash_counted", actualCash);
            payload.put("initial_cash", initialCash);
            payload.put("note", note != null ? note : "");

            RequestBody body = RequestBody.create(JSON, payload.toString());
            Request req = newRequestBuilder("/api/shifts/closing").post(body).build();
            client.newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
                }
                @Override public void onResponse(Call call, Response response) throws IOException {
                    try (ResponseBody body = response.body()) {
                        if (response.isSuccessful() && body != null) {
                            JSONObject json = new JSONObject(body.string());
                            if (json.has("closing")) {
                                ShiftClosing closing = gson.fromJson(json.getJSONObject("closing").toString(), ShiftClosing.class);
                                if (callback != null) runOnMain(() -> callback.onSuccess(closing));
                            } else {
                                if (callback != null) runOnMain(() -> callback.onError("Dữ liệu chốt ca không hợp lệ"));
                            }
                        } else {
                            String error = body != null ? body.string() : "Lỗi chốt ca";
                            if (callback != null) runOnMain(() -> callback.onError(error));
                        }
                    } catch (Exception e) {
                        if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * Loads past shift closings from the "closings" array of the reply.
     */
    public void getShiftClosings(final ApiCallback<List<ShiftClosing>> callback) {
        Request req = newRequestBuilder("/api/shifts/closings").get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        JSONObject json = new JSONObject(body.string());
                        JSONArray arr = json.optJSONArray("closings");
                        Type type = new TypeToken<List<ShiftClosing>>(){}.getType();
                        // A missing closings array yields an empty list rather than an error.
                        List<ShiftClosing> closings = gson.fromJson(arr != null ? arr.toString() : "[]", type);
                        if (callback != null) runOnMain(() -> callback.onSuccess(closings));
                    } else {
                        if (callback != null) runOnMain(() -> callback.onError("Lỗi tải lịch sử chốt ca"));
                    }
                } catch (Exception e) {
                    if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
                }
            }
        });
    }

    /**
     * Reprint request. Any non-2xx status gives a fixed error message, and the body is not read.
     */
    public void reprintShiftClosing(String id, final ApiCallback<Boolean> callback) {
        RequestBody body = RequestBody.create(JSON, "{}");
        Request req = newRequestBuilder("/api/shifts/closings/" + id + "/reprint").post(body).build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful()) {
                        if (callback != null) runOnMain(() -> callback.onSuccess(true));
                    } else {
                        if (callback != null) runOnMain(() -> callback.onError("Lỗi yêu cầu in lại"));
                    }
                } catch (Exception e) {
                    if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
                }
            }
        });
    }

    /**
     * Cancels a takeaway session by id with a reason, which defaults to a fixed text when null.
     */
    public void cancelTakeawaySession(String sessionId, String reason, final ApiCallback<Boolean> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("reason", reason != null ? reason : "Khách hủy đơn mang về");
            RequestBody body = RequestBody.create(JSON, payload.toString());
            Request req = newRequestBuilder("/api/takeaway/sessions/" + sessionId + "/cancel").post(body).build();
            client.newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
                }
                @Override public void onResponse(Call call, Response response) throws IOException {
                    try (ResponseBody body = response.body()) {
                        if (response.isSuccessful()) {
                            if (callback != null) runOnMain(() -> callback.onSuccess(true));
                        } else {
                            String error = "Lỗi khi hủy đơn mang về";
                            if (body != null) {
                                // The error body is parsed as JSON. If it is not JSON, the
                                // parser's exception reaches the outer catch, and its message is
                                // reported instead of the fixed text.
                                JSONObject errJson = new JSONObject(body.string());
                                error = errJson.optString("error", error);
                            }
                            String finalError = error;
                            if (callback != null) runOnMain(() -> callback.onError(finalError));
                        }
                    } catch (Exception e) {
                        if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * Loads the attendance roster. A 401 that reaches here is handled as session expiry, as in
     * adjustBill.
     */
    public void getPosAttendanceRoster(final ApiCallback<PosAttendanceRosterResponse> callback) {
        Request req = newRequestBuilder("/api/pos/attendance/roster").get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                if (callback != null) runOnMain(() -> callback.onError("Lỗi kết nối: " + e.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 401) {
                    handleUnauthorized();
                    if (callback != null) runOnMain(() -> callback.onError("Phiên đăng nhập đã hết hạn"));
                    return;
                }
                try (ResponseBody body = response.body()) {
                    String responseText = body != null ? body.string() : "";
                    if (response.isSuccessful()) {
                        PosAttendanceRosterResponse data = gson.fromJson(responseText, PosAttendanceRosterResponse.class);
                        if (callback != null) runOnMain(() -> callback.onSuccess(data));
                    } else {
                        String errorMsg = "Lỗi tải danh sách nhân viên (" + response.code() + ")";
                        try {
                            JSONObject errJson = new JSONObject(responseText);
                            if (errJson.has("error")) errorMsg = errJson.getString("error");
                        } catch (Exception ignored) {}
                        String finalErr = errorMsg;
                        if (callback != null) runOnMain(() -> callback.onError(finalErr));
                    }
                } catch (Exception e) {
                    if (callback != null) runOnMain(() -> callback.onError("Lỗi xử lý dữ liệu: " + e.getMessage()));
                }
            }
        });
    }

    /**
     * Clocks a user in or out with their PIN; both are sent as empty strings when null.
     */
    public void togglePosAttendance(String userId, String pin, final ApiCallback<PosAttendanceToggleResponse> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("userId", userId != null ? userId : "");
            payload.put("pin", pin != null ? pin : "");

            RequestBody body = RequestBody.create(JSON, payload.toString());
            Request req = newRequestBuilder("/api/pos/attendance/toggle").post(body).build();
            client.newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    if (callback != null) runOnMain(() -> callback.onError("Lỗi kết nối: " + e.getMessage()));
                }
                @Override public void onResponse(Call call, Response response) throws IOException {
                    try (ResponseBody b = response.body()) {
                        String responseText = b != null ? b.string() : "";
                        if (response.isSuccessful()) {
                            PosAttendanceToggleResponse toggleRes = gson.fromJson(responseText, PosAttendanceToggleResponse.class);
                            if (callback != null) runOnMain(() -> callback.onSuccess(toggleRes));
                        } else {
                            String errorMsg = "Lỗi chấm công (" + response.code() + ")";
                            try {
                                JSONObject errJson = new JSONObject(responseText);
                                if (errJson.has("error")) errorMsg = errJson.getString("error");
                            } catch (Exception ignored) {}
                            // A 401 clears the session only when the error text contains that
                            // fixed word. Any other 401 is only reported, and the device stays
                            // logged in.
                            if (response.code() == 401 && errorMsg.contains("quyền")) {
                                handleUnauthorized();
                            }
                            String finalErr = errorMsg;
                            if (callback != null) runOnMain(() -> callback.onError(finalErr));
                        }
                    } catch (Exception e) {
                        if (callback != null) runOnMain(() -> callback.onError("Lỗi xử lý dữ liệu: " + e.getMessage()));
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) runOnMain(() -> callback.onError(e.getMessage()));
        }
    }
}
