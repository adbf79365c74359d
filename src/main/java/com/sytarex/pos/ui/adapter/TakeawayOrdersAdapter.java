/*
 * Shows takeaway tickets as cards with a header, status label, total, item rows, optional note and
 * buttons for pay, add more, print and cancel. setTickets replaces the list, and onBindViewHolder
 * fills a card from the ticket at that position, clearing and reinflating its item rows on each
 * bind because cards are reused. Every button and per-item adjust tap is forwarded to the
 * OnTakeawayActionListener with the ticket bound at that moment. If binding throws, the error is
 * logged and the card-level button listeners are cleared.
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
import com.sytarex.pos.model.OrderItem;
import com.sytarex.pos.model.TableDetailResponse;
import com.sytarex.pos.printer.PrintFormatter;

import java.util.ArrayList;
import java.util.List;

public class TakeawayOrdersAdapter extends RecyclerView.Adapter<TakeawayOrdersAdapter.TakeawayViewHolder> {

    /**
     * Each callback receives the ticket captured when the card was last bound; onAdjustItem also
     * receives the tapped item.
     */
    public interface OnTakeawayActionListener {
        void onPay(TableDetailResponse.TakeawayTicket ticket);
        void onAddMore(TableDetailResponse.TakeawayTicket ticket);
        void onAdjustItem(TableDetailResponse.TakeawayTicket ticket, OrderItem item);
        void onPrint(TableDetailResponse.TakeawayTicket ticket);
        void onCancel(TableDetailResponse.TakeawayTicket ticket);
    }

    private final List<TableDetailResponse.TakeawayTicket> tickets = new ArrayList<>();
    private final Context context;
    private final OnTakeawayActionListener listener;

    public TakeawayOrdersAdapter(Context context, OnTakeawayActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Keeps the caller's tickets in the adapter's own list; null empties it, and
     * notifyDataSetChanged rebinds every visible card.
     */
    public void setTickets(List<TableDetailResponse.TakeawayTicket> list) {
        tickets.clear();
        if (list != null) {
            tickets.addAll(list);
        }
        notifyDataSetChanged();
    }

@NonNull
@Override
public TakeawayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.item_takeaway_order_card, parent, false);
    return new TakeawayViewHolder(view);
}
@SuppressLint("SetTextI18n")
@Override
public void onBindViewHolder(@NonNull TakeawayViewHolder holder, int position) {
    try {
        TableDetailResponse.TakeawayTicket ticket = tickets.get(position);
        // The number comes from ticket.orderIndex, not from the card position.
        holder.tvIndex.setText("ĐƠN #" + ticket.orderIndex);

        // A null or empty orderTime hides the time view; the text is shown as given, without
        // trimming or reformatting.
        String displayTime = ticket.orderTime != null && !ticket.orderTime.isEmpty() ? ticket.orderTime : "";
        if (!displayTime.isEmpty()) {
            holder.tvTime.setVisibility(View.VISIBLE);
            holder.tvTime.setText("\ud83d\udd52 " + displayTime);
        } else {
            holder.tvTime.setVisibility(View.GONE);
        }

        // Only the status "awaiting_confirmation" (any case) gets the waiting label and warning
        // color; every other value, including null, gets the sent-to-kitchen label.
        if ("awaiting_confirmation".equalsIgnoreCase(ticket.status)) {
            holder.tvStatus.setText("Chờ xác nhận");
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_warning));
        } else {
            holder.tvStatus.setText("Đã gửi bếp");
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_empty));
        }

        // Shows ticket.total as supplied and does not recompute it from the item rows.
        holder.tvTotal.setText(PrintFormatter.formatMoney(ticket.total));

        // Clears rows left by the ticket this card showed before, since they would otherwise stack
        // up.
        holder.layoutItems.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);

        // A ticket with no items leaves the row container empty, with no placeholder row.
        if (ticket.items != null && !ticket.items.isEmpty()) {
            for (OrderItem item : ticket.items) {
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

                // Set on every row because a reused row view is not assumed; adjust is offered
                // whatever the ticket status is.
                btnAdjust.setVisibility(View.VISIBLE);
                btnAdjust.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onAdjustItem(ticket, item);
                    }
                });

                holder.layoutItems.addView(itemView);
            }
        }

        // The whole note section is toggled, not just the text, and the note is shown trimmed
        // after a fixed symbol.
        if (ticket.note != null && !ticket.note.trim().isEmpty()) {
            holder.layoutNote.setVisibility(View.VISIBLE);
            holder.tvNote.setText("📝 " + ticket.note.trim());
        } else {
            holder.layoutNote.setVisibility(View.GONE);
        }

        // Rebound on every bind so each tap reports the ticket now shown on this card, not an
        // earlier one.
        holder.btnPay.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPay(ticket);
            }
        });

        holder.btnAddMore.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAddMore(ticket);
            }
        });

        holder.btnPrint.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPrint(ticket);
            }
        });

        // btnCancel is the only button checked for null; if the card layout has no view with that
        // id, findViewById returns null and cancel wiring is skipped.
        if (holder.btnCancel != null) {
            holder.btnCancel.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onCancel(ticket);
                }
            });
        }
    } catch (Exception e) {
        android.util.Log.e("TakeawayAdapter", "Error binding takeaway ticket", e);
        // A card left half bound keeps no action of the ticket it showed before.
        holder.btnPay.setOnClickListener(null);
        holder.btnAddMore.setOnClickListener(null);
        holder.btnPrint.setOnClickListener(null);
        if (holder.btnCancel != null) holder.btnCancel.setOnClickListener(null);
    }
}

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    /**
     * Caches the card's views once per inflated card; btnCancel may be null, as the bind code
     * allows.
     */
    static class TakeawayViewHolder extends RecyclerView.ViewHolder {
        TextView tvIndex;
        TextView tvTime;
        TextView tvStatus;
        TextView tvTotal;
        LinearLayout layoutItems;
        LinearLayout layoutNote;
        TextView tvNote;
        Button btnPay;
        Button btnAddMore;
        Button btnPrint;
        Button btnCancel;

        TakeawayViewHolder(@NonNull View itemView) {
            super(itemView);
            tvIndex = itemView.findViewById(R.id.tvTakeawayTicketIndex);
            tvTime = itemView.findViewById(R.id.tvTakeawayTicketTime);
            tvStatus = itemView.findViewById(R.id.tvTakeawayTicketStatus);
            tvTotal = itemView.findViewById(R.id.tvTakeawayTicketTotal);
            layoutItems = itemView.findViewById(R.id.layoutTakeawayTicketItems);
            layoutNote = itemView.findViewById(R.id.layoutTakeawayTicketNote);
            tvNote = itemView.findViewById(R.id.tvTakeawayTicketNote);
            btnPay = itemView.findViewById(R.id.btnTakeawayTicketPay);
            btnAddMore = itemView.findViewById(R.id.btnTakeawayTicketAddMore);
            btnPrint = itemView.findViewById(R.id.btnTakeawayTicketPrint);
            btnCancel = itemView.findViewById(R.id.btnTakeawayTicketCancel);
        }
    }
}
