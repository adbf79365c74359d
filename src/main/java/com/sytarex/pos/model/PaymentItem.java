package com.sytarex.pos.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Một dòng thanh toán trong order. POS hỗ trợ thanh toán đa phương thức (1 hoá đơn bằng nhiều hình
 * thức: vd 200k tiền mặt + 100k chuyển khoản).
 */
public class PaymentItem implements Serializable {

  @SerializedName("method")
  public String method;

  /** Số tiền (VND). */
  @SerializedName("amount")
  public long amount;

  /** Reference (vd mã giao dịch chuyển khoản). Optional. */
  @SerializedName("reference")
  public String reference;

  public PaymentItem() {
    // Defaults to a cash line of zero with an empty reference.
    this.method = "cash";
    this.amount = 0;
    this.reference = "";
  }

  public PaymentItem(String method, long amount, String reference) {
    this.method = method;
    this.amount = amount;
    // A null reference is stored as an empty string.
    this.reference = reference != null ? reference : "";
  }

  /** Hiển thị tên phương thức bằng tiếng Việt cho UI. */
  public static String getMethodLabel(String method) {
    if ("bank_transfer".equalsIgnoreCase(method)) return "Chuyển khoản";
    if ("card".equalsIgnoreCase(method)) return "Thẻ";
    if ("other".equalsIgnoreCase(method)) return "Khác";
    // Any other value, including "cash", null or an unknown method, is labelled as cash.
    return "Tiền mặt";
  }
}
