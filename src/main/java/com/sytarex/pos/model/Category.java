/*
 * Menu category read by Gson: id and name under JSON keys of the same names.
 */
package com.sytarex.pos.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Mô hình Danh mục thực đơn (phần "categories" của /api/menu).
 */
public class Category implements Serializable {
    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;
}
