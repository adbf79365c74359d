/*
 * Gson model for one employee row in the attendance roster, using camelCase keys. getInitials
 * builds a short upper-case label from displayName.
 */
package com.sytarex.pos.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PosAttendanceEmployee implements Serializable {
  @SerializedName("userId")
  public String userId;

  @SerializedName("displayName")
  public String displayName;

  @SerializedName("position")
  public String position;

  @SerializedName("role")
  public String role;

  @SerializedName("hasPin")
  public boolean hasPin;

  @SerializedName("isWorking")
  public boolean isWorking;

  @SerializedName("todayWorkedMinutes")
  public int todayWorkedMinutes;

  @SerializedName("todaySessionCount")
  public int todaySessionCount;

  @SerializedName("activeCheckInAt")
  public String activeCheckInAt;

  @SerializedName("activeShiftName")
  public String activeShiftName;

  @SerializedName("lastCheckOutAt")
  public String lastCheckOutAt;

  public String getInitials() {
    // A null or blank name gives "NV".
    if (displayName == null || displayName.trim().isEmpty()) return "NV";
    String[] parts = displayName.trim().split("\\s+");
    // A single word gives its first two characters, so "An" → "AN" and "B" → "B".
    if (parts.length == 1) {
      String p = parts[0];
      return p.substring(0, Math.min(2, p.length())).toUpperCase();
    }
    // Several words give the first letters of the first and last word, so "Nguyen Van An" → "NA".
    // Trimming before splitting on \s+ keeps empty parts out.
    return (parts[0].substring(0, 1) + parts[parts.length - 1].substring(0, 1)).toUpperCase();
  }
}
