/*
 * Shows the restaurant tables as an eight-column grid, fills it from the local cache at once, then
 * keeps it current from the API. onCreateView wires up the grid, the three filter buttons and two
 * refresh triggers. loadTables and loadTablesSilent both fetch table status, push the list into
 * the adapter and write it back to the cache; they differ only in the spinner and the error toast.
 * A main-thread Handler re-posts autoRefreshRunnable every 10 seconds while the fragment is
 * resumed and visible, and each lifecycle callback removes the pending run before posting so
 * repeated calls do not stack a second chain. Tapping a table opens TableDetailDialog, and if that
 * fails it falls back to the order screen.
 */
package com.sytarex.pos.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.R;
import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.model.Table;
import com.sytarex.pos.ui.adapter.TableAdapter;

public class AdminFragment extends Fragment implements TableAdapter.OnTableClickListener {
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rvTables;
    private TableAdapter adapter;
    private Button btnFilterAll, btnFilterOccupied, btnFilterEmpty, btnRefresh;

    /**
     * Bound to the main looper, so each poll runs on the UI thread where the adapter is touched.
     */
    private final android.os.Handler autoRefreshHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Each run fetches silently and posts itself again 10000 ms later, but only while the fragment
     * is resumed. Once a run finds it not resumed, it neither fetches nor re-posts, so the chain
     * ends until onResume or onHiddenChanged starts it again.
     */
    private final Runnable autoRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isResumed()) {
                loadTablesSilent();
                autoRefreshHandler.postDelayed(this, 10000); // 10 giây
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_admin, container, false);
        
        swipeRefresh = view.findViewById(R.id.swipeRefreshTables);
        rvTables = view.findViewById(R.id.rvTables);
        btnFilterAll = view.findViewById(R.id.btnFilterAll);
        btnFilterOccupied = view.findViewById(R.id.btnFilterOccupied);
        btnFilterEmpty = view.findViewById(R.id.btnFilterEmpty);
        btnRefresh = view.findViewById(R.id.btnRefreshTables);
        
        // Eight columns per row; the span lookup below decides how many of them each item takes.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 8);
        adapter = new TableAdapter(getContext(), this);
        
        // An item whose adapter view type is 0 takes all 8 spans and so sits alone on its own row.
        // Every other item takes 1 span, which puts up to eight of them side by side.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter != null && adapter.getItemViewType(position) == 0) {
                    return 8; // View type 0 spans the entire row
                }
                return 1; // Other items span only 1 column
            }
        });
        rvTables.setLayoutManager(layoutManager);
        rvTables.setHasFixedSize(true);
        // Keeps up to 30 off-screen item views ready, so scrolling back to them does not rebind
        // them.
        rvTables.setItemViewCacheSize(30);
        rvTables.setAdapter(adapter);
        
        // Load cached instantly
        java.util.List<Table> cachedTables = SytaRexApp.get().getLocalCache().getCachedTables();
        // The cached list is shown only when it is non-empty. An absent or empty cache leaves the
        // grid as constructed until the first network result arrives.
        if (cachedTables != null && !cachedTables.isEmpty()) {
            adapter.setTables(cachedTables);
        }
        
        // Swipe and the refresh button both use the visible load, which shows the spinner and
        // reports errors.
        swipeRefresh.setOnRefreshListener(this::loadTables);
        btnRefresh.setOnClickListener(v -> loadTables());
        
        // Filter listeners
        btnFilterAll.setOnClickListener(v -> {
            // The highlight is set before the adapter filters, and both use the same key string
            // that setFilterActive matches against.
            setFilterActive("ALL");
            adapter.setFilter("ALL");
        });
        
        btnFilterOccupied.setOnClickListener(v -> {
            setFilterActive("OCCUPIED");
            adapter.setFilter("OCCUPIED");
        });
        
        btnFilterEmpty.setOnClickListener(v -> {
            setFilterActive("EMPTY");
            adapter.setFilter("EMPTY");
        });
        
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume does a visible load and then restarts the poll. Removing any pending run
        // first keeps a repeated resume from leaving two chains posting in parallel, and the first
        // poll fires 10 seconds from now.
        loadTables();
        autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
        autoRefreshHandler.postDelayed(autoRefreshRunnable, 10000); // bắt đầu đếm 10 giây
    }

    @Override
    public void onPause() {
        // Stops the poll so no fetch starts while paused.
        autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding does not pause a fragment, and the poll only checks isResumed, so the hidden
        // branch must remove the callback itself. Becoming visible again refreshes silently and
        // restarts the 10-second countdown.
        if (!hidden) {
            loadTablesSilent();
            autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
            autoRefreshHandler.postDelayed(autoRefreshRunnable, 10000);
        } else {
            autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the pending run so it cannot fire after the view and its adapter are gone.
        autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
        super.onDestroyView();
    }

    /**
     * Does nothing before the view exists or after the fragment is detached.
     */
    public void loadTables() {
        if (!isAdded() || getView() == null) return;
        if (swipeRefresh != null) swipeRefresh.setRefreshing(true);
        SytaRexApp.get().getApiClient().getTablesStatus(new ApiClient.ApiCallback<java.util.List<com.sytarex.pos.model.Table>>() {
            @Override
            public void onSuccess(java.util.List<com.sytarex.pos.model.Table> tables) {
                // The callback checks again because the fragment can be detached or lose its view
                // between request and response. The spinner is turned off on both outcomes.
                if (!isAdded() || getView() == null) return;
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                if (adapter != null) adapter.setTables(tables);
                // The fresh list replaces the cache that onCreateView reads, so the next view
                // creation starts from this snapshot.
                SytaRexApp.get().getLocalCache().cacheTables(tables);
            }

            @Override
            public void onError(String message) {
                if (!isAdded() || getView() == null) return;
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                if (getContext() != null) {
                    android.widget.Toast.makeText(getContext(), "Không thể tải dữ liệu bàn: " + message, android.widget.Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Same fetch as loadTables, but without touching the spinner. It is used by the poll, by
     * visibility changes and by the dialog callbacks, where a failed background refresh just
     * leaves the current grid in place.
     */
    public void loadTablesSilent() {
        if (!isAdded() || getView() == null) return;
        SytaRexApp.get().getApiClient().getTablesStatus(new ApiClient.ApiCallback<java.util.List<com.sytarex.pos.model.Table>>() {
            @Override
            public void onSuccess(java.util.List<com.sytarex.pos.model.Table> tables) {
                if (!isAdded() || getView() == null) return;
                if (adapter != null) adapter.setTables(tables);
                SytaRexApp.get().getLocalCache().cacheTables(tables);
            }

            @Override
            public void onError(String message) {
                // Ignore errors completely during silent auto-poll
            }
        });
    }

    /**
     * Styles the button whose key matches filter as active and the other two as inactive; an
     * unknown key leaves all three inactive. Returns early before the buttons are bound or without
     * a context.
     */
    private void setFilterActive(String filter) {
        if (btnFilterAll == null || btnFilterOccupied == null || btnFilterEmpty == null) return;
        if (getContext() == null) return;
        
        boolean isAll = "ALL".equals(filter);
        boolean isOccupied = "OCCUPIED".equals(filter);
        boolean isEmpty = "EMPTY".equals(filter);
        
        btnFilterAll.setBackgroundResource(isAll ? R.drawable.bg_filter_active : R.drawable.bg_filter_inactive);
        btnFilterAll.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), isAll ? R.color.text_light : R.color.text_primary));
        
        btnFilterOccupied.setBackgroundResource(isOccupied ? R.drawable.bg_filter_active : R.drawable.bg_filter_inactive);
        btnFilterOccupied.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), isOccupied ? R.color.text_light : R.color.text_primary));
        
        btnFilterEmpty.setBackgroundResource(isEmpty ? R.drawable.bg_filter_active : R.drawable.bg_filter_inactive);
        btnFilterEmpty.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), isEmpty ? R.color.text_light : R.color.text_primary));
    }

    @Override
    public void onTableClick(Table table) {
        // Ignores taps when the activity is missing or finishing, since the dialog needs a live
        // window.
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
        if (table == null) return;
        
        try {
            // Both the dialog's own callback and its dismissal trigger a silent reload, so the
            // grid reflects whatever changed in the dialog.
            TableDetailDialog dialog = new TableDetailDialog(getActivity(), table.number, this::loadTablesSilent);
            dialog.setOnDismissListener(d -> loadTablesSilent());
            dialog.show();
        } catch (Throwable t) {
            android.util.Log.e("AdminFragment", "Error showing table dialog safely", t);
            try {
                SytaRexApp.get().getApiClient().sendCrashLog(
                        android.os.Build.MODEL, 
                        SytaRexApp.getAppVersion(), 
                        "AdminFragment.onTableClick: " + t.getMessage(), 
                        android.util.Log.getStackTraceString(t));
            } catch (Throwable ignored) {}
            
            if (getContext() != null) {
                android.widget.Toast.makeText(getContext(), "Không thể mở chi tiết bàn: " + t.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
            }
            
            // As a fallback the order screen for that table opens directly, but only from
            // MainActivity and only for a positive table number.
            if (getActivity() instanceof com.sytarex.pos.MainActivity && table.number > 0) {
                ((com.sytarex.pos.MainActivity) getActivity()).openOrderForTable(table.number);
            }
        }
    }
}
