/*
 * Gson model for the payload of the "print-kitchen-adjustment" socket event, which SocketManager
 * parses and hands to onPrintKitchenAdjustment. It holds the order and table identity, who made
 * the adjustment and when, the action and reason strings, and the list of affected items. The
 * timestamps stay as strings, with no parsing here.
 */
package com.sytarex.pos.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KitchenAdjustmentTicket {
    @SerializedName("order_id")
    public int orderId;
    @SerializedName("table_number")
    public int tableNumber;
    @SerializedName("table_label")
    public String tableLabel;
    @SerializedName("area_name")
    public String areaName;
    @SerializedName("order_time")
    public String orderTime;
    @SerializedName("adjusted_by")
    public String adjustedBy;
    @SerializedName("adjust_time")
    public String adjustTime;
    @SerializedName("action")
    public String action;
    @SerializedName("reason")
    public String reason;
    @SerializedName("items")
    public List<KitchenAdjustmentItem> items;

    /**
     * One line on the adjustment ticket. It carries both the current and the original quantity, a
     * cancelled count, and two flags, so a printer can show what changed. The values are taken as
     * sent, and nothing here checks them against each other.
     */
    public static class KitchenAdjustmentItem {
        @SerializedName("id")
        public int id;
        @SerializedName("name")
        public String name;
        @SerializedName("variant")
        public String variant;
        @SerializedName("option_name")
        public String optionName;
        @SerializedName("quantity")
        public int quantity;
        @SerializedName("note")
        public String note;
        @SerializedName("combo_lines")
        public List<String> comboLines;
        @SerializedName("status")
        public String status;
        @SerializedName("is_adjusted")
        public boolean isAdjusted;
        @SerializedName("cancelled_quantity")
        public int cancelledQuantity;
        @SerializedName("original_quantity")
        public int originalQuantity;
        @SerializedName("is_cancelled")
        public boolean isCancelled;
    }
}
