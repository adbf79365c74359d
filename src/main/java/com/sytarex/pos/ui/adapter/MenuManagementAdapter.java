/*
 * Shows menu items in an editable list, one row per item, and reports the edit, delete and
 * availability taps on a row to the listener given at construction. The category names come from a
 * separate id-to-name map that setCategories fills. Rows are looked up by name through that map at
 * bind time, so either setter may be called first. setItems replaces the whole list, while
 * updateItemAvailability changes one held item in place and redraws only its row. Prices are
 * formatted with Vietnamese grouping and an "đ" suffix; items with options show their lowest price
 * prefixed by "Từ".
 */
package com.sytarex.pos.ui.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarex.pos.R;
import com.sytarex.pos.data.ImageLoader;
import com.sytarex.pos.model.Category;
import com.sytarex.pos.model.MenuItem;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MenuManagementAdapter extends RecyclerView.Adapter<MenuManagementAdapter.ViewHolder> {

    /**
     * The adapter's own copy of the list contents, refilled by setItems; the MenuItem objects
     * themselves are shared with the caller, so updateItemAvailability changes them for the caller
     * too.
     */
    private final List<MenuItem> items = new ArrayList<>();
    /**
     * Category id to display name, rebuilt on every setCategories call; a category id that is
     * missing gives an empty category label rather than an error.
     */
    private final Map<Integer, String> categoryMap = new HashMap<>();
    private final OnMenuItemActionListener actionListener;
    private final NumberFormat currencyFormat = NumberFormat.getInstance(new Locale("vi", "VN"));

    public interface OnMenuItemActionListener {
        void onEditItem(MenuItem item);
        void onDeleteItem(MenuItem item);
        void onToggleAvailable(MenuItem item, boolean available);
    }

    public MenuManagementAdapter(OnMenuItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * A null list empties the map; on duplicate ids the later category's name wins. Every row is
     * redrawn because any row may show a category name.
     */
    public void setCategories(List<Category> categories) {
        categoryMap.clear();
        if (categories != null) {
            for (Category c : categories) {
                categoryMap.put(c.id, c.name);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A null list leaves the adapter empty; the previous contents are dropped before the new ones
     * are copied in.
     */
    public void setItems(List<MenuItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /**
     * Only the first item with a matching id is changed, and only its row is redrawn; an id that
     * matches nothing changes nothing.
     */
    public void updateItemAvailability(int itemId, int isAvailable) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == itemId) {
                items.get(i).isAvailable = isAvailable;
                notifyItemChanged(i);
                break;
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_menu_management, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MenuItem item = items.get(position);

        // Image
        ImageLoader.getInstance().load(
                item.image, holder.ivImage, R.drawable.ic_food_placeholder);

        // Name + badges
        StringBuilder nameBuilder = new StringBuilder(item.name != null ? item.name : "");
        // Suffixes are appended in a fixed order, so a popular item that is not available reads as
        // name, then " 🔥", then " (Hết)".
        if (item.isPopular == 1) nameBuilder.append(" 🔥");
        if (item.isAvailable == 0) nameBuilder.append(" (Hết)");
        holder.tvName.setText(nameBuilder.toString());

        // Only isAvailable == 1 gets the first color; any other value, not just 0, gets the
        // second.
        int nameColor = (item.isAvailable == 1) ? Color.parseColor("#1F2937") : Color.parseColor("#9CA3AF");
        holder.tvName.setTextColor(nameColor);

        // Category + variants
        String categoryName = categoryMap.get(item.categoryId);
        StringBuilder catBuilder = new StringBuilder(categoryName != null ? categoryName : "");
        if (item.variants != null && !item.variants.isEmpty()) {
            // For variants [A, B] in category X the label becomes "X · 2 vị (A, B)"; without
            // variants it is just the category name.
            catBuilder.append(" · ").append(item.variants.size()).append(" vị (").append(TextUtils.join(", ", item.variants)).append(")");
        }
        holder.tvCategory.setText(catBuilder.toString());

        // Price & Options
        if (item.options != null && !item.options.isEmpty()) {
            // Lowest price among the base price and the options; a zero price counts as unset
            long minPrice = item.price;
            // Start from the base price and take any lower option price, but a running minimum of
            // 0 is always replaced: base 0 with options 30000 then 25000 gives 30000, then 25000;
            // base 20000 with the same options keeps 20000.
            for (MenuItem.MenuItemOption opt : item.options) {
                if (opt.price < minPrice || minPrice == 0L) {
                    minPrice = opt.price;
                }
            }
            holder.tvPrice.setText("Từ " + currencyFormat.format(minPrice) + "đ");
            // The count is the number of options, not including the base price.
            holder.tvOptions.setText(item.options.size() + " mức giá");
            holder.tvOptions.setVisibility(View.VISIBLE);
        } else {
            holder.tvPrice.setText(currencyFormat.format(item.price) + "đ");
            // Hidden so a recycled row that last showed an item with options does not keep its old
            // option count.
            holder.tvOptions.setVisibility(View.GONE);
        }

        // Toggle available
        boolean isAvail = item.isAvailable == 1;
        // The button shows the current state, while a tap asks for the opposite one.
        holder.btnToggleAvail.setText(isAvail ? "✅" : "❌");
        if (isAvail) {
            holder.btnToggleAvail.setTextColor(Color.parseColor("#10B981"));
        } else {
            holder.btnToggleAvail.setTextColor(Color.parseColor("#EF4444"));
        }
        
        // The lambda holds the item and the state from this bind; the adapter does not change
        // isAvailable itself, so the row changes only after updateItemAvailability or setItems.
        holder.btnToggleAvail.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onToggleAvailable(item, !isAvail);
        });

        // Edit
        holder.btnEdit.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onEditItem(item);
        });

        // Delete
        holder.btnDelete.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onDeleteItem(item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's views once, when the row is created, so binding can reuse them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvName, tvCategory, tvPrice, tvOptions;
        Button btnEdit, btnToggleAvail, btnDelete;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivMenuItemImage);
            tvName = itemView.findViewById(R.id.tvMenuItemName);
            tvCategory = itemView.findViewById(R.id.tvMenuItemCategory);
            tvPrice = itemView.findViewById(R.id.tvMenuItemPrice);
            tvOptions = itemView.findViewById(R.id.tvMenuItemOptions);
            btnEdit = itemView.findViewById(R.id.btnEditMenuItem);
            btnToggleAvail = itemView.findViewById(R.id.btnToggleMenuItemAvail);
            btnDelete = itemView.findViewById(R.id.btnDeleteMenuItem);
        }
    }
}
