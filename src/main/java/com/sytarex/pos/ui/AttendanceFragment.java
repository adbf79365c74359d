/*
 * Lists employees for clock-in and clock-out, filtered locally by working state and a search text,
 * with each shift change confirmed through a three-digit PIN dialog. onCreateView sizes the grid
 * by screen width, wires up filters, search and refresh, and starts a visible load.
 * fetchRosterInternal replaces allEmployees with each successful response, and
 * applyFilterAndRender rebuilds the shown list, summary and empty message from that list plus
 * currentFilter and currentSearch. Filter and search changes never hit the network; they only
 * re-render. A main-thread Handler re-fetches silently every minute between onResume and onPause.
 */
package com.sytarex.pos.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.R;
import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.model.PosAttendanceEmployee;
import com.sytarex.pos.model.PosAttendanceRosterResponse;
import com.sytarex.pos.ui.adapter.AttendanceAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AttendanceFragment extends Fragment {

    private TextView tvSummary;
    private EditText etSearch;
    private Button btnFilterAll;
    private Button btnFilterWorking;
    private Button btnFilterIdle;
    private Button btnRefresh;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rvEmployees;
    private TextView tvEmpty;

    private AttendanceAdapter adapter;
    /**
     * Holds the full roster from the last successful fetch; the adapter only ever receives a
     * filtered copy built from it.
     */
    private final List<PosAttendanceEmployee> allEmployees = new ArrayList<>();

    /**
     * One of "all", "working" or "idle". Any other value would apply no state filter and highlight
     * no button.
     */
    private String currentFilter = "all";
    /**
     * Trimmed and lower-cased with Locale.ROOT so matching ignores case; an empty value means no
     * search filter.
     */
    private String currentSearch = "";

    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 60000 ms even when it skips the fetch. While the fragment is hidden or
     * has no view, the chain keeps ticking and resumes fetching once visible; only onPause stops
     * it.
     */
    private final Runnable liveTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded() && !isHidden() && getView() != null) {
                loadRosterSilent();
            }
            refreshHandler.postDelayed(this, 60000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_attendance, container, false);

        tvSummary = v.findViewById(R.id.tvAttendanceSummary);
        etSearch = v.findViewById(R.id.etAttendanceSearch);
        btnFilterAll = v.findViewById(R.id.btnAttFilterAll);
        btnFilterWorking = v.findViewById(R.id.btnAttFilterWorking);
        btnFilterIdle = v.findViewById(R.id.btnAttFilterIdle);
        btnRefresh = v.findViewById(R.id.btnAttRefresh);
        swipeRefresh = v.findViewById(R.id.swipeRefreshAttendance);
        rvEmployees = v.findViewById(R.id.rvAttendanceEmployees);
        tvEmpty = v.findViewById(R.id.tvAttendanceEmpty);

        // Column count comes from the width in dp: below 700 gives 2, 700 to 999 gives 3, and 1000
        // or more gives 4. For example, 800 dp passes the first test but not the second, giving 3.
        int screenWidth = getResources().getConfiguration().screenWidthDp;
        int spanCount = 2;
        if (screenWidth >= 700) spanCount = 3;
        if (screenWidth >= 1000) spanCount = 4;

        rvEmployees.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        adapter = new AttendanceAdapter(getContext(), this::onEmployeeClicked);
        rvEmployees.setAdapter(adapter);

        swipeRefresh.setColorSchemeResources(R.color.primary);
        swipeRefresh.setOnRefreshListener(this::loadRoster);

        btnFilterAll.setOnClickListener(x -> setFilter("all"));
        btnFilterWorking.setOnClickListener(x -> setFilter("working"));
        btnFilterIdle.setOnClickListener(x -> setFilter("idle"));
        btnRefresh.setOnClickListener(x -> loadRoster());

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {
            }

            @Override
            public void onTextChanged(CharSequence s, int st, int b, int c) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-filters the in-memory list immediately, with no request.
                currentSearch = s == null ? "" : s.toString().trim().toLowerCase(Locale.ROOT);
                applyFilterAndRender();
            }
        });

        // Marks "all" as active before any data arrives. The initial load starts here rather than
        // in onResume, so it runs once per view creation.
        updateFilterButtonStyles();
        loadRoster();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first tick comes 60 seconds after resume; removing any pending run first prevents a
        // second chain when resume repeats.
        refreshHandler.removeCallbacks(liveTickRunnable);
        refreshHandler.postDelayed(liveTickRunnable, 60000);
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshHandler.removeCallbacks(liveTickRunnable);
    }

    private void setFilter(String filter) {
        currentFilter = filter;
        updateFilterButtonStyles();
        applyFilterAndRender();
    }

    private void updateFilterButtonStyles() {
        Context context = getContext();
        if (context == null || btnFilterAll == null || btnFilterWorking == null || btnFilterIdle == null) return;
        int activeTxt = ContextCompat.getColor(context, R.color.text_light);
        int inactiveTxt = ContextCompat.getColor(context, R.color.text_primary);

        btnFilterAll.setBackgroundResource("all".equals(currentFilter)
                ? R.drawable.bg_filter_active : R.drawable.bg_filter_inactive);
        btnFilterAll.setTextColor("all".equals(currentFilter) ? activeTxt : inactiveTxt);

        btnFilterWorking.setBackgroundResource("working".equals(currentFilter)
                ? R.drawable.bg_filter_active : R.drawable.bg_filter_inactive);
        btnFilterWorking.setTextColor("working".equals(currentFilter) ? activeTxt : inactiveTxt);

        btnFilterIdle.setBackgroundResource("idle".equals(currentFilter)
                ? R.drawable.bg_filter_active : R.drawable.bg_filter_inactive);
        btnFilterIdle.setTextColor("idle".equals(currentFilter) ? activeTxt : inactiveTxt);
    }

    private void onEmployeeClicked(PosAttendanceEmployee employee) {
        if (employee == null || getContext() == null) return;
        // An employee without a PIN gets a long toast explaining how to set one, and no dialog
        // opens.
        if (!employee.hasPin) {
            Toast.makeText(getContext(),
                    employee.displayName + " chưa được cài mã PIN 3 số. Hãy vào Web Admin -> Nhân sự & Lương -> Cài đặt để đặt PIN.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        AttendancePinDialog dialog = new AttendancePinDialog(getContext(), employee, response -> {
            if (!isAdded()) return;
            // The server message is preferred. Otherwise the fallback reads isWorking as it was
            // when the employee was tapped: a working employee gets the shift-ended text and an
            // idle one the shift-started text. The roster then reloads silently to show the new
            // state.
            String msg = response.message != null && !response.message.isEmpty()
                    ? response.message
                    : employee.isWorking ? "Đã kết thúc ca!" : "Đã vào ca!";
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            loadRosterSilent();
        });
        dialog.show();
    }

    /**
     * workingCount covers every non-null employee before the state and search filters, so the
     * summary always describes the whole roster. With 5 employees, 2 of them working, the "idle"
     * filter and no search, 3 cards show while the summary reads 2 / 5. The denominator is
     * allEmployees.size(), which also counts null entries.
     */
    private void applyFilterAndRender() {
        List<PosAttendanceEmployee> filtered = new ArrayList<>();
        int workingCount = 0;
        for (PosAttendanceEmployee e : allEmployees) {
            if (e == null) continue;
            if (e.isWorking) workingCount++;
            if ("working".equals(currentFilter) && !e.isWorking) continue;
            if ("idle".equals(currentFilter) && e.isWorking) continue;
            // Search matches a substring of either the name or the position; a null field is
            // treated as empty and so cannot match.
            if (!currentSearch.isEmpty()) {
                String name = e.displayName != null ? e.displayName.toLowerCase(Locale.ROOT) : "";
                String pos = e.position != null ? e.position.toLowerCase(Locale.ROOT) : "";
                if (!name.contains(currentSearch) && !pos.contains(currentSearch)) continue;
            }
            filtered.add(e);
        }

        if (tvSummary != null) {
            tvSummary.setText("Đang làm việc: " + workingCount + " / " + allEmployees.size()
                    + " nhân viên · Chạm tên & nhập PIN 3 số để Vào ca / Tan ca");
        }
        adapter.setEmployees(filtered);

        // The empty message tells apart a roster with no employees at all from one where the
        // filter or search removed every entry; the list is hidden in both cases.
        if (filtered.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            rvEmployees.setVisibility(View.GONE);
            if (allEmployees.isEmpty()) {
                tvEmpty.setText("Chưa có nhân viên nào.\nHãy vào Web Admin -> Nhân sự & Lương để thêm nhân viên và mã PIN 3 số.");
            } else {
                tvEmpty.setText("Không tìm thấy nhân viên phù hợp với bộ lọc.");
            }
        } else {
            tvEmpty.setVisibility(View.GONE);
            rvEmployees.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs the view to exist because it shows the pull-to-refresh spinner; errors are reported
     * with a toast.
     */
    public void loadRoster() {
        if (!isAdded() || swipeRefresh == null) return;
        swipeRefresh.setRefreshing(true);
        fetchRosterInternal(true);
    }

    /**
     * Shows no spinner and no error toast; used by the minute tick and after a PIN action.
     */
    public void loadRosterSilent() {
        if (!isAdded()) return;
        fetchRosterInternal(false);
    }

    private void fetchRosterInternal(boolean showErrors) {
        SytaRexApp.get().getApiClient().getPosAttendanceRoster(new ApiClient.ApiCallback<PosAttendanceRosterResponse>() {
            @Override
            public void onSuccess(PosAttendanceRosterResponse response) {
                if (!isAdded()) return;
                // The spinner is cleared on every response, silent or not. A null response or null
                // employee list empties the roster, which then shows the no-employees message.
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                allEmployees.clear();
                if (response != null && response.employees != null) {
                    allEmployees.addAll(response.employees);
                }
                applyFilterAndRender();
            }

            @Override
            public void onError(String message) {
                // On error the previous roster stays on screen, and only visible loads show a
                // toast.
                if (!isAdded()) return;
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                if (showErrors && getContext() != null) {
                    Toast.makeText(getContext(), "Lỗi tải danh sách chấm công: " + message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
