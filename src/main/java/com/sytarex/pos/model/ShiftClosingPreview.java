/*
 * Gson model of the data loaded before a shift is closed: the open session, the configured shifts,
 * the previous closing, the shift window, sales totals, cash balances and unpaid tables. It reuses
 * ShiftOpening and the nested types of ShiftClosing, so changing their keys changes this payload
 * too.
 */
package com.sytarex.pos.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Kết quả preview khi mở màn chốt ca. */
public class ShiftClosingPreview implements Serializable {

  @SerializedName("now_vn")
  public String nowVn;

  @SerializedName("branch_name")
  public String branchName;

  /**
   * Stays null when the server sends no open session.
   */
  @SerializedName("current_opening")
  public ShiftOpening currentOpening;

  @SerializedName("shift")
  public ShiftClosing.ShiftConfig shift; // ca gốc (có thể null)

  /**
   * Starts empty, so an absent key gives an empty list rather than null.
   */
  @SerializedName("shifts")
  public List<ShiftClosing.ShiftConfig> shifts = new ArrayList<>();

  @SerializedName("previous_closing")
  public ShiftClosing previousClosing;

  // Thời gian ca
  @SerializedName("work_date")
  public String workDate;

  @SerializedName("start_time")
  public String startTime;

  @SerializedName("end_time")
  public String endTime;

  // Số liệu tổng doanh số ca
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

  // Số dư kiểm kê
  @SerializedName("initial_cash")
  public long initialCash;

  @SerializedName("cash_amount")
  public long cashAmount;

  @SerializedName("transfer_amount")
  public long transferAmount;

  @SerializedName("other_amount")
  public long otherAmount;

  /**
   * There is no counted cash or cash difference here. Those fields exist only on ShiftClosing,
   * once the cashier has counted the drawer.
   */
  @SerializedName("expected_cash")
  public long expectedCash;

  // Bàn chưa trả (cảnh báo)
  @SerializedName("unpaid_tables")
  public List<ShiftClosing.UnpaidTable> unpaidTables = new ArrayList<>();
}
