/*
 * Maps a table-detail JSON response through Gson and turns its loosely shaped fields into single
 * values for display. Several values arrive under both snake_case and camelCase keys, and getters
 * choose between them. getGrossTotal falls back in turn to explicit totals, the session, the
 * non-cancelled item subtotals, and then total plus discount. getTotal takes getEffectiveDiscount
 * off that gross amount. getPaymentMethodDisplay turns the payments list or a single method string
 * into one label.
 */
package com.sytarex.pos.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class TableDetailResponse implements Serializable {
    @SerializedName("table") public Table table;
    @SerializedName("session") public SessionInfo session;
    @SerializedName("orders") public List<Order> orders;
    @SerializedName("items") public List<OrderItem> items;
    @SerializedName("takeaway_orders") public List<TakeawayTicket> takeawayOrders;
    /**
     * The same gross amount may arrive under either key; getGrossTotal checks the camelCase field
     * first.
     */
    @SerializedName("gross_total") public long grossTotalSnake;
    @SerializedName("grossTotal") public long grossTotal;
    @SerializedName("total") public long total;
    @SerializedName("table_label") public String tableLabel;
    @SerializedName("floor_name") public String floorName;
    @SerializedName("area_name") public String areaName;
    @SerializedName("table_numbers") public List<Integer> tableNumbers;
    @SerializedName("tables") public List<Integer> tables;
    @SerializedName("payment_method") public String paymentMethodSnake;
    @SerializedName("paymentMethod") public String paymentMethod;
    @SerializedName("payments") public List<PaymentItem> payments;
    /**
     * A primitive boolean reads as false when the key is absent, while isReprint and isLocked stay
     * null so absence can be told apart.
     */
    @SerializedName("is_takeaway") public boolean isTakeaway;
    @SerializedName("is_reprint") public Boolean isReprint;
    @SerializedName("merged_with_labels") public List<String> mergedWithLabels;
    @SerializedName("bill_version") public int billVersionSnake;
    @SerializedName("billVersion") public int billVersionCamel;
    /**
     * A positive snake_case value wins over camelCase; for example snake 0 and camel 3 give 3, and
     * two non-positive values give 0.
     */
    public int getBillVersion() {
        return billVersionSnake > 0 ? billVersionSnake : (billVersionCamel > 0 ? billVersionCamel : 0);
    }

    @SerializedName("is_locked") public Boolean isLocked;

    /**
     * Boxed types leave absent keys as null, so the getters null-check them before unboxing.
     */
    public static class SessionInfo implements Serializable {
        @SerializedName("id") public String id;
        @SerializedName("payment_method") public String paymentMethod;
        @SerializedName("gross_total") public Long grossTotal;
        @SerializedName("discount_amount") public Long discountAmount;
        @SerializedName("discount_type") public String discountType;
        @SerializedName("discount_value") public Double discountValue;
        @SerializedName("discount_reason") public String discountReason;
        @SerializedName("status") public String status;
        @SerializedName("created_at") public String createdAt;
        @SerializedName("paid_at") public String paidAt;
    }

    public static class TakeawayTicket implements Serializable {
        @SerializedName("session_id") public String sessionId;
        @SerializedName("order_index") public int orderIndex;
        @SerializedName("bill_version") public int billVersion;
        @SerializedName("note") public String note;
        @SerializedName("status") public String status;

        @SerializedName("total") public long total;

        @SerializedName("created_at") public String createdAt;

        @SerializedName("order_time") public String orderTime;

        @SerializedName("items") public List<OrderItem> items;
        @SerializedName("orders") public List<Order> orders;
    }

    /**
     * Two top-level discount keys exist; getEffectiveDiscount reads discount before
     * discountAmount.
     */
    @SerializedName("discount") public long discount;

    @SerializedName("discount_amount") public long discountAmount;

    @SerializedName("discount_type") public String discountType;

    @SerializedName("discount_value") public Double discountValue;

    @SerializedName("discount_reason") public String discountReason;

    /**
     * Returns the first positive value among discount, discountAmount and session.discountAmount.
     * For example 0, 5000 and 8000 give 5000, and if none is positive the result is 0.
     */
    public long getEffectiveDiscount() {
        if (discount > 0) return discount;
        if (discountAmount > 0) return discountAmount;
        if (session != null && session.discountAmount != null && session.discountAmount > 0) return session.discountAmount;
        return 0;
    }

    public long getGrossTotal() {
        // Prefer explicit fields from backend
        if (grossTotal > 0) return grossTotal;
        if (grossTotalSnake > 0) return grossTotalSnake;

        if (session != null && session.grossTotal != null && session.grossTotal > 0) {
            return session.grossTotal;
        }

        // Fallback: tính từ subtotal của các món chưa hủy
        if (items != null && !items.isEmpty()) {
            long sum = 0;
            for (OrderItem item : items) {
                // An item with a null status is not treated as cancelled and so is summed, because
                // equalsIgnoreCase(null) returns false.
                if (item == null || item.quantity <= 0) continue;
                if (!"cancelled".equalsIgnoreCase(item.status)) {
                    sum += item.getSubtotal();
                }
            }
            // A zero sum, for example when every item is cancelled, drops through to the
            // total-based fallback.
            if (sum > 0) return sum;
        }

        // Last resort: cộng ngược discount vào total
        long eff = getEffectiveDiscount();
        // With total 90000 and effective discount 10000, the gross result is 100000.
        if (total > 0) {
            return eff > 0 ? total + eff : total;
        }
        return 0;
    }

    /**
     * With a positive discount, the result is gross minus discount, never below 0. Gross rebuilt
     * from total 90000 and discount 10000 is 100000, which gives back 90000. With no discount, a
     * positive total is used as is, and otherwise gross is used.
     */
    public long getTotal() {
        long gross = getGrossTotal();
        long eff = getEffectiveDiscount();
        if (eff > 0) return Math.max(0, gross - eff);
        if (total > 0) return total;
        return gross;
    }

    /**
     * Returns false for a null list and true as soon as one non-cancelled item reports isLau().
     */
    public boolean hasLau() {
        if (items == null) return false;
        for (OrderItem item : items) {
            if (item != null && !"cancelled".equalsIgnoreCase(item.status) && item.isLau()) return true;
        }
        return false;
    }

    public String getPaymentMethodDisplay() {
        // First try to compute from payments list
        if (payments != null && !payments.isEmpty()) {
            String firstMethod = null;
            boolean hasCash = false;
            boolean hasTransfer = false;
            for (PaymentItem p : payments) {
                // Entries with a null or non-positive amount are ignored, and a null method counts
                // as cash.
                if (p == null || p.amount <= 0) continue;
                String m = p.method != null ? p.method.trim().toLowerCase() : "cash";
                if (firstMethod == null) firstMethod = m;
                // Matching uses substrings, so any method without a transfer keyword, card
                // included, sets hasCash; card plus transfer therefore gets the mixed label.
                if (m.contains("transfer") || m.contains("bank") || m.contains("chuyển") || m.contains("qr")) {
                    hasTransfer = true;
                } else {
                    hasCash = true;
                }
            }
            if (hasCash && hasTransfer) return "Tiền mặt + Chuyển khoản";
            // Without both flags set, every counted entry is the same kind, so the first one
            // decides the label, with the same names as the fallback below.
            if (firstMethod != null) {
                if (firstMethod.contains("card") || firstMethod.contains("thẻ")) return "Thẻ";
                if (firstMethod.contains("other") || firstMethod.contains("khác")) return "Khác";
                return firstMethod.contains("transfer") || firstMethod.contains("bank") || firstMethod.contains("chuyển") || firstMethod.contains("qr") ? "Chuyển khoản" : "Tiền mặt";
            }
        }

        // Fallback to single methods
        String method = (session != null && session.paymentMethod != null && !session.paymentMethod.trim().isEmpty())
        ? session.paymentMethod
        : (paymentMethod != null && !paymentMethod.trim().isEmpty()
            ? paymentMethod
            : (paymentMethodSnake != null && !paymentMethodSnake.trim().isEmpty()
                ? paymentMethodSnake
                : (payments != null && !payments.isEmpty() && payments.get(0).method != null
                    ? payments.get(0).method
                    : null)));

        // The method is the first non-blank value of session.paymentMethod, paymentMethod,
        // paymentMethodSnake, then the first payment's method. The last one is reached when
        // payments exist but all were skipped.
        if (method == null || method.trim().isEmpty()) return "Chưa xác định";
        String m = method.trim().toLowerCase();
        // "mixed" and "split" must match exactly after trimming and lowercasing, unlike the
        // substring checks below.
        if ("mixed".equals(m) || "split".equals(m)) return "Tiền mặt + Chuyển khoản";
        if (m.contains("transfer") || m.contains("bank") || m.contains("chuyển") || m.contains("qr")) return "Chuyển khoản";
        if (m.contains("cash") || m.contains("tiền")) return "Tiền mặt";
        if (m.contains("card") || m.contains("thẻ")) return "Thẻ";
        if (m.contains("other") || m.contains("khác")) return "Khác";
        // An unmatched method is returned as received, with its case and spacing unchanged.
        return method;
    }
}
