/*
 * Shows the POS floor plan as one flat list that mixes area headers and table cards. setTables
 * stores the full table list and setFilter chooses the occupied, empty or all view. Both call
 * applyFilter, which filters the tables, groups them by area in the order the areas are first met,
 * and flattens each group into a header row followed by its table rows. getItemViewType and
 * onCreateViewHolder use each row's type to pick a layout. onBindViewHolder fills headers with the
 * area name and count, and fills cards with the label, status, order count, total, merge and
 * elapsed-time details. Merge labels always look up partner tables in the unfiltered list.
 */
package com.sytarex.pos.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarex.pos.R;
import com.sytarex.pos.model.Table;
import com.sytarex.pos.printer.PrintFormatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter cho danh sách bàn POS.
 * - Card bàn: hiển thị nhãn (B01, A1, Mang về), pill trạng thái, số đơn, tổng tiền, thời gian.
 * - Section header: tên khu vực và số bàn.
 */
public class TableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values are also stored in RowItem.type and returned as is by getItemViewType, so they
     * must stay distinct.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_TABLE = 1;

    public interface OnTableClickListener {
        void onTableClick(Table table);
    }

    /** Item phẳng: header khu vực hoặc ô bàn */
    public static class RowItem {
        /**
         * Only the fields for its own type are set. A header has a null table, and a table row has
         * a null title and a count of 0.
         */
        public final int type;
        public final String areaTitle;
        public final int tableCount;
        public final Table table;

        /**
         * tableCount is the size of the area's group after filtering, so under a status filter the
         * header counts only the matching tables.
         */
        public RowItem(String areaTitle, int tableCount) {
            this.type = VIEW_TYPE_HEADER;
            this.areaTitle = areaTitle;
            this.tableCount = tableCount;
            this.table = null;
        }

        public RowItem(Table table) {
            this.type = VIEW_TYPE_TABLE;
            this.table = table;
            this.areaTitle = null;
            this.tableCount = 0;
        }
    }

    /**
     * Every table as last given to setTables. It is kept apart from displayItems so a filter can
     * change without reloading, and so merge labels can name tables the filter hides.
     */
    private final List<Table> allTables = new ArrayList<>();
    /**
     * The rows the RecyclerView shows. Positions passed to the bind and type methods refer to this
     * list, which applyFilter rebuilds as a whole.
     */
    private final List<RowItem> displayItems = new ArrayList<>();

    private final Context context;
    private final OnTableClickListener listener;

    /**
     * Resolved once in the constructor and reused on every bind for the status pill text.
     */
    private final int colorOccupied;
    private final int colorEmpty;

    /**
     * Any value other than "OCCUPIED" or "EMPTY", including null, shows every table.
     */
    private String filter = "ALL";

    public TableAdapter(Context context, OnTableClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.colorOccupied = ContextCompat.getColor(context, R.color.status_occupied);
        this.colorEmpty = ContextCompat.getColor(context, R.color.status_empty);
    }

    /**
     * A null list clears the plan. The current filter is kept and applied to the new tables.
     */
    public void setTables(List<Table> tables) {
        allTables.clear();
        if (tables != null) allTables.addAll(tables);
        applyFilter();
    }

    public void setFilter(String filterStatus) {
        this.filter = filterStatus;
        applyFilter();
    }

    /**
     * Each call rebuilds displayItems from allTables and redraws every row, so it must run after
     * any change to the tables or the filter.
     */
    private void applyFilter() {
        displayItems.clear();

        List<Table> filtered = new ArrayList<>();
        for (Table t : allTables) {
            // OCCUPIED keeps tables where isActive() is true, and EMPTY keeps the rest, so
            // together the two filters split allTables exactly.
            if ("OCCUPIED".equals(filter)) {
                if (t.isActive()) filtered.add(t);
            } else if ("EMPTY".equals(filter)) {
                if (!t.isActive()) filtered.add(t);
            } else {
                filtered.add(t);
            }
        }

        // LinkedHashMap keeps areas in the order they are first met. For tables A1 (area "Sân"),
        // table 0, A2 ("Sân") and B1 (no area), the result is "Sân" with A1 and A2, "Mang về" with
        // table 0, then "Khu chung" with B1.
        Map<String, List<Table>> groups = new LinkedHashMap<>();
        for (Table t : filtered) {
            String area;
            // Table number 0 is the takeaway slot. It always goes under "Mang về" whatever area it
            // reports.
            if (t.number == 0) {
                area = "Mang về";
            } else {
                area = t.getAreaOrFloor();
            }
            // Tables with no area or floor are gathered under one shared heading instead of a
            // header with empty text.
            if (area.isEmpty()) area = "Khu chung";
            if (!groups.containsKey(area)) {
                groups.put(area, new ArrayList<>());
            }
            groups.get(area).add(t);
        }

        // Each group adds one header row followed by its tables in their original order, so three
        // areas with 2, 1 and 1 tables give 7 rows.
        for (Map.Entry<String, List<Table>> entry : groups.entrySet()) {
            String areaName = entry.getKey();
            List<Table> group = entry.getValue();
            displayItems.add(new RowItem(areaName, group.size()));
            for (Table t : group) {
                displayItems.add(new RowItem(t));
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // A position outside displayItems falls back to the table type instead of throwing.
        if (position >= 0 && position < displayItems.size()) {
            return displayItems.get(position).type;
        }
        return VIEW_TYPE_TABLE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_table_area_header, parent, false);
            return new HeaderViewHolder(v);
        } else {
            View v = LayoutInflater.from(context).inflate(R.layout.item_table_card, parent, false);
            return new TableViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RowItem row = displayItems.get(position);

        // Header rows return early. The table code below assumes a RowItem whose table is set.
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder hvh = (HeaderViewHolder) holder;
            hvh.tvAreaTitle.setText(row.areaTitle);
            hvh.tvAreaCount.setText("· " + row.tableCount + " bàn");
            return;
        }

        if (!(holder instanceof TableViewHolder)) return;
        TableViewHolder vh = (TableViewHolder) holder;
        Table table = row.table;
        if (table == null) return;

        // Số bàn / nhãn đơn Mang về
        if (table.number == 0) {
            // The takeaway card drops the area line. The text size is set in every branch, so a
            // recycled holder never keeps a size from another card.
            vh.tvTableNumber.setText("🛍️ Mang về");
            vh.tvTableNumber.setTextSize(14f);
            if (vh.tvTableArea != null) vh.tvTableArea.setVisibility(View.GONE);
        } else {
            String label = table.getDisplayLabel();
            vh.tvTableNumber.setText(label);
            // Labels longer than six characters get a smaller font: "B01" (3 characters) uses 22f
            // and "VIP-Room1" (9 characters) uses 16f.
            vh.tvTableNumber.setTextSize(label.length() > 6 ? 16f : 22f);

            // Nhãn khu vực hoặc tầng
            String areaLabel = table.getAreaOrFloor();
            if (vh.tvTableArea != null) {
                if (!areaLabel.isEmpty()) {
                    vh.tvTableArea.setVisibility(View.VISIBLE);
                    vh.tvTableArea.setText("📍 " + areaLabel);
                } else {
                    vh.tvTableArea.setVisibility(View.GONE);
                }
            }
        }

        boolean isActive = table.isActive();
        boolean isMerged = table.isMerged();

        // An active card shows the occupied background, the order count, the total and, when
        // greater than zero, the elapsed minutes. Takeaway says it has orders instead of guests.
        if (isActive) {
            vh.layoutInner.setBackgroundResource(R.drawable.bg_table_occupied);
            vh.tvStatusPill.setText(table.number == 0 ? "Có đơn" : "Có khách");
            vh.tvStatusPill.setBackgroundResource(R.drawable.bg_badge_occupied);
            vh.tvStatusPill.setTextColor(colorOccupied);

            vh.tvOrderCount.setText(table.number == 0
                    ? table.getOrderCount() + " đơn mang về"
                    : table.getOrderCount() + " đơn");
            vh.tvTotal.setVisibility(View.VISIBLE);
            vh.tvTotal.setText(PrintFormatter.formatMoney(table.getTotal()));

            // Nhãn ghép bàn
            if (isMerged) {
                vh.tvMergedTables.setVisibility(View.VISIBLE);
                // Partner tables are looked up in allTables, not in the filtered rows, so the
                // label still names merged tables that the current filter hides.
                vh.tvMergedTables.setText("🔗 Ghép " + table.getMergedDisplay(allTables));
            } else {
                vh.tvMergedTables.setVisibility(View.GONE);
            }

            // Elapsed minutes appear only when greater than zero. For example, 45 reads "⏱️ 45p",
            // while 0 hides the line.
            if (table.elapsedMinutes > 0) {
                vh.tvElapsedTime.setVisibility(View.VISIBLE);
                vh.tvElapsedTime.setText("⏱️ " + table.elapsedMinutes + "p");
            } else {
                vh.tvElapsedTime.setVisibility(View.GONE);
            }
        } else {
            vh.layoutInner.setBackgroundResource(R.drawable.bg_table_empty);
            vh.tvStatusPill.setText(table.number == 0 ? "Chưa có đơn" : "Trống");
            vh.tvStatusPill.setBackgroundResource(R.drawable.bg_badge_empty);
            vh.tvStatusPill.setTextColor(colorEmpty);

            // An empty card hides the total and the time. The order count line instead shows "Mang
            // về" for takeaway, "Bàn ghép" for a merged table and "Bàn trống" otherwise.
            vh.tvOrderCount.setText(table.number == 0 ? "Mang về" :
                    (isMerged ? "Bàn ghép" : "Bàn trống"));
            vh.tvTotal.setVisibility(View.GONE);
            vh.tvElapsedTime.setVisibility(View.GONE);

            if (isMerged) {
                vh.tvMergedTables.setVisibility(View.VISIBLE);
                vh.tvMergedTables.setText("🔗 Ghép " + table.getMergedDisplay(allTables));
            } else {
                vh.tvMergedTables.setVisibility(View.GONE);
            }
        }

        // Click
        View.OnClickListener tableClick = v -> {
            if (listener != null) listener.onTableClick(table);
        };
        // The same listener is set on the card, the inner layout and the root view, so a tap
        // anywhere on the card opens the table. The lambda captures the table bound at this
        // position.
        vh.cardTable.setOnClickListener(tableClick);
        if (vh.layoutInner != null) vh.layoutInner.setOnClickListener(tableClick);
        vh.itemView.setOnClickListener(tableClick);
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tvAreaTitle, tvAreaCount;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvAreaTitle = itemView.findViewById(R.id.tvAreaTitle);
            tvAreaCount = itemView.findViewById(R.id.tvAreaCount);
        }
    }

    static class TableViewHolder extends RecyclerView.ViewHolder {
        CardView cardTable;
        LinearLayout layoutInner;
        TextView tvTableNumber, tvTableArea, tvStatusPill, tvMergedTables, tvOrderCount, tvElapsedTime, tvTotal;

        TableViewHolder(@NonNull View itemView) {
            super(itemView);
            cardTable = itemView.findViewById(R.id.cardTable);
            layoutInner = itemView.findViewById(R.id.layoutTableInner);
            tvTableNumber = itemView.findViewById(R.id.tvTableNumber);
            tvTableArea = itemView.findViewById(R.id.tvTableArea);
            tvStatusPill = itemView.findViewById(R.id.tvTableStatusPill);
            tvMergedTables = itemView.findViewById(R.id.tvMergedTables);
            tvOrderCount = itemView.findViewById(R.id.tvOrderCount);
            tvElapsedTime = itemView.findViewById(R.id.tvElapsedTime);
            tvTotal = itemView.findViewById(R.id.tvTableTotal);
        }
    }
}
