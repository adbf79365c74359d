/*
 * Groups order items under the orders they belong to and shows each order as a card listing its
 * items, a cancel button or a cancelled label, a per-row adjust button and a group total. setData
 * builds the adapter's order list and replaces each order's items with the matching ones, so
 * onBindViewHolder only reads order.items. Each bind clears the card's item container and inflates
 * one row per item again, because RecyclerView reuses cards. Cancel and adjust taps go to the
 * OnOrderActionListener with the order bound at that moment.
 */
package com.sytarex.pos.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarex.pos.R;
import com.sytarex.pos.model.Order;
import com.sytarex.pos.model.OrderItem;
import com.sytarex.pos.printer.PrintFormatter;

import java.util.ArrayList;
import java.util.List;

public class TableDetailGroupedAdapter extends RecyclerView.Adapter<TableDetailGroupedAdapter.OrderGroupViewHolder> {

    /**
     * displayIndex passed to onCancelOrder is the 1-based card position shown in the title, not
     * the order id.
     */
    public interface OnOrderActionListener {
        void onCancelOrder(Order order, int displayIndex);
        void onAdjustItem(Order order, OrderItem item);
    }

    /**
     * Rebuilt by every setData call; it holds the caller's Order objects, whose items field
     * setData overwrites.
     */
    private final List<Order> orders = new ArrayList<>();
    private final Context context;
    private final OnOrderActionListener listener;

    public TableDetailGroupedAdapter(Context context, OnOrderActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Two modes: with a non-empty orderList, each order keeps only items whose orderId equals its
     * id, and items matching no order are dropped; with no orders, one order is created per
     * distinct item orderId. Example: no orders and items with orderIds 7, 3, 7 gives two orders,
     * 7 holding two items and 3 holding one, in first-seen order. When both lists are null or
     * empty, the adapter ends up empty.
     */
    public void setData(List<Order> orderList, List<OrderItem> itemList) {
        orders.clear();
        if (orderList != null && !orderList.isEmpty()) {
            for (Order order : orderList) {
                List<OrderItem> filteredItems = new ArrayList<>();
                if (itemList != null) {
                    for (OrderItem item : itemList) {
                        if (item.orderId == order.id) {
                            filteredItems.add(item);
                        }
                    }
                }
                // Assigned even when no item matches, so a stale list never survives; an order
                // with no items binds the placeholder row.
                order.items = filteredItems;
                orders.add(order);
            }
        } else if (itemList != null && !itemList.isEmpty()) {
            // Keeps the first-seen order of ids, which fixes card order and the shown
            // displayIndex.
            List<Integer> orderIds = new ArrayList<>();
            for (OrderItem item : itemList) {
                if (!orderIds.contains(item.orderId)) {
                    orderIds.add(item.orderId);
                }
            }
            for (int currentOrderId : orderIds) {
                Order order = new Order();
                order.id = currentOrderId;
                // Created orders are marked "pending" so binding treats them as active and shows
                // the cancel and adjust buttons.
                order.status = "pending";
                List<OrderItem> filteredItems = new ArrayList<>();
                for (OrderItem item : itemList) {
                    if (item.orderId == currentOrderId) {
                        filteredItems.add(item);
                    }
                }
                order.items = filteredItems;
                orders.add(order);
            }
        }
        notifyDataSetChanged();
    }

@NonNull
@Override
public OrderGroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView attaches the card itself; parent is passed only
    // so layout params resolve.
    View view = LayoutInflater.from(context).inflate(R.layout.item_detail_order_group, parent, false);
    return new OrderGroupViewHolder(view);
}

@SuppressLint("DefaultLocale")
@Override
public void onBindViewHolder(@NonNull OrderGroupViewHolder holder, int position) {
    // Any exception while binding one card is logged and swallowed, so binding of that card stops
    // at the failing step and the list keeps running.
    try {
        Order order = orders.get(position);
        int displayIndex = position + 1;
        // Example: position 0 with id 12 gives "Lần 1 (#12)"; an id of 0 or below drops the
        // bracketed part.
        holder.tvTitle.setText("Lần " + displayIndex + (order.id > 0 ? " (#" + order.id + ")" : ""));

        String vnTime = formatOrderTime(order.createdAt);
        // Both branches set visibility because a reused card may still hide or show the time from
        // an earlier order.
        if (!vnTime.isEmpty()) {
            holder.tvTime.setVisibility(View.VISIBLE);
            holder.tvTime.setText("\ud83d\udd52 " + vnTime);
        } else {
            holder.tvTime.setVisibility(View.GONE);
        }

        // Matched case-insensitively with the literal first, so a null status counts as not
        // cancelled.
        boolean isCancelled = "cancelled".equalsIgnoreCase(order.status);
        if (isCancelled) {
            holder.btnCancel.setVisibility(View.GONE);
            holder.tvCancelled.setVisibility(View.VISIBLE);
        } else {
            holder.btnCancel.setVisibility(View.VISIBLE);
            holder.tvCancelled.setVisibility(View.GONE);
            holder.btnCancel.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onCancelOrder(order, displayIndex);
                }
            });
        }

        // Without clearing, rows from the order this card showed before would stay above the new
        // ones.
        holder.layoutItems.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Summed from the bound items rather than read from the order, so the shown total always
        // matches the listed rows.
        long groupTotal = 0;
        if (order.items != null && !order.items.isEmpty()) {
            for (OrderItem item : order.items) {
                groupTotal += item.getSubtotal();
                View itemView = inflater.inflate(R.layout.item_detail_grouped_item, holder.layoutItems, false);

                TextView tvName = itemView.findViewById(R.id.tvGroupedItemName);
                TextView tvQty = itemView.findViewById(R.id.tvGroupedItemQty);
                TextView tvPrice = itemView.findViewById(R.id.tvGroupedItemPrice);
                TextView tvSubtotal = itemView.findViewById(R.id.tvGroupedItemSubtotal);
                TextView tvNote = itemView.findViewById(R.id.tvGroupedItemNote);
                Button btnAdjust = itemView.findViewById(R.id.btnAdjustItem);

                tvName.setText(item.getFullName());
                tvQty.setText("x" + item.quantity);
                tvPrice.setText(PrintFormatter.formatMoney(item.price));
                tvSubtotal.setText(PrintFormatter.formatMoney(item.getSubtotal()));

                if (item.note != null && !item.note.trim().isEmpty()) {
                    tvNote.setVisibility(View.VISIBLE);
                    tvNote.setText("↳ " + item.note.trim());
                } else {
                    tvNote.setVisibility(View.GONE);
                }

                // On cancelled orders the adjust button is hidden instead of unbound, so no adjust
                // tap reaches the listener.
                if (isCancelled) {
                    btnAdjust.setVisibility(View.GONE);
                } else {
                    btnAdjust.setVisibility(View.VISIBLE);
                    btnAdjust.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onAdjustItem(order, item);
                        }
                    });
                }

                holder.layoutItems.addView(itemView);
            }
        } else {
            // Shown when items is null or empty; groupTotal stays 0, so the total line then shows
            // a formatted zero.
            TextView empty = new TextView(context);
            empty.setText("Không có món nào");
            empty.setTextColor(ContextCompat.getColor(context, R.color.text_secondary));
            // setPadding takes pixels, so this spacing does not scale with screen density.
            empty.setPadding(0, 8, 0, 8);
            holder.layoutItems.addView(empty);
        }

        // Example: items with subtotals 30000 and 15000 give a groupTotal of 45000, formatted by
        // PrintFormatter.formatMoney.
        holder.tvSubtotal.setText("Tổng lần " + displayIndex + ": " + PrintFormatter.formatMoney(groupTotal));
    } catch (Exception e) {
        android.util.Log.e("TableDetailAdapter", "Error binding order group", e);
    }
}

    @Override
    public int getItemCount() {
        return orders.size();
    }

    private String formatOrderTime(String value) {
        // Null or blank input returns "" without calling the formatter, which the bind step reads
        // as "hide the time".
        if (value == null || value.trim().isEmpty()) return "";
        return PrintFormatter.formatVnTimeOnly(value);
    }

    /**
     * Looks up the card's fixed views once per inflated card; item rows are not cached here
     * because they are rebuilt on each bind.
     */
    static class OrderGroupViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvTime;
        Button btnCancel;
        TextView tvCancelled;
        LinearLayout layoutItems;
        TextView tvSubtotal;

        OrderGroupViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvOrderGroupTitle);
            tvTime = itemView.findViewById(R.id.tvOrderGroupTime);
            btnCancel = itemView.findViewById(R.id.btnCancelOrderGroup);
            tvCancelled = itemView.findViewById(R.id.tvOrderGroupCancelled);
            layoutItems = itemView.findViewById(R.id.layoutOrderGroupItems);
            tvSubtotal = itemView.findViewById(R.id.tvOrderGroupSubtotal);
        }
    }
}
