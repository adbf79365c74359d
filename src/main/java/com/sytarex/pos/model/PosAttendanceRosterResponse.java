/*
 * Gson model for the attendance roster reply: the employee list plus the total and working counts,
 * server time and date exactly as the server reports them.
 */
package com.sytarex.pos.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PosAttendanceRosterResponse implements Serializable {
  @SerializedName("employees")
  public List<PosAttendanceEmployee> employees;

  @SerializedName("totalCount")
  public int totalCount;

  @SerializedName("workingCount")
  public int workingCount;

  @SerializedName("serverNow")
  public String serverNow;

  @SerializedName("date")
  public String date;
}
