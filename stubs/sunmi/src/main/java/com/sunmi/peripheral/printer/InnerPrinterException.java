/*
 * Stand-in for the device's built-in printer SDK (Sunmi). The real SDK ships only with the device
 * and no package registry serves it; this plain replacement has just what the app calls.
 */
package com.sunmi.peripheral.printer;

/**
 * Thrown when the printer service cannot be bound or unbound.
 */
public class InnerPrinterException extends Exception {
    public InnerPrinterException(String message) {
        super(message);
    }
}
