/*
 * Stand-in for the device's built-in printer SDK (Sunmi). The real SDK ships only with the device
 * and no package registry serves it; this plain replacement has just what the app calls.
 */
package com.sunmi.peripheral.printer;

/**
 * Type of the per-call result callback taken by every {@link SunmiPrinterService} method. The app
 * always passes null, so the stand-in declares no callback methods and never calls one.
 */
public abstract class InnerResultCallback {
}
