/*
 * Gson model for the reply to one employee's attendance toggle: a success flag, the action string,
 * who it applied to, late and worked minutes, and a message.
 */
package com.sytarex.pos.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PosAttendanceToggleResponse implements Serializable {
  @SerializedName("success")
  public boolean success;

  @SerializedName("action")
  public String action;

  @SerializedName("userId")
  public String userId;

  @SerializedName("displayName")
  public String displayName;

  @SerializedName("position")
  public String position;

  @SerializedName("lateMinutes")
  public int lateMinutes;

  @SerializedName("workedMinutes")
  public int workedMinutes;

  @SerializedName("message")
  public String message;
}
