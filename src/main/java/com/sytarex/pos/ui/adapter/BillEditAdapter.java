/*
 * Lets a user edit the quantities on a bill, with minus, plus and a remove/restore toggle on each
 * row. setItems makes field-by-field copies, so edits stay inside the adapter until the host reads
 * them through getItems. Every change redraws the affected row and calls onQuantityChanged, so the
 * host can recompute totals. A quantity of zero marks an item as cancelled instead of removing it,
 * which keeps positions stable and lets the row be restored.
 */
package com.sytarex.pos.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarex.pos.R;
import com.sytarex.pos.model.OrderItem;
import com.sytarex.pos.printer.PrintFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter cho danh sách món khi sửa hóa đơn.
 * Cho phép giảm/xóa sl về 0 = hủy toàn bộ món.
 */
public class BillEditAdapter extends RecyclerView.Adapter<BillEditAdapter.ViewHolder> {

    private final List<OrderItem> items = new ArrayList<>();
    private final Context context;
    private final OnQuantityChangeListener listener;

    public interface OnQuantityChangeListener {
        void onQuantityChanged();
    }

    public BillEditAdapter(Context context, OnQuantityChangeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setItems(List<OrderItem> data) {
        items.clear();
        if (data != null) {
            for (OrderItem item : data) {
                // Each item is copied field by field. Fields not assigned here keep whatever the
                // OrderItem no-arg constructor gives them. A non-positive originalQuantity falls
                // back to the current quantity, and the restore action relies on that value.
                OrderItem copy = new OrderItem();
                copy.id = item.id;
                copy.orderId = item.orderId;
                copy.menuItemId = item.menuItemId;
                copy.name = item.name;
                copy.optionName = item.optionName;
                copy.variant = item.variant;
                copy.price = item.price;
                copy.quantity = item.quantity;
                copy.originalQuantity = item.originalQuantity > 0 ? item.originalQuantity : item.quantity;
                copy.cancelledQuantity = item.cancelledQuantity;
                copy.note = item.note;
                copy.status = item.status;
                items.add(copy);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list, not a copy. The caller sees the edited quantities, and any
     * change it makes also alters what the rows show.
     */
    public List<OrderItem> getItems() {
        return items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.item_bill_edit_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        OrderItem item = items.get(position);

        // A quantity of zero or less is treated as cancelled: the name is struck through and
        // coloured, the total reads zero, minus and plus are disabled, and the remove button
        // switches to its restore marker.
        boolean isCancelled = item.quantity <= 0;

        if (isCancelled) {
            holder.tvName.setText(item.name + "  [ĐÃ HỦY]");
            // The strikethrough flag is added in one branch and cleared in the other because
            // recycled rows may still carry it from an earlier item.
            holder.tvName.setPaintFlags(holder.tvName.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.status_occupied));
            holder.tvQty.setText("0");
            holder.tvPrice.setText(PrintFormatter.formatMoney(item.price) + " × 0 = 0đ");
            holder.btnRemove.setText("↩️");
            holder.btnMinus.setEnabled(false);
            holder.btnPlus.setEnabled(false);
        } else {
            holder.tvName.setText(item.name);
            holder.tvName.setPaintFlags(holder.tvName.getPaintFlags() & ~android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
            holder.tvQty.setText(String.valueOf(item.quantity));
            holder.tvPrice.setText(PrintFormatter.formatMoney(item.price) + " × " + item.quantity
                    + " = " + PrintFormatter.formatMoney(item.price * item.quantity));
            holder.btnRemove.setText("🗑️");
            holder.btnMinus.setEnabled(true);
            holder.btnPlus.setEnabled(true);
        }

        // Hiển thị option/variant
        StringBuilder extras = new StringBuilder();
        // Option and variant are trimmed and joined with " · ". For example, "Lớn" and "Ít đá"
        // become "Lớn · Ít đá", and a single non-blank value shows alone. The line is hidden when
        // both are blank.
        if (item.optionName != null && !item.optionName.trim().isEmpty()) {
            extras.append(item.optionName.trim());
        }
        if (item.variant != null && !item.variant.trim().isEmpty()) {
            if (extras.length() > 0) extras.append(" · ");
            extras.append(item.variant.trim());
        }
        if (extras.length() > 0) {
            holder.tvExtras.setVisibility(View.VISIBLE);
            holder.tvExtras.setText(extras.toString());
        } else {
            holder.tvExtras.setVisibility(View.GONE);
        }

        // Nút giảm
        holder.btnMinus.setOnClickListener(v -> {
            // Above 1, minus decrements; at exactly 1 it drops to 0, which cancels the item. At 0
            // nothing happens, and the button is also disabled in that state.
            if (item.quantity > 1) {
                item.quantity--;
                // Uses the position captured at bind time. Redrawing that row re-applies the
                // cancelled or active styling for the new quantity.
                notifyItemChanged(position);
                if (listener != null) listener.onQuantityChanged();
            } else if (item.quantity == 1) {
                item.quantity = 0;
                notifyItemChanged(position);
                if (listener != null) listener.onQuantityChanged();
            }
        });

        // Nút tăng
        holder.btnPlus.setOnClickListener(v -> {
            // Plus has no upper bound, so the quantity can go above the item's original quantity.
            item.quantity++;
            notifyItemChanged(position);
            if (listener != null) listener.onQuantityChanged();
        });

        // Nút xóa/phục hồi
        holder.btnRemove.setOnClickListener(v -> {
            // Remove toggles the item: a positive quantity drops to 0, and zero or less restores
            // originalQuantity, or 1 if that is not positive. For example, with an original of 3,
            // minus to 2, remove to 0, then restore gives 3, not 2.
            if (item.quantity > 0) {
                // Xóa: set sl=0
                item.quantity = 0;
            } else {
                // Phục hồi: về sl gốc
                item.quantity = item.originalQuantity > 0 ? item.originalQuantity : 1;
            }
            notifyItemChanged(position);
            if (listener != null) listener.onQuantityChanged();
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the row's text views and the three buttons once, at inflation.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvExtras, tvPrice, tvQty;
        android.widget.Button btnMinus, btnPlus, btnRemove;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvEditItemName);
            tvExtras = itemView.findViewById(R.id.tvEditItemExtras);
            tvPrice = itemView.findViewById(R.id.tvEditItemPrice);
            tvQty = itemView.findViewById(R.id.tvEditItemQty);
            btnMinus = itemView.findViewById(R.id.btnEditItemMinus);
            btnPlus = itemView.findViewById(R.id.btnEditItemPlus);
            btnRemove = itemView.findViewById(R.id.btnEditItemRemove);
        }
    }
}
