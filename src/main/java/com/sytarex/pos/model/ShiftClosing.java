/*
 * Gson model of a saved shift closing: identity fields, counted cash figures, system sales totals
 * and the tables left unpaid. Its two nested types, UnpaidTable and ShiftConfig, are reused by
 * ShiftClosingPreview, so changing their keys changes both payloads. Money fields are long and all
 * times are kept as strings.
 */
package com.sytarex.pos.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Một bản ghi <strong>đã chốt ca</strong> do thu ngân POS lưu. */
public class ShiftClosing implements Serializable {

  @SerializedName("id")
  public String id;

  @SerializedName("branch_id")
  public int branchId;

  /**
   * Boxed, so an absent shift can be told apart from id 0.
   */
  @SerializedName("shift_id")
  public Integer shiftId; // có thể null

  @SerializedName("shift_opening_id")
  public String shiftOpeningId; // id phiên ca nguồn

  @SerializedName("branch_name")
  public String branchName;

  @SerializedName("shift_name")
  public String shiftName;

  @SerializedName("cashier_name")
  public String cashierName;

  @SerializedName("closed_by")
  public String closedBy;

  @SerializedName("work_date")
  public String workDate;

  @SerializedName("start_time")
  public String startTime;

  @SerializedName("end_time")
  public String endTime;

  // Số liệu kiểm đếm
  @SerializedName("initial_cash")
  public long initialCash;

  @SerializedName("cash_amount")
  public long cashAmount;

  @SerializedName("transfer_amount")
  public long transferAmount;

  @SerializedName("other_amount")
  public long otherAmount;

  @SerializedName("expected_cash")
  public long expectedCash;

  @SerializedName("actual_cash_counted")
  public long actualCashCounted;

  /**
   * Read as sent. Nothing here computes it from actualCashCounted and expectedCash.
   */
  @SerializedName("cash_difference")
  public long cashDifference;

  // Số liệu hệ thống
  @SerializedName("total_orders")
  public int totalOrders;

  @SerializedName("total_revenue")
  public long totalRevenue;

  @SerializedName("dine_in_orders")
  public int dineInOrders;

  @SerializedName("dine_in_revenue")
  public long dineInRevenue;

  @SerializedName("takeaway_orders")
  public int takeawayOrders;

  @SerializedName("takeaway_revenue")
  public long takeawayRevenue;

  /**
   * Starts empty, so an absent key leaves an empty list. An explicit JSON null still sets it to
   * null.
   */
  @SerializedName("unpaid_tables")
  public List<UnpaidTable> unpaidTables = new ArrayList<>();

  @SerializedName("note")
  public String note;

  @SerializedName("created_at")
  public String createdAt;

  /**
   * Boxed, so it stays null when the key is missing.
   */
  @SerializedName("is_reprint")
  public Boolean isReprint;

  /** Bàn còn order chưa thanh toán ở thời điểm chốt ca. */
  public static class UnpaidTable implements Serializable {
    @SerializedName("table_number")
    public int tableNumber;

    @SerializedName("table_label")
    public String tableLabel;

    @SerializedName("area_name")
    public String areaName;

    @SerializedName("order_count")
    public int orderCount;

    /**
     * Running total of that table's unpaid orders at closing time, as the server reports it.
     */
    @SerializedName("current_total")
    public long currentTotal;
  }

  /** Cấu hình ca gốc. */
  public static class ShiftConfig implements Serializable {
    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    /**
     * Start and end times are plain strings and are never parsed here.
     */
    @SerializedName("start_time")
    public String startTime;

    @SerializedName("end_time")
    public String endTime;
  }
}
