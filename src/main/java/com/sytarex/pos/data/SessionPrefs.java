/*
 * Stores the POS terminal's settings and session values in one private SharedPreferences file,
 * behind typed getters and setters. Each getter supplies a default when its key is unset, and most
 * string setters turn null into that default or into an empty string, and some also trim. All
 * writes use apply(), so they are saved in the background and the call does not wait. Saving a
 * server URL normalizes it and, when the host starts with a recognised branch prefix, also updates
 * the branch slug. Two sets of printed order ids are kept as comma-separated strings, capped at
 * the 400 highest ids.
 */
package com.sytarex.pos.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SessionPrefs {
    private static final String PREF_NAME = "sytarex_pos_prefs";
    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_ROLE = "auth_role";
    private static final String KEY_STAFF_PWD = "staff_password";
    private static final String KEY_STAFF_USERNAME = "staff_username";
    private static final String KEY_ADMIN_PWD = "admin_password";
    private static final String KEY_KITCHEN_PWD = "kitchen_password";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_BRANCH_SLUG = "branch_slug";
    private static final String KEY_PRINTER_TYPE = "printer_type";
    private static final String KEY_NETWORK_PRINTER_IP = "network_printer_ip";
    private static final String KEY_NETWORK_PRINTER_PORT = "network_printer_port";
    private static final String KEY_AUTO_PRINT_KITCHEN = "auto_print_kitchen";
    private static final String KEY_AUTO_PRINT_BILL = "auto_print_bill";
    private static final String KEY_KIOSK_MODE = "kiosk_mode";
    private static final String KEY_AUTO_START = "auto_start";
    private static final String KEY_PAYMENT_QR_URL = "payment_qr_url";
    private static final String KEY_BANK_NAME = "bank_name";
    private static final String KEY_BANK_ACCOUNT = "bank_account";
    private static final String KEY_BANK_ACCOUNT_NAME = "bank_account_name";
    private static final String KEY_KITCHEN_MODE = "kitchen_mode";
    private static final String KEY_PRINTED_ORDER_IDS = "printed_order_ids";
    private static final String KEY_K200W_PRINTED_ORDER_IDS = "k200w_printed_order_ids";
    private final SharedPreferences prefs;

    public SessionPrefs(Context context) {
        // Using the application context means an instance does not keep a reference to the
        // Activity or Service that created it.
        prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getToken() { return prefs.getString(KEY_TOKEN, ""); }
    /**
     * Storing an empty string for null keeps getToken from returning null after a set.
     */
    public void setToken(String value) { prefs.edit().putString(KEY_TOKEN, value == null ? "" : value).apply(); }

    /**
     * Unset and null both give the role "staff".
     */
    public String getRole() { return prefs.getString(KEY_ROLE, "staff"); }
    public void setRole(String value) { prefs.edit().putString(KEY_ROLE, value == null ? "staff" : value).apply(); }

    public String getStaffPassword() { return prefs.getString(KEY_STAFF_PWD, ""); }
    public void setStaffPassword(String value) { prefs.edit().putString(KEY_STAFF_PWD, value == null ? "" : value).apply(); }

    public String getStaffUsername() { return prefs.getString(KEY_STAFF_USERNAME, "staff"); }
    public void setStaffUsername(String value) { prefs.edit().putString(KEY_STAFF_USERNAME, value == null ? "staff" : value).apply(); }

    public String getAdminPassword() { return prefs.getString(KEY_ADMIN_PWD, ""); }
    public void setAdminPassword(String value) { prefs.edit().putString(KEY_ADMIN_PWD, value == null ? "" : value).apply(); }

    public String getKitchenPassword() { return prefs.getString(KEY_KITCHEN_PWD, ""); }
    public void setKitchenPassword(String value) { prefs.edit().putString(KEY_KITCHEN_PWD, value == null ? "" : value).apply(); }

    /**
     * The URL is normalized on read as well, so an unset or blank value comes back as the default
     * host with https.
     */
    public String getServerUrl() { return normalizeUrl(prefs.getString(KEY_SERVER_URL, "https://pos.example")); }
    public void setServerUrl(String value) {
        String normalized = normalizeUrl(value);
        // The stored URL is already normalized, with scheme added and trailing slashes removed.
        prefs.edit().putString(KEY_SERVER_URL, normalized).apply();
        // Derive branch_slug from the new URL when the host is a known branch
        String derived = extractBranchFromUrl(normalized);
        // When the host has no recognised prefix, the existing slug is left alone rather than
        // reset.
        if (derived != null) setBranchSlug(derived);
    }

    public static String normalizeUrl(String value) {
        if (value == null || value.trim().isEmpty()) return "https://pos.example";
        String clean = value.trim();
        while (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
        if (!clean.startsWith("http://") && !clean.startsWith("https://")) clean = "https://" + clean;
        return clean;
    }

    // Detect branch slug from domain: vinh.*, cl.*, tdn.*
    public static String extractBranchFromUrl(String url) {
        if (url == null) return null;
        // Lowercasing makes the prefix checks below case-insensitive.
        String host = url.toLowerCase().trim();
        if (host.startsWith("https://")) host = host.substring(8);
        else if (host.startsWith("http://")) host = host.substring(7);
        int slash = host.indexOf('/');
        if (slash != -1) host = host.substring(0, slash);
        int colon = host.indexOf(':');
        if (colon != -1) host = host.substring(0, colon);
        if (host.startsWith("vinh.")) return "vinh";
        if (host.startsWith("cl.")) return "cl";
        if (host.startsWith("tdn.")) return "tdn";
        return null; // custom domain — keep manual setting
    }

    public String getBranchSlug() { return prefs.getString(KEY_BRANCH_SLUG, "vinh"); }
    /**
     * The default slug is "vinh", and null also maps to "vinh", so this getter never reports a
     * missing branch.
     */
    public void setBranchSlug(String value) { prefs.edit().putString(KEY_BRANCH_SLUG, value == null ? "vinh" : value.trim()).apply(); }

    public String getPrinterType() { return prefs.getString(KEY_PRINTER_TYPE, "sunmi"); }
    /**
     * Unlike the other string setters, this stores the value without trimming or mapping null.
     */
    public void setPrinterType(String value) { prefs.edit().putString(KEY_PRINTER_TYPE, value).apply(); }

    public String getNetworkPrinterIp() {
        String value = prefs.getString(KEY_NETWORK_PRINTER_IP, "192.168.1.200");
        // A blank stored value falls back to the default address. setNetworkPrinterIp stores ""
        // for null, so clearing the field brings back the default on the next read.
        return (value == null || value.trim().isEmpty()) ? "192.168.1.200" : value.trim();
    }
    public void setNetworkPrinterIp(String value) { prefs.edit().putString(KEY_NETWORK_PRINTER_IP, value == null ? "" : value.trim()).apply(); }

    /**
     * 9100 is used when nothing has been set. The setter accepts any int, with no range check.
     */
    public int getNetworkPrinterPort() { return prefs.getInt(KEY_NETWORK_PRINTER_PORT, 9100); }
    public void setNetworkPrinterPort(int value) { prefs.edit().putInt(KEY_NETWORK_PRINTER_PORT, value).apply(); }

    /**
     * Both auto-print options are on by default, kiosk mode is off, and auto-start is on.
     */
    public boolean isAutoPrintKitchen() { return prefs.getBoolean(KEY_AUTO_PRINT_KITCHEN, true); }
    public void setAutoPrintKitchen(boolean value) { prefs.edit().putBoolean(KEY_AUTO_PRINT_KITCHEN, value).apply(); }

    public boolean isAutoPrintBill() { return prefs.getBoolean(KEY_AUTO_PRINT_BILL, true); }
    public void setAutoPrintBill(boolean value) { prefs.edit().putBoolean(KEY_AUTO_PRINT_BILL, value).apply(); }

    public boolean isKioskMode() { return prefs.getBoolean(KEY_KIOSK_MODE, false); }
    public void setKioskMode(boolean value) { prefs.edit().putBoolean(KEY_KIOSK_MODE, value).apply(); }

    public boolean isAutoStart() { return prefs.getBoolean(KEY_AUTO_START, true); }
    public void setAutoStart(boolean value) { prefs.edit().putBoolean(KEY_AUTO_START, value).apply(); }

    public String getPaymentQrUrl() { return prefs.getString(KEY_PAYMENT_QR_URL, ""); }
    public void setPaymentQrUrl(String value) { prefs.edit().putString(KEY_PAYMENT_QR_URL, value == null ? "" : value.trim()).apply(); }

    public String getBankName() { return prefs.getString(KEY_BANK_NAME, ""); }
    public void setBankName(String value) { prefs.edit().putString(KEY_BANK_NAME, value == null ? "" : value.trim()).apply(); }

    public String getBankAccount() { return prefs.getString(KEY_BANK_ACCOUNT, ""); }
    public void setBankAccount(String value) { prefs.edit().putString(KEY_BANK_ACCOUNT, value == null ? "" : value.trim()).apply(); }

    public String getBankAccountName() { return prefs.getString(KEY_BANK_ACCOUNT_NAME, ""); }
    public void setBankAccountName(String value) { prefs.edit().putString(KEY_BANK_ACCOUNT_NAME, value == null ? "" : value.trim()).apply(); }

    public String getKitchenMode() { return prefs.getString(KEY_KITCHEN_MODE, "ticket"); }
    /**
     * Null maps to the default mode "ticket".
     */
    public void setKitchenMode(String value) { prefs.edit().putString(KEY_KITCHEN_MODE, value == null ? "ticket" : value.trim()).apply(); }

    /**
     * Each call parses a fresh set from the stored string, so changes to the returned set are only
     * kept after they are passed to savePrintedOrderIds.
     */
    public Set<Integer> getPrintedOrderIds() { return parseIdSet(prefs.getString(KEY_PRINTED_ORDER_IDS, "")); }
    public void savePrintedOrderIds(Set<Integer> value) { prefs.edit().putString(KEY_PRINTED_ORDER_IDS, serializeIdSet(value)).apply(); }

    public Set<Integer> getK200WPrintedOrderIds() { return parseIdSet(prefs.getString(KEY_K200W_PRINTED_ORDER_IDS, "")); }
    /**
     * This works the same as the printed order ids above but under its own key, so the two sets
     * are tracked separately.
     */
    public void saveK200WPrintedOrderIds(Set<Integer> value) { prefs.edit().putString(KEY_K200W_PRINTED_ORDER_IDS, serializeIdSet(value)).apply(); }

    /**
     * Tokens that are not numbers and ids of zero or less are skipped, and duplicates collapse in
     * the set. For example, "5, x,0,5,12" gives {5, 12}.
     */
    private Set<Integer> parseIdSet(String raw) {
        Set<Integer> ids = new HashSet<>();
        if (raw == null || raw.trim().isEmpty()) return ids;
        for (String item : raw.split(",")) {
            try {
                int id = Integer.parseInt(item.trim());
                if (id > 0) ids.add(id);
            } catch (NumberFormatException ignored) {
            }
        }
        return ids;
    }

    // Keeps only the 400 highest ids
    private String serializeIdSet(Set<Integer> value) {
        if (value == null || value.isEmpty()) return "";
        List<Integer> ids = new ArrayList<>(value);
        Collections.sort(ids);
        int start = Math.max(0, ids.size() - 400);
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < ids.size(); i++) {
            if (sb.length() > 0) sb.append(',');
            sb.append(ids.get(i));
        }
        return sb.toString();
    }

    /**
     * Removes the token and the three passwords in one edit. Role, staff username, server, branch,
     * printer and payment settings are kept.
     */
    public void clearAuth() {
        prefs.edit()
                .remove(KEY_TOKEN)
                .remove(KEY_STAFF_PWD)
                .remove(KEY_ADMIN_PWD)
                .remove(KEY_KITCHEN_PWD)
                .apply();
    }

    public void clear() {
        // Wipes every key in the file, so each getter goes back to its default value.
        prefs.edit().clear().apply();
    }
}
