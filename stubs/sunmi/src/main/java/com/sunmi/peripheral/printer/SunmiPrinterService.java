/*
 * Stand-in for the device's built-in printer SDK (Sunmi). The real SDK ships only with the device
 * and no package registry serves it; this plain replacement has just what the app calls.
 */
package com.sunmi.peripheral.printer;

import android.os.RemoteException;
import android.util.Log;

/**
 * The built-in printer. Instead of printing, the stand-in writes each slip to android.util.Log
 * with tag "SunmiStub": text is collected until a line break and logged one line at a time,
 * columns as one line joined by " | ", and markers for the rest ("[init]", "[raw N bytes]",
 * "[qr ...]", "[feed N]", "[cut]"). Alignment and font size change nothing in the log. Empty raw
 * commands (0 bytes) are not logged.
 */
public class SunmiPrinterService {
    private static final String TAG = "SunmiStub";

    // Text sent without a trailing line break, waiting for the rest of its line
    private final StringBuilder pending = new StringBuilder();

    SunmiPrinterService() {
    }

    public synchronized void printerInit(InnerResultCallback callback) throws RemoteException {
        flush();
        Log.i(TAG, "[init]");
    }

    /**
     * Empty in this stub, unlike the device, where the alignment applies to the text printed after
     * it.
     */
    public synchronized void setAlignment(int alignment, InnerResultCallback callback) throws RemoteException {
    }

    public synchronized void setFontSize(float fontSize, InnerResultCallback callback) throws RemoteException {
    }

    public synchronized void printText(String text, InnerResultCallback callback) throws RemoteException {
        if (text == null) return;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                Log.i(TAG, pending.toString());
                pending.setLength(0);
            } else if (c != '\r') {
                pending.append(c);
            }
        }
    }

    /**
     * Widths and alignments are ignored here, unlike the device, which lays out each column within
     * its given width.
     */
    public synchronized void printColumnsString(String[] colsTextArr, int[] colsWidthArr, int[] colsAlign,
                                                InnerResultCallback callback) throws RemoteException {
        flush();
        StringBuilder line = new StringBuilder();
        if (colsTextArr != null) {
            for (int i = 0; i < colsTextArr.length; i++) {
                if (i > 0) line.append(" | ");
                line.append(colsTextArr[i] != null ? colsTextArr[i] : "");
            }
        }
        Log.i(TAG, line.toString());
    }

    public synchronized void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException {
        if (data == null || data.length == 0) return;
        flush();
        Log.i(TAG, "[raw " + data.length + " bytes]");
    }

    /**
     * Module size and error level are ignored here, unlike the device, which sizes and encodes the
     * code by them.
     */
    public synchronized void printQRCode(String data, int moduleSize, int errorLevel,
                                         InnerResultCallback callback) throws RemoteException {
        flush();
        Log.i(TAG, "[qr " + data + "]");
    }

    public synchronized void lineWrap(int n, InnerResultCallback callback) throws RemoteException {
        flush();
        Log.i(TAG, "[feed " + n + "]");
    }

    public synchronized void cutPaper(InnerResultCallback callback) throws RemoteException {
        flush();
        Log.i(TAG, "[cut]");
    }

    private void flush() {
        if (pending.length() > 0) {
            Log.i(TAG, pending.toString());
            pending.setLength(0);
        }
    }
}
