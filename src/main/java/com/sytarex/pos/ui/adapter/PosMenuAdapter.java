/*
 * Shows the point-of-sale menu as a grid or list of cards, each with a name, a price line, an
 * optional badge and an image, and reports taps back through OnMenuClickListener. The caller hands
 * a list to setItems, which copies it into the adapter's own list and redraws everything.
 * onBindViewHolder then reads that copy by position. The server URL is read once when the adapter
 * is built and is used to turn root-relative image paths into full URLs.
 */
package com.sytarex.pos.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.R;
import com.sytarex.pos.data.ImageLoader;
import com.sytarex.pos.model.MenuItem;
import com.sytarex.pos.printer.PrintFormatter;

import java.util.ArrayList;
import java.util.List;

public class PosMenuAdapter extends RecyclerView.Adapter<PosMenuAdapter.ViewHolder> {

    /**
     * The adapter's own copy of the menu, replaced as a whole by setItems, so later changes to the
     * caller's list don't show until setItems is called again.
     */
    private final List<MenuItem> items = new ArrayList<>();
    private final Context context;
    private final OnMenuClickListener listener;
    /**
     * Read once in the constructor, so a server URL changed later only applies to adapters created
     * after the change.
     */
    private final String serverUrl;

    public interface OnMenuClickListener {
        void onMenuItemClick(MenuItem item);
    }

    public PosMenuAdapter(Context context, OnMenuClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.serverUrl = SytaRexApp.get().getPrefs().getServerUrl();
    }

    /**
     * A null list clears the menu instead of failing. notifyDataSetChanged redraws every card,
     * since no finer change is tracked.
     */
    public void setItems(List<MenuItem> menuItems) {
        items.clear();
        if (menuItems != null) {
            items.addAll(menuItems);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_pos_menu, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MenuItem item = items.get(position);

        holder.tvName.setText(item.name);

        // Hiển thị giá hoặc badge multi-price
        if (item.options != null && !item.options.isEmpty()) {
            holder.tvOptionBadge.setVisibility(View.VISIBLE);
            holder.tvOptionBadge.setText(item.options.size() + " mức giá");
            // With options the card shows the cheapest option price, not item.price. For example,
            // options priced 45000, 35000 and 50000 start the scan at 45000, drop to 35000 and
            // stay there, so the line reads "Từ" plus 35000 formatted.
            long minPrice = item.options.get(0).price;
            for (MenuItem.MenuItemOption opt : item.options) {
                if (opt.price < minPrice) minPrice = opt.price;
            }
            holder.tvPrice.setText("Từ " + PrintFormatter.formatMoney(minPrice));
        } else if (item.isToppingLau()) {
            holder.tvOptionBadge.setVisibility(View.VISIBLE);
            holder.tvOptionBadge.setText("🍲 Kèm Lẩu");
            holder.tvPrice.setText(PrintFormatter.formatMoney(item.price));
        } else {
            holder.tvOptionBadge.setVisibility(View.GONE);
            holder.tvPrice.setText(PrintFormatter.formatMoney(item.price));
        }

        // Load ảnh thực từ server
        String img = item.image;
        if (img != null && !img.isEmpty()) {
            // A path such as "/uploads/a.jpg" is appended to serverUrl; any other value, such as a
            // full URL, is passed to the loader unchanged.
            String imgUrl = img.startsWith("/") ? serverUrl + img : img;
            ImageLoader.getInstance().load(imgUrl, holder.ivImage, R.drawable.ic_food_placeholder);
        } else {
            holder.ivImage.setImageResource(R.drawable.ic_food_placeholder);
        }

        // Click vào card hoặc nút +
        View.OnClickListener clickAdd = v -> {
            if (listener != null) listener.onMenuItemClick(item);
        };
        // Both listeners are set again on every bind because recycled holders would otherwise keep
        // the previous item captured in the lambda. A tap on the card and a tap on the add button
        // do the same thing.
        holder.itemView.setOnClickListener(clickAdd);
        holder.btnAdd.setOnClickListener(clickAdd);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvName, tvPrice, tvOptionBadge;
        Button btnAdd;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivPosMenuImage);
            tvName = itemView.findViewById(R.id.tvPosMenuName);
            tvPrice = itemView.findViewById(R.id.tvPosMenuPrice);
            tvOptionBadge = itemView.findViewById(R.id.tvPosMenuOptionBadge);
            btnAdd = itemView.findViewById(R.id.btnPosMenuAdd);
        }
    }
}
