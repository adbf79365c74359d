/*
 * Shows a dialog that creates a menu item when editingItem is null (sent with id 0) or edits an
 * existing one with its fields prefilled. The constructor resolves an Activity context, and show()
 * refuses to display when that Activity is finishing or destroyed. onCreate fills a category
 * spinner whose positions index directly into the categories list, then wires Save. Save checks
 * the name, a non-negative whole price and a category before calling saveMenuItem. On success it
 * dismisses and notifies the listener; on error it re-enables Save.
 */
package com.sytarex.pos.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.R;
import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.model.Category;
import com.sytarex.pos.model.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class EditMenuItemDialog extends AppCompatDialog {

    /**
     * Null means the dialog creates a new item instead of editing one.
     */
    private final MenuItem editingItem;
    /**
     * A null list becomes an empty one. The order of this list is what maps spinner positions to
     * category ids on save.
     */
    private final List<Category> categories;
    private final OnItemSavedListener savedListener;

    /**
     * Called only after the server reports success, and after the dialog is dismissed.
     */
    public interface OnItemSavedListener {
        void onItemSaved();
    }

    /**
     * Walk up the ContextWrapper chain to find an Activity. Falls back to the
     * application when the context is null, and to the given context when no
     * Activity is found.
     */
    @NonNull
    private static Context resolveActivityContext(@Nullable Context ctx) {
        // Example: a ContextThemeWrapper around an Activity is unwrapped once through
        // getBaseContext and the Activity is returned. The loop stops when a base context is not a
        // ContextWrapper.
        if (ctx == null) return SytaRexApp.get();
        if (ctx instanceof Activity) return ctx;
        Context current = ctx;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) return current;
            current = ((ContextWrapper) current).getBaseContext();
        }
        return ctx; // give up; may throw on show() but that's better than guessing
    }

    public EditMenuItemDialog(@NonNull Context context, MenuItem item, List<Category> categories, OnItemSavedListener listener) {
        // Resolution happens before the superclass sees the context, so show() can later check the
        // Activity's state.
        super(resolveActivityContext(context));
        this.editingItem = item;
        this.categories = categories != null ? categories : new ArrayList<>();
        this.savedListener = listener;
    }

    /**
     * Skips showing when the owning Activity is finishing or destroyed;
     * any error while showing is logged instead of crashing.
     */
    @Override
    public void show() {
        try {
            Context ctx = getContext();
            // Non-Activity contexts skip the lifecycle checks and go straight to super.show().
            if (ctx instanceof Activity) {
                Activity a = (Activity) ctx;
                if (a.isFinishing()) return;
                if (a.isDestroyed()) return;
            }
            super.show();
        } catch (Throwable t) {
            Log.e("EditMenuItemDialog", "Safe catch showing dialog", t);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_menu_item);

        // Make the dialog window background transparent
        Window window = getWindow();
        if (window != null) {
            // The transparent window background lets the layout's own background show.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView tvTitle = findViewById(R.id.tvEditItemDialogTitle);
        EditText etName = findViewById(R.id.etEditItemName);
        EditText etPrice = findViewById(R.id.etEditItemPrice);
        Spinner spCategory = findViewById(R.id.spEditItemCategory);
        EditText etDesc = findViewById(R.id.etEditItemDesc);
        EditText etVariants = findViewById(R.id.etEditItemVariants);
        CheckBox cbPopular = findViewById(R.id.cbEditItemPopular);
        CheckBox cbAvailable = findViewById(R.id.cbEditItemAvailable);
        Button btnCancel = findViewById(R.id.btnCancelEditItem);
        Button btnSave = findViewById(R.id.btnSaveEditItem);

        // 1. Populate Category Spinner
        List<String> catNames = new ArrayList<>();
        // Defaults to the first category when none matches editingItem.categoryId. If several
        // share that id, the last matching index wins.
        int initialCatPos = 0;
        for (int i = 0; i < categories.size(); i++) {
            Category c = categories.get(i);
            catNames.add(c.name);
            if (editingItem != null && editingItem.categoryId == c.id) {
                initialCatPos = i;
            }
        }
        ArrayAdapter<String> catAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, catNames);
        spCategory.setAdapter(catAdapter);
        // setSelection is skipped when there are no categories, since the spinner has no
        // positions.
        if (!categories.isEmpty()) {
            spCategory.setSelection(initialCatPos);
        }

        // 2. Populate Fields
        if (editingItem != null) {
            tvTitle.setText("✏️ CHỈNH SỬA MÓN ĂN");
            etName.setText(editingItem.name != null ? editingItem.name : "");
            // The price is written as plain digits so it parses back with Long.parseLong on save.
            etPrice.setText(String.valueOf(editingItem.price));
            etDesc.setText(editingItem.description != null ? editingItem.description : "");
            if (editingItem.variants != null && !editingItem.variants.isEmpty()) {
                // Variants are joined with ", " into one field and sent back as the trimmed raw
                // text; nothing is split here.
                etVariants.setText(TextUtils.join(", ", editingItem.variants));
            } else {
                etVariants.setText("");
            }
            // Flags are stored as ints, and only the value 1 checks the box.
            cbPopular.setChecked(editingItem.isPopular == 1);
            cbAvailable.setChecked(editingItem.isAvailable == 1);
        } else {
            tvTitle.setText("+ THÊM MÓN MỚI");
            etVariants.setText("");
            // New items default to available and not popular.
            cbAvailable.setChecked(true);
            cbPopular.setChecked(false);
        }

        // 3. Listeners
        btnCancel.setOnClickListener(v -> dismiss());
        btnSave.setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            String priceStr = etPrice.getText().toString().trim();
            String desc = etDesc.getText().toString().trim();
            String variantsRaw = etVariants.getText().toString().trim();
            boolean isPopular = cbPopular.isChecked();
            boolean isAvailable = cbAvailable.isChecked();

            if (name.isEmpty()) {
                Toast.makeText(getContext(), "Vui lòng nhập tên món", Toast.LENGTH_SHORT).show();
                return;
            }
            long price;
            try {
                // "25000" passes. "", "25.000", values beyond the long range and "-5" (through the
                // explicit throw) all land in the same catch and show the invalid-price toast.
                price = Long.parseLong(priceStr);
                if (price < 0) throw new NumberFormatException();
            } catch (Exception e) {
                Toast.makeText(getContext(), "Vui lòng nhập giá bán hợp lệ", Toast.LENGTH_SHORT).show();
                return;
            }

            // A position of -1 means nothing is selected; indexing the list with it would fail.
            if (categories.isEmpty() || spCategory.getSelectedItemPosition() < 0) {
                Toast.makeText(getContext(), "Vui lòng chọn danh mục", Toast.LENGTH_SHORT).show();
                return;
            }

            int catId = categories.get(spCategory.getSelectedItemPosition()).id;
            // Id 0 is what this dialog sends for a new item.
            int itemId = editingItem != null ? editingItem.id : 0;

            // POST to backend
            btnSave.setEnabled(false);
            SytaRexApp.get().getApiClient().saveMenuItem(itemId, name, price, catId, desc, variantsRaw, isPopular, isAvailable, new ApiClient.ApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    Toast.makeText(getContext(), "✅ Đã lưu món thành công", Toast.LENGTH_SHORT).show();
                    // The dialog is dismissed before the listener runs, so the listener sees it
                    // already closed.
                    dismiss();
                    if (savedListener != null) {
                        savedListener.onItemSaved();
                    }
                }

                @Override
                public void onError(String message) {
                    btnSave.setEnabled(true);
                    Toast.makeText(getContext(), "Lỗi khi lưu: " + message, Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
