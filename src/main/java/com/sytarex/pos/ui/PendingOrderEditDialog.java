/*
 * A dialog for editing a pending order. It loads the order's items into a cart list and fetches
 * the menu from the server so the user can add items, with an optional price option and variant.
 * It then sends the edited items and a general note back through updatePendingOrder, either only
 * saving or also confirming. Category and search state live in fields, and applyMenuFilter
 * rebuilds the menu grid whenever either one changes or the menu arrives. The cart adapter calls
 * updateCartUI after each change, which keeps the count, the total and the save buttons in step. A
 * confirmed save also prints a kitchen ticket, notifies the listener and dismisses.
 */
package com.sytarex.pos.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.R;
import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.model.Category;
import com.sytarex.pos.model.MenuItem;
import com.sytarex.pos.model.Order;
import com.sytarex.pos.model.OrderItem;
import com.sytarex.pos.printer.NetworkPrinter;
import com.sytarex.pos.printer.PrintFormatter;
import com.sytarex.pos.ui.adapter.PosCartAdapter;
import com.sytarex.pos.ui.adapter.PosMenuAdapter;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PendingOrderEditDialog extends androidx.appcompat.app.AppCompatDialog {

    /**
     * Receives the order returned by the server, or the dialog's original order when the server
     * returned null, plus whether the save also confirmed it.
     */
    public interface OnOrderEditedListener {
        void onOrderEdited(Order updatedOrder, boolean isConfirmed);
    }

    /**
     * May be null. Every use checks it and falls back to an empty table label and id 0.
     */
    private final Order order;
    private final OnOrderEditedListener listener;

    private TextView tvTitle;
    private ImageButton btnClose;

    // Menu components
    private EditText etSearch;
    private ImageButton btnClearSearch;
    private LinearLayout layoutCategories;
    private Button btnCatAll;
    private RecyclerView rvMenu;
    private ProgressBar pbLoading;
    private TextView tvMenuEmpty;
    private PosMenuAdapter menuAdapter;

    // Cart components
    private TextView tvCartCount;
    private RecyclerView rvCart;
    private TextView tvCartEmpty;
    private EditText etGeneralNote;
    private TextView tvTotal;
    private Button btnSaveOnly;
    private Button btnSaveAndConfirm;
    private PosCartAdapter cartAdapter;

    // Logic
    private final List<Category> categories = new ArrayList<>();
    /**
     * Replaced wholesale on each successful menu load and never filtered in place; applyMenuFilter
     * builds a fresh list from it each time.
     */
    private final List<MenuItem> allMenuItems = new ArrayList<>();
    /**
     * -1 means no category filter, which the "All" button selects.
     */
    private int selectedCategoryId = -1;
    /**
     * Holds the trimmed raw text; it is normalized only inside applyMenuFilter.
     */
    private String searchQuery = "";

    public PendingOrderEditDialog(Context baseContext, Order order, OnOrderEditedListener listener) {
        // The resolved context is passed to super, so the dialog window and theme come from the
        // Activity when one can be found.
        super(resolveActivityContext(baseContext), R.style.AppDialogTheme);
        this.order = order;
        this.listener = listener;
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it finds an Activity. A null
     * context falls back to SytaRexApp.get(). If no Activity is in the chain, the context passed
     * in is returned unchanged.
     */
    private static Context resolveActivityContext(Context ctx) {
        if (ctx == null) return SytaRexApp.get();
        if (ctx instanceof Activity) return ctx;
        Context c = ctx;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return ctx;
    }

    /**
     * Does not show when the owning Activity is finishing or destroyed. Any throwable from
     * super.show is logged and swallowed, so callers cannot tell whether the dialog appeared.
     */
    @Override
    public void show() {
        try {
            android.content.Context ctx = getContext();
            if (ctx instanceof android.app.Activity) {
                android.app.Activity activity = (android.app.Activity) ctx;
                if (activity.isFinishing()) return;
                if (activity.isDestroyed()) return;
            }
            super.show();
        } catch (Throwable e) {
            android.util.Log.e("PendingOrderEditDialog", "Safe catch showing dialog", e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (getWindow() != null) {
                // In kiosk mode, the immersive flags are applied again on every start, because the
                // dialog has its own window and decor view.
                if (com.sytarex.pos.SytaRexApp.get().getPrefs().isKioskMode()) {
                    getWindow().getDecorView().setSystemUiVisibility(
                            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    );
                }
                int scrW = getContext().getResources().getDisplayMetrics().widthPixels;
                int scrH = getContext().getResources().getDisplayMetrics().heightPixels;
                // The target size is 960x620 dp, capped at 94% of the screen width and 92% of its
                // height. With density 2 on a 1920x1080 screen, the target is 1920x1240, capped to
                // 1804x993.
                int targetW = (int) (960 * getContext().getResources().getDisplayMetrics().density);
                int targetH = (int) (620 * getContext().getResources().getDisplayMetrics().density);
                
                targetW = Math.min(targetW, (int) (scrW * 0.94f));
                targetH = Math.min(targetH, (int) (scrH * 0.92f));
                
                getWindow().setLayout(targetW, targetH);
            }
        } catch (Throwable e) {
            android.util.Log.w("PendingOrderEditDialog", "Error in onStart adjusting window layout", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pending_order_edit);

        tvTitle = findViewById(R.id.tvEditOrderTitle);
        btnClose = findViewById(R.id.btnEditOrderClose);
        // With no order, the title shows an empty table label and id 0.
        String tableStr = order != null ? order.getDisplayTable() : "";
        int orderId = order != null ? order.id : 0;
        tvTitle.setText("✏️ Sửa Order " + tableStr + " (#" + orderId + ")");
        btnClose.setOnClickListener(v -> dismiss());

        // ---- Bind Menu Components ----
        etSearch = findViewById(R.id.etEditOrderSearch);
        btnClearSearch = findViewById(R.id.btnClearEditOrderSearch);
        layoutCategories = findViewById(R.id.layoutEditOrderCategories);
        btnCatAll = findViewById(R.id.btnEditOrderCatAll);
        rvMenu = findViewById(R.id.rvEditOrderMenu);
        pbLoading = findViewById(R.id.pbEditOrderLoading);
        tvMenuEmpty = findViewById(R.id.tvEditOrderMenuEmpty);

        rvMenu.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // Menu taps go to onMenuItemSelected, which decides whether a choice dialog is needed
        // before adding to the cart.
        menuAdapter = new PosMenuAdapter(getContext(), this::onMenuItemSelected);
        rvMenu.setAdapter(menuAdapter);
        rvMenu.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull androidx.recyclerview.widget.RecyclerView recyclerView, int newState) {
                // As soon as the user starts dragging the menu, the keyboard is hidden and both
                // text fields lose focus, so the grid is not covered.
                if (newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_DRAGGING) {
                    com.sytarex.pos.ui.KeyboardUtils.hideKeyboard(recyclerView);
                    if (etSearch != null) etSearch.clearFocus();
                    if (etGeneralNote != null) etGeneralNote.clearFocus();
                }
            }
        });

        // Passes -1, which applyMenuFilter treats as showing every category.
        btnCatAll.setOnClickListener(v -> selectCategory(-1, btnCatAll));

        if (btnClearSearch != null) {
            btnClearSearch.setOnClickListener(v -> {
                // setText("") fires the TextWatcher below, which clears searchQuery, hides this
                // button and refilters.
                etSearch.setText("");
                com.sytarex.pos.ui.KeyboardUtils.hideKeyboard(v);
                etSearch.clearFocus();
            });
        }

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs on every keystroke, not on submit.
                searchQuery = s != null ? s.toString().trim() : "";
                if (btnClearSearch != null) {
                    btnClearSearch.setVisibility(searchQuery.isEmpty() ? View.GONE : View.VISIBLE);
                }
                applyMenuFilter();
            }
        });
        // Search, Done or Enter only hide the keyboard, since the list is already filtered.
        // Returning true consumes the action.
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
        // ---- Bind Cart Components ----
        tvCartCount = findViewById(R.id.tvEditOrderCartCount);
        rvCart = findViewById(R.id.rvEditOrderCart);
        tvCartEmpty = findViewById(R.id.tvEditOrderCartEmpty);
        etGeneralNote = findViewById(R.id.etEditOrderGeneralNote);
        tvTotal = findViewById(R.id.tvEditOrderTotal);
        btnSaveOnly = findViewById(R.id.btnEditOrderSaveOnly);
        btnSaveAndConfirm = findViewById(R.id.btnEditOrderSaveAndConfirm);

        rvCart.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter calls updateCartUI whenever its items change.
        cartAdapter = new PosCartAdapter(getContext(), this::updateCartUI);
        rvCart.setAdapter(cartAdapter);

        // Populate initial cart
        if (order != null && order.items != null) {
            // Seeds the cart with the order's existing items. Without them, the cart starts empty
            // and both save buttons stay disabled.
            cartAdapter.setItems(order.items);
        }

        // Fetch active table session to see if table has LAU to enforce LAU matching
        if (order != null && order.tableNumber > 0) {
            // Only positive table numbers are looked up. The response arrives asynchronously and
            // sets the adapter's table-has-LAU flag, which onMenuItemSelected checks. A topping
            // tapped before the response arrives, or after an ignored error, is judged without it.
            SytaRexApp.get().getApiClient().getTableSession(order.tableNumber, new com.sytarex.pos.data.ApiClient.ApiCallback<com.sytarex.pos.model.TableDetailResponse>() {
                @Override
                public void onSuccess(com.sytarex.pos.model.TableDetailResponse response) {
                    if (cartAdapter != null && response != null) {
                        cartAdapter.setTableHasLau(response.hasLau());
                    }
                }
                @Override
                public void onError(String error) {}
            });
        }

        // Prefill note
        if (order != null && order.note != null) {
            // The existing note is trimmed before prefill. saveOrder trims again on the way out.
            etGeneralNote.setText(order.note.trim());
        }

        // Called once here so that the count, total, visibility and button state match the initial
        // items before any adapter callback.
        updateCartUI();

        // ---- Listeners ----
        btnSaveOnly.setOnClickListener(v -> saveOrder(false));
        // The only difference between the two buttons is the isConfirmNow flag passed to
        // saveOrder.
        btnSaveAndConfirm.setOnClickListener(v -> saveOrder(true));

        // Load menu from server
        loadMenu();
    }

    private void updateCartUI() {
        // The count sums quantities, not rows. For example, rows with quantity 2 and 3 show "(5
        // món)". The total comes from the adapter, not from this loop.
        List<OrderItem> items = cartAdapter.getItems();
        boolean isEmpty = items.isEmpty();
        
        int totalCount = 0;
        for (OrderItem item : items) {
            totalCount += item.quantity;
        }
        tvCartCount.setText("(" + totalCount + " món)");
        tvTotal.setText(PrintFormatter.formatMoney(cartAdapter.getTotal()));

        rvCart.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        if (tvCartEmpty != null) {
            tvCartEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }

        // An empty cart disables both save buttons. saveOrder still checks for emptiness itself.
        btnSaveOnly.setEnabled(!isEmpty);
        btnSaveAndConfirm.setEnabled(!isEmpty);
    }

    /**
     * The progress bar stays visible until either callback runs. A null result hides it but leaves
     * the previous lists untouched.
     */
    private void loadMenu() {
        if (pbLoading != null) pbLoading.setVisibility(View.VISIBLE);

        SytaRexApp.get().getApiClient().getMenu(new ApiClient.ApiCallback<ApiClient.MenuResult>() {
            @Override
            public void onSuccess(ApiClient.MenuResult result) {
                if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                if (result == null) return;

                categories.clear();
                if (result.categories != null) {
                    categories.addAll(result.categories);
                }

                allMenuItems.clear();
                if (result.items != null) {
                    allMenuItems.addAll(result.items);
                }

                // Buttons are rebuilt before filtering, and selectedCategoryId is kept, so a
                // reload does not reset the active filter.
                setupCategoryButtons();
                applyMenuFilter();
            }

            @Override
            public void onError(String error) {
                if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                Toast.makeText(getContext(), "Lỗi tải thực đơn: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupCategoryButtons() {
        Context ctx = getContext();
        if (ctx == null || layoutCategories == null) return;
        // Removes every child after the first, so repeated loads do not pile up duplicate category
        // buttons.
        if (layoutCategories.getChildCount() > 1) {
            layoutCategories.removeViews(1, layoutCategories.getChildCount() - 1);
        }
        for (Category cat : categories) {
            Button btn = new Button(ctx);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    (int) (34 * ctx.getResources().getDisplayMetrics().density));
            params.setMarginStart((int) (6 * ctx.getResources().getDisplayMetrics().density));
            btn.setLayoutParams(params);
            btn.setBackgroundResource(R.drawable.bg_filter_inactive);
            btn.setTextColor(ContextCompat.getColor(ctx, R.color.text_primary));
            btn.setTextSize(12f);
            btn.setText(cat.name);
            btn.setPadding((int) (12 * ctx.getResources().getDisplayMetrics().density), 0,
                    (int) (12 * ctx.getResources().getDisplayMetrics().density), 0);
            // Each button captures its own category id and itself, which selectCategory compares
            // by reference when it highlights.
            btn.setOnClickListener(v -> selectCategory(cat.id, btn));
            layoutCategories.addView(btn);
        }
    }

    private void selectCategory(int catId, Button selectedBtn) {
        if (getWindow() != null) {
            com.sytarex.pos.ui.KeyboardUtils.hideKeyboard(getWindow().getDecorView());
        }
        if (etSearch != null) etSearch.clearFocus();
        
        // The id is stored before the context check, so it survives even when the early return
        // below skips highlighting and refiltering.
        selectedCategoryId = catId;
        Context ctx = getContext();
        if (ctx == null || layoutCategories == null) return;

        int textLight = ContextCompat.getColor(ctx, R.color.text_light);
        int textPrimary = ContextCompat.getColor(ctx, R.color.text_primary);

        // Highlight the selected button, reset all others
        for (int i = 0; i < layoutCategories.getChildCount(); i++) {
            View child = layoutCategories.getChildAt(i);
            if (child instanceof Button) {
                Button btn = (Button) child;
                if (btn == selectedBtn) {
                    btn.setBackgroundResource(R.drawable.bg_filter_active);
                    btn.setTextColor(textLight);
                } else {
                    btn.setBackgroundResource(R.drawable.bg_filter_inactive);
                    btn.setTextColor(textPrimary);
                }
            }
        }
        applyMenuFilter();
    }

    /**
     * Applies three filters in order: items with isAvailable equal to 0 are dropped, then items
     * outside the selected category, then items missing any search token. Tokens match as
     * substrings of the joined normalized name, category and description, in any order and across
     * fields. For example, "ga nuong" matches "Gà nướng mật ong", which normalizes to "ga nuong
     * mat ong".
     */
    private void applyMenuFilter() {
        List<MenuItem> filtered = new ArrayList<>();
        String normalizedQuery = normalize(searchQuery);

        for (MenuItem item : allMenuItems) {
            if (item.isAvailable == 0) continue;
            if (selectedCategoryId != -1 && item.categoryId != selectedCategoryId) continue;
            if (!normalizedQuery.isEmpty()) {
                String searchText = normalize(item.name) + " "
                        + normalize(item.categoryName) + " "
                        + normalize(item.description);
                boolean matchesAllTokens = true;
                for (String token : normalizedQuery.split("\\s+")) {
                    // split on whitespace can yield a leading empty token, which is skipped so it
                    // does not match everything.
                    if (token.isEmpty()) continue;
                    if (!searchText.contains(token)) {
                        matchesAllTokens = false;
                        break;
                    }
                }
                if (!matchesAllTokens) continue;
            }
            filtered.add(item);
        }

        menuAdapter.setItems(filtered);
        if (tvMenuEmpty != null) {
            tvMenuEmpty.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Lowercases the text, decomposes it with NFD so accents become separate combining marks, and
     * strips those marks. 'đ' is then mapped to 'd' separately because NFD does not decompose it.
     * Lowercasing first also turns 'Đ' into 'đ'. Null becomes "".
     */
    private String normalize(String value) {
        if (value == null) return "";
        String temp = Normalizer.normalize(value.toLowerCase(), Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(temp).replaceAll("").replace('đ', 'd');
    }

    private void onMenuItemSelected(MenuItem item) {
        // A LAU-topping item is refused unless the cart already holds a LAU item or the table
        // session reported one.
        if (item != null && item.isToppingLau()) {
            if (cartAdapter == null || (!cartAdapter.hasLauItem() && !cartAdapter.isTableHasLau())) {
                Toast.makeText(getContext(), "⚠️ Món Topping lẩu chỉ phục vụ kèm Lẩu. Vui lòng chọn món Lẩu trước!", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        boolean hasOptions = item.options != null && !item.options.isEmpty();
        boolean hasVariants = item.variants != null && !item.variants.isEmpty();

        // Four paths: both options and variants use a custom two-spinner dialog, only options or
        // only variants use a single-choice list, and neither adds the item directly at its base
        // price.
        if (hasOptions && hasVariants) {
            LinearLayout dialogLayout = new LinearLayout(getContext());
            dialogLayout.setOrientation(LinearLayout.VERTICAL);
            // Padding and margins here are raw pixels, not dp.
            dialogLayout.setPadding(40, 24, 40, 16);

            TextView tvOptLabel = new TextView(getContext());
            tvOptLabel.setText("1. Chọn mức giá:");
            tvOptLabel.setTextSize(15f);
            tvOptLabel.setTypeface(null, android.graphics.Typeface.BOLD);
            tvOptLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.text_primary));
            dialogLayout.addView(tvOptLabel);

            Spinner spOptions = new Spinner(getContext());
            spOptions.setPadding(8, 12, 8, 12);
            List<String> optNames = new ArrayList<>();
            for (MenuItem.MenuItemOption o : item.options) {
                optNames.add(o.name + " (" + PrintFormatter.formatMoney(o.price) + ")");
            }
            ArrayAdapter<String> optAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, optNames);
            spOptions.setAdapter(optAdapter);
            dialogLayout.addView(spOptions);

            TextView tvVarLabel = new TextView(getContext());
            tvVarLabel.setText("2. Chọn vị / phân loại:");
            tvVarLabel.setTextSize(15f);
            tvVarLabel.setTypeface(null, android.graphics.Typeface.BOLD);
            tvVarLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.text_primary));
            LinearLayout.LayoutParams varLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            varLp.topMargin = 24;
            tvVarLabel.setLayoutParams(varLp);
            dialogLayout.addView(tvVarLabel);

            Spinner spVars = new Spinner(getContext());
            spVars.setPadding(8, 12, 8, 12);
            ArrayAdapter<String> varAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, item.variants);
            spVars.setAdapter(varAdapter);
            dialogLayout.addView(spVars);

            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle("Chọn món: " + item.name)
                    .setView(dialogLayout)
                    .setPositiveButton("Thêm vào đơn", (d, w) -> {
                        int optIdx = spOptions.getSelectedItemPosition();
                        int varIdx = spVars.getSelectedItemPosition();
                        // An out-of-range spinner position falls back to the first option and an
                        // empty variant string.
                        MenuItem.MenuItemOption selectedOpt = (optIdx >= 0 && optIdx < item.options.size())
                                ? item.options.get(optIdx) : item.options.get(0);
                        String selectedVar = (varIdx >= 0 && varIdx < item.variants.size())
                                ? item.variants.get(varIdx) : "";
                        OrderItem newItem = createOrderItem(item, selectedOpt.id, selectedOpt.name, selectedVar, selectedOpt.price);
                        cartAdapter.addItem(newItem);
                    })
                    .setNegativeButton("Hủy", null)
                    .create();
            // All three choice dialogs go through showCustomDialog, so they also hide the system
            // bars in kiosk mode.
            showCustomDialog(dialog);
        } else if (hasOptions) {
            String[] names = new String[item.options.size()];
            for (int i = 0; i < item.options.size(); i++) {
                MenuItem.MenuItemOption o = item.options.get(i);
                names[i] = o.name + " (" + PrintFormatter.formatMoney(o.price) + ")";
            }
            // A one-element array lets the lambda update the selection. It starts at 0, matching
            // the preselected list entry.
            final int[] selectedIdx = {0};
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle("Chọn mức giá cho \"" + item.name + "\"")
                    .setSingleChoiceItems(names, 0, (d, w) -> selectedIdx[0] = w)
                    .setPositiveButton("Thêm vào đơn", (d, w) -> {
                        int idx = selectedIdx[0];
                        if (idx >= 0 && idx < item.options.size()) {
                            MenuItem.MenuItemOption selectedOpt = item.options.get(idx);
                            // The price comes from the chosen option, and the variant is left
                            // null.
                            OrderItem newItem = createOrderItem(item, selectedOpt.id, selectedOpt.name, null, selectedOpt.price);
                            cartAdapter.addItem(newItem);
                        }
                    })
                    .setNegativeButton("Hủy", null)
                    .create();
            showCustomDialog(dialog);
        } else if (hasVariants) {
            final String[] variants = item.variants.toArray(new String[0]);
            final int[] selectedIdx = {0};
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle("Chọn vị cho \"" + item.name + "\"")
                    .setSingleChoiceItems(variants, 0, (d, w) -> selectedIdx[0] = w)
                    .setPositiveButton("Thêm vào đơn", (d, w) -> {
                        int idx = selectedIdx[0];
                        String selectedVar = idx >= 0 && idx < item.variants.size() ? item.variants.get(idx) : "";
                        // Variant-only items keep the menu item's base price and carry no option
                        // id or name.
                        OrderItem newItem = createOrderItem(item, null, null, selectedVar, item.price);
                        cartAdapter.addItem(newItem);
                    })
                    .setNegativeButton("Hủy", null)
                    .create();
            showCustomDialog(dialog);
        } else {
            // Items with no choices are added straight away at the base price with quantity 1.
            OrderItem newItem = createOrderItem(item, null, null, null, item.price);
            cartAdapter.addItem(newItem);
        }
    }

    /**
     * Builds a single-quantity cart line. id is set to 0, orderId comes from the dialog's order
     * (or 0), and the price comes from the caller rather than the menu item. isDrinkFlag is set
     * last from it.isDrink(), after the other fields are filled.
     */
    private OrderItem createOrderItem(MenuItem menuItem, Integer optId, String optName, String variant, long price) {
        OrderItem it = new OrderItem();
        it.id = 0;
        it.orderId = order != null ? order.id : 0;
        it.menuItemId = menuItem.id;
        it.name = menuItem.name;
        it.categoryName = menuItem.categoryName;
        it.station = menuItem.station;
        it.description = menuItem.description;
        it.price = price;
        it.quantity = 1;
        it.optionId = optId;
        it.optionName = optName;
        it.variant = variant;
        it.note = "";
        it.isDrinkFlag = it.isDrink();
        return it;
    }

    private void showCustomDialog(AlertDialog dialog) {
        if (dialog.getWindow() != null) {
            // Applies the immersive flags to the child dialog's own decor view before show,
            // matching what onStart does for this dialog.
            if (com.sytarex.pos.SytaRexApp.get().getPrefs().isKioskMode()) {
                dialog.getWindow().getDecorView().setSystemUiVisibility(
                        android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                );
            }
        }
        dialog.show();
    }

    private void saveOrder(boolean isConfirmNow) {
        List<OrderItem> updatedItems = cartAdapter.getItems();
        // Kept even though empty carts disable the buttons, so a call with no items never reaches
        // the server.
        if (updatedItems.isEmpty()) {
            Toast.makeText(getContext(), "Đơn hàng phải có ít nhất 1 món!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both buttons stay disabled while the request is in flight, so a second tap cannot send a
        // duplicate update. onError re-enables them, and success dismisses.
        btnSaveOnly.setEnabled(false);
        btnSaveAndConfirm.setEnabled(false);

        String note = etGeneralNote != null && etGeneralNote.getText() != null
                ? etGeneralNote.getText().toString().trim() : "";

        // A null order is sent as id 0.
        int id = order != null ? order.id : 0;

        SytaRexApp.get().getApiClient().updatePendingOrder(id, updatedItems, note, isConfirmNow, new ApiClient.ApiCallback<Order>() {
            @Override
            public void onSuccess(Order updatedOrder) {
                Toast.makeText(getContext(), isConfirmNow ? "✅ Đã lưu và chuyển order sang bếp!" : "✅ Đã lưu thay đổi order!", Toast.LENGTH_SHORT).show();
                
                // Print kitchen ticket if confirming
                if (isConfirmNow && updatedOrder != null) {
                    SytaRexApp.get().getPrinterManager().printKitchenOrder(updatedOrder, new NetworkPrinter.PrintCallback() {
                        @Override
                        public void onSuccess() {}
                        @Override
                        public void onError(String msg) {
                            Toast.makeText(getContext(), "Máy in bếp: " + msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                if (listener != null) {
                    // Falls back to the original order when the server returned none, so the
                    // listener never receives null from here unless the dialog's order itself was
                    // null.
                    listener.onOrderEdited(updatedOrder != null ? updatedOrder : order, isConfirmNow);
                }
                dismiss();
            }

            @Override
            public void onError(String error) {
                // On failure the dialog stays open with the cart intact, so the user can retry
                // either save.
                btnSaveOnly.setEnabled(true);
                btnSaveAndConfirm.setEnabled(true);
                Toast.makeText(getContext(), "Lỗi cập nhật đơn: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
