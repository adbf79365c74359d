/*
 * Lists paid bills as cards, each showing a table badge, a payment-method badge, the payment time
 * and the total, and hands a tapped bill to the listener. setBills replaces the list and redraws
 * every row. onBindViewHolder normalises the table label, picks a badge style from the payment
 * method, and formats time and money through PrintFormatter.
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
import com.sytarex.pos.model.BillHistoryItem;
import com.sytarex.pos.printer.PrintFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter cho lịch sử hóa đơn (bill cards).
 */
public class BillAdapter extends RecyclerView.Adapter<BillAdapter.BillViewHolder> {

    public interface OnBillClickListener {
        void onBillClick(BillHistoryItem bill);
    }

    /**
     * Filled only by setBills and holds the caller's item references; a null input leaves it
     * empty.
     */
    private final List<BillHistoryItem> bills = new ArrayList<>();
    private final OnBillClickListener listener;
    private final Context context;

    public BillAdapter(Context context, OnBillClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setBills(List<BillHistoryItem> data) {
        bills.clear();
        if (data != null) bills.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BillViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.item_bill_card, parent, false);
        return new BillViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull BillViewHolder holder, int position) {
        BillHistoryItem bill = bills.get(position);

        // Table label / quick order (table_number = 0)
        if (bill.tableNumber == 0) {
            // Table number 0 uses the display-table label with the same prefix marker added,
            // unless the label already starts with it.
            String qLabel = bill.getDisplayTable();
            if (!qLabel.startsWith("🛍️")) qLabel = "🛍️ " + qLabel;
            holder.tvTableBadge.setText(qLabel);
        } else {
            // Normalises table labels to an upper-case prefix: "bàn 5" becomes "BÀN 5", "5"
            // becomes "BÀN 5", and "BÀN 5" stays as it is. substring(4) drops the four characters
            // of the lower-case prefix and its space.
            String displayTable = bill.getTableDisplay();
            if (displayTable.toLowerCase().startsWith("bàn ")) {
                displayTable = "BÀN " + displayTable.substring(4);
            } else if (!displayTable.toUpperCase().startsWith("BÀN")) {
                displayTable = "BÀN " + displayTable;
            }
            holder.tvTableBadge.setText(displayTable);
        }

        String methodDisplay = bill.getPaymentMethodDisplay();
        // A mixed payment takes the first branch whatever its method text is. Only an exact match
        // on the transfer label gets the success style; every other method, including unknown
        // ones, gets the default badge.
        if (bill.isMixed()) {
            holder.tvPaymentMethod.setText("🔀 " + methodDisplay);
            holder.tvPaymentMethod.setBackgroundResource(R.drawable.bg_badge_warning);
            holder.tvPaymentMethod.setTextColor(0xFF6B21A8);
        } else if ("Chuyển khoản".equals(methodDisplay)) {
            holder.tvPaymentMethod.setText(methodDisplay);
            holder.tvPaymentMethod.setBackgroundResource(R.drawable.bg_balance_success);
            holder.tvPaymentMethod.setTextColor(0xFF047857);
        } else {
            holder.tvPaymentMethod.setText(methodDisplay);
            holder.tvPaymentMethod.setBackgroundResource(R.drawable.bg_badge_occupied);
            holder.tvPaymentMethod.setTextColor(0xFFD97706);
        }

        // A null or blank paidAt leaves the time empty, while the label before it still shows.
        String time = bill.paidAt != null && !bill.paidAt.trim().isEmpty()
                ? PrintFormatter.formatVnDateTime(bill.paidAt) : "";
        holder.tvTime.setText("🕐 Thanh toán: " + time);

        holder.tvTotal.setText(PrintFormatter.formatMoney(bill.total));

        // The lambda captures the bill bound at this position, so each tap reports that row's
        // bill.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onBillClick(bill);
        });
    }

    @Override
    public int getItemCount() {
        return bills.size();
    }

    static class BillViewHolder extends RecyclerView.ViewHolder {
        TextView tvTableBadge;
        TextView tvPaymentMethod;
        TextView tvTime;
        TextView tvTotal;

        public BillViewHolder(View v) {
            super(v);
            tvTableBadge = v.findViewById(R.id.tvBillTableBadge);
            tvPaymentMethod = v.findViewById(R.id.tvBillPaymentMethod);
            tvTime = v.findViewById(R.id.tvBillTime);
            tvTotal = v.findViewById(R.id.tvBillTotal);
        }
    }
}
