package com.sytarex.pos.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson model of one order. Several values arrive under either a snake_case or a camelCase key, so
 * both are kept and the getters below choose between them.
 */
public class Order implements Serializable {

  @SerializedName("id")
  public int id;

  @SerializedName("session_id")
  public String sessionId;

  @SerializedName("table_number")
  public int tableNumber;

  @SerializedName("tableNumber") // in case server sends camelCase
  public int tableNumberCamel;

  @SerializedName("status")
  public String status;

  @SerializedName("note")
  public String note;

  @SerializedName("customer_count")
  public int customerCount;

  @SerializedName("created_at")
  public String createdAt;

  @SerializedName("updated_at")
  public String updatedAt;

  @SerializedName("items")
  public List<OrderItem> items;

  // ── table display fields ──

  @SerializedName("table_numbers")
  public java.util.List<Integer> tableNumbers; // e.g. [1, 4] for merged tables

  @SerializedName("tableNumbers")
  public java.util.List<Integer> tableNumbersCamel; // camelCase variant

  @SerializedName("tableLabel")
  public String tableLabelCamel; // "Bàn 1 + Bàn 4"

  @SerializedName("table_label")
  public String tableLabel; // "Bàn 1 + Bàn 4" (underscore variant)

  @SerializedName("floor_name")
  public String floorName;

  @SerializedName("area_name")
  public String areaName;

  @SerializedName("is_takeaway")
  public boolean isTakeaway; // true if takeaway order

  @SerializedName("kitchen_print_status")
  public String kitchenPrintStatus;

  @SerializedName("kitchen_printed_at")
  public String kitchenPrintedAt;

  @SerializedName("kitchen_print_attempts")
  public int kitchenPrintAttempts;

  @SerializedName("kitchen_print_error")
  public String kitchenPrintError;

  /**
   * Returns display string for the table: the table label if present, otherwise the table numbers
   * ("1 + 4" or "5"), "Mang về" for takeaway, or "?" if unknown.
   */
  public String getDisplayTable() {
    // Takeaway wins over every label and list below.
    if (isTakeaway) return "Mang về";
    // Use label if available
    if (tableLabel != null && !tableLabel.trim().isEmpty()) return tableLabel.trim();
    if (tableLabelCamel != null && !tableLabelCamel.trim().isEmpty())
      return tableLabelCamel.trim();
    // Build from tableNumbers list (merged orders)
    java.util.List<Integer> nums =
        (tableNumbers != null && !tableNumbers.isEmpty()) ? tableNumbers : tableNumbersCamel;
    // The snake_case list is used unless it is null or empty; e.g. [1, 4] gives "1 + 4".
    if (nums != null && !nums.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < nums.size(); i++) {
        if (i > 0) sb.append(" + ");
        sb.append(nums.get(i));
      }
      return sb.toString();
    }
    // Fallback to tableNumber field
    int n = tableNumber > 0 ? tableNumber : tableNumberCamel;
    return n > 0 ? String.valueOf(n) : "?";
  }

  public int getTotalQuantity() {
    if (items == null) return 0;
    int total = 0;
    // Sums ordered quantity only; cancelledQuantity is not subtracted.
    for (OrderItem item : items) total += item.quantity;
    return total;
  }

  public long getTotalAmount() {
    if (items == null) return 0;
    long total = 0;
    // Long arithmetic, matching getSubtotal, so large bills do not overflow an int.
    for (OrderItem item : items) total += item.getSubtotal();
    return total;
  }

  /** Returns true if this order contains any item categorised as a beverage/drink. */
  public boolean hasDrink() {
    if (items == null) return false;
    for (OrderItem item : items) {
      if (item != null && item.isDrink()) return true;
    }
    return false;
  }

  /**
   * Any non-drink item counts as food, so an order can be both hasDrink and hasFood.
   */
  public boolean hasFood() {
    if (items == null) return false;
    for (OrderItem item : items) {
      if (item != null && !item.isDrink()) return true;
    }
    return false;
  }

  public boolean hasLau() {
    if (items == null) return false;
    for (OrderItem item : items) {
      if (item != null && item.isLau()) return true;
    }
    return false;
  }

  public boolean hasToppingLau() {
    if (items == null) return false;
    for (OrderItem item : items) {
      if (item != null && item.isToppingLau()) return true;
    }
    return false;
  }

  /** Returns a shallow copy of this order with the provided items list. */
  public Order cloneWithItems(java.util.List<OrderItem> newItems) {
    // Lists are shared with the source, not copied, and the kitchen print fields are left at their
    // defaults.
    Order o = new Order();
    o.id = this.id;
    o.sessionId = this.sessionId;
    o.tableNumber = this.tableNumber;
    o.tableNumberCamel = this.tableNumberCamel;
    o.status = this.status;
    o.note = this.note;
    o.customerCount = this.customerCount;
    o.createdAt = this.createdAt;
    o.updatedAt = this.updatedAt;
    o.tableNumbers = this.tableNumbers;
    o.tableNumbersCamel = this.tableNumbersCamel;
    o.tableLabel = this.tableLabel;
    o.tableLabelCamel = this.tableLabelCamel;
    o.floorName = this.floorName;
    o.areaName = this.areaName;
    o.isTakeaway = this.isTakeaway;
    o.items = newItems;
    return o;
  }
}
