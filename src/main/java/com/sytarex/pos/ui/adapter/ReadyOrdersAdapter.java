/*
 * Lists kitchen orders as cards, one per order, each showing its table label, an optional floor
 * and area line, and one row per ordered dish with a serve button. setOrders replaces the whole
 * list. onBindViewHolder rebuilds the dish rows inside the card each time it runs, because the
 * number of rows changes from order to order. A tap on a serve button disables that button and
 * passes both the dish and its order to OnServeItemListener, which is left to record the change
 * and supply a new list.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter hiển thị danh sách đơn bếp + từng món bên trong với nút phục vụ hoàn tất.
 */
public class ReadyOrdersAdapter extends RecyclerView.Adapter<ReadyOrdersAdapter.ReadyOrderViewHolder> {

    public interface OnServeItemListener {
        void onServe(OrderItem item, Order order);
    }

    /**
     * The adapter's own copy of the orders, replaced only through setOrders.
     */
    private final List<Order> orders = new ArrayList<>();
    private final Context context;
    private final OnServeItemListener listener;

    public ReadyOrdersAdapter(Context context, OnServeItemListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setOrders(List<Order> list) {
        orders.clear();
        if (list != null) orders.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ReadyOrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_ready_order, parent, false);
        return new ReadyOrderViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ReadyOrderViewHolder holder, int position) {
        Order order = orders.get(position);

        // Hiển thị tên bàn / nhãn phục vụ
        holder.tvTable.setText(order.getDisplayTable());

        // Hiển thị tầng + khu vực
        String loc = "";
        // Floor and area are trimmed and joined with " · ", and blank parts are dropped. Floor
        // "Tầng 2" with area "VIP" gives "Tầng 2 · VIP". Only an area gives "VIP". When both are
        // blank, the line is hidden.
        if (order.floorName != null && !order.floorName.trim().isEmpty()) loc = order.floorName.trim();
        if (order.areaName != null && !order.areaName.trim().isEmpty()) {
            loc = loc.isEmpty() ? order.areaName.trim() : loc + " · " + order.areaName.trim();
        }
        if (!loc.isEmpty()) {
            holder.tvLocation.setText(loc);
            holder.tvLocation.setVisibility(View.VISIBLE);
        } else {
            holder.tvLocation.setVisibility(View.GONE);
        }

        // Clear items cũ, build lại từng dòng món
        holder.layoutItems.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);

        // The holder may be recycled from another order, so its old rows are removed first. Each
        // dish then gets a newly inflated row, which means a serve button disabled on one order
        // never carries over to another order's dish. A null item list leaves the card with no
        // rows.
        if (order.items != null) {
            for (OrderItem item : order.items) {
                View row = inflater.inflate(R.layout.item_ready_food_row, holder.layoutItems, false);

                TextView tvName = row.findViewById(R.id.tvReadyFoodName);
                TextView tvNote = row.findViewById(R.id.tvReadyFoodNote);
                Button btnServe = row.findViewById(R.id.btnServeFoodItem);

                // The quantity comes first as a count, so 2 of a dish reads "2× " followed by
                // getFullName().
                tvName.setText(item.quantity + "\u00d7 " + item.getFullName());

                if (item.note != null && !item.note.trim().isEmpty()) {
                    tvNote.setText("\uD83D\uDCDD " + item.note.trim());
                    tvNote.setVisibility(View.VISIBLE);
                } else {
                    tvNote.setVisibility(View.GONE);
                }

                btnServe.setOnClickListener(v -> {
                    // The button is disabled and its text changed before the callback, which
                    // blocks repeat taps while the serve is saved. It only comes back enabled when
                    // the card is bound again and its rows are rebuilt.
                    btnServe.setEnabled(false);
                    btnServe.setText("\u23F3 \u0110ang l\u01B0u...");
                    if (listener != null) listener.onServe(item, order);
                });

                holder.layoutItems.addView(row);
            }
        }
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    static class ReadyOrderViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTable;
        final TextView tvLocation;
        final TextView tvBadge;
        final LinearLayout layoutItems;

        ReadyOrderViewHolder(@NonNull View v) {
            super(v);
            tvTable = v.findViewById(R.id.tvReadyTable);
            tvLocation = v.findViewById(R.id.tvReadyLocation);
            tvBadge = v.findViewById(R.id.tvReadyBadge);
            layoutItems = v.findViewById(R.id.layoutReadyItems);
        }
    }
}
