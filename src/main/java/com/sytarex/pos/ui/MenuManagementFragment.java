/*
 * Loads all menu items and categories in one request, keeps them in memory and filters locally by
 * category and search text without calling the API again. The filtered list goes to the adapter,
 * and the empty label shows when nothing matches. The category bar holds two static buttons (all
 * and popular) followed by one button per category, rebuilt after every load, with bar position i
 * mapping to categories[i-2]. Availability toggles update the UI first and roll back on error; add
 * and edit open EditMenuItemDialog with loadMenu as its callback; delete asks for confirmation and
 * then reloads.
 */
package com.sytarex.pos.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.MainActivity;
import com.sytarex.pos.R;
import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.model.Category;
import com.sytarex.pos.model.MenuItem;
import com.sytarex.pos.ui.adapter.MenuManagementAdapter;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MenuManagementFragment extends Fragment implements MenuManagementAdapter.OnMenuItemActionListener {

    /**
     * The view fields are bound in onViewCreated, not onCreateView.
     */
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rvMenuItems;
    private ProgressBar pbLoading;
    private TextView tvEmpty;

    // Search bar — tìm món realtime
    private EditText etSearch;
    private ImageButton btnClearSearch;
    private Button btnAdd;

    // Category filter buttons (tạo động từ API + 2 nút tĩnh)
    private LinearLayout layoutCategories;
    private Button btnCatAll;
    private Button btnCatPopular;

    /**
     * Receives only the filtered list, never allMenuItems directly.
     */
    private MenuManagementAdapter adapter;
    /**
     * The same list instance is cleared and refilled on every load. It is what the adapter, the
     * category buttons and any dialog opened afterwards receive.
     */
    private final List<Category> categories = new ArrayList<>();

    // Lưu toàn bộ menu để filter local không gọi lại API
    private final List<MenuItem> allMenuItems = new ArrayList<>();

    // Bộ lọc hiện tại
    private int selectedCategoryId = -1;   // -1 = Tất cả, -2 = Món nổi bật, >0 = categoryId
    /**
     * Trimmed search text; an empty value turns keyword filtering off.
     */
    private String searchQuery = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; all binding and wiring happen in onViewCreated.
        return inflater.inflate(R.layout.fragment_menu_management, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view.findViewById(R.id.swipeRefreshMenu);
        rvMenuItems = view.findViewById(R.id.rvMenuItems);
        pbLoading = view.findViewById(R.id.pbMenuLoading);
        tvEmpty = view.findViewById(R.id.tvMenuEmpty);
        etSearch = view.findViewById(R.id.etMenuSearch);
        btnClearSearch = view.findViewById(R.id.btnClearMenuSearch);
        btnAdd = view.findViewById(R.id.btnAddMenuItem);
        layoutCategories = view.findViewById(R.id.layoutMenuCategories);
        btnCatAll = view.findViewById(R.id.btnMenuCatAll);
        btnCatPopular = view.findViewById(R.id.btnMenuCatPopular);

        // The back button is optional in the layout, and it only navigates when the host is
        // MainActivity.
        Button btnBack = view.findViewById(R.id.btnMenuBackToSettings);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> {
                KeyboardUtils.hideKeyboard(v);
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showSettingsTab();
                }
            });
        }

        // The adapter must exist before loadMenu, because the success callback uses it directly.
        adapter = new MenuManagementAdapter(this);
        rvMenuItems.setLayoutManager(new LinearLayoutManager(getContext()));
        rvMenuItems.setAdapter(adapter);

        // Scroll danh sách → ẩn keyboard
        rvMenuItems.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Fires only when a drag starts, not when the list settles or flings.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    KeyboardUtils.hideKeyboard(recyclerView);
                    if (etSearch != null) etSearch.clearFocus();
                }
            }
        });

        // Swipe refresh reuses loadMenu, which skips the centre progress bar while the swipe
        // spinner is showing.
        swipeRefresh.setOnRefreshListener(this::loadMenu);

        // Nút category filter — Tất cả / Món nổi bật (các category động tạo trong setupCategoryButtons)
        btnCatAll.setOnClickListener(v -> selectCategory(-1));
        // -2 is the popular filter, -1 means all items, and positive values are category ids.
        btnCatPopular.setOnClickListener(v -> selectCategory(-2));

        // Nút Thêm món mới — mở EditMenuItemDialog ở chế độ tạo mới
        btnAdd.setOnClickListener(v -> {
            KeyboardUtils.hideKeyboard(v);
            Context ctx = getContext();
            if (ctx == null) return;
            // Passing null as the item opens the dialog with no existing item. loadMenu is handed
            // over as the callback.
            new EditMenuItemDialog(ctx, null, categories, this::loadMenu).show();
        });

        // Xoá nhanh từ khoá search
        if (btnClearSearch != null) {
            btnClearSearch.setOnClickListener(v -> {
                // Clearing the text fires the TextWatcher, which resets searchQuery, hides this
                // button and re-runs the filter.
                etSearch.setText("");
                KeyboardUtils.hideKeyboard(v);
                etSearch.clearFocus();
            });
        }

        // Search/Done/Enter ở bàn phím → ẩn keyboard
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Handles the IME search and done actions and the hardware Enter key. It returns true
            // to consume the event; any other action returns false so default handling continues.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                KeyboardUtils.hideKeyboard(v);
                etSearch.clearFocus();
                return true;
            }
            return false;
        });

        // Realtime filter khi gõ tên món
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Filters on every keystroke. Whitespace-only input trims to empty, so it counts as no
            // search and keeps the clear button hidden.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchQuery = s != null ? s.toString().trim() : "";
                if (btnClearSearch != null) {
                    btnClearSearch.setVisibility(searchQuery.isEmpty() ? View.GONE : View.VISIBLE);
                }
                applyFilter();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // The first load runs once the view and listeners are ready.
        loadMenu();
    }

    // ====================================================================
    // DATA
    // ====================================================================

    public void loadMenu() {
        // During a swipe refresh the swipe spinner is already visible, so the centre bar is not
        // shown as well.
        if (pbLoading != null && !swipeRefresh.isRefreshing()) {
            pbLoading.setVisibility(View.VISIBLE);
        }

        SytaRexApp.get().getApiClient().getAllMenu(new ApiClient.ApiCallback<ApiClient.MenuResult>() {
            @Override
            public void onSuccess(ApiClient.MenuResult result) {
                // Both indicators are cleared before the null check, so a null result never leaves
                // a spinner running.
                if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);

                // A null result keeps the previous items, categories and buttons unchanged.
                if (result == null) return;

                // Setup category filters
                categories.clear();
                if (result.categories != null) categories.addAll(result.categories);

                // Tải toàn bộ menu vào bộ nhớ (không chỉ theo category)
                allMenuItems.clear();
                if (result.items != null) allMenuItems.addAll(result.items);

                // The order matters: categories go into the adapter, buttons are rebuilt, then the
                // current selection and query are re-applied, so the filter survives a reload. If
                // the selected id no longer exists, no item passes and the empty label shows.
                adapter.setCategories(categories);
                setupCategoryButtons();
                applyFilter(); // Apply bộ lọc hiện tại (tab category + search)
            }

            @Override
            public void onError(String message) {
                if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                // Only the error path checks isAdded, and only before showing its toast.
                if (!isAdded()) return;
                Toast.makeText(getContext(), "Lỗi tải thực đơn: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs after every successful load. It returns early without a context or the bar container.
     */
    private void setupCategoryButtons() {
        Context context = getContext();
        if (context == null || layoutCategories == null) return;

        // Xoá các nút category động cũ (giữ 2 nút tĩnh index 0,1)
        while (layoutCategories.getChildCount() > 2) {
            layoutCategories.removeViewAt(2);
        }

        for (Category cat : categories) {
            Button btn = new Button(context);
            btn.setText(cat.name);
            btn.setTextSize(13);
            // Padding is given in raw pixels, while height and margin go through dpToPx.
            btn.setPadding(32, 0, 32, 0);

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(38));
            params.setMarginStart(dpToPx(8));
            btn.setLayoutParams(params);

            boolean isSelected = (selectedCategoryId == cat.id);
            updateCategoryButtonStyle(btn, isSelected);

            // Each lambda captures its own cat, so the button selects that category's id.
            btn.setOnClickListener(v -> selectCategory(cat.id));
            layoutCategories.addView(btn);
        }

        // Sau khi tạo động, cập nhật highlight cho tất cả các nút
        updateCategoryFilterStyles();
    }

    /**
     * Shared by the static and dynamic buttons: it updates the selection, restyles every button
     * and re-filters.
     */
    private void selectCategory(int categoryId) {
        // Nút category bấm → ẩn keyboard + bỏ focus search nếu đang mở
        KeyboardUtils.hideKeyboard(getView());
        if (etSearch != null) etSearch.clearFocus();

        selectedCategoryId = categoryId;
        updateCategoryFilterStyles();
        applyFilter();
    }

    /**
     * The dynamic buttons are matched by position, so they must stay in categories order. For
     * example, child 4 is styled against categories[2]. Non-button children are skipped, and
     * children past the end of the list are left as they are.
     */
    private void updateCategoryFilterStyles() {
        // Nút Tất cả (-1)
        updateCategoryButtonStyle(btnCatAll, selectedCategoryId == -1);
        // Nút Món nổi bật (-2)
        updateCategoryButtonStyle(btnCatPopular, selectedCategoryId == -2);

        // Các button category động (bắt đầu từ index 2)
        int count = layoutCategories.getChildCount();
        for (int i = 2; i < count; i++) {
            View child = layoutCategories.getChildAt(i);
            if (!(child instanceof Button)) continue;
            int catIdx = i - 2;
            if (catIdx < categories.size()) {
                boolean isSelected = (selectedCategoryId == categories.get(catIdx).id);
                updateCategoryButtonStyle((Button) child, isSelected);
            }
        }
    }

    /**
     * A null button is ignored. Active buttons use the active background with white text; inactive
     * ones get the gray text colour.
     */
    private void updateCategoryButtonStyle(Button btn, boolean isActive) {
        if (btn == null) return;
        if (isActive) {
            btn.setBackgroundResource(R.drawable.bg_filter_active);
            btn.setTextColor(0xFFFFFFFF);
        } else {
            btn.setBackgroundResource(R.drawable.bg_filter_inactive);
            btn.setTextColor(Color.parseColor("#6B7280"));
        }
    }

    /**
     * Áp dụng bộ lọc (category tab + từ khóa tìm kiếm) và update adapter.
     */
    private void applyFilter() {
        List<MenuItem> filtered = new ArrayList<>();
        // Bỏ dấu tiếng Việt + lowercase để search "Tiet" ≈ "Tiết"
        String query = stripAccents(searchQuery.toLowerCase());

        for (MenuItem item : allMenuItems) {
            // Bước 1: Filter theo category/popular tab
            if (selectedCategoryId == -2) {
                if (item.isPopular != 1) continue;
            } else if (selectedCategoryId > 0) {
                if (item.categoryId != selectedCategoryId) continue;
            }

            // Bước 2: Filter theo keyword — Smart Search (khớp không dấu, không phân biệt hoa/thường)
            // Hỗ trợ tách từ khoá: "Bò Nướng" → match "Bò Nướng Lá Lốt" ✅
            if (!query.isEmpty()) {
                // The name, category name and description are joined with spaces, so keywords can
                // match across fields. For example, "bo nuong" matches the name "Bò Nướng Lá Lốt",
                // and "ca lau" could match "Cá" in the name with "Lẩu" in the category.
                String name = stripAccents((item.name != null ? item.name : "").toLowerCase());
                String category = stripAccents((item.categoryName != null ? item.categoryName : "").toLowerCase());
                String desc = (item.description != null ? stripAccents(item.description.toLowerCase()) : "");
                String searchable = name + " " + category + " " + desc;

                // The query is split on runs of whitespace. Keywords contain no spaces, so no
                // single keyword can span the joining spaces.
                String[] keywords = query.split("\\s+");
                boolean allMatch = true;
                // All keywords must appear as substrings (AND); the first miss rejects the item.
                for (String keyword : keywords) {
                    if (!keyword.isEmpty() && !searchable.contains(keyword)) {
                        allMatch = false;
                        break;
                    }
                }
                if (!allMatch) continue;
            }

            filtered.add(item);
        }

        // Replaces the adapter's list on every call, even when the result is empty.
        adapter.setItems(filtered);

        if (tvEmpty != null) {
            tvEmpty.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    // ====================================================================
    // ACTIONS (Adapter callback)
    // ====================================================================

    @Override
    public void onToggleAvailable(MenuItem item, boolean newAvailable) {
        // Optimistic update: the adapter and the model change before the request. On error both
        // are set to the opposite value, e.g. enabling sets 1 now and a failure sets 0.
        adapter.updateItemAvailability(item.id, newAvailable ? 1 : 0);
        item.isAvailable = newAvailable ? 1 : 0;

        SytaRexApp.get().getApiClient().toggleMenuItemAvailable(item.id, newAvailable, new ApiClient.ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (!isAdded()) return;
                String status = newAvailable ? "✅ Đã BẬT món (còn bán)" : "❌ Đã TẮT món (hết hàng)";
                Toast.makeText(getContext(), item.name + ": " + status, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String message) {
                // The rollback runs even when the fragment is detached; only the toast is skipped.
                adapter.updateItemAvailability(item.id, newAvailable ? 0 : 1);
                item.isAvailable = newAvailable ? 0 : 1;
                if (!isAdded()) return;
                Toast.makeText(getContext(), "Không thể cập nhật trạng thái món: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onEditItem(MenuItem item) {
        Context context = getContext();
        if (context == null) return;

        // Passes the existing item so the dialog edits it, with loadMenu as the callback.
        new EditMenuItemDialog(context, item, categories, this::loadMenu).show();
    }

    @Override
    public void onDeleteItem(MenuItem item) {
        final Context ctx = getContext();
        if (ctx == null) return;

        // Only the positive button deletes; the negative button has no listener and just
        // dismisses.
        new AlertDialog.Builder(ctx)
                .setTitle("🗑️ Xác nhận xoá món")
                .setMessage("Bạn có chắc chắn muốn xoá món \"" + item.name + "\" khỏi thực đơn?")
                .setPositiveButton("Xoá món", (dialog, which) -> {
                    SytaRexApp.get().getApiClient().deleteMenuItem(item.id, new ApiClient.ApiCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            // Uses the ctx captured earlier rather than getContext, with no
                            // isAdded check. On success loadMenu re-fetches everything so the
                            // deleted item drops out.
                            Toast.makeText(ctx, "Đã xoá món \"" + item.name + "\"", Toast.LENGTH_SHORT).show();
                            loadMenu();
                        }

                        @Override
                        public void onError(String message) {
                            Toast.makeText(ctx, "Không thể xoá món: " + message, Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("Huỷ", null)
                .show();
    }

    // ====================================================================
    // HELPERS
    // ====================================================================

    /**
     * Bỏ dấu tiếng Việt để search fuzzy — "Tiet Canh" ≈ "Tiết Canh", "Ca" ≈ "Cá", "dao" ≈ "đào".
     * Cũng replace đ/Đ riêng vì Vietnamese decomposition không cover.
     */
    private static String stripAccents(String s) {
        // A null input returns an empty string.
        if (s == null) return "";
        // NFD splits accented letters into a base letter plus combining marks, and the regex
        // removes those marks. For example, "tiết" becomes "tiet" and "cá" becomes "ca". 'đ' and
        // 'Đ' do not decompose, so they are replaced explicitly.
        String normalized = Normalizer.normalize(s, Normalizer.Form.NFD);
        return Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
                .matcher(normalized)
                .replaceAll("")
                .replace('đ', 'd')
                .replace('Đ', 'D');
    }

    /**
     * Multiplies dp by the screen density and rounds. For example, 38 dp at density 2.0 gives 76
     * px, and 8 dp at 1.5 gives 12 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
