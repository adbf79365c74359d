/*
 * Holds the cart of a point-of-sale screen and shows one editable row per order line, with
 * quantity buttons, a remove button and a note field. Every change to the cart calls the
 * listener's onCartChanged so the screen can update totals. The cart keeps one rule: lẩu topping
 * lines may stay only while the cart has a lẩu line or the table is flagged by setTableHasLau as
 * already having one. cleanupToppingLauIfNoLau enforces that rule after rows are removed. Lines
 * loaded with setItems are copies, while lines passed to addItem are stored as given or merged
 * into an existing line.
 */
package com.sytarex.pos.ui.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarex.pos.R;
import com.sytarex.pos.model.OrderItem;
import com.sytarex.pos.printer.PrintFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PosCartAdapter extends RecyclerView.Adapter<PosCartAdapter.ViewHolder> {

    private final Context context;
    private final List<OrderItem> items = new ArrayList<>();
    private final OnCartChangeListener listener;

    // Whether the current table already has a lẩu
    private boolean tableHasLau = false;

    public interface OnCartChangeListener {
        void onCartChanged();
    }

    public PosCartAdapter(Context context, OnCartChangeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Sets whether the current table already has a lẩu */
    public void setTableHasLau(boolean hasLau) {
        this.tableHasLau = hasLau;
    }

    public boolean isTableHasLau() {
        return tableHasLau;
    }

    /** True if any item in the cart is a lẩu */
    public boolean hasLauItem() {
        // Null entries are skipped, so a null line never counts as a lẩu.
        for (OrderItem i : items) {
            if (i != null && i.isLau()) return true;
        }
        return false;
    }

    /** Remove lẩu topping items if there is a Lẩu neither in the cart nor on the table. */
    public boolean cleanupToppingLauIfNoLau() {
        boolean hasLau = hasLauItem() || tableHasLau;
        if (hasLau) return false;

        boolean changed = false;
        // The iterator's remove is used so lines can be dropped while walking the list without a
        // ConcurrentModificationException.
        Iterator<OrderItem> it = items.iterator();
        while (it.hasNext()) {
            OrderItem i = it.next();
            if (i != null && i.isToppingLau()) {
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            notifyDataSetChanged();
            if (listener != null) listener.onCartChanged();
            if (context != null) {
                Toast.makeText(context, "Đã bỏ các món Topping do đơn không còn món Lẩu", Toast.LENGTH_SHORT).show();
            }
        }
        return changed;
    }

    /**
     * Returns the live list; changes made through it skip the redraw and the listener call.
     */
    public List<OrderItem> getItems() {
        return items;
    }

    public void setItems(List<OrderItem> newItems) {
        items.clear();
        // Deep-copy so that modifying cart qty does NOT affect the original source items
        if (newItems != null) {
            for (OrderItem src : newItems) {
                OrderItem copy = new OrderItem();
                copy.id = src.id;
                copy.orderId = src.orderId;
                // A menuItemId of 0 falls back to the line's own id, so addItem's match by
                // menuItemId still works for sources that never set it.
                copy.menuItemId = src.menuItemId != 0 ? src.menuItemId : src.id;
                copy.name = src.name;
                copy.price = src.price;
                copy.quantity = src.quantity;
                copy.variant = src.variant;
                copy.optionId = src.optionId;
                copy.optionName = src.optionName;
                copy.note = src.note;
                copy.categoryName = src.categoryName;
                copy.station = src.station;
                copy.description = src.description;
                // Only the listed fields are carried over; any other field of OrderItem keeps its
                // default in the copy.
                copy.comboLines = src.comboLines;
                copy.isDrinkFlag = src.isDrinkFlag;
                items.add(copy);
            }
        }
        notifyDataSetChanged();
        if (listener != null) listener.onCartChanged();
    }

    /**
     * Lines merge when menu item, option id and variant all match, with null matching null; the
     * note is not compared, so a merged line keeps its old note. For example, a cart line of item
     * 5 with variant X and quantity 2, plus an added line of item 5 with variant X and quantity 1,
     * becomes one line with quantity 3.
     */
    public void addItem(OrderItem item) {
        for (OrderItem i : items) {
            boolean sameMenuItem = i.menuItemId == item.menuItemId;
            boolean sameOption = (i.optionId == null && item.optionId == null)
                    || (i.optionId != null && i.optionId.equals(item.optionId));
            boolean sameVariant = (i.variant == null && item.variant == null)
                    || (i.variant != null && i.variant.equals(item.variant));
            if (sameMenuItem && sameOption && sameVariant) {
                i.quantity += item.quantity;
                notifyDataSetChanged();
                if (listener != null) listener.onCartChanged();
                return;
            }
        }
        // With no match, the passed object itself joins the cart, so later cart edits change the
        // caller's object.
        items.add(item);
        notifyDataSetChanged();
        if (listener != null) listener.onCartChanged();
    }

    public void clearCart() {
        items.clear();
        notifyDataSetChanged();
        if (listener != null) listener.onCartChanged();
    }

    /**
     * Sums each line's getSubtotal; an empty cart gives 0.
     */
    public long getTotal() {
        long total = 0;
        for (OrderItem i : items) {
            total += i.getSubtotal();
        }
        return total;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_pos_cart, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        OrderItem item = items.get(position);

        holder.tvName.setText(item.name);

        StringBuilder meta = new StringBuilder();
        if (item.variant != null && !item.variant.trim().isEmpty()) {
            meta.append("Vị: ").append(item.variant.trim());
        }
        if (item.optionName != null && !item.optionName.trim().isEmpty()) {
            if (meta.length() > 0) meta.append(" - ");
            meta.append(item.optionName.trim());
        }
        if (meta.length() > 0) {
            holder.tvOption.setVisibility(View.VISIBLE);
            holder.tvOption.setText("(" + meta + ")");
        } else {
            holder.tvOption.setVisibility(View.GONE);
        }

        holder.tvUnitPrice.setText(PrintFormatter.formatMoney(item.price));
        holder.tvQty.setText(String.valueOf(item.quantity));
        holder.tvSubtotal.setText(PrintFormatter.formatMoney(item.getSubtotal()));

        // The previous watcher is detached before setText, because it still points at the item
        // this recycled row showed last time and would write this item's note into it.
        if (holder.noteWatcher != null) {
            holder.etNote.removeTextChangedListener(holder.noteWatcher);
        }
        holder.etNote.setText(item.note != null ? item.note : "");
        holder.noteWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke stores the trimmed text straight into the bound item, with no
                // redraw and no listener call.
                item.note = s != null ? s.toString().trim() : "";
            }
        };
        holder.etNote.addTextChangedListener(holder.noteWatcher);

        holder.btnPlus.setOnClickListener(v -> {
            item.quantity++;
            // The position is read at tap time because rows may have shifted since this bind.
            notifyItemChanged(holder.getAdapterPosition());
            if (listener != null) listener.onCartChanged();
        });

        holder.btnMinus.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // NO_POSITION means the row is being removed or is not laid out yet, so the tap is
            // ignored.
            if (pos == RecyclerView.NO_POSITION) return;
            
            if (item.quantity > 1) {
                item.quantity--;
                notifyItemChanged(pos);
            } else {
                // At quantity 1, minus removes the line instead of going to 0.
                items.remove(pos);
                notifyItemRemoved(pos);
                // Rebinds the rows that moved up; in a cart of 5, removing position 1 leaves 4
                // lines and rebinds 3 rows from position 1.
                notifyItemRangeChanged(pos, items.size() - pos);
            }
            // If we removed a lẩu, remove orphan toppings
            cleanupToppingLauIfNoLau();
            if (listener != null) listener.onCartChanged();
        });

        holder.btnRemove.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            items.remove(pos);
            notifyItemRemoved(pos);
            notifyItemRangeChanged(pos, items.size() - pos);
            // If we removed a lẩu, remove orphan toppings
            cleanupToppingLauIfNoLau();
            if (listener != null) listener.onCartChanged();
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvOption, tvUnitPrice, tvQty, tvSubtotal;
        Button btnMinus, btnPlus;
        ImageButton btnRemove;
        EditText etNote;
        /**
         * The watcher attached to etNote during the last bind, kept so the next bind can detach
         * it.
         */
        TextWatcher noteWatcher;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvPosCartItemName);
            tvOption = itemView.findViewById(R.id.tvPosCartItemOption);
            tvUnitPrice = itemView.findViewById(R.id.tvPosCartItemUnitPrice);
            tvQty = itemView.findViewById(R.id.tvPosCartQty);
            tvSubtotal = itemView.findViewById(R.id.tvPosCartSubtotal);
            btnMinus = itemView.findViewById(R.id.btnPosCartMinus);
            btnPlus = itemView.findViewById(R.id.btnPosCartPlus);
            btnRemove = itemView.findViewById(R.id.btnPosCartRemove);
            etNote = itemView.findViewById(R.id.etPosCartItemNote);
        }
    }
}
