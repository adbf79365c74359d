/*
 * Gson model for a menu item with its priced options and variant names. Two helpers classify the
 * item from its category name only. The name is lowercased and trimmed first, and a null name is
 * treated as empty, so both helpers return false for it.
 */
package com.sytarex.pos.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Mô hình Món ăn thực đơn kèm tùy chọn.
 */
public class MenuItem implements Serializable {
    @SerializedName("id")
    public int id;

    @SerializedName("category_id")
    public int categoryId;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("price")
    public long price;

    @SerializedName("image")
    public String image;

    /**
     * Kept as the server's integer flag, with no conversion to boolean here; MenuItemOption uses
     * the same field.
     */
    @SerializedName("is_available")
    public int isAvailable;

    @SerializedName("is_popular")
    public int isPopular;

    @SerializedName("sort_order")
    public int sortOrder;

    @SerializedName("station")
    public String station;

    @SerializedName("category_name")
    public String categoryName;

    @SerializedName("options")
    public java.util.List<MenuItemOption> options;

    @SerializedName("variants")
    public java.util.List<String> variants;

    /**
     * Any category containing "topping" is excluded first. After that a match on either spelling
     * is enough, so "Lẩu Thái" returns true and "Topping lẩu" returns false.
     */
    public boolean isLau() {
        String catNameLower = categoryName != null ? categoryName.toLowerCase().trim() : "";
        if (catNameLower.contains("topping")) return false;
        return catNameLower.equals("lẩu") || catNameLower.equals("lau") || catNameLower.contains("lẩu") || catNameLower.contains("lau");
    }

    public boolean isToppingLau() {
        String catNameLower = categoryName != null ? categoryName.toLowerCase().trim() : "";
        // && binds tighter than ||: the category must contain "topping" together with either
        // spelling, or equal "topping lẩu". For example, "Topping Lẩu" lowercases to a match.
        return (catNameLower.contains("topping")) && (catNameLower.contains("lẩu") || catNameLower.contains("lau")) || catNameLower.equals("topping lẩu");
    }

    /**
     * An option belonging to a menu item, with its own price, availability flag and sort order.
     */
    public static class MenuItemOption implements Serializable {
        @SerializedName("id")
        public int id;

        @SerializedName("menu_item_id")
        public int menuItemId;

        @SerializedName("name")
        public String name;

        @SerializedName("price")
        public long price;

        @SerializedName("is_available")
        public int isAvailable;

        @SerializedName("sort_order")
        public int sortOrder;
    }
}
