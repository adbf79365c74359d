/*
 * Keeps one Socket.IO connection to the server, whose URL, token, branch and role come from
 * SessionPrefs, and forwards server events to registered listeners on the Android main thread.
 * connect() always tears down the previous socket first, then builds options and registers one
 * handler per event before starting the connection. Events that carry data are parsed with Gson on
 * the socket thread, and only the parsed object is posted to the main looper. Connection state is
 * shared between the socket callbacks and callers through the isConnected flag. Rooms are chosen
 * by role and joined again on every connect event.
 */
package com.sytarex.pos.data;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocketManager {
    private static final String TAG = "PosSocket";
    private final SessionPrefs prefs;
    private final Handler mainHandler;
    private final Gson gson;
    private Socket socket;
    /**
     * Set true by the connect event and false by disconnect, connect-error and disconnect();
     * isConnected() also checks the live socket, so a stale true here is not trusted on its own.
     */
    private boolean isConnected = false;
    /**
     * Copy-on-write, so the main-thread loops over listeners cannot throw
     * ConcurrentModificationException while another thread adds or removes a listener.
     */
    private final List<SocketListener> listeners;

    /**
     * Only onTableUpdate and onConnectionChanged must be implemented; every other callback has an
     * empty default body, so a listener overrides just the events it cares about.
     */
    public interface SocketListener {
        void onTableUpdate();
        void onConnectionChanged(boolean connected);
        default void onNewOrder(com.sytarex.pos.model.Order order) {}
        default void onOrderUpdated(int tableNumber, boolean isDelivery) {}
        default void onNewPendingOrder(com.sytarex.pos.model.Order order) {}
        default void onOrderConfirmed(com.sytarex.pos.model.Order order) {}
        default void onItemReady() {}
        default void onItemServed() {}
        default void onMenuUpdated() {}
        default void onTablesUpdated() {}
        default void onAttendanceUpdated() {}
        default void onPrintProvisionalBill(com.sytarex.pos.model.TableDetailResponse response) {}
        default void onPrintShiftClosing(com.sytarex.pos.model.ShiftClosing report) {}
        default void onShiftClosed(com.sytarex.pos.model.ShiftClosing report) {}
        default void onShiftOpened(com.sytarex.pos.model.ShiftOpening opening) {}
        default void onPrintKitchenAdjustment(com.sytarex.pos.model.KitchenAdjustmentTicket ticket) {}
    }

    public SocketManager(SessionPrefs prefs) {
        this.prefs = prefs;
        // Socket.IO fires its callbacks on its own thread; every listener call is posted through
        // this handler so listeners can touch UI state directly.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.gson = GsonHelper.create();
        this.listeners = new CopyOnWriteArrayList<>();
    }

    public void addListener(SocketListener listener) {
        // Skips duplicates, because a listener registered twice would receive every event twice.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SocketListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public boolean isConnected() {
        // All three must hold: the flag, a live socket object, and the library's own connected
        // state; after disconnect() the socket is null, so this returns false even if the flag
        // were stale.
        return isConnected && socket != null && socket.connected();
    }

    public synchronized void connect() {
        // Without this, a second connect() would leave the old socket reconnecting forever beside
        // the new one and every event would reach listeners twice.
        disconnect(); // Clean up current connection/listeners before establishing a new one
        try {
            String serverUrl = prefs.getServerUrl();
            String token = prefs.getToken();
            
            IO.Options options = new IO.Options();
            // WebSocket is tried first and HTTP long-polling is the fallback.
            options.transports = new String[]{"websocket", "polling"};
            options.reconnection = true;
            // Reconnection never gives up; attempts start one second apart and each connection
            // attempt times out after ten seconds.
            options.reconnectionAttempts = Integer.MAX_VALUE;
            options.reconnectionDelay = 1000;
            options.timeout = 10000;
            
            // Branch scope is sent in the auth payload
            options.auth = Collections.singletonMap("branchSlug", prefs.getBranchSlug());
            
            // The session token is passed as cookies on the handshake
            if (token != null && !token.isEmpty()) {
                // The same token is sent under four cookie names; when the token is null or empty
                // no Cookie header is sent at all and only the auth payload identifies the branch.
                Map<String, List<String>> headers = new HashMap<>();
                headers.put("Cookie", Collections.singletonList("sytarex_token=" + token + 
                                                              "; sytarex_staff_token=" + token + 
                                                              "; sytarex_admin_token=" + token + 
                                                              "; sytarex_kitchen_token=" + token));
                options.extraHeaders = headers;
            }

            // A malformed URL makes URI.create throw, and a null URL also throws; the outer catch
            // logs it and socket stays null because disconnect() already cleared it.
            socket = IO.socket(URI.create(serverUrl), options);

            // Also fires after each automatic reconnect, so rooms are joined again before
            // listeners are told the connection is back.
            socket.on(Socket.EVENT_CONNECT, args -> {
                Log.d(TAG, "Socket connected");
                isConnected = true;
                joinRooms();
                mainHandler.post(() -> {
                    for (SocketListener listener : listeners) {
                        try { listener.onConnectionChanged(true); } catch (Exception ignored) {}
                    }
                });
            });

            // While the library is reconnecting, this and the connect-error handler can fire
            // repeatedly, so listeners may get several false notifications in a row.
            socket.on(Socket.EVENT_DISCONNECT, args -> {
                Log.d(TAG, "Socket disconnected");
                isConnected = false;
                mainHandler.post(() -> {
                    for (SocketListener listener : listeners) {
                        try { listener.onConnectionChanged(false); } catch (Exception ignored) {}
                    }
                });
            });

            socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
                Log.w(TAG, "Socket connect error");
                isConnected = false;
                mainHandler.post(() -> {
                    for (SocketListener listener : listeners) {
                        try { listener.onConnectionChanged(false); } catch (Exception ignored) {}
                    }
                });
            });

            // The first argument is the event's JSON object, and toString() gives its JSON text
            // for Gson. If it is missing the event is dropped; a parse error is logged and no
            // listener is called.
            socket.on("new-pending-order", args -> {
                if (args == null || args.length == 0 || args[0] == null) return;
                try {
                    String jsonStr = args[0].toString();
                    com.sytarex.pos.model.Order pendingOrder = gson.fromJson(jsonStr, com.sytarex.pos.model.Order.class);
                    mainHandler.post(() -> {
                        for (SocketListener listener : listeners) {
                            try { listener.onNewPendingOrder(pendingOrder); } catch (Exception ignored) {}
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing new-pending-order: " + e.getMessage());
                }
            });

            socket.on("order-confirmed", args -> {
                if (args == null || args.length == 0 || args[0] == null) return;
                try {
                    String jsonStr = args[0].toString();
                    com.sytarex.pos.model.Order confirmedOrder = gson.fromJson(jsonStr, com.sytarex.pos.model.Order.class);
                    mainHandler.post(() -> {
                        for (SocketListener listener : listeners) {
                            try { listener.onOrderConfirmed(confirmedOrder); } catch (Exception ignored) {}
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing order-confirmed: " + e.getMessage());
                }
            });

            // No payload is read; listeners are expected to reload table data themselves.
            socket.on("table-update", args -> {
                mainHandler.post(() -> {
                    for (SocketListener listener : listeners) {
                        try { listener.onTableUpdate(); } catch (Exception ignored) {}
                    }
                });
            });

            // A paid table is reported through the same onTableUpdate callback as a general table
            // change.
            socket.on("table-paid", args -> {
                mainHandler.post(() -> {
                    for (SocketListener listener : listeners) {
                        try { listener.onTableUpdate(); } catch (Exception ignored) {}
                    }
                });
            });

            // Payload-less signal, like item-served and menu-availability-update below.
            socket.on("item-ready", args -> {
                mainHandler.post(() -> {
                    for (SocketListener listener : listeners) {
                        try { listener.onItemReady(); } catch (Exception ignored) {}
                    }
                });
            });

            socket.on("item-served", args -> {
                mainHandler.post(() -> {
                    for (SocketListener listener : listeners) {
                        try { listener.onItemServed(); } catch (Exception ignored) {}
                    }
                });
            });

            socket.on("menu-availability-update", args -> {
                mainHandler.post(() -> {
                    for (SocketListener listener : listeners) {
                        try { listener.onMenuUpdated(); } catch (Exception ignored) {}
                    }
                });
            });

            socket.on("print-provisional-bill", args -> {
                if (args == null || args.length == 0 || args[0] == null) return;
                try {
                    String jsonStr = args[0].toString();
                    com.sytarex.pos.model.TableDetailResponse billResponse = gson.fromJson(jsonStr, com.sytarex.pos.model.TableDetailResponse.class);
                    mainHandler.post(() -> {
                        for (SocketListener listener : listeners) {
                            try { listener.onPrintProvisionalBill(billResponse); } catch (Exception ignored) {}
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing print-provisional-bill: " + e.getMessage());
                }
            });

            // The receipt payload is parsed as the same TableDetailResponse shape and handed to
            // listeners through onPrintProvisionalBill.
            socket.on("print-receipt", args -> {
                if (args == null || args.length == 0 || args[0] == null) return;
                try {
                    String jsonStr = args[0].toString();
                    com.sytarex.pos.model.TableDetailResponse receiptResponse = gson.fromJson(jsonStr, com.sytarex.pos.model.TableDetailResponse.class);
                    mainHandler.post(() -> {
                        for (SocketListener listener : listeners) {
                            try { listener.onPrintProvisionalBill(receiptResponse); } catch (Exception ignored) {}
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing print-receipt: " + e.getMessage());
                }
            });

            socket.on("print-shift-closing", args -> {
                if (args == null || args.length == 0 || args[0] == null) return;
                try {
                    String jsonStr = args[0].toString();
                    com.sytarex.pos.model.ShiftClosing report = gson.fromJson(jsonStr, com.sytarex.pos.model.ShiftClosing.class);
                    mainHandler.post(() -> {
                        for (SocketListener listener : listeners) {
                            try { listener.onPrintShiftClosing(report); } catch (Exception ignored) {}
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing print-shift-closing: " + e.getMessage());
                }
            });

            socket.on("shift-closed", args -> {
                if (args == null || args.length == 0 || args[0] == null) return;
                try {
                    String jsonStr = args[0].toString();
                    com.sytarex.pos.model.ShiftClosing report = gson.fromJson(jsonStr, com.sytarex.pos.model.ShiftClosing.class);
                    mainHandler.post(() -> {
                        for (SocketListener listener : listeners) {
                            try { listener.onShiftClosed(report); } catch (Exception ignored) {}
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing shift-closed: " + e.getMessage());
                }
            });

            socket.on("shift-opened", args -> {
                if (args == null || args.length == 0 || args[0] == null) return;
                try {
                    String jsonStr = args[0].toString();
                    com.sytarex.pos.model.ShiftOpening opening = gson.fromJson(jsonStr, com.sytarex.pos.model.ShiftOpening.class);
                    mainHandler.post(() -> {
                        for (SocketListener listener : listeners) {
                            try { listener.onShiftOpened(opening); } catch (Exception ignored) {}
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing shift-opened: " + e.getMessage());
                }
            });

            socket.on("print-kitchen-adjustment", args -> {
                if (args == null || args.length == 0 || args[0] == null) return;
                try {
                    String jsonStr = args[0].toString();
                    com.sytarex.pos.model.KitchenAdjustmentTicket ticket = gson.fromJson(jsonStr, com.sytarex.pos.model.KitchenAdjustmentTicket.class);
                    mainHandler.post(() -> {
                        for (SocketListener listener : listeners) {
                            try { listener.onPrintKitchenAdjustment(ticket); } catch (Exception ignored) {}
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing print-kitchen-adjustment: " + e.getMessage());
                }
            });
            // No payload is read; attendance listeners are only told to refresh.
            socket.on("attendance-updated", args -> {
                mainHandler.post(() -> {
                    for (SocketListener listener : listeners) {
                        try { listener.onAttendanceUpdated(); } catch (Exception ignored) {}
                    }
                });
            });

            // Asynchronous: this returns before the connection exists, and the connect handler
            // above reports success later.
            socket.connect();
        } catch (Exception e) {
            // Any failure while building the socket leaves no socket, so isConnected() stays false
            // until the next connect().
            Log.e(TAG, "Error initializing socket: " + e.getMessage());
        }
    }

    public synchronized void disconnect() {
        if (socket != null) {
            // Removing handlers first means the disconnect below does not reach the disconnect
            // handler, so listeners are not notified; the flag is cleared directly instead.
            socket.off(); // Unbinds all event listeners
            socket.disconnect();
            socket = null;
        }
        isConnected = false;
    }

    /**
     * Called from the connect handler on the socket thread. A kitchen role joins only the kitchen
     * room, admin joins admin, staff and kitchen, and any other role, including null, joins staff.
     */
    private synchronized void joinRooms() {
        // Rooms joined depend on the session role
        if (socket != null && socket.connected()) {
            String role = prefs.getRole();
            if ("kitchen".equalsIgnoreCase(role)) {
                socket.emit("join-kitchen");
            } else if ("admin".equalsIgnoreCase(role)) {
                socket.emit("join-admin");
                socket.emit("join-staff");
                socket.emit("join-kitchen");
            } else {
                socket.emit("join-staff");
            }
        }
    }

    /**
     * Sent only while connected; otherwise the call returns quietly and nothing is queued. On
     * Android, org.json drops a key whose value is put as null, so a null sessionId leaves that
     * field out.
     */
    public void emitOrderSubmitted(int tableNumber, String sessionId, com.sytarex.pos.model.Order order, java.util.List<com.sytarex.pos.model.OrderItem> items) {
        if (socket != null && socket.connected()) {
            try {
                org.json.JSONObject payload = new org.json.JSONObject();
                payload.put("tableNumber", tableNumber);
                payload.put("sessionId", sessionId);
                socket.emit("order-submitted", payload);
            } catch (Exception ignored) {}
        }
    }

    /**
     * A null or empty token keeps the stored one, but the socket is still rebuilt; the nested
     * synchronized connect() re-enters the same monitor.
     */
    public synchronized void updateTokenAndReconnect(String newToken) {
        if (newToken != null && !newToken.isEmpty()) {
            prefs.setToken(newToken);
        }
        connect(); // Re-establish connection with the token stored in prefs
    }
}
