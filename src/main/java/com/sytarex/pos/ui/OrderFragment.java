/*
 * Runs the order-taking screen. It loads the menu from the server, filters it into a three-column
 * grid, collects picked items in a cart, and sends the cart as a staff order for a table or for
 * take-away. `loadMenu` fills `categories` and `allMenuItems`. Category pills, the search box and
 * `selectCategory` set `selectedCategoryId` and `searchQuery`, and each change reruns
 * `applyMenuFilter`. A tapped item goes through `onMenuItemSelected`, which may open an option or
 * variant dialog, and then `createOrderItem` adds it to the cart adapter. `submitOrder` snapshots
 * the cart and calls the API; on success it prints a kitchen ticket, emits a socket event, clears
 * the cart and returns to the tables tab.
 */
package com.sytarex.pos.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.MainActivity;
import com.sytarex.pos.R;
import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.model.Category;
import com.sytarex.pos.model.MenuItem;
import com.sytarex.pos.model.Order;
import com.sytarex.pos.model.OrderItem;
import com.sytarex.pos.model.TableDetailResponse;
import com.sytarex.pos.printer.NetworkPrinter;
import com.sytarex.pos.printer.PrintFormatter;
import com.sytarex.pos.printer.PrinterManager;
import com.sytarex.pos.ui.adapter.PosCartAdapter;
import com.sytarex.pos.ui.adapter.PosMenuAdapter;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * View fields stay null until `onViewCreated` binds them, so public entry points such as
 * `setTargetTable` check for null before touching widgets.
 */
public class OrderFragment extends Fragment {

    private EditText etSearch;
    private ImageButton btnClearSearch;
    private LinearLayout layoutCategories;
    private Button btnCatAll;
    private RecyclerView rvMenu;
    private ProgressBar pbLoading;
    private TextView tvMenuEmpty;

    private TextView tvCartTitle;
    private Spinner spTable;
    private EditText etGeneralNote;
    private RecyclerView rvCart;
    private TextView tvCartEmpty;
    private TextView tvCartTotal;
    private Button btnClearCart;
    private Button btnSubmitOrder;

    private PosMenuAdapter menuAdapter;
    private PosCartAdapter cartAdapter;

    /**
     * Replaced whenever a menu load succeeds; `setupCategoryButtons` builds one pill per entry, in
     * list order.
     */
    private final List<Category> categories = new ArrayList<>();
    /**
     * The unfiltered menu from the last successful load. `applyMenuFilter` always rebuilds the
     * grid from this list and never from the adapter's current contents.
     */
    private final List<MenuItem> allMenuItems = new ArrayList<>();
    /**
     * -1 means no category filter, which is what the "all" pill sets. Any other value is compared
     * with `MenuItem.categoryId`.
     */
    private int selectedCategoryId = -1;
    /**
     * Holds the trimmed raw text. Accents are removed later, in `applyMenuFilter`, through
     * `normalize`.
     */
    private String searchQuery = "";

    /**
     * Vị trí bàn cần chọn sẵn trong Spinner (0 = Mang về).
     */
    private int initialTableNumber = 0;

    /**
     * Session ID đích gửi kèm khi tạo đơn (null nếu không có).
     */
    private String targetSessionId = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // `attachToRoot` is false because the fragment framework attaches the returned view to
        // `container` itself.
        return inflater.inflate(R.layout.fragment_order, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etSearch = view.findViewById(R.id.etOrderSearch);
        btnClearSearch = view.findViewById(R.id.btnClearOrderSearch);
        layoutCategories = view.findViewById(R.id.layoutOrderCategories);
        btnCatAll = view.findViewById(R.id.btnOrderCatAll);
        rvMenu = view.findViewById(R.id.rvOrderMenu);
        pbLoading = view.findViewById(R.id.pbOrderLoading);
        tvMenuEmpty = view.findViewById(R.id.tvOrderMenuEmpty);

        tvCartTitle = view.findViewById(R.id.tvOrderCartTitle);
        spTable = view.findViewById(R.id.spOrderTable);
        etGeneralNote = view.findViewById(R.id.etOrderGeneralNote);
        rvCart = view.findViewById(R.id.rvOrderCart);
        tvCartEmpty = view.findViewById(R.id.tvOrderCartEmpty);
        tvCartTotal = view.findViewById(R.id.tvOrderCartTotal);
        btnClearCart = view.findViewById(R.id.btnOrderClearCart);
        btnSubmitOrder = view.findViewById(R.id.btnOrderSubmit);

        // This button is null-checked, unlike the others, so a layout without it still works.
        Button btnBackToTables = view.findViewById(R.id.btnOrderBackToTables);

        // Quay về tab sơ đồ bàn
        if (btnBackToTables != null) {
            // Closes the keyboard first, then switches tabs. The switch happens only when the host
            // is `MainActivity`.
            btnBackToTables.setOnClickListener(v1 -> {
                com.sytarex.pos.ui.KeyboardUtils.hideKeyboard(v1);
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showTablesTab();
                }
            });
        }

        // Setup RecyclerViews
        rvMenu.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        // Every tap on a grid item is routed to `onMenuItemSelected`.
        menuAdapter = new PosMenuAdapter(requireContext(), this::onMenuItemSelected);
        rvMenu.setAdapter(menuAdapter);

        // Reacts only when a drag starts, not when a scroll settles. So the keyboard closes and
        // both text fields lose focus once per gesture.
        rvMenu.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    com.sytarex.pos.ui.KeyboardUtils.hideKeyboard(recyclerView);
                    if (etSearch != null) etSearch.clearFocus();
                    if (etGeneralNote != null) etGeneralNote.clearFocus();
                }
            }
        });

        rvCart.setLayoutManager(new LinearLayoutManager(requireContext()));
        // `updateCartUI` is passed to the adapter, so the cart can refresh the total, the empty
        // state and the buttons from inside the list.
        cartAdapter = new PosCartAdapter(requireContext(), this::updateCartUI);
        rvCart.setAdapter(cartAdapter);

        // Setup table spinner (0: Mang về, 1-20: Bàn số)
        setupTableSpinner();

        // ── CATEGORY FILTER BUTTONS
        btnCatAll.setOnClickListener(v -> {
            // `btnCatAll` is always child 0 of `layoutCategories`, and `setupCategoryButtons`
            // never removes it.
            selectCategory(-1, btnCatAll);
        });

        if (btnClearSearch != null) {
            // Setting empty text fires the `TextWatcher` below, which hides this button and reruns
            // the filter with an empty query.
            btnClearSearch.setOnClickListener(v -> {
                etSearch.setText("");
                com.sytarex.pos.ui.KeyboardUtils.hideKeyboard(v);
                etSearch.clearFocus();
            });
        }

        // Handles the IME search or done action and a hardware Enter key. Returning true consumes
        // the event, so the field does not also run its default action.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                com.sytarex.pos.ui.KeyboardUtils.hideKeyboard(v);
                etSearch.clearFocus();
                return true;
            }
            return false;
        });

        // The note field reacts only to done or Enter; a search action is left to the default
        // handling.
        etGeneralNote.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                com.sytarex.pos.ui.KeyboardUtils.hideKeyboard(v);
                etGeneralNote.clearFocus();
                return true;
            }
            return false;
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The filter reruns on every keystroke. For example, "  lau " is stored as "lau",
                // and the clear button stays visible for any non-blank text.
                searchQuery = s == null ? "" : s.toString().trim();
                if (btnClearSearch != null) {
                    btnClearSearch.setVisibility(searchQuery.isEmpty() ? View.GONE : View.VISIBLE);
                }
                applyMenuFilter();
            }

            @Override public void afterTextChanged(Editable s) {}
        });

        // ── ACTIONS
        btnClearCart.setOnClickListener(v -> {
            // Empties the items and the general note. The table selection and `targetSessionId`
            // are left as they are.
            cartAdapter.clearCart();
            etGeneralNote.setText("");
            com.sytarex.pos.ui.KeyboardUtils.hideKeyboard(v);
        });

        btnSubmitOrder.setOnClickListener(v -> {
            com.sytarex.pos.ui.KeyboardUtils.hideKeyboard(v);
            // `submitOrder` checks for an empty cart again, even though this button is disabled
            // while the cart is empty.
            submitOrder();
        });

        // Load menu data
        loadMenu();
        // Sets the empty-cart state and disables both cart buttons before anything is added.
        updateCartUI();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Runs when the fragment is shown again through hide and show. Each time, the menu is
        // fetched from the server again, so availability changes appear. The view checks are
        // needed because `loadMenu` touches `pbLoading` directly.
        super.onHiddenChanged(hidden);
        if (!hidden && isAdded() && getView() != null) {
            loadMenu(); // Tải lại thực đơn từ server mỗi khi fragment hiển thị lại
        }
    }

    private void setupTableSpinner() {
        // The list index equals the table number: index 0 is take-away and index i is "Bàn i" for
        // 1 to 20. The selected position is therefore used directly as the table number in
        // `checkTableHasLau`, `updateCartTitle` and `submitOrder`.
        List<String> items = new ArrayList<>();
        items.add("🛍️ Mang về");
        for (int i = 1; i <= 20; i++) {
            items.add("Bàn " + i);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_dropdown_item, items);
        spTable.setAdapter(adapter);

        // Auto-select bàn đích (nếu có)
        if (initialTableNumber >= 0 && initialTableNumber < items.size()) {
            spTable.setSelection(initialTableNumber);
        }

        // Android also reports the first selection after layout. So the cart title and the table's
        // Lau state are set once on first display, as well as on every change.
        spTable.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                updateCartTitle(position);
                checkTableHasLau(position);
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
    }

    /**
     * `tableNumber` is a spinner position. Take-away is settled at once, without a network call. A
     * table is checked asynchronously, and on error the adapter keeps its previous flag.
     */
    private void checkTableHasLau(int tableNumber) {
        if (cartAdapter == null) return;
        
        // Mang về (0) luôn không có lẩu đang phục vụ (để khách phải gọi lẩu trong giỏ hàng)
        if (tableNumber <= 0) {
            cartAdapter.setTableHasLau(false);
            cartAdapter.cleanupToppingLauIfNoLau();
            return;
        }
        
        // Bàn tại quán: Lấy Session của bàn từ server
        SytaRexApp.get().getApiClient().getTableSession(tableNumber, new ApiClient.ApiCallback<TableDetailResponse>() {
            @Override
            public void onSuccess(TableDetailResponse data) {
                // A null response counts as no Lau. The flag is set before cleanup, so the cleanup
                // sees the new value.
                boolean hasLau = data != null && data.hasLau();
                if (cartAdapter != null) {
                    cartAdapter.setTableHasLau(hasLau);
                    cartAdapter.cleanupToppingLauIfNoLau();
                }
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    /**
     * Chọn sẵn bàn trong Spinner và nhớ sessionId (nếu có).
     */
    public void setTargetTable(int tableNumber, @Nullable String sessionId) {
        // Both values are stored even if the spinner isn't ready yet: `setupTableSpinner` applies
        // the table later, and `submitOrder` sends the session id. For example, `setTargetTable(5,
        // null)` called before the view exists makes `onViewCreated` select "Bàn 5".
        this.initialTableNumber = tableNumber;
        this.targetSessionId = sessionId;
        if (spTable != null && spTable.getAdapter() != null
                && tableNumber >= 0 && tableNumber < spTable.getAdapter().getCount()) {
            spTable.setSelection(tableNumber);
            // Updates the title directly instead of waiting for the spinner listener.
            updateCartTitle(tableNumber);
        }
    }

    /** Overload không kèm sessionId. */
    public void setTargetTable(int tableNumber) {
        // Passing null overwrites any session id stored by an earlier call.
        setTargetTable(tableNumber, null);
    }

    private void updateCartTitle(int position) {
        if (tvCartTitle != null) {
            // Position 0 shows the take-away title. Any other position, such as 7, shows "(BÀN
            // 7)".
            if (position == 0) {
                tvCartTitle.setText("🛒 GIỎ HÀNG (MANG VỀ)");
            } else {
                tvCartTitle.setText("🛒 GIỎ HÀNG (BÀN " + position + ")");
            }
        }
    }

    /**
     * Load menu from API
     */
    public void loadMenu() {
        // The progress bar stays visible until one of the two callbacks hides it.
        pbLoading.setVisibility(View.VISIBLE);
        SytaRexApp.get().getApiClient().getMenu(new ApiClient.ApiCallback<ApiClient.MenuResult>() {
            @Override
            public void onSuccess(ApiClient.MenuResult result) {
                pbLoading.setVisibility(View.GONE);
                // A null result keeps the previous lists and grid. A null sub-list becomes an
                // empty list.
                if (result != null) {
                    categories.clear();
                    if (result.categories != null) categories.addAll(result.categories);

                    allMenuItems.clear();
                    if (result.items != null) allMenuItems.addAll(result.items);

                    // The pills are rebuilt before filtering. Both reuse the current
                    // `selectedCategoryId`, so a reload keeps the chosen category.
                    setupCategoryButtons();
                    applyMenuFilter();
                }
            }

            @Override
            public void onError(String message) {
                pbLoading.setVisibility(View.GONE);
                // The progress bar is hidden first; the detach check guards only the toast, which
                // needs a context.
                if (!isAdded()) return;
                Toast.makeText(getContext(), "Lỗi tải thực đơn: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupCategoryButtons() {
        Context context = getContext();
        // With no context (fragment detached) the pills are not rebuilt and the old ones stay.
        if (context == null) return;

        // Remove all category pills after the first ("Tất cả") one
        layoutCategories.removeViews(1, layoutCategories.getChildCount() - 1);

        for (Category cat : categories) {
            Button btn = new Button(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, (int) (38 * getResources().getDisplayMetrics().density));
            params.setMarginStart((int) (8 * getResources().getDisplayMetrics().density));
            btn.setLayoutParams(params);
            // A reload keeps the chosen category's pill active, like its filter.
            btn.setBackgroundResource(cat.id == selectedCategoryId ? R.drawable.bg_filter_active : R.drawable.bg_filter_inactive);
            btn.setTextColor(ContextCompat.getColor(context, cat.id == selectedCategoryId ? R.color.text_light : R.color.text_primary));
            btn.setTextSize(13);
            btn.setText(cat.name);
            btn.setPadding((int) (16 * getResources().getDisplayMetrics().density), 0,
                    (int) (16 * getResources().getDisplayMetrics().density), 0);
            btn.setOnClickListener(v -> {
                // Each listener captures its own category and button, so a tap passes that pill to
                // `selectCategory` to be highlighted.
                selectCategory(cat.id, btn);
            });
            layoutCategories.addView(btn);
        }
    }

    private void selectCategory(int categoryId, Button selectedBtn) {
        com.sytarex.pos.ui.KeyboardUtils.hideKeyboard(getView());
        if (etSearch != null) etSearch.clearFocus();

        // The id is stored before the context check. If the fragment is detached, the filter value
        // still changes, but the styles and the grid are not updated.
        selectedCategoryId = categoryId;

        Context context = getContext();
        if (context == null) return;

        // Reset button styles
        int activeText = ContextCompat.getColor(context, R.color.text_light);
        int inactiveText = ContextCompat.getColor(context, R.color.text_primary);

        // Every button child is restyled: the one identical to `selectedBtn` becomes active, and
        // all others become inactive.
        for (int i = 0; i < layoutCategories.getChildCount(); i++) {
            View v = layoutCategories.getChildAt(i);
            if (v instanceof Button) {
                Button b = (Button) v;
                if (b == selectedBtn) {
                    b.setBackgroundResource(R.drawable.bg_filter_active);
                    b.setTextColor(activeText);
                } else {
                    b.setBackgroundResource(R.drawable.bg_filter_inactive);
                    b.setTextColor(inactiveText);
                }
            }
        }

        applyMenuFilter();
    }

    /**
     * Keeps an item only if it passes three checks in order: it is available, it is in the
     * selected category, and it contains every search term. The search works on lowercase text
     * with accents removed, made from name, category name and description. For example, the query
     * "Lẩu Bo" becomes the terms "lau" and "bo", which match an item named "Lẩu bò".
     */
    private void applyMenuFilter() {
        List<MenuItem> filtered = new ArrayList<>();
        String query = normalize(searchQuery);
        for (MenuItem item : allMenuItems) {
            // Filter by availability
            if (item.isAvailable == 0) continue;

            // Filter by category if selected
            if (selectedCategoryId != -1 && item.categoryId != selectedCategoryId) continue;

            if (!query.isEmpty()) {
                // The fields are joined with spaces. Terms are split on whitespace, so a term
                // cannot match across the join of two fields.
                String searchable = normalize(item.name)
                        + " "
                        + normalize(item.categoryName)
                        + " "
                        + normalize(item.description);
                boolean matchesAllTerms = true;
                // `searchQuery` is already trimmed, but empty terms are skipped anyway, so stray
                // whitespace never rejects an item.
                for (String term : query.split("\\s+")) {
                    if (!term.isEmpty() && !searchable.contains(term)) {
                        matchesAllTerms = false;
                        break;
                    }
                }
                if (!matchesAllTerms) continue;
            }

            filtered.add(item);
        }

        // The "no items" label also shows when the menu has not loaded yet, because `allMenuItems`
        // is empty then.
        menuAdapter.setItems(filtered);
        tvMenuEmpty.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Accents are stripped by NFD decomposition followed by removal of combining marks. 'đ' is
     * mapped separately because NFD does not split it into a base letter and a mark. For example,
     * "Đậu" becomes "đậu", then "đau", then "dau".
     */
    private String normalize(String value) {
        if (value == null) return "";
        String normalized = Normalizer.normalize(value.toLowerCase(), Normalizer.Form.NFD);
        return Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
                .matcher(normalized)
                .replaceAll("")
                .replace('đ', 'd');
    }

    /**
     * Blocks toppings that need a Lau, then picks one of four paths depending on whether the item
     * has options, variants, both or neither. Each path ends in `createOrderItem` and
     * `cartAdapter.addItem`.
     */
    private void onMenuItemSelected(MenuItem item) {
        // ──── Topping lẩu chỉ được thêm khi giỏ hàng hoặc bàn đã có Lẩu ────
        if (item != null && item.isToppingLau()) {
            // A topping is allowed if the cart already holds a Lau item or the selected table was
            // reported as having one. A missing adapter blocks it.
            if (cartAdapter == null || (!cartAdapter.hasLauItem() && !cartAdapter.isTableHasLau())) {
                Toast.makeText(requireContext(), "⚠️ Món Topping lẩu chỉ phục vụ kèm Lẩu. Vui lòng chọn món Lẩu trước!", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // A null list and an empty list both count as "none".
        boolean hasOptions = item.options != null && !item.options.isEmpty();
        boolean hasVariants = item.variants != null && !item.variants.isEmpty();

        if (hasOptions && hasVariants) {
            // 1. Show Options Spinner + Variants Spinner
            LinearLayout layout = new LinearLayout(requireContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            // These paddings and margins are raw pixels, not dp.
            layout.setPadding(40, 24, 40, 16);

            // Label for Option
            TextView tvOptionLabel = new TextView(requireContext());
            tvOptionLabel.setText("1. Chọn mức giá:");
            tvOptionLabel.setTextSize(15);
            tvOptionLabel.setTypeface(null, android.graphics.Typeface.BOLD);
            tvOptionLabel.setTextColor(getResources().getColor(R.color.text_primary));
            layout.addView(tvOptionLabel);

            android.widget.Spinner optSpinner = new android.widget.Spinner(requireContext());
            optSpinner.setPadding(8, 12, 8, 12);
            
            List<String> optNames = new ArrayList<>();
            for (MenuItem.MenuItemOption op : item.options) {
                optNames.add(op.name + " (" + PrintFormatter.formatMoney(op.price) + ")");
            }
            ArrayAdapter<String> optAdapter = new ArrayAdapter<>(requireContext(),
                    android.R.layout.simple_spinner_dropdown_item, optNames);
            optSpinner.setAdapter(optAdapter);
            layout.addView(optSpinner);

            // Label for Variant
            TextView tvVariantLabel = new TextView(requireContext());
            tvVariantLabel.setText("2. Chọn vị / phân loại:");
            tvVariantLabel.setTextSize(15);
            tvVariantLabel.setTypeface(null, android.graphics.Typeface.BOLD);
            tvVariantLabel.setTextColor(getResources().getColor(R.color.text_primary));
            LinearLayout.LayoutParams varLabelParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            varLabelParams.topMargin = 24;
            tvVariantLabel.setLayoutParams(varLabelParams);
            layout.addView(tvVariantLabel);

            android.widget.Spinner varSpinner = new android.widget.Spinner(requireContext());
            varSpinner.setPadding(8, 12, 8, 12);
            ArrayAdapter<String> varAdapter = new ArrayAdapter<>(requireContext(),
                    android.R.layout.simple_spinner_dropdown_item, item.variants);
            varSpinner.setAdapter(varAdapter);
            layout.addView(varSpinner);

            AlertDialog dialog = new AlertDialog.Builder(requireContext()).setTitle("Chọn món: " + item.name)
                    .setView(layout)
                    .setPositiveButton("Thêm vào giỏ", (d, which) -> {
                        // A spinner returns -1 when nothing is selected. The checks then fall back
                        // to the first option and an empty variant.
                        int optIdx = optSpinner.getSelectedItemPosition();
                        int varIdx = varSpinner.getSelectedItemPosition();

                        MenuItem.MenuItemOption selectedOpt = (optIdx >= 0 && optIdx < item.options.size())
                                ? item.options.get(optIdx) : item.options.get(0);
                        String selectedVar = (varIdx >= 0 && varIdx < item.variants.size())
                                ? item.variants.get(varIdx) : "";

                        // The price comes from the chosen option, not from `item.price`.
                        OrderItem cartItem = createOrderItem(item, selectedOpt.id, selectedOpt.name, selectedVar, selectedOpt.price);
                        cartAdapter.addItem(cartItem);
                    })
                    .setNegativeButton("Hủy", null)
                    .create();
            showCustomDialog(dialog);
            return;
        }

        if (hasOptions) {
            // 2. Show Options Radio Buttons
            String[] options = new String[item.options.size()];
            for (int i = 0; i < item.options.size(); i++) {
                MenuItem.MenuItemOption opt = item.options.get(i);
                options[i] = opt.name + " (" + PrintFormatter.formatMoney(opt.price) + ")";
            }

            // A one-element array lets the click lambda change the chosen index. Its starting
            // value 0 matches the item that is checked first.
            final int[] selectedIndex = {0};
            AlertDialog dialog = new AlertDialog.Builder(requireContext())
                    .setTitle("Chọn mức giá cho \"" + item.name + "\"")
                    .setSingleChoiceItems(options, 0, (d, which) -> selectedIndex[0] = which)
                    .setPositiveButton("Thêm vào giỏ", (d, which) -> {
                        int idx = selectedIndex[0];
                        if (idx >= 0 && idx < item.options.size()) {
                            MenuItem.MenuItemOption selectedOption = item.options.get(idx);
                            // With options only, the variant is null and the price is the option's
                            // price.
                            OrderItem cartItem = createOrderItem(item, selectedOption.id, selectedOption.name, null, selectedOption.price);
                            cartAdapter.addItem(cartItem);
                        }
                    })
                    .setNegativeButton("Hủy", null)
                    .create();
            showCustomDialog(dialog);
        } else if (hasVariants) {
            // 3. Show Variants Radio Buttons
            String[] variants = new String[item.variants.size()];
            // Fills the pre-sized array with the variant strings, which the single-choice list
            // needs.
            variants = item.variants.toArray(variants);

            final int[] selectedIndex = {0};
            AlertDialog dialog = new AlertDialog.Builder(requireContext())
                    .setTitle("Chọn vị cho \"" + item.name + "\"")
                    .setSingleChoiceItems(variants, 0, (d, which) -> selectedIndex[0] = which)
                    .setPositiveButton("Thêm vào giỏ", (d, which) -> {
                        int idx = selectedIndex[0];
                        String selectedVar = (idx >= 0 && idx < item.variants.size()) ? item.variants.get(idx) : "";
                        // With variants only, there is no option id or name, and the item's own
                        // price is used.
                        OrderItem cartItem = createOrderItem(item, null, null, selectedVar, item.price);
                        cartAdapter.addItem(cartItem);
                    })
                    .setNegativeButton("Hủy", null)
                    .create();
            showCustomDialog(dialog);
        } else {
            // Items with neither options nor variants are added straight away, without a dialog.
            OrderItem cartItem = createOrderItem(item, null, null, null, item.price);
            cartAdapter.addItem(cartItem);
        }
    }

    /**
     * Builds a new cart line with quantity 1 and an empty note. It copies the item's name,
     * category, station and description.
     */
    private OrderItem createOrderItem(MenuItem item, Integer optionId, String optionName, String variant, long price) {
        OrderItem orderItem = new OrderItem();
        orderItem.menuItemId = item.id;
        orderItem.name = item.name;
        orderItem.categoryName = item.categoryName;
        orderItem.station = item.station;
        orderItem.optionId = optionId;
        orderItem.optionName = optionName;
        orderItem.variant = variant;
        orderItem.price = price;
        orderItem.quantity = 1;
        orderItem.note = "";
        orderItem.description = item.description;
        orderItem.comboLines = parseComboLines(item.description, variant);
        // `isDrink()` is evaluated last, on the filled object, and stored as a plain flag;
        // `submitOrder` copies only the flag.
        orderItem.isDrinkFlag = orderItem.isDrink();
        return orderItem;
    }

    /**
     * Phân tích chuỗi mô tả combo để trích xuất danh sách các món con (theo ngắt dòng).
     * Dòng đầu tiên có chữ "tùy chọn" / "chọn vị" được thay bằng variant đã chọn (nếu có).
     *
     * @param description mô tả món combo (có thể có nhiều dòng)
     * @param variant chuỗi tùy chọn / biến thể của món (có thể null)
     * @return danh sách các dòng riêng biệt, không bao giờ là null
     */
    public static List<String> parseComboLines(String description, String variant) {
        // A null or blank description gives an empty list, never null.
        if (description == null || description.trim().isEmpty()) {
            return new ArrayList<>();
        }
        // Splits on both "\n" and "\r\n" line endings.
        String[] rawLines = description.split("\\r?\\n");
        List<String> lines = new ArrayList<>();

        boolean variantInserted = false;
        for (String rawLine : rawLines) {
            String trimmed = rawLine.trim();
            if (!trimmed.isEmpty()) {
                String lowerTrimmed = trimmed.toLowerCase();
                // Only the first marker line is replaced. For example, the description "Lẩu
                // thái\nTùy chọn vị\nNước ngọt" with variant "Cay" gives ["Lẩu thái", "Cay", "Nước
                // ngọt"]. Without a variant, marker lines are kept as written.
                if (variant != null && !variant.trim().isEmpty() && !variantInserted
                        && (lowerTrimmed.contains("tùy chọn") || lowerTrimmed.contains("tuy chon") || lowerTrimmed.contains("chọn vị") || lowerTrimmed.contains("chon vi"))) {
                    lines.add(variant.trim());
                    variantInserted = true;
                } else {
                    lines.add(trimmed);
                }
            }
        }
        return lines;
    }

    /**
     * In kiosk mode, the immersive flags are set on the dialog's own window before `show()`, so
     * the dialog also keeps the status and navigation bars hidden.
     */
    private void showCustomDialog(AlertDialog dialog) {
        if (dialog.getWindow() != null) {
            if (SytaRexApp.get().getPrefs().isKioskMode()) {
                dialog.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                );
            }
        }
        dialog.show();
    }

    private void updateCartUI() {
        // The total is whatever the adapter computes, formatted with `PrintFormatter`.
        long total = cartAdapter.getTotal();
        tvCartTotal.setText(PrintFormatter.formatMoney(total));
        boolean isEmpty = cartAdapter.getItems().isEmpty();
        rvCart.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        tvCartEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        // An empty cart disables both clearing and submitting.
        btnClearCart.setEnabled(!isEmpty);
        btnSubmitOrder.setEnabled(!isEmpty);
    }

    private void submitOrder() {
        List<OrderItem> items = cartAdapter.getItems();
        if (items.isEmpty()) {
            Toast.makeText(SytaRexApp.get(), "Giỏ hàng đang trống!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Copies each cart line into a new `OrderItem` with its own `comboLines` list. The request
        // and the later print therefore use this snapshot, not the cart's objects, which are
        // cleared on success. Empty combo lists are not copied.
        List<OrderItem> sanitizedItems = new ArrayList<>();
        for (OrderItem item : items) {
            OrderItem sanitized = new OrderItem();
            sanitized.menuItemId = item.menuItemId;
            sanitized.name = item.name;
            sanitized.price = item.price;
            sanitized.quantity = item.quantity;
            sanitized.note = item.note;
            sanitized.optionId = item.optionId;
            sanitized.optionName = item.optionName;
            sanitized.variant = item.variant;
            sanitized.categoryName = item.categoryName;
            sanitized.station = item.station;
            sanitized.isDrinkFlag = item.isDrinkFlag;
            sanitized.description = item.description;
            if (item.comboLines != null && !item.comboLines.isEmpty()) {
                sanitized.comboLines = new ArrayList<>(item.comboLines);
            }
            sanitizedItems.add(sanitized);
        }

        // The position is the table number, with 0 meaning take-away, as laid out in
        // `setupTableSpinner`.
        int tableNumber = spTable.getSelectedItemPosition(); // 0 for mang về
        String generalNote = etGeneralNote.getText().toString().trim();
        boolean isMangVe = (tableNumber == 0);

        // Show loading state
        btnSubmitOrder.setEnabled(false);
        btnSubmitOrder.setText("⏳ Đang gửi đơn...");

        // `targetSessionId` is sent as it is and may be null.
        SytaRexApp.get().getApiClient().createStaffOrder(tableNumber, targetSessionId, sanitizedItems, generalNote, isMangVe, new ApiClient.ApiCallback<Order>() {
            @Override
            public void onSuccess(Order createdOrder) {
                // Reset targetSessionId sau khi đã dùng xong
                targetSessionId = null;
                btnSubmitOrder.setEnabled(true);
                btnSubmitOrder.setText("🍳 GỬI BẾP");

                // The title is built from the response's table label, if there is one, together
                // with the selected number.
                String tableTitle = com.sytarex.pos.model.Table.formatTableTitle(
                        createdOrder != null ? createdOrder.tableLabel : null,
                        tableNumber);
                Toast.makeText(SytaRexApp.get(),
                        "✅ Đã gửi bếp thành công cho " + tableTitle + "!",
                        Toast.LENGTH_LONG).show();

                // In đơn bếp
                PrinterManager printer = SytaRexApp.get().getPrinterManager();
                if (createdOrder != null) {
                    // The label is overwritten with the formatted title, so the kitchen ticket
                    // shows the same text as the toast.
                    createdOrder.tableLabel = tableTitle;
                    // Bổ sung comboLines từ giỏ hàng local cho các món server trả về thiếu
                    if (createdOrder.items != null && !createdOrder.items.isEmpty()) {
                        // A line returned with no combo lines takes them from the first local line
                        // with the same `menuItemId` that has any.
                        for (OrderItem createdItem : createdOrder.items) {
                            if (createdItem.comboLines == null || createdItem.comboLines.isEmpty()) {
                                for (OrderItem localItem : sanitizedItems) {
                                    if (localItem.menuItemId == createdItem.menuItemId && localItem.comboLines != null && !localItem.comboLines.isEmpty()) {
                                        createdItem.comboLines = new ArrayList<>(localItem.comboLines);
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // Nếu backend không trả danh sách items, dùng danh sách items local
                        createdOrder.items = new ArrayList<>(sanitizedItems);
                    }

                    // A blank note from the server is replaced by the note typed locally.
                    if (createdOrder.note == null || createdOrder.note.trim().isEmpty()) {
                        createdOrder.note = generalNote;
                    }
                    // Printing is asynchronous: success is silent and only failure shows a toast.
                    // Printing runs only when the response carries an order.
                    printer.printKitchenOrder(createdOrder, new NetworkPrinter.PrintCallback() {
                        @Override
                        public void onSuccess() {
                            // Không toast khi in thành công
                        }

                        @Override
                        public void onError(String message) {
                            Toast.makeText(SytaRexApp.get(),
                                    "Lỗi in bếp: " + message,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // The event is sent even when printing fails or the order is null; a null order
                // gives an empty session id.
                String createdSessionId = createdOrder != null ? createdOrder.sessionId : "";
                SytaRexApp.get().getSocketManager().emitOrderSubmitted(
                        tableNumber, createdSessionId, createdOrder, sanitizedItems);

                // The cart is cleared only after the server accepts the order, so a failed send
                // keeps everything for another try.
                cartAdapter.clearCart();
                etGeneralNote.setText("");

                // Nếu đang ở trong MainActivity, chuyển về tab Tables
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).refreshAdminTables();
                    ((MainActivity) getActivity()).showTablesTab();
                }
            }

            @Override
            public void onError(String message) {
                // On failure only the button is restored; the cart, the note and `targetSessionId`
                // stay.
                btnSubmitOrder.setEnabled(true);
                btnSubmitOrder.setText("🍳 GỬI BẾP");
                Toast.makeText(SytaRexApp.get(),
                        "Lỗi gửi bếp: " + message,
                        Toast.LENGTH_LONG).show();
            }
        });
    }
}
