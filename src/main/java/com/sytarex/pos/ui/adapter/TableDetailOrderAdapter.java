/*
 * Shows a flat list of order items, one row each with name, quantity, unit price, subtotal and an
 * optional note. setItems replaces the whole list and refreshes, and onBindViewHolder fills a
 * cached row holder from the item at that position, without any listener or click handling.
 */
package com.sytarex.pos.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarex.pos.R;
import com.sytarex.pos.model.OrderItem;
import com.sytarex.pos.printer.PrintFormatter;

import java.util.ArrayList;
import java.util.List;

public class TableDetailOrderAdapter extends RecyclerView.Adapter<TableDetailOrderAdapter.ItemViewHolder> {

    private final List<OrderItem> items = new ArrayList<>();
    private final Context context;

    public TableDetailOrderAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list show
     * up only after another setItems call; null leaves the list empty.
     */
    public void setItems(List<OrderItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_detail_order_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        OrderItem item = items.get(position);
        holder.tvName.setText(item.getFullName());
        // Shows the bare number, unlike the grouped adapters, which prefix it with "x".
        holder.tvQty.setText(String.valueOf(item.quantity));
        holder.tvPrice.setText(PrintFormatter.formatMoney(item.price));
        holder.tvSubtotal.setText(PrintFormatter.formatMoney(item.getSubtotal()));

        // A note counts only when non-blank after trimming, and the trimmed text is shown; both
        // branches set visibility because rows are reused.
        if (item.note != null && !item.note.trim().isEmpty()) {
            holder.tvNote.setVisibility(View.VISIBLE);
            holder.tvNote.setText("↳ " + item.note.trim());
        } else {
            holder.tvNote.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the row's five text views, looked up once when the row is inflated.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvQty;
        TextView tvPrice;
        TextView tvSubtotal;
        TextView tvNote;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvDetailItemName);
            tvQty = itemView.findViewById(R.id.tvDetailItemQty);
            tvPrice = itemView.findViewById(R.id.tvDetailItemPrice);
            tvSubtotal = itemView.findViewById(R.id.tvDetailItemSubtotal);
            tvNote = itemView.findViewById(R.id.tvDetailItemNote);
        }
    }
}
