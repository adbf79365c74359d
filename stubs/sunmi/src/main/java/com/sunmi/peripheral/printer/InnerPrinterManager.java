/*
 * Stand-in for the device's built-in printer SDK (Sunmi). The real SDK ships only with the device
 * and no package registry serves it; this plain replacement has just what the app calls.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;

/**
 * Binds the built-in printer service. The stand-in "binds" at once: bindService hands the one
 * logging {@link SunmiPrinterService} to the callback's onConnected before it returns.
 */
public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    private final SunmiPrinterService service = new SunmiPrinterService();

    private InnerPrinterManager() {
    }

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        if (context == null || callback == null) {
            throw new InnerPrinterException("context and callback are required");
        }
        // On the device this call comes later, once the Android service binding completes, not
        // before bindService returns.
        callback.onConnected(service);
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        if (callback == null) {
            throw new InnerPrinterException("callback is required");
        }
        callback.onDisconnected();
    }
}
