/*
 * Holds one order line as Gson maps it, and derives from it a drink test, the isLau and
 * isToppingLau category tests, a display name and a line subtotal. The tests read only
 * isDrinkFlag, station and categoryName. Order sums getSubtotal and quantity over its items and
 * asks each item isDrink, isLau and isToppingLau.
 */
package com.sytarex.pos.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class OrderItem implements Serializable {

  @SerializedName("id")
  public int id;

  @SerializedName("order_id")
  public int orderId;

  @SerializedName("menu_item_id")
  public int menuItemId;

  @SerializedName("name")
  public String name;

  @SerializedName("category_name")
  public String categoryName;

  /**
   * Boxed Boolean, so a missing "is_drink" key stays null rather than false.
   */
  @SerializedName("is_drink")
  public Boolean isDrinkFlag;

  @SerializedName("variant")
  public String variant;

  @SerializedName("option_name")
  public String optionName;

  @SerializedName("station")
  public String station;

  @SerializedName("option_id")
  public Integer optionId;

  @SerializedName("description")
  public String description;

  @SerializedName("original_quantity")
  public int originalQuantity;

  @SerializedName("quantity")
  public int quantity;

  @SerializedName("cancelled_quantity")
  public int cancelledQuantity;

  @SerializedName("price")
  public long price;

  @SerializedName("note")
  public String note;

  @SerializedName("status")
  public String status;

  @SerializedName("combo_lines")
  public List<String> comboLines;

  public boolean isDrink() {
    // Only a true flag returns here. False and null both fall through, so a bar station or a
    // matching category can still mark the item as a drink.
    if (isDrinkFlag != null && isDrinkFlag) return true;
    // Bar/counter stations count as drinks.
    if ("bar".equalsIgnoreCase(station) || "counter".equalsIgnoreCase(station)) return true;
    // Otherwise fall back to the category name.
    if (categoryName != null) {
      // The match is case-insensitive and by substring, so a category such as "Nước ép" counts as
      // a drink.
      String c = categoryName.toLowerCase();
      if (c.contains("nước") || c.contains("uống") || c.contains("đồ uống")) return true;
    }
    return false;
  }

  public boolean isLau() {
    // A null category becomes "", which matches none of the checks, so both isLau and isToppingLau
    // return false.
    String cat = categoryName != null ? categoryName.toLowerCase().trim() : "";
    // Any category containing "topping" is rejected first, so isLau and isToppingLau can never
    // both be true for one item.
    if (cat.contains("topping")) return false;

    return cat.equals("lẩu")
        || cat.equals("lau")
        || cat.contains("lẩu")
        || cat.contains("lau");
  }

  public boolean isToppingLau() {
    String cat = categoryName != null ? categoryName.toLowerCase().trim() : "";
    // For example, "Topping Lẩu" lowercases to "topping lẩu" and passes, while "Topping" alone
    // fails because it also needs "lẩu" or "lau".
    return (cat.contains("topping") && (cat.contains("lẩu") || cat.contains("lau")))
        || cat.equals("topping lẩu");
  }

  public String getFullName() {
    // A null name becomes "". Blank variant and option are skipped, so name "Trà", variant " Đào
    // ", option "L" gives "Trà (Vị Đào) [L]".
    StringBuilder sb = new StringBuilder(name != null ? name : "");
    if (variant != null && !variant.trim().isEmpty()) {
      sb.append(" (Vị ").append(variant.trim()).append(")");
    }
    if (optionName != null && !optionName.trim().isEmpty()) {
      sb.append(" [").append(optionName.trim()).append("]");
    }
    return sb.toString();
  }

  public long getSubtotal() {
    // Uses quantity only, so cancelledQuantity does not lower it. For example, price 35000 ×
    // quantity 2 = 70000.
    return price * quantity;
  }
}
