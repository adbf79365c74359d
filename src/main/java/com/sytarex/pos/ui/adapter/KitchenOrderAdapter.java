/*
 * Shows kitchen orders as cards holding the table, order id, time, print status, note and a nested
 * list of item rows, and passes start, complete and reprint actions to a listener. One adapter
 * class serves both tabs: isCompletedTab, fixed at construction, hides the start and complete
 * buttons, while reprint is wired in both. setOrders replaces the list and redraws every card, and
 * each bind rebuilds a card's item rows from scratch.
 */
package com.sytarex.pos.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarex.pos.R;
import com.sytarex.pos.model.Order;
import com.sytarex.pos.model.OrderItem;
import com.sytarex.pos.printer.PrintFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter hiển thị danh sách order bếp theo tab.
 */
public class KitchenOrderAdapter extends RecyclerView.Adapter<KitchenOrderAdapter.OrderViewHolder> {

    public interface OnKitchenActionListener {
        void onStartPreparing(Order order);
        void onComplete(Order order);
        void onReprint(Order order);
    }

    private final Context context;
    /**
     * Decides for the adapter's whole life whether action buttons are offered. A separate instance
     * is needed for each tab.
     */
    private final boolean isCompletedTab;
    private final OnKitchenActionListener listener;
    private final List<Order> orders = new ArrayList<>();

    public KitchenOrderAdapter(Context context, boolean isCompletedTab, OnKitchenActionListener listener) {
        this.context = context;
        this.isCompletedTab = isCompletedTab;
        this.listener = listener;
    }

    public void setOrders(List<Order> data) {
        orders.clear();
        if (data != null) orders.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_kitchen_order, parent, false);
        return new OrderViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        // Every table label gets the "BÀN" prefix without any normalisation of what
        // getDisplayTable returns.
        Order order = orders.get(position);

        // Table
        holder.tvTable.setText("BÀN " + order.getDisplayTable());

        // Order ID
        holder.tvOrderId.setText("#" + order.id);

        // Time
        if (order.createdAt != null) {
            holder.tvTime.setText(PrintFormatter.formatVnTimeOnly(order.createdAt));
        } else {
            holder.tvTime.setText("");
        }

        // Print status
        String printStatus = order.kitchenPrintStatus != null ? order.kitchenPrintStatus : "printed";
        if ("failed".equalsIgnoreCase(printStatus)) {
            holder.tvPrintStatus.setText("Lỗi in");
            holder.tvPrintStatus.setTextColor(context.getResources().getColor(R.color.status_occupied));
        } else if ("pending".equalsIgnoreCase(printStatus)) {
            holder.tvPrintStatus.setText("Chờ in");
            holder.tvPrintStatus.setTextColor(context.getResources().getColor(R.color.status_warning));
        } else {
            holder.tvPrintStatus.setText("Đã in");
            holder.tvPrintStatus.setTextColor(context.getResources().getColor(R.color.status_empty));
        }

        // Order note
        if (order.note != null && !order.note.trim().isEmpty()) {
            holder.tvNote.setVisibility(View.VISIBLE);
            holder.tvNote.setText("Ghi chú: " + order.note.trim());
        } else {
            holder.tvNote.setVisibility(View.GONE);
        }

        // Items
        holder.layoutItems.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(context);
        if (order.items != null) {
            for (OrderItem item : order.items) {
                // Passing the container as parent with attachToRoot false gives the row its layout
                // params, and addView below attaches it explicitly.
                View row = inf.inflate(R.layout.item_kitchen_order_item, holder.layoutItems, false);
                TextView tvQty = row.findViewById(R.id.tvKitchenItemQty);
                TextView tvName = row.findViewById(R.id.tvKitchenItemName);
                TextView tvNote = row.findViewById(R.id.tvKitchenItemNote);

                tvQty.setText(String.valueOf(item.quantity));
                tvName.setText(item.getFullName());

                // Combo detail
                if (item.comboLines != null && !item.comboLines.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("🍱 Gồm:\n");
                    for (int i = 0; i < item.comboLines.size(); i++) {
                        sb.append("• ").append(item.comboLines.get(i));
                        if (i < item.comboLines.size() - 1) sb.append("\n");
                    }
                    tvNote.setVisibility(View.VISIBLE);
                    if (item.note != null && !item.note.trim().isEmpty()) {
                        sb.append("\n↳ Ghi chú: ").append(item.note.trim());
                    }
                    tvNote.setText(sb.toString());
                } else if (item.note != null && !item.note.trim().isEmpty()) {
                    tvNote.setVisibility(View.VISIBLE);
                    tvNote.setText("↳ " + item.note.trim());
                } else {
                    tvNote.setVisibility(View.GONE);
                }

                holder.layoutItems.addView(row);
            }
        }

        // Buttons
        if (isCompletedTab) {
            // The completed tab hides both action buttons. On the other tab, start is hidden once
            // status equals "preparing" ignoring case, and complete is always shown.
            holder.btnStartPreparing.setVisibility(View.GONE);
            holder.btnComplete.setVisibility(View.GONE);
        } else {
            if ("preparing".equalsIgnoreCase(order.status)) {
                holder.btnStartPreparing.setVisibility(View.GONE);
            } else {
                holder.btnStartPreparing.setVisibility(View.VISIBLE);
                // Listeners are attached only when a button is shown. A button set to GONE
                // receives no taps, so any older listener on it stays unreachable.
                holder.btnStartPreparing.setOnClickListener(v -> {
                    if (listener != null) listener.onStartPreparing(order);
                });
            }
            holder.btnComplete.setVisibility(View.VISIBLE);
            holder.btnComplete.setOnClickListener(v -> {
                if (listener != null) listener.onComplete(order);
            });
        }

        // Reprint is wired for every order on both tabs. Its visibility is never set here, so it
        // stays as the layout defines it.
        holder.btnReprint.setOnClickListener(v -> {
            if (listener != null) listener.onReprint(order);
        });
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    static class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView tvTable, tvOrderId, tvTime, tvPrintStatus;
        TextView tvNote;
        LinearLayout layoutItems;
        Button btnReprint, btnStartPreparing, btnComplete;

        OrderViewHolder(View v) {
            super(v);
            tvTable = v.findViewById(R.id.tvKitchenTable);
            tvOrderId = v.findViewById(R.id.tvKitchenOrderId);
            tvTime = v.findViewById(R.id.tvKitchenTime);
            tvPrintStatus = v.findViewById(R.id.tvKitchenPrintStatus);
            tvNote = v.findViewById(R.id.tvKitchenOrderNote);
            layoutItems = v.findViewById(R.id.layoutKitchenItems);
            btnReprint = v.findViewById(R.id.btnReprintKitchen);
            btnStartPreparing = v.findViewById(R.id.btnStartPreparing);
            btnComplete = v.findViewById(R.id.btnCompleteOrder);
        }
    }
}
