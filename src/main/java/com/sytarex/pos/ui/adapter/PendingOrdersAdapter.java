/*
 * Shows orders awaiting a decision as cards, each with its table, id, time, item lines, order note
 * and total, and passes confirm, reject and edit taps to the listener. setOrders supplies the
 * list, and onBindViewHolder fills a card from one Order. The item lines are built as views in
 * code on every bind rather than taken from a layout, so a card can hold any number of lines.
 * Money and time text come from PrintFormatter.
 */
package com.sytarex.pos.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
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

public class PendingOrdersAdapter extends RecyclerView.Adapter<PendingOrdersAdapter.ViewHolder> {

    private final Context context;
    private final OnOrderActionListener listener;
    /**
     * Holds the caller's list itself, not a copy, so changes the caller makes to it appear only
     * after the next notify.
     */
    private List<Order> orders = new ArrayList<>();

    public interface OnOrderActionListener {
        void onConfirm(Order order);
        void onReject(Order order);
        void onEdit(Order order);
    }

    public PendingOrdersAdapter(Context context, OnOrderActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Null is turned into an empty list so getItemCount and binding never see null.
     */
    public void setOrders(List<Order> orders) {
        this.orders = orders != null ? orders : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_pending_order, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Order order = orders.get(position);

        holder.tvOrderTable.setText(order.getDisplayTable().toUpperCase());
        // Gives "#<id> · <time>" when createdAt is set, and only "#<id>" when it is null.
        holder.tvOrderMeta.setText("#" + order.id + (order.createdAt != null ? " · " + PrintFormatter.formatVnTimeOnly(order.createdAt) : ""));

        // Items
        holder.layoutOrderItems.removeAllViews();
        // Earlier lines are cleared first because a recycled card still holds the line views of
        // the order it showed before; without that, lines from two orders would stack.
        if (order.items != null) {
            for (OrderItem item : order.items) {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, 4, 0, 4);
                
                TextView tvQty = new TextView(context);
                // Padding values are in pixels while text sizes are in scaled units, so the
                // spacing does not scale with the user's font setting.
                tvQty.setText(item.quantity + "×");
                tvQty.setTypeface(Typeface.DEFAULT_BOLD);
                tvQty.setTextSize(16);
                tvQty.setTextColor(context.getResources().getColor(R.color.text_primary));
                tvQty.setPadding(0, 0, 16, 0);
                
                TextView tvName = new TextView(context);
                String nameText = item.name;
                
                // Option and variant details
                String details = "";
                // Option and variant are joined with " · " only when both are present; option A,
                // variant B and note C give "name (A · B) [* C]", while a blank note adds nothing.
                if (item.optionName != null && !item.optionName.isEmpty()) details += item.optionName;
                if (item.variant != null && !item.variant.isEmpty()) {
                    details += (details.isEmpty() ? "" : " · ") + item.variant;
                }

                if (!details.isEmpty()) {
                    nameText += " (" + details + ")";
                }
                if (item.note != null && !item.note.trim().isEmpty()) {
                    nameText += " [* " + item.note.trim() + "]";
                }
                
                tvName.setText(nameText);
                tvName.setTextSize(16);
                tvName.setTextColor(context.getResources().getColor(R.color.text_primary));
                // Zero width with weight 1 lets the name take all space left over by the quantity
                // and price, pushing the price to the row's far end.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                tvName.setLayoutParams(lp);
                
                TextView tvPrice = new TextView(context);
                // Each line shows the item's subtotal from getSubtotal, not the unit price.
                tvPrice.setText(PrintFormatter.formatMoney(item.getSubtotal()));
                tvPrice.setTextSize(16);
                tvPrice.setTextColor(context.getResources().getColor(R.color.text_secondary));
                
                row.addView(tvQty);
                row.addView(tvName);
                row.addView(tvPrice);
                
                holder.layoutOrderItems.addView(row);
            }
        }

        // Note & total
        if (order.note != null && !order.note.trim().isEmpty()) {
            // Shown or hidden on every bind so a recycled card never keeps a previous order's
            // note.
            holder.tvOrderNote.setVisibility(View.VISIBLE);
            holder.tvOrderNote.setText("Ghi chú đơn: " + order.note.trim());
        } else {
            holder.tvOrderNote.setVisibility(View.GONE);
        }
        // The total comes from the order itself, not from adding up the lines drawn above.
        holder.tvOrderTotal.setText("Tổng: " + PrintFormatter.formatMoney(order.getTotalAmount()));

        // Action buttons
        holder.btnConfirm.setOnClickListener(v -> {
            if (listener != null) listener.onConfirm(order);
        });

        holder.btnReject.setOnClickListener(v -> {
            if (listener != null) listener.onReject(order);
        });

        // findViewById gives null when the inflated layout has no view with this id, so the edit
        // action is wired only where the button exists.
        if (holder.btnEdit != null) {
            holder.btnEdit.setOnClickListener(v -> {
                if (listener != null) listener.onEdit(order);
            });
        }
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvOrderTable, tvOrderMeta, tvOrderNote, tvOrderTotal;
        LinearLayout layoutOrderItems;
        Button btnConfirm, btnReject, btnEdit;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvOrderTable = itemView.findViewById(R.id.tvOrderTable);
            tvOrderMeta = itemView.findViewById(R.id.tvOrderMeta);
            tvOrderNote = itemView.findViewById(R.id.tvOrderNote);
            tvOrderTotal = itemView.findViewById(R.id.tvOrderTotal);
            layoutOrderItems = itemView.findViewById(R.id.layoutOrderItems);
            btnConfirm = itemView.findViewById(R.id.btnConfirmOrder);
            btnReject = itemView.findViewById(R.id.btnRejectOrder);
            btnEdit = itemView.findViewById(R.id.btnEditOrder);
        }
    }
}
