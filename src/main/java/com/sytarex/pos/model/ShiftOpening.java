/*
 * Gson model of one shift opening session: branch and shift identity, who opened it and when, the
 * starting cash, a status string and a closing_id string.
 */
package com.sytarex.pos.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** Một phiên mở ca do thu ngân POS đăng ký. */
public class ShiftOpening implements Serializable {

  @SerializedName("id")
  public String id;

  @SerializedName("branch_id")
  public int branchId;

  /**
   * Boxed, so a missing shift_id stays null rather than 0.
   */
  @SerializedName("shift_id")
  public Integer shiftId;

  @SerializedName("branch_name")
  public String branchName;

  @SerializedName("shift_name")
  public String shiftName;

  @SerializedName("cashier_name")
  public String cashierName;

  @SerializedName("opened_by")
  public String openedBy;

  @SerializedName("work_date")
  public String workDate;

  @SerializedName("opened_at")
  public String openedAt;

  /**
   * Cash in the drawer when the shift opened, held as long like the other money fields.
   */
  @SerializedName("initial_cash")
  public long initialCash;

  @SerializedName("status")
  public String status;

  @SerializedName("closing_id")
  public String closingId;

  @SerializedName("note")
  public String note;
}
