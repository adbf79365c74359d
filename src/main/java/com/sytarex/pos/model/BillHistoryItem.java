/*
 * Gson model for one paid bill in the payment history. When the payments list is present and
 * non-empty, classification and filtered totals use its positive-amount entries. Only when that
 * list is null or empty do they fall back to the single paymentMethod string. All method matching
 * is case-insensitive substring matching on English and Vietnamese words.
 */
package com.sytarex.pos.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Mô hình hóa lịch sử thanh toán, hỗ trợ thanh toán kết hợp.
 */
public class BillHistoryItem implements Serializable {
    @SerializedName("id")
    public String id;

    @SerializedName("table_number")
    public int tableNumber;

    @SerializedName("area_name")
    public String areaName;

    @SerializedName("floor_name")
    public String floorName;

    @SerializedName("table_label")
    public String tableLabel;

    /**
     * Several table numbers for one bill; none of the display helpers here read this list.
     */
    @SerializedName("table_numbers")
    public java.util.List<Integer> tableNumbers;

    @SerializedName("payment_method")
    public String paymentMethod;

    @SerializedName("total")
    public long total;

    @SerializedName("discount_amount")
    public long discountAmount;

    @SerializedName("gross_total")
    public long grossTotal;

    @SerializedName("paid_at")
    public String paidAt;

    @SerializedName("created_at")
    public String createdAt;

    /**
     * Individual payment lines of a split payment; entries that are null or have amount ≤ 0 are
     * skipped by every helper below.
     */
    @SerializedName("payments")
    public java.util.List<PaymentItem> payments;

    /**
     * Trả về nhãn hiển thị của bàn.
     */
    public String getDisplayTable() {
        // The server-supplied label wins; otherwise table 0 gets a fixed text label and any other
        // number is shown as digits.
        if (tableLabel != null && !tableLabel.isEmpty()) {
            return tableLabel;
        }
        if (tableNumber == 0) {
            return "Mang về";
        }
        return String.valueOf(tableNumber);
    }

    /**
     * Lấy nhãn hiển thị đầy đủ kèm khu vực.
     */
    public String getTableDisplay() {
        String tLabel = getDisplayTable();
        // The area is appended only for real tables and only when the label does not already
        // contain it. For example, label "5" with area "Sân" gives "5 (Sân)", while label "Sân 5"
        // is returned unchanged.
        if (tableNumber > 0 && areaName != null && !areaName.trim().isEmpty()) {
            if (!tLabel.toLowerCase().contains(areaName.toLowerCase())) {
                return tLabel + " (" + areaName.trim() + ")";
            }
        }
        return tLabel;
    }

    // Helper check Transfer method
    private static boolean isTransferMethodStr(String method) {
        // Substring test, so "Bank Transfer", "chuyển khoản" and "QR" all count as transfer.
        if (method == null) return false;
        String m = method.trim().toLowerCase();
        return m.contains("transfer") || m.contains("bank") || m.contains("chuyển") || m.contains("qr");
    }

    // Helper check Cash method
    private static boolean isCashMethodStr(String method) {
        // Blank means cash. "mixed" and "split" are never cash. Any other value that is not
        // transfer, card ("thẻ") or other ("khác") also counts as cash, so "voucher" is treated as
        // cash.
        if (method == null || method.trim().isEmpty()) return true; // default missing is cash
        String m = method.trim().toLowerCase();
        if ("mixed".equals(m) || "split".equals(m)) return false;
        // && binds tighter than ||, so the last three negations form one term: a method is cash if
        // it names cash, or if it names none of transfer, card or other.
        return m.contains("cash") || m.contains("tiền") || !isTransferMethodStr(m) && !m.contains("card") && !m.contains("thẻ") && !m.contains("other") && !m.contains("khác");
    }

    /**
     * Within payments, every positive entry that is not transfer counts on the cash side,
     * including card. For example, 100000 cash plus 50000 "qr" is mixed, but two cash lines are
     * not.
     */
    public boolean isMixed() {
        if (payments != null && !payments.isEmpty()) {
            boolean hasCash = false;
            boolean hasTransfer = false;
            for (PaymentItem p : payments) {
                if (p == null || p.amount <= 0) continue;
                if (isTransferMethodStr(p.method)) {
                    hasTransfer = true;
                } else {
                    hasCash = true;
                }
            }
            if (hasCash && hasTransfer) return true;
        }
        // Reached when payments is absent or did not show both kinds; a string such as "tiền mặt +
        // ck" counts as mixed through the "+" and "ck" test.
        if (paymentMethod == null) return false;
        String m = paymentMethod.trim().toLowerCase();
        return "mixed".equals(m) || "split".equals(m) || (m.contains("+") && m.contains("ck"));
    }

    /**
     * True if any positive payment is a transfer, so a mixed bill reports true here and usually
     * also from isCash().
     */
    public boolean isBankTransfer() {
        if (payments != null && !payments.isEmpty()) {
            for (PaymentItem p : payments) {
                if (p == null || p.amount <= 0) continue;
                if (isTransferMethodStr(p.method)) return true;
            }
            // With a payments list, the bill-level method is not consulted even if every entry was
            // skipped.
            return false;
        }
        return isTransferMethodStr(paymentMethod);
    }

    /**
     * Uses the broader cash test, so a blank or unrecognised method such as "voucher" counts as
     * cash.
     */
    public boolean isCash() {
        if (payments != null && !payments.isEmpty()) {
            for (PaymentItem p : payments) {
                if (p == null || p.amount <= 0) continue;
                if (isCashMethodStr(p.method)) return true;
            }
            return false;
        }
        return isCashMethodStr(paymentMethod);
    }

    /**
     * Null, "all", or no payments list returns the whole total. "bank_transfer" sums transfer
     * lines, and any other filter value sums cash lines. For example, cash 120000 plus qr 80000
     * gives 80000 for "bank_transfer" and 120000 for "cash".
     */
    public long getAmountForFilter(String filterType) {
        if (filterType == null || "all".equals(filterType) || payments == null || payments.isEmpty()) {
            return total;
        }
        long filtered = 0;
        for (PaymentItem p : payments) {
            if (p == null || p.amount <= 0) continue;
            boolean match;
            if ("bank_transfer".equals(filterType)) {
                match = isTransferMethodStr(p.method);
            } else {
                match = isCashMethodStr(p.method);
            }
            if (match) {
                filtered += p.amount;
            }
        }
        return filtered;
    }

    /**
     * The mixed check runs first, so a bill with both cash and transfer lines gets the combined
     * label whatever paymentMethod says.
     */
    public String getPaymentMethodDisplay() {
        if (isMixed()) {
            return "Tiền mặt + CK";
        }
        if (paymentMethod == null || paymentMethod.trim().isEmpty()) {
            return "Chưa rõ";
        }
        String m = paymentMethod.trim().toLowerCase();
        // Transfer is checked before cash, so a string containing both words is shown as transfer.
        if (isTransferMethodStr(m)) {
            return "Chuyển khoản";
        } else if (m.contains("cash") || m.contains("tiền")) {
            return "Tiền mặt";
        } else if (m.contains("card") || m.contains("thẻ")) {
            return "Thẻ";
        } else if (m.contains("other") || m.contains("khác")) {
            return "Khác";
        }
        // Unrecognised methods are shown as the raw, untrimmed server string.
        return paymentMethod;
    }
}
