/*
 * Shows the history of closed shifts as cards. Each card holds a header (shift name, work date,
 * cashier), the time window, revenue split into cash and transfer, order counts, the cash drawer
 * difference and a warning when unpaid tables were passed on. setItems replaces the whole list and
 * redraws it. onBindViewHolder formats one ShiftClosing at a time, using PrintFormatter for money
 * and times, and picks a text color for the difference from its sign. The reprint button hands the
 * bound record to OnReprintClickListener and leaves the reprinting to the caller.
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
import com.sytarex.pos.model.ShiftClosing;
import com.sytarex.pos.printer.PrintFormatter;

import java.util.ArrayList;
import java.util.List;

public class ShiftClosingAdapter extends RecyclerView.Adapter<ShiftClosingAdapter.ShiftClosingViewHolder> {

    public interface OnReprintClickListener {
        void onReprint(ShiftClosing item);
    }

    /**
     * The adapter's own copy of the history, filled only by setItems. A null list leaves it empty.
     */
    private final List<ShiftClosing> items = new ArrayList<>();
    private final Context context;
    private final OnReprintClickListener reprintListener;

    public ShiftClosingAdapter(Context context, OnReprintClickListener reprintListener) {
        this.context = context;
        this.reprintListener = reprintListener;
    }

    public void setItems(List<ShiftClosing> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ShiftClosingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_shift_closing_history, parent, false);
        return new ShiftClosingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ShiftClosingViewHolder holder, int position) {
        ShiftClosing item = items.get(position);

        // Header info
        holder.tvShiftBadge.setText(item.shiftName != null ? item.shiftName : "Ca làm việc");
        // A null work date shows as empty text, not as the word null.
        holder.tvWorkDate.setText(item.workDate != null ? item.workDate : "");

        // Cashier name
        String cashier = (item.cashierName != null && !item.cashierName.isEmpty())
                ? item.cashierName : (item.closedBy != null ? item.closedBy : "staff");
        // The cashier name falls back in order: cashierName when it has text, otherwise closedBy
        // when it isn't null (even if empty), otherwise the literal "staff".
        holder.tvCashier.setText("· Thu ngân: " + cashier);

        // Time Window VN
        String startTimeDis = item.startTime != null ? PrintFormatter.formatVnTimeOnly(item.startTime) : "--:--";
        // A missing start or end time shows "--:--" in its place, so a shift without an end time
        // still gets a window line.
        String endTimeDis = item.endTime != null ? PrintFormatter.formatVnTimeOnly(item.endTime) : "--:--";
        holder.tvTimeWindow.setText("🕒 Khung giờ: " + startTimeDis + " → " + endTimeDis);

        // Financial Stats
        holder.tvRevenue.setText(PrintFormatter.formatMoney(item.totalRevenue));
        holder.tvCash.setText(PrintFormatter.formatMoney(item.cashAmount));
        holder.tvTransfer.setText(PrintFormatter.formatMoney(item.transferAmount));

        // Order Stats
        String orderStats = "Tổng đơn: " + item.totalOrders + " (" + item.dineInOrders + " bàn, " + item.takeawayOrders + " mang về)";
        // For example, 12 orders with 8 dine-in and 4 takeaway reads "Tổng đơn: 12 (8 bàn, 4 mang
        // về)". The total is shown as stored, not computed as the sum of the two parts.
        holder.tvOrderStats.setText(orderStats);

        // Cash Difference with Color Coding
        long diff = item.cashDifference;
        // The sign of cashDifference picks the wording and color. 50000 shows "+" and the amount
        // with the surplus label in the status_empty color. -20000 shows "-" and the formatted
        // 20000 with the shortfall label in the status_occupied color. Zero shows the matched text
        // in text_secondary.
        if (diff > 0) {
            holder.tvDiff.setText("+" + PrintFormatter.formatMoney(diff) + " (Thừa tiền)");
            holder.tvDiff.setTextColor(ContextCompat.getColor(context, R.color.status_empty));
        } else if (diff < 0) {
            // The amount is made positive before formatting, and the minus sign is added by hand
            // so it appears exactly once.
            holder.tvDiff.setText("-" + PrintFormatter.formatMoney(Math.abs(diff)) + " (Thiếu tiền)");
            holder.tvDiff.setTextColor(ContextCompat.getColor(context, R.color.status_occupied));
        } else {
            holder.tvDiff.setText("Khớp két (0đ)");
            holder.tvDiff.setTextColor(ContextCompat.getColor(context, R.color.text_secondary));
        }

        // Transferred Unpaid Tables
        if (item.unpaidTables != null && !item.unpaidTables.isEmpty()) {
            // Only the number of unpaid tables is shown, not which tables they are. A null or
            // empty list hides the line entirely, so recycled cards don't keep an earlier warning.
            holder.tvUnpaidTables.setVisibility(View.VISIBLE);
            holder.tvUnpaidTables.setText("⚠️ Bàn giao " + item.unpaidTables.size() + " bàn dở chưa thanh toán cho ca sau");
        } else {
            holder.tvUnpaidTables.setVisibility(View.GONE);
        }

        // Reprint Receipt button
        holder.btnReprint.setOnClickListener(v -> {
            // The lambda captures the record bound at this position, so a tap reprints that shift
            // even after the holder is reused. The listener is set again on every bind for that
            // reason.
            if (reprintListener != null) {
                reprintListener.onReprint(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ShiftClosingViewHolder extends RecyclerView.ViewHolder {
        TextView tvShiftBadge, tvWorkDate, tvCashier, tvTimeWindow;
        TextView tvRevenue, tvCash, tvTransfer, tvOrderStats, tvDiff;
        TextView tvUnpaidTables;
        Button btnReprint;

        public ShiftClosingViewHolder(@NonNull View itemView) {
            super(itemView);
            tvShiftBadge = itemView.findViewById(R.id.tvHistoryShiftBadge);
            tvWorkDate = itemView.findViewById(R.id.tvHistoryWorkDate);
            tvCashier = itemView.findViewById(R.id.tvHistoryCashier);
            tvTimeWindow = itemView.findViewById(R.id.tvHistoryTimeWindow);
            tvRevenue = itemView.findViewById(R.id.tvHistoryRevenue);
            tvCash = itemView.findViewById(R.id.tvHistoryCash);
            tvTransfer = itemView.findViewById(R.id.tvHistoryTransfer);
            tvOrderStats = itemView.findViewById(R.id.tvHistoryOrderStats);
            tvDiff = itemView.findViewById(R.id.tvHistoryDiff);
            tvUnpaidTables = itemView.findViewById(R.id.tvHistoryUnpaidTables);
            btnReprint = itemView.findViewById(R.id.btnHistoryReprint);
        }
    }
}
