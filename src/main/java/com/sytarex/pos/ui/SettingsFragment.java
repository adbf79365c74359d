/*
 * Builds the POS settings screen, binding each control to a value in the shared SessionPrefs from
 * the application object. Every saved value (server address, printer type, printer IP and port,
 * auto-print, kiosk and auto-start flags) is loaded into its control when the view is created, and
 * listeners then write edits straight back. Some listeners also call into the hosting MainActivity
 * to refresh its header stats or reapply kiosk mode. Printer test buttons pass callbacks to the
 * app's printer manager and report results as toasts or inline text. The account role hides some
 * cards and picks the role label; logout clears auth, disconnects the socket and opens the login
 * activity.
 */
package com.sytarex.pos.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.LoginActivity;
import com.sytarex.pos.MainActivity;
import com.sytarex.pos.R;
import com.sytarex.pos.data.SessionPrefs;

/**
 * All wiring happens in onCreateView; the fields only hold view references for the listeners
 * created there.
 */
public class SettingsFragment extends Fragment {

    private TextView tvAccountRole;
    private Button btnLogout;
    private EditText etServerUrl;
    private Button btnSaveServerUrl;
    
    private RadioGroup rgPrinterType;
    private RadioButton rbPrinterSunmi;
    private RadioButton rbPrinterNetwork;
    private LinearLayout layoutNetworkConfig;
    private EditText etPrinterIp;
    private EditText etPrinterPort;
    private Button btnTestNetworkPrinter;
    
    private CheckBox cbAutoKitchen;
    private CheckBox cbAutoBill;
    private Button btnTestPrint;
    private TextView tvTestPrintResult;

    private CheckBox cbKioskMode;

    private CheckBox cbAutoStart;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // One prefs instance is captured here, and every listener below reads and writes through
        // it.
        SessionPrefs prefs = SytaRexApp.get().getPrefs();

        // Init network server views
        etServerUrl = view.findViewById(R.id.etSettingsServerUrl);
        btnSaveServerUrl = view.findViewById(R.id.btnSaveServerUrl);

        // Init integrated printer views
        rgPrinterType = view.findViewById(R.id.rgPrinterType);
        rbPrinterSunmi = view.findViewById(R.id.rbPrinterSunmi);
        rbPrinterNetwork = view.findViewById(R.id.rbPrinterNetwork);
        layoutNetworkConfig = view.findViewById(R.id.layoutNetworkPrinterConfig);
        etPrinterIp = view.findViewById(R.id.etPrinterIp);
        etPrinterPort = view.findViewById(R.id.etPrinterPort);
        btnTestNetworkPrinter = view.findViewById(R.id.btnTestNetworkPrinter);
        // Kept as a local because only its own listener uses it; it is null-checked before use.
        Button btnTestKitchenTicket = view.findViewById(R.id.btnTestKitchenTicket);
        cbAutoKitchen = view.findViewById(R.id.cbSettingsAutoKitchen);
        cbAutoBill = view.findViewById(R.id.cbSettingsAutoBill);
        btnTestPrint = view.findViewById(R.id.btnTestPrint);
        tvTestPrintResult = view.findViewById(R.id.tvTestPrintResult);

        cbKioskMode = view.findViewById(R.id.cbKioskMode);
        cbAutoStart = view.findViewById(R.id.cbAutoStart);

        // Check Update Button
        TextView tvSettingsVersion = view.findViewById(R.id.tvSettingsAppVersion);
        Button btnCheckUpdate = view.findViewById(R.id.btnCheckAppUpdate);
        // The label needs a Context for the version lookups, so it stays unset while the fragment
        // is detached or the view is absent.
        if (tvSettingsVersion != null && getContext() != null) {
            tvSettingsVersion.setText("Phiên bản hiện tại: v" + com.sytarex.pos.data.AppUpdateManager.getAppVersionName(getContext()) + " (Build " + com.sytarex.pos.data.AppUpdateManager.getAppVersionCode(getContext()) + ")");
        }
        if (btnCheckUpdate != null) {
            btnCheckUpdate.setOnClickListener(v -> {
                // Uses the activity as the context when attached and falls back to the fragment's
                // context otherwise.
                com.sytarex.pos.data.AppUpdateManager.checkUpdate(getActivity() != null ? getActivity() : getContext(), true);
            });
        }

        tvAccountRole = view.findViewById(R.id.tvAccountRole);
        btnLogout = view.findViewById(R.id.btnLogout);
        
        // Each of these card and button lookups is null-checked before use, so the layout can omit
        // any of them without a crash.
        View cardShiftClosing = view.findViewById(R.id.cardSettingsShiftClosing);
        Button btnOpenShiftClosing = view.findViewById(R.id.btnSettingsOpenShiftClosing);
        Button btnOpenShiftHistory = view.findViewById(R.id.btnSettingsOpenShiftHistory);
        
        View cardBills = view.findViewById(R.id.cardSettingsBills);
        Button btnOpenBills = view.findViewById(R.id.btnSettingsOpenBills);
        
        View cardMenu = view.findViewById(R.id.cardSettingsMenu);
        Button btnOpenMenu = view.findViewById(R.id.btnSettingsOpenMenu);
        
        // Kitchen accounts do not see bills or shift closing
        String role = prefs.getRole();
        // equalsIgnoreCase returns false for a null role, so only a kitchen role of any letter
        // case hides these two cards. The menu card stays visible for every role.
        if ("kitchen".equalsIgnoreCase(role)) {
            if (cardBills != null) cardBills.setVisibility(View.GONE);
            if (cardShiftClosing != null) cardShiftClosing.setVisibility(View.GONE);
        }
        
        // One listener is shared by the card and its button, so tapping either opens the same
        // dialog. A detached fragment has no context, and the tap then does nothing.
        View.OnClickListener openShift = v -> {
            if (getContext() != null) {
                ShiftClosingDialog dialog = new ShiftClosingDialog(getContext());
                dialog.show();
            }
        };
        if (cardShiftClosing != null) cardShiftClosing.setOnClickListener(openShift);
        if (btnOpenShiftClosing != null) btnOpenShiftClosing.setOnClickListener(openShift);
        if (btnOpenShiftHistory != null) btnOpenShiftHistory.setOnClickListener(v -> {
            if (getContext() != null) {
                ShiftClosingHistoryDialog dialog = new ShiftClosingHistoryDialog(getContext());
                dialog.show();
            }
        });
        
        // Navigation works only inside MainActivity; under any other host the tap is ignored.
        View.OnClickListener openBills = v -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showBillsScreen();
            }
        };
        if (cardBills != null) cardBills.setOnClickListener(openBills);
        if (btnOpenBills != null) btnOpenBills.setOnClickListener(openBills);
        
        View.OnClickListener openMenu = v -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showMenuScreen();
            }
        };
        if (cardMenu != null) cardMenu.setOnClickListener(openMenu);
        if (btnOpenMenu != null) btnOpenMenu.setOnClickListener(openMenu);

        etServerUrl.setText(prefs.getServerUrl());
        // A blank or whitespace-only entry is ignored without feedback. The URL is stored before
        // connect is called, so the reconnect starts after the stored address has changed.
        btnSaveServerUrl.setOnClickListener(v -> {
            String url = etServerUrl.getText().toString().trim();
            if (!url.isEmpty()) {
                prefs.setServerUrl(url);
                SytaRexApp.get().getSocketManager().connect();
                Toast.makeText(getContext(), "✅ Đã lưu địa chỉ máy chủ!", Toast.LENGTH_SHORT).show();
            }
        });

        // Show the network printer config and load the saved values
        if (layoutNetworkConfig != null) {
            // The network section is made visible whichever printer type is selected.
            layoutNetworkConfig.setVisibility(View.VISIBLE);
        }
        etPrinterIp.setText(prefs.getNetworkPrinterIp());
        etPrinterPort.setText(String.valueOf(prefs.getNetworkPrinterPort()));
        ("network".equals(prefs.getPrinterType()) ? rbPrinterNetwork : rbPrinterSunmi).setChecked(true);
        rgPrinterType.setOnCheckedChangeListener((group, checkedId) ->
                prefs.setPrinterType(checkedId == R.id.rbPrinterNetwork ? "network" : "sunmi"));

        // Listen for text changes on IP and port inputs to save to SessionPrefs
        etPrinterIp.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(android.text.Editable s) {
                // An empty field is skipped, so clearing it keeps the last saved IP. Every
                // keystroke saves, so typing an address stores each partial string along the way,
                // and each save triggers a header refresh in MainActivity.
                if (s != null && s.length() > 0) {
                    String ip = s.toString().trim();
                    prefs.setNetworkPrinterIp(ip);
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).loadHeaderStats();
                    }
                }
            }
        });
        etPrinterPort.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(android.text.Editable s) {
                // Text that does not parse as an int, such as "91a" or a number beyond int range,
                // is dropped and the previous port stays saved. As with the IP, partial input is
                // saved: typing 9100 stores 9, 91, 910, then 9100.
                if (s != null && s.length() > 0) {
                    try {
                        int port = Integer.parseInt(s.toString().trim());
                        prefs.setNetworkPrinterPort(port);
                    } catch (Exception ignored) {}
                }
            }
        });

        // Test XP-N300H connection
        btnTestNetworkPrinter.setOnClickListener(v -> {
            // Unlike the text watcher, this saves the IP even when it is empty.
            String ip = etPrinterIp.getText().toString().trim();
            // If parsing fails, the default 9100 is both tested and saved. For example, a port
            // field of "abc" stores 9100.
            int port = 9100;
            try {
                port = Integer.parseInt(etPrinterPort.getText().toString().trim());
            } catch (Exception ignored) {}
            
            // Save IP configuration values to SessionPrefs
            prefs.setNetworkPrinterIp(ip);
            prefs.setNetworkPrinterPort(port);
            
            Toast.makeText(getContext(), "Đang kiểm tra kết nối " + ip + ":" + port + "...", Toast.LENGTH_SHORT).show();
            // port is reassigned above, so it is not effectively final. This copy lets the
            // anonymous callback capture it.
            final int finalPort = port;
            SytaRexApp.get().getPrinterManager().getNetworkPrinter().testConnection(ip, port, new com.sytarex.pos.printer.NetworkPrinter.PrintCallback() {
                @Override
                public void onSuccess() {
                    // isAdded stops the toast from using a missing context if the result arrives
                    // after the fragment is detached. The flush of pending orders runs even then,
                    // and the header refresh still depends on the MainActivity check.
                    if (isAdded()) Toast.makeText(getContext(), "✅ Kết nối máy in bếp XP-N300H (" + ip + ") thành công!", Toast.LENGTH_LONG).show();
                    com.sytarex.pos.SytaRexApp.get().getPrinterManager().flushPendingK200WOrders();
                    if (getActivity() instanceof com.sytarex.pos.MainActivity) {
                        ((com.sytarex.pos.MainActivity) getActivity()).loadHeaderStats();
                    }
                }
                @Override
                public void onError(String message) {
                    if (isAdded()) Toast.makeText(getContext(), "❌ Không kết nối được XP-N300H (" + ip + ":" + finalPort + "): " + message, Toast.LENGTH_LONG).show();
                }
            });
        });

        // Test button for XP-N300H
        if (btnTestKitchenTicket != null) {
            // Uses the same parse-and-save steps as the connection test. testKitchenPrinter takes
            // no address, so the IP and port are saved before the call.
            btnTestKitchenTicket.setOnClickListener(v -> {
                String ip = etPrinterIp.getText().toString().trim();
                int port = 9100;
                try {
                    port = Integer.parseInt(etPrinterPort.getText().toString().trim());
                } catch (Exception ignored) {}
                
                // Save IP configuration values to SessionPrefs
                prefs.setNetworkPrinterIp(ip);
                prefs.setNetworkPrinterPort(port);

                Toast.makeText(getContext(), "Đang gửi lệnh in thử tới máy in bếp XP-N300H (" + ip + ")...", Toast.LENGTH_SHORT).show();
                SytaRexApp.get().getPrinterManager().testKitchenPrinter(new com.sytarex.pos.printer.NetworkPrinter.PrintCallback() {
                    @Override
                    public void onSuccess() {
                        if (isAdded()) Toast.makeText(getContext(), "✅ Máy in bếp XP-N300H đã in thành công!", Toast.LENGTH_LONG).show();
                    }
                    @Override
                    public void onError(String message) {
                        if (isAdded()) Toast.makeText(getContext(), "❌ Lỗi in XP-N300H (" + ip + "): " + message, Toast.LENGTH_LONG).show();
                    }
                });
            });
        }

        // Auto print options
        cbAutoKitchen.setChecked(prefs.isAutoPrintKitchen());
        // Loading the checkbox happens before its listener is attached, so the initial state is
        // not written back.
        cbAutoKitchen.setOnCheckedChangeListener((buttonView, isChecked) -> prefs.setAutoPrintKitchen(isChecked));

        cbAutoBill.setChecked(prefs.isAutoPrintBill());
        cbAutoBill.setOnCheckedChangeListener((buttonView, isChecked) -> prefs.setAutoPrintBill(isChecked));

        // Test print button for Sunmi T2
        btnTestPrint.setOnClickListener(v -> {
            tvTestPrintResult.setText("Đang in máy T2...");
            SytaRexApp.get().getPrinterManager().testSunmiPrinter(new com.sytarex.pos.printer.NetworkPrinter.PrintCallback() {
                @Override
                public void onSuccess() {
                    tvTestPrintResult.setText("✅ Máy T2 in thành công!");
                }
                @Override
                public void onError(String error) {
                    tvTestPrintResult.setText("❌ Lỗi in T2: " + error);
                }
            });
        });

        // Kiosk checkbox logic
        cbKioskMode.setChecked(prefs.isKioskMode());
        // The preference is written before applyKioskMode runs, so the activity can read the new
        // value from prefs.
        cbKioskMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.setKioskMode(isChecked);
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).applyKioskMode();
            }
        });

        cbAutoStart.setChecked(prefs.isAutoStart());
        cbAutoStart.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.setAutoStart(isChecked);
        });

        // Role Display
        String roleNameDisplay;
        // Any role other than admin or staff, including null or kitchen, shows the kitchen/KDS
        // label.
        if ("admin".equalsIgnoreCase(role)) {
            roleNameDisplay = "Quản lý (Admin)";
        } else if ("staff".equalsIgnoreCase(role)) {
            roleNameDisplay = "Nhân viên Phục vụ (Staff)";
        } else {
            roleNameDisplay = "Bếp & Pha chế (KDS)";
        }
        tvAccountRole.setText("Tài khoản đang dùng: " + roleNameDisplay);

        // Logout logic
        btnLogout.setOnClickListener(v -> {
            // Nothing changes until the user confirms; the negative button just dismisses the
            // dialog.
            new AlertDialog.Builder(getContext())
                    .setTitle("Đăng xuất")
                    .setMessage("Bạn có chắc chắn muốn đăng xuất khỏi hệ thống POS?")
                    .setPositiveButton("Đăng xuất", (dialog, which) -> {
                        // Auth is cleared and the socket disconnected before the login screen
                        // starts.
                        prefs.clearAuth();
                        SytaRexApp.get().getSocketManager().disconnect();
                        
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        // CLEAR_TOP with NEW_TASK, plus finishing the current activity, keeps Back
                        // from returning to the signed-in screens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton("Hủy", null)
                    .show();
        });

        return view;
    }
}
