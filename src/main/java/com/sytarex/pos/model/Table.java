package com.sytarex.pos.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson model of one table tile. Several values arrive under two keys (orderCount/orders_count,
 * total/total_amount, area/area_name, floor/floor_name), and the getters pick between them.
 */
public class Table implements Serializable {

  @SerializedName("number")
  public int number;

  @SerializedName("label")
  public String label;

  @SerializedName("active")
  public boolean active;

  @SerializedName("orderCount")
  public int orderCount;

  @SerializedName("orders_count")
  public int ordersCount;

  @SerializedName("total")
  public long total;

  @SerializedName("total_amount")
  public long totalAmount;

  @SerializedName("status")
  public String status;

  @SerializedName("session_id")
  public String sessionId;

  @SerializedName("table_numbers")
  public java.util.List<Integer> tableNumbers; // các bàn được merge thành 1 bill

  @SerializedName("table_label")
  public String tableLabel;

  @SerializedName("mergedWith")
  public java.util.List<Integer> mergedWith;

  /** True nếu số order > 0 HOẶC tổng tiền > 0. */
  public boolean isActive() {
    // Derived from counts and totals; the active field plays no part.
    return getOrderCount() > 0 || getTotal() > 0;
  }

  @SerializedName("floor")
  public String floor;

  @SerializedName("area")
  public String area;

  @SerializedName("floor_name")
  public String floorName;

  @SerializedName("area_name")
  public String areaName;

  @SerializedName("customer_count")
  public int customerCount; // Số khách hiện tại

  @SerializedName("created_at")
  public String createdAt; // Thời gian tạo session

  @SerializedName("elapsed_minutes")
  public int elapsedMinutes; // Số phút tính từ created_at

  @SerializedName("discount_amount")
  public long discountAmount; // Tiền giảm giá cho bill hiện tại

  @SerializedName("gross_total")
  public long grossTotal; // Tổng tiền trước khi giảm giá

  @SerializedName("is_locked")
  public boolean isLocked; // true nếu bàn bị khóa

  @SerializedName("mergedWithLabels")
  public java.util.List<String> mergedWithLabels;

  public boolean isMerged() {
    // A single-element tableNumbers does not count as merged; any mergedWith entry does.
    return (tableNumbers != null && tableNumbers.size() > 1)
        || (mergedWith != null && !mergedWith.isEmpty());
  }

  /**
   * Trả về chuỗi hiển thị đầy đủ cho bàn gộp.
   *
   * <p>Ưu tiên: 1. tableNumbers nhiều phần tử: dùng getDisplayLabel() 2. mergedWithLabels: format
   * từng label 3. mergedWith: tra label qua danh sách tables truyền vào khi có
   */
  public String getMergedDisplay() {
    return getMergedDisplay(null);
  }

  /** Overload có danh sách tables, dùng để tra label theo số bàn trong mergedWith. */
  public String getMergedDisplay(java.util.List<Table> tables) {
    // tableNumbers có nhiều phần tử -> dùng label hiển thị
    if (tableNumbers != null && tableNumbers.size() > 1) {
      // getDisplayLabel still prefers tableLabel or label over the number list.
      return getDisplayLabel();
    }
    // Build từ mergedWithLabels
    if (mergedWithLabels != null && !mergedWithLabels.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < mergedWithLabels.size(); i++) {
        if (i > 0) sb.append(", ");
        // Each label gets the "Bàn" prefix; e.g. ["1", "Bàn 4"] gives "Bàn 1, Bàn 4".
        sb.append(formatTableTitle(mergedWithLabels.get(i)));
      }
      return sb.toString();
    }
    // Fallback: tra label theo mergedWith qua danh sách tables
    if (mergedWith != null && !mergedWith.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < mergedWith.size(); i++) {
        if (i > 0) sb.append(", ");
        int tn = mergedWith.get(i);
        String resolvedLabel = null;
        if (tables != null) {
          for (Table t : tables) {
            if (t != null && t.number == tn) {
              resolvedLabel = t.getDisplayLabel();
              break;
            }
          }
        }
        // Unmatched numbers, or a null tables list, fall back to the bare number, e.g. 3 gives
        // "Bàn 3"; 0 gives "Mang về".
        sb.append(formatTableTitle(resolvedLabel, tn));
      }
      return sb.toString();
    }
    return "";
  }

  public int getOrderCount() {
    // A zero or negative orderCount falls back to ordersCount; total follows the same rule.
    return orderCount > 0 ? orderCount : ordersCount;
  }

  public long getTotal() {
    return total > 0 ? total : totalAmount;
  }

  /** Returns area or floor name from server. */
  public String getAreaOrFloor() {
    // Preference order: area, area_name, floor, floor_name; blank values are skipped.
    if (area != null && !area.trim().isEmpty()) return area.trim();
    if (areaName != null && !areaName.trim().isEmpty()) return areaName.trim();
    if (floor != null && !floor.trim().isEmpty()) return floor.trim();
    if (floorName != null && !floorName.trim().isEmpty()) return floorName.trim();
    return "";
  }

  /**
   * Returns display label for this table. For merged tables (tableNumbers.size() > 1) without a
   * label, builds a "10 + 26" style label. Otherwise uses the label, the table number, or "Mang về"
   * for number 0.
   */
  public String getDisplayLabel() {
    // Server-provided table_label has priority
    if (tableLabel != null && !tableLabel.trim().isEmpty()) return tableLabel.trim();
    // Use label if provided
    if (label != null && !label.trim().isEmpty()) return label.trim();
    // Merged table: build from tableNumbers list
    if (tableNumbers != null && tableNumbers.size() > 1) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < tableNumbers.size(); i++) {
        if (i > 0) sb.append(" + ");
        Integer num = tableNumbers.get(i);
        // A zero in the list is shown as takeaway, e.g. [0, 5] gives "Mang về + 5".
        if (num == 0) sb.append("Mang về");
        else sb.append(num);
      }
      return sb.toString();
    }
    if (number == 0) return "Mang về";
    return String.valueOf(number);
  }

  /**
   * Format: Bàn + Số. Nếu đã có chữ "Bàn ..." thì giữ label, tránh hiển thị "Bàn Bàn 1".
   *
   * <p>Nếu là merged (chứa "+"), chỉ thêm tiền tố "Bàn " khi chưa có.
   */
  public static String formatTableTitle(String title) {
    // -1 means no fallback number; only 0 forces "Mang về".
    return formatTableTitle(title, -1);
  }

  public static String formatTableTitle(String title, int fallbackNumber) {
    String raw = title != null ? title.trim() : "";
    if (raw.isEmpty() && fallbackNumber > 0) raw = String.valueOf(fallbackNumber);
    // A zero fallbackNumber forces "Mang về" even when a title is given.
    if (raw.isEmpty() || "0".equals(raw) || fallbackNumber == 0) return "Mang về";

    String normalized = raw.toLowerCase();
    if (normalized.startsWith("mang")) return raw;
    // Merged table: đảm bảo có tiền tố "Bàn"
    if (raw.contains("+")) {
      if (!normalized.startsWith("bàn")) {
        return "Bàn " + raw;
      }
      return raw; // đã đúng format
    }
    // Normal table
    String stripped = raw.replaceAll("^(?i)(bàn\\s*)+", "").trim();
    // A title made only of "Bàn" prefixes is shown as takeaway.
    if (stripped.isEmpty()) return "Mang về";
    return "Bàn " + stripped;
  }

  public String getFormattedTitle() {
    // Passing number means a table numbered 0 always shows "Mang về", whatever its label.
    return formatTableTitle(getDisplayLabel(), number);
  }
}
