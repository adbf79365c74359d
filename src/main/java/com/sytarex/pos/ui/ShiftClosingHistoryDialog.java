/*
 * Shows past shift closings fetched from the server and lets the user reprint any of them. The
 * constructor takes the shared API client, and onCreate binds the views, attaches an adapter whose
 * row action calls reprintClosing, and starts loadHistory. The refresh button runs loadHistory
 * again. loadHistory switches between three view states (loading, empty, list), and reprintClosing
 * hands the chosen item to the app's printer manager.
 */
package com.sytarex.pos.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.R;
import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.model.ShiftClosing;
import com.sytarex.pos.printer.NetworkPrinter;
import com.sytarex.pos.ui.adapter.ShiftClosingAdapter;

import java.util.List;

public class ShiftClosingHistoryDialog extends AppCompatDialog {

    private final ApiClient apiClient;

    private ProgressBar pbLoading;
    private TextView tvEmpty;
    private RecyclerView rvList;
    private Button btnRefresh;
    private ImageButton btnClose;
    private Button btnDismiss;

    private ShiftClosingAdapter adapter;

    /**
     * Walks the ContextWrapper chain to find an Activity so the dialog gets an Activity context;
     * for example, a wrapper around an Activity returns that Activity. A null context falls back
     * to the app instance, and a chain with no Activity returns the context as given.
     */
    private static Context resolveActivityContext(Context context) {
        if (context == null) {
            return SytaRexApp.get();
        }
        if (context instanceof Activity) {
            return context;
        }
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return context;
    }

    public ShiftClosingHistoryDialog(Context context) {
        // The lookup is static because the superclass constructor must be called before any
        // instance code runs.
        super(resolveActivityContext(context));
        this.apiClient = SytaRexApp.get().getApiClient();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_shift_closing_history);

        // Mapping views
        pbLoading = findViewById(R.id.pbShiftHistoryLoading);
        tvEmpty = findViewById(R.id.tvShiftHistoryEmpty);
        rvList = findViewById(R.id.rvShiftHistoryList);
        btnRefresh = findViewById(R.id.btnRefreshShiftHistory);
        btnClose = findViewById(R.id.btnCloseShiftHistory);
        btnDismiss = findViewById(R.id.btnShiftHistoryDismiss);

        // Setup RecyclerView
        rvList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Each row's reprint action calls reprintClosing with that row's item.
        adapter = new ShiftClosingAdapter(getContext(), this::reprintClosing);
        rvList.setAdapter(adapter);

        // Set listeners
        btnClose.setOnClickListener(v -> dismiss());
        btnDismiss.setOnClickListener(v -> dismiss());
        btnRefresh.setOnClickListener(v -> loadHistory());

        // The list is fetched as soon as the dialog is created, without waiting for a tap on
        // refresh.
        loadHistory();
    }

    /**
     * Hides the empty text and the list and shows the spinner first, so old rows are not visible
     * while a reload is in progress.
     */
    private void loadHistory() {
        pbLoading.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);
        rvList.setVisibility(View.GONE);

        apiClient.getShiftClosings(new ApiClient.ApiCallback<List<ShiftClosing>>() {
            @Override
            public void onSuccess(List<ShiftClosing> data) {
                pbLoading.setVisibility(View.GONE);
                // A null list and an empty list are treated the same and both show the empty
                // message.
                if (data == null || data.isEmpty()) {
                    tvEmpty.setVisibility(View.VISIBLE);
                    rvList.setVisibility(View.GONE);
                } else {
                    tvEmpty.setVisibility(View.GONE);
                    rvList.setVisibility(View.VISIBLE);
                    adapter.setItems(data);
                }
            }

            @Override
            public void onError(String errorMessage) {
                // On error only the spinner is hidden and a toast is shown, so both the list and
                // the empty text stay hidden.
                pbLoading.setVisibility(View.GONE);
                Toast.makeText(getContext(), "Lỗi tải lịch sử chốt ca: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Ignores a null item, then marks the given object as a reprint before sending it to the
     * printer manager, so the flag remains set on that instance.
     */
    private void reprintClosing(ShiftClosing closing) {
        if (closing == null) return;
        
        // Mark as reprint
        closing.isReprint = true;
        
        Toast.makeText(getContext(), "🖨️ Đang in lại phiếu kết ca: " + closing.shiftName, Toast.LENGTH_SHORT).show();
        
        SytaRexApp.get().getPrinterManager().printShiftClosing(closing, new NetworkPrinter.PrintCallback() {
            @Override
            public void onSuccess() {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "✅ Đã in lại phiếu kết ca thành công!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "Lỗi in lại phiếu: " + errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
