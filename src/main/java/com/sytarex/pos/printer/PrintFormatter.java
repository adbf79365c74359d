/*
 * Turns amounts, server timestamps and table data into text for screens and printed slips. Money
 * goes through a per-call DecimalFormat with "." grouping and "," decimals. Timestamps are matched
 * by a pattern, built into a calendar in their own zone and printed in Vietnam time. Table titles
 * are assembled from labels, table numbers and area names, with Table.formatTableTitle deciding
 * the final wording. Every method is static and builds its formatters per call, so no formatter
 * state is shared between threads.
 */
package com.sytarex.pos.printer;

import com.sytarex.pos.model.Order;
import com.sytarex.pos.model.Table;
import com.sytarex.pos.model.TableDetailResponse;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Định dạng tiền, giờ Việt Nam và tiêu đề bàn cho màn hình và phiếu in.
 *
 * Tiền: 150000 -> "150.000đ" (số âm: "-150.000đ"); dạng ngắn cho cột hóa đơn: "150k", "25,5k".
 * Giờ: luôn theo múi Asia/Ho_Chi_Minh, ngày dd/MM/yyyy, giờ HH:mm.
 */
public class PrintFormatter {
    /**
     * Used for date formatting and for upper-casing kitchen titles with Vietnamese case rules.
     */
    private static final Locale VN = new Locale("vi", "VN");
    private static final TimeZone VN_TZ = TimeZone.getTimeZone("Asia/Ho_Chi_Minh");

    /**
     * yyyy-MM-dd, tùy chọn giờ (T hoặc dấu cách) HH:mm[:ss[.fraction]] và múi giờ Z / +07:00 / +0700 / +07.
     * Chuỗi có giờ nhưng không có múi được coi là UTC (dạng CURRENT_TIMESTAMP của SQLite).
     */
    private static final Pattern DATE_TIME = Pattern.compile(
            "^(\\d{4})-(\\d{1,2})-(\\d{1,2})"
                    + "(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?)?"
                    + "\\s*(Z|z|[+-]\\d{2}(?::?\\d{2})?)?$");
    /** Chuỗi chỉ có giờ, ví dụ giờ ca "08:00" hoặc "08:00:00". */
    private static final Pattern TIME_ONLY = Pattern.compile("^(\\d{1,2}):(\\d{2})(?::\\d{2}(?:\\.\\d+)?)?$");

    private PrintFormatter() {
    }

    // ============================================================
    // TIỀN
    // ============================================================

    /** 150000 -> "150.000đ", -50000 -> "-50.000đ". */
    public static String formatMoney(long amount) {
        return moneyFormat("#,##0").format(amount) + "đ";
    }

    /**
     * Dạng ngắn cho cột đơn giá / thành tiền trên hóa đơn: 150000 -> "150k", 25500 -> "25,5k",
     * 1500000 -> "1.500k". Dưới 1000 giữ nguyên số, ví dụ 500 -> "500".
     */
    public static String formatShortMoney(long amount) {
        // The check uses the absolute value, so -1500 takes the short path and gives "-1,5k",
        // while -999 stays "-999".
        if (Math.abs(amount) < 1000) return String.valueOf(amount);
        // Up to three decimals are kept and trailing zeros are dropped; for example, 1234 gives
        // "1,234k".
        return moneyFormat("#,##0.###").format(amount / 1000.0) + "k";
    }

    private static DecimalFormat moneyFormat(String pattern) {
        // US symbols are the base and only the two separators are replaced, so the result does not
        // depend on the device locale.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        return new DecimalFormat(pattern, symbols);
    }

    // ============================================================
    // GIỜ VIỆT NAM
    // ============================================================

    /** "2024-05-01T03:30:00Z" -> "01/05/2024 10:30". Rỗng/null -> "", không đọc được -> giữ nguyên. */
    public static String formatVnDateTime(String value) {
        return formatVn(value, "dd/MM/yyyy HH:mm", true);
    }

    /** "2024-05-01T03:30:00Z" -> "01/05/2024". */
    public static String formatVnDateOnly(String value) {
        return formatVn(value, "dd/MM/yyyy", true);
    }

    /** "2024-05-01T03:30:00Z" -> "10:30"; "08:00:00" -> "08:00". Ngày không có giờ -> "". */
    public static String formatVnTimeOnly(String value) {
        if (value != null) {
            Matcher m = TIME_ONLY.matcher(value.trim());
            if (m.matches()) {
                // The hour is padded and seconds are dropped; for example, "8:05:30" gives
                // "08:05".
                return pad2(Integer.parseInt(m.group(1))) + ":" + m.group(2);
            }
        }
        // Full timestamps go through formatVn; a date without a time gives an empty string.
        return formatVn(value, "HH:mm", false);
    }

    /** Giờ hiện tại theo VN: "dd/MM/yyyy HH:mm". */
    public static String getVnTimeNow() {
        return vnFormat("dd/MM/yyyy HH:mm").format(new Date());
    }

    /** Giờ hiện tại theo VN: "HH:mm". */
    public static String getVnTimeOnlyNow() {
        return vnFormat("HH:mm").format(new Date());
    }

    private static String formatVn(String value, String pattern, boolean dateOnlyAllowed) {
        // Null or blank gives an empty string; text the pattern does not match comes back trimmed
        // but otherwise unchanged.
        if (value == null || value.trim().isEmpty()) return "";
        String raw = value.trim();
        Matcher m = DATE_TIME.matcher(raw);
        if (!m.matches()) return raw;
        try {
            int year = Integer.parseInt(m.group(1));
            int month = Integer.parseInt(m.group(2));
            int day = Integer.parseInt(m.group(3));
            if (m.group(4) == null) {
                // Chỉ có ngày: không đổi múi giờ
                if (!dateOnlyAllowed) return "";
                // A date alone is reformatted as written; for example, "2024-5-1" becomes
                // "01/05/2024".
                return pad2(day) + "/" + pad2(month) + "/" + year;
            }
            int hour = Integer.parseInt(m.group(4));
            int minute = Integer.parseInt(m.group(5));
            int second = m.group(6) != null ? Integer.parseInt(m.group(6)) : 0;
            int millis = 0;
            if (m.group(7) != null) {
                // The fraction is padded or cut to three digits, so ".5" is 500 ms and ".123456"
                // is 123 ms.
                String frac = (m.group(7) + "00").substring(0, 3);
                millis = Integer.parseInt(frac);
            }
            // No zone means UTC, so "2024-05-01 20:00:00" prints as "02/05/2024 03:00" in Vietnam
            // time.
            Calendar cal = new GregorianCalendar(zoneOf(m.group(8)), Locale.US);
            // With a strict calendar, an impossible value such as month 13 makes getTime throw,
            // and the catch returns the original text.
            cal.setLenient(false);
            cal.clear();
            cal.set(year, month - 1, day, hour, minute, second);
            cal.set(Calendar.MILLISECOND, millis);
            return vnFormat(pattern).format(cal.getTime());
        } catch (Exception e) {
            return raw;
        }
    }

    private static TimeZone zoneOf(String zone) {
        // "+07", "+0700" and "+07:00" all become GMT+07:00: colons are removed, the first two
        // digits are hours, and minutes default to 00.
        if (zone == null || "Z".equalsIgnoreCase(zone)) return TimeZone.getTimeZone("UTC");
        String z = zone.replace(":", "");
        String hh = z.substring(1, 3);
        String mm = z.length() >= 5 ? z.substring(3, 5) : "00";
        return TimeZone.getTimeZone("GMT" + z.charAt(0) + hh + ":" + mm);
    }

    private static SimpleDateFormat vnFormat(String pattern) {
        // A fresh SimpleDateFormat on each call, since instances carry mutable state.
        SimpleDateFormat f = new SimpleDateFormat(pattern, VN);
        f.setTimeZone(VN_TZ);
        return f;
    }

    private static String pad2(int v) {
        return v < 10 ? "0" + v : String.valueOf(v);
    }

    // ============================================================
    // TIÊU ĐỀ BÀN
    // ============================================================

    /**
     * Tiêu đề bàn in to trên phiếu bếp, chữ hoa: "BÀN 5", "BÀN 1 + 4", "MANG VỀ", kèm khu vực
     * nếu có: "BÀN 5 (Tầng 2)". Đơn mang về hoặc không có số bàn nào là "MANG VỀ".
     */
    public static String formatKitchenTableTitle(Order order) {
        if (order == null) return "";
        // The snake-case field wins when positive; otherwise the camelCase copy is used.
        int number = order.tableNumber > 0 ? order.tableNumber : order.tableNumberCamel;
        String raw = "";
        // For a takeaway order, or one with no positive number, raw stays empty and the empty
        // string goes to Table.formatTableTitle.
        if (!order.isTakeaway && number > 0) {
            raw = firstNonBlank(order.tableLabel, order.tableLabelCamel);
            // Without a label, the number list is joined, so [1, 4] gives "1 + 4"; the single
            // number is the last resort.
            if (raw.isEmpty()) {
                List<Integer> nums = (order.tableNumbers != null && !order.tableNumbers.isEmpty())
                        ? order.tableNumbers : order.tableNumbersCamel;
                raw = joinNumbers(nums);
            }
            if (raw.isEmpty()) raw = String.valueOf(number);
        }
        // Upper-cased with Vietnamese rules after formatting; the area is then appended unless the
        // title already contains it.
        String title = Table.formatTableTitle(raw).toUpperCase(VN);
        return appendArea(title, firstNonBlank(order.areaName, order.floorName));
    }

    /**
     * Tiêu đề bàn trên hóa đơn: "Bàn 5", "Bàn 1 + 4", "Bàn 1 + Bàn 4" (bàn gộp), "Mang về",
     * kèm khu vực nếu có: "Bàn 5 (Sân vườn)".
     */
    public static String formatBillTableTitle(TableDetailResponse bill) {
        if (bill == null) return "";
        Table table = bill.table;
        String raw = "";
        if (!bill.isTakeaway) {
            raw = firstNonBlank(bill.tableLabel, null);
            if (raw.isEmpty()) {
                List<Integer> nums = (bill.tableNumbers != null && !bill.tableNumbers.isEmpty())
                        ? bill.tableNumbers : bill.tables;
                // A number list is used here only when it holds more than one table; a single
                // table takes the table's display label first.
                if (nums != null && nums.size() > 1) raw = joinNumbers(nums);
            }
            if (raw.isEmpty() && table != null) raw = table.getDisplayLabel();
            // The last resort joins whichever list is present, which may still be empty.
            if (raw.isEmpty()) raw = joinNumbers(bill.tableNumbers != null ? bill.tableNumbers : bill.tables);
        }
        String title = Table.formatTableTitle(raw);

        // Bàn gộp: thêm các bàn còn lại nếu tiêu đề chưa có
        if (!bill.isTakeaway && bill.mergedWithLabels != null && !title.contains("+")) {
            StringBuilder sb = new StringBuilder(title);
            for (String label : bill.mergedWithLabels) {
                if (label == null || label.trim().isEmpty()) continue;
                String other = Table.formatTableTitle(label);
                // A label that formats to the same text as the title, ignoring case, is dropped so
                // the current table is not listed twice; other labels are appended in order.
                if (other.equalsIgnoreCase(title)) continue;
                sb.append(" + ").append(other);
            }
            title = sb.toString();
        }

        String area = firstNonBlank(bill.areaName, bill.floorName);
        // The table's own area or floor is the fallback when the bill names none.
        if (area.isEmpty() && table != null) area = table.getAreaOrFloor();
        return appendArea(title, area);
    }

    private static String appendArea(String title, String area) {
        if (area == null || area.trim().isEmpty()) return title;
        // The area is skipped when the title already contains it, ignoring case, so a title that
        // already ends in "(Tầng 2)" does not get a second "(Tầng 2)".
        if (title.toLowerCase(VN).contains(area.trim().toLowerCase(VN))) return title;
        return title + " (" + area.trim() + ")";
    }

    private static String joinNumbers(List<Integer> nums) {
        if (nums == null || nums.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Integer n : nums) {
            if (n == null) continue;
            if (sb.length() > 0) sb.append(" + ");
            // Null entries are skipped and 0 becomes "Mang về"; for example, [1, null, 0] gives "1
            // + Mang về".
            sb.append(n == 0 ? "Mang về" : String.valueOf(n));
        }
        return sb.toString();
    }

    private static String firstNonBlank(String a, String b) {
        // Returns the first value that has text, trimmed, or else an empty string, never null.
        if (a != null && !a.trim().isEmpty()) return a.trim();
        if (b != null && !b.trim().isEmpty()) return b.trim();
        return "";
    }
}
