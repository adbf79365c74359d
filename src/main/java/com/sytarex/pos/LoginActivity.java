/*
 * Shows the login screen, restores the saved server URL, branch slug and role from SessionPrefs,
 * and either resumes a stored session or submits a role-specific login. When a token is already
 * stored, onCreate calls checkAuth. Success, or an error starting with NETWORK_ERROR, connects the
 * socket manager and opens MainActivity; any other error re-enables the form. performLogin
 * validates the fields, normalizes and saves the URL and branch slug, then calls loginAdmin,
 * loginKitchen or loginStaff with one shared callback that saves the role only on success.
 * initViews must run first, because both flows use the progress bar, button and error view.
 */
package com.sytarex.pos;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sytarex.pos.data.ApiClient;
import com.sytarex.pos.data.SessionPrefs;

public class LoginActivity extends AppCompatActivity {

    private EditText etServerUrl;
    private RadioGroup rgBranch;
    private RadioButton rbBranchVinh, rbBranchCL, rbBranchTDN;
    private EditText etPassword;
    private RadioGroup rgRole;
    private RadioButton rbAdmin, rbStaff, rbKitchen;
    private TextView tvPasswordLabel;
    private Button btnLogin;
    private ProgressBar progressLogin;
    private TextView tvLoginError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();

        String existingToken = SytaRexApp.get().getPrefs().getToken();
        // A stored token means an earlier login. The form is locked while the server verifies that
        // token.
        if (!existingToken.isEmpty()) {
            progressLogin.setVisibility(View.VISIBLE);
            btnLogin.setEnabled(false);
            tvLoginError.setVisibility(View.GONE);

            SytaRexApp.get().getApiClient().checkAuth(new ApiClient.ApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    SytaRexApp.get().getSocketManager().connect();
                    launchMain();
                }
                @Override
                public void onError(String error) {
                    // An error starting with NETWORK_ERROR means the server could not be reached,
                    // not that it rejected the token. The session is kept and MainActivity opens
                    // anyway; every other error is treated as a rejected session.
                    if (error != null && error.startsWith("NETWORK_ERROR")) {
                        SytaRexApp.get().getSocketManager().connect();
                        launchMain();
                    } else {
                        progressLogin.setVisibility(View.GONE);
                        btnLogin.setEnabled(true);
                        // A null or empty error falls back to a fixed session-expired message, so
                        // the label is never blank.
                        tvLoginError.setText(error != null && !error.isEmpty() ? error : "Phiên đăng nhập đã hết hạn. Vui lòng đăng nhập lại.");
                        tvLoginError.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private void initViews() {
        SessionPrefs prefs = SytaRexApp.get().getPrefs();
        etServerUrl = findViewById(R.id.etServerUrl);
        rgBranch = findViewById(R.id.rgBranch);
        rbBranchVinh = findViewById(R.id.rbBranchVinh);
        rbBranchCL = findViewById(R.id.rbBranchCL);
        rbBranchTDN = findViewById(R.id.rbBranchTDN);
        etPassword = findViewById(R.id.etPassword);
        rgRole = findViewById(R.id.rgRole);
        rbAdmin = findViewById(R.id.rbAdmin);
        rbStaff = findViewById(R.id.rbStaff);
        rbKitchen = findViewById(R.id.rbKitchen);
        tvPasswordLabel = findViewById(R.id.tvPasswordLabel);
        btnLogin = findViewById(R.id.btnLogin);
        progressLogin = findViewById(R.id.progressLogin);
        tvLoginError = findViewById(R.id.tvLoginError);

        // The URL field is filled before the text watcher below is attached, so restoring it does
        // not run branch auto-selection.
        etServerUrl.setText(prefs.getServerUrl());
        
        // Restore selected branch from saved slug
        String savedSlug = prefs.getBranchSlug();
        // An unknown or unset slug checks the vinh button, which is the same default performLogin
        // uses.
        if ("cl".equalsIgnoreCase(savedSlug)) {
            rbBranchCL.setChecked(true);
        } else if ("tdn".equalsIgnoreCase(savedSlug)) {
            rbBranchTDN.setChecked(true);
        } else {
            rbBranchVinh.setChecked(true);
        }

        // Save branch selection to preferences on change
        rgBranch.setOnCheckedChangeListener((group, checkedId) -> {
            // Runs on every check change, including changes made by the URL watcher, so the slug
            // is saved at once. Any id other than CL or TDN saves vinh.
            if (checkedId == R.id.rbBranchCL) {
                prefs.setBranchSlug("cl");
            } else if (checkedId == R.id.rbBranchTDN) {
                prefs.setBranchSlug("tdn");
            } else {
                prefs.setBranchSlug("vinh");
            }
        });

        // Auto-select branch from the server URL input
        etServerUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                String text = s != null ? s.toString().trim() : "";
                // When extractBranchFromUrl returns null, the current choice is left as it is. A
                // recognized subdomain checks its button, which fires the branch listener above
                // and saves the slug; other subdomains are ignored.
                String subdomain = SessionPrefs.extractBranchFromUrl(text);
                if (subdomain != null) {
                    if ("cl".equalsIgnoreCase(subdomain)) {
                        rbBranchCL.setChecked(true);
                    } else if ("tdn".equalsIgnoreCase(subdomain)) {
                        rbBranchTDN.setChecked(true);
                    } else if ("vinh".equalsIgnoreCase(subdomain)) {
                        rbBranchVinh.setChecked(true);
                    }
                }
            }
        });


        // Restores the role together with its matching password label. Anything other than admin
        // or kitchen, including an unset role, falls back to staff.
        String savedRole = prefs.getRole();
        if ("admin".equalsIgnoreCase(savedRole)) {
            rbAdmin.setChecked(true);
            tvPasswordLabel.setText("Mật khẩu Quản trị (Admin)");
        } else if ("kitchen".equalsIgnoreCase(savedRole)) {
            rbKitchen.setChecked(true);
            tvPasswordLabel.setText("Mật khẩu Bếp (Kitchen)");
        } else {
            rbStaff.setChecked(true);
            tvPasswordLabel.setText("Mật khẩu Phục vụ (Staff)");
        }

        // Only the label changes here; the role is written to prefs only after a successful login.
        rgRole.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rbAdmin) {
                tvPasswordLabel.setText("Mật khẩu Quản trị (Admin)");
            } else if (checkedId == R.id.rbKitchen) {
                tvPasswordLabel.setText("Mật khẩu Bếp (Kitchen)");
            } else {
                tvPasswordLabel.setText("Mật khẩu Phục vụ (Staff)");
            }
        });

        btnLogin.setOnClickListener(v -> performLogin());
    }

    private void performLogin() {
        // Both fields are trimmed, so input made only of whitespace counts as empty. Leading and
        // trailing spaces are never sent with the password.
        String url = etServerUrl.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        if (url.isEmpty()) {
            tvLoginError.setText("Vui lòng nhập địa chỉ máy chủ");
            tvLoginError.setVisibility(View.VISIBLE);
            return;
        }
        if (password.isEmpty()) {
            tvLoginError.setText("Vui lòng nhập mật khẩu");
            tvLoginError.setVisibility(View.VISIBLE);
            return;
        }

        // The normalized URL is written back to the field so the user sees the saved form. Writing
        // it also runs the URL watcher again.
        url = SessionPrefs.normalizeUrl(url);
        etServerUrl.setText(url);

        tvLoginError.setVisibility(View.GONE);
        btnLogin.setEnabled(false);
        progressLogin.setVisibility(View.VISIBLE);

        SessionPrefs prefs = SytaRexApp.get().getPrefs();
        // The URL and branch slug are saved before the request, so they persist even when the
        // login fails.
        prefs.setServerUrl(url);
        
        // Reads the live radio selection rather than prefs; any id other than CL or TDN means
        // vinh.
        int selectedBranchId = rgBranch.getCheckedRadioButtonId();
        String slug = "vinh";
        if (selectedBranchId == R.id.rbBranchCL) {
            slug = "cl";
        } else if (selectedBranchId == R.id.rbBranchTDN) {
            slug = "tdn";
        }
        prefs.setBranchSlug(slug);

        int selectedId = rgRole.getCheckedRadioButtonId();
        String role = "staff";
        if (selectedId == R.id.rbAdmin) role = "admin";
        else if (selectedId == R.id.rbKitchen) role = "kitchen";

        // role is reassigned above, so the anonymous callback needs this final copy to capture it.
        final String finalRole = role;
        ApiClient api = SytaRexApp.get().getApiClient();
        ApiClient.ApiCallback<Boolean> cb = new ApiClient.ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                // The role is stored only here, so a failed login keeps the previous role for the
                // next launch.
                prefs.setRole(finalRole);
                SytaRexApp.get().getSocketManager().connect();
                launchMain();
            }
            @Override
            public void onError(String error) {
                btnLogin.setEnabled(true);
                progressLogin.setVisibility(View.GONE);
                // A null or empty error shows a fixed wrong-password message.
                tvLoginError.setText(error != null && !error.isEmpty() ? error : "Sai mật khẩu");
                tvLoginError.setVisibility(View.VISIBLE);
            }
        };

        if ("admin".equals(role)) {
            api.loginAdmin(password, cb);
        } else if ("kitchen".equals(role)) {
            api.loginKitchen(password, cb);
        } else {
            // Staff login sends a fixed "staff" username together with the entered password.
            api.loginStaff("staff", password, cb);
        }
    }

    /**
     * finish removes the login screen, so going back from MainActivity does not return here.
     */
    private void launchMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
