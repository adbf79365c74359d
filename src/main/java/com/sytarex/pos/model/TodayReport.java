/*
 * Holds the Gson-mapped daily figures: order count, customer count and revenue.
 */
package com.sytarex.pos.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TodayReport implements Serializable {
    @SerializedName("orderCount") public int orderCount;
    @SerializedName("customerCount") public int customerCount;
    @SerializedName("revenue") public long revenue;
}
