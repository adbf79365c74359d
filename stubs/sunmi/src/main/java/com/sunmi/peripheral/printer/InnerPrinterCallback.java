/*
 * Stand-in for the device's built-in printer SDK (Sunmi). The real SDK ships only with the device
 * and no package registry serves it; this plain replacement has just what the app calls.
 */
package com.sunmi.peripheral.printer;

/**
 * Connection callback passed to {@link InnerPrinterManager#bindService}. The stand-in calls
 * onConnected synchronously inside bindService, and onDisconnected inside unBindService.
 */
public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
