/*
 * Checks the server for a newer app build, asks the user to update, downloads the APK on a
 * background thread and hands it to the system installer. checkUpdate compares the server
 * versionCode with the installed one and calls showUpdateDialog. The dialog's confirm button
 * checks install permission on Android O and later, then calls downloadAndInstall. The download
 * writes to a fixed file and posts progress and completion to the main thread through a shared
 * Handler. It calls installApk only after hasSameSigner confirms that the package name and signing
 * certificates match the installed app. Most steps catch Throwable and log the failure or show a
 * Toast instead of propagating it.
 */
package com.sytarex.pos.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.sytarex.pos.SytaRexApp;
import com.sytarex.pos.model.AppVersionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class AppUpdateManager {

    /**
     * Bound to the main looper. The download thread posts every dialog update and Toast through
     * it, because views must be touched on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Unwraps ContextWrapper layers through getBaseContext until it finds an Activity. The loop
     * stops at the first context that is not a wrapper, so an Application context yields null once
     * its base context is reached.
     */
    @androidx.annotation.Nullable
    public static Activity findActivity(@androidx.annotation.Nullable Context context) {
        if (context == null) return null;
        if (context instanceof Activity) return (Activity) context;
        Context curr = context;
        while (curr instanceof ContextWrapper) {
            if (curr instanceof Activity) return (Activity) curr;
            curr = ((ContextWrapper) curr).getBaseContext();
        }
        return null;
    }

    /**
     * Uses the application instance when no context is given. Any failure in the package lookup
     * returns a fixed fallback name.
     */
    public static String getAppVersionName(@androidx.annotation.Nullable Context context) {
        try {
            Context ctx = context != null ? context : SytaRexApp.get();
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Throwable e) {
            return "1.1.1";
        }
    }

    /**
     * Returns the integer versionCode that checkUpdate compares against the server's value. A
     * failed lookup returns a fixed fallback.
     */
    public static int getAppVersionCode(@androidx.annotation.Nullable Context context) {
        try {
            Context ctx = context != null ? context : SytaRexApp.get();
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (Throwable e) {
            return 12;
        }
    }

    /**
     * showToastIfLatest turns on both the already-latest Toast and the error Toast. Without it,
     * only a newer build produces any UI.
     */
    public static void checkUpdate(@androidx.annotation.Nullable Context context, boolean showToastIfLatest) {
        final Context contextObj = context != null ? context : SytaRexApp.get();
        try {
            SytaRexApp.get().getApiClient().checkAppUpdate(new ApiClient.ApiCallback<AppVersionInfo>() {
                @Override
                public void onSuccess(AppVersionInfo info) {
                    // A null payload is dropped silently, even when the user asked for feedback.
                    if (info == null) return;
                    try {
                        int currentVersionCode = getAppVersionCode(contextObj);
                        // Only a strictly greater server code prompts. For example, server 5
                        // against installed 4 shows the dialog, while 4 against 4 shows the
                        // latest-version Toast only when requested.
                        if (info.versionCode > currentVersionCode) {
                            showUpdateDialog(contextObj, info);
                        } else if (showToastIfLatest) {
                            Toast.makeText(contextObj, "Ứng dụng đang ở phiên bản mới nhất (v" + getAppVersionName(contextObj) + ")", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Throwable e) {
                        Log.e("AppUpdateManager", "Error handling update info", e);
                    }
                }

                @Override
                public void onError(String error) {
                    try {
                        if (showToastIfLatest) {
                            Toast.makeText(contextObj, "Không thể kiểm tra bản cập nhật: " + error, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable e) {
            // Catches anything thrown while starting the request; errors reported later arrive
            // through onError instead.
            Log.e("AppUpdateManager", "Error checking update", e);
        }
    }

    public static void showUpdateDialog(@androidx.annotation.Nullable Context context, @androidx.annotation.Nullable AppVersionInfo info) {
        try {
            // The dialog needs a live Activity. A context that is not an Activity, or a finishing
            // or destroyed Activity, skips the prompt without notice.
            Activity activity = findActivity(context);
            if (activity == null || activity.isFinishing()) return;
            if (activity.isDestroyed()) return;

            // A null, missing or blank changelog is replaced with a generic message.
            String changelog = (info != null && info.changelog != null && !info.changelog.trim().isEmpty())
                    ? info.changelog
                    : "Đã có bản cập nhật mới với nhiều tính năng và cải tiến độ ổn định.";

            new AlertDialog.Builder(activity)
                    .setTitle("🚀 Có phiên bản mới: v" + (info != null && info.versionName != null ? info.versionName : ""))
                    .setMessage(changelog)
                    .setPositiveButton("⬇️ Tải & Cập nhật", (dialog, which) -> {
                        // On Android O and later, installing from unknown sources needs a per-app
                        // permission. Without it, the user is sent to the settings screen and no
                        // download starts, so they must tap update again after granting it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                                new AlertDialog.Builder(activity)
                                        .setTitle("Quyền cài đặt ứng dụng")
                                        .setMessage("Để cài đặt bản cập nhật trực tiếp, vui lòng bật quyền 'Cho phép cài đặt từ nguồn này' cho SytaRex POS.")
                                        .setPositiveButton("Mở Cài đặt", (d, w) -> {
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                                            activity.startActivity(intent);
                                        })
                                        .setNegativeButton("Hủy", null)
                                        .show();
                                return;
                            }
                        }
                        // Null info fields are passed on as null; downloadAndInstall then reports
                        // the missing URL and substitutes a default version label.
                        downloadAndInstall(activity, info != null ? info.downloadUrl : null, info != null ? info.versionName : null);
                    })
                    .setNegativeButton("Để sau", null)
                    .setCancelable(true)
                    .show();
        } catch (Throwable e) {
            Log.e("AppUpdateManager", "Error showing update dialog", e);
        }
    }

    public static void downloadAndInstall(@androidx.annotation.Nullable Context context, @androidx.annotation.Nullable String downloadUrl, @androidx.annotation.Nullable String versionName) {
        if (context == null) return;
        final Context contextObj = context;
        // activity may be null; the download still runs, only without a progress dialog.
        Activity activity = findActivity(context);

        SytaRexApp app = SytaRexApp.get();
        String url = downloadUrl != null ? downloadUrl.trim() : "";
        if (url.isEmpty()) {
            Toast.makeText(contextObj, "Không tìm thấy đường dẫn tải bản cập nhật", Toast.LENGTH_LONG).show();
            return;
        }
        // Relative paths are resolved against the configured server
        if (url.startsWith("/")) {
            // Plain concatenation: a path such as /files/app.apk is appended directly to the saved
            // server URL string.
            url = app.getPrefs().getServerUrl() + url;
        }
        if (versionName == null) versionName = "mới";

        // A one-element array lets the worker thread and the posted lambdas read a dialog
        // reference that is assigned after creation, since captured locals must be effectively
        // final. It stays null when no dialog could be shown.
        final ProgressDialog[] progressDialogRef = { null };
        if (activity != null && !activity.isFinishing()) {
            try {
                ProgressDialog pd = new ProgressDialog(activity);
                pd.setTitle("Đang tải bản cập nhật v" + versionName);
                pd.setMessage("Vui lòng đợi trong giây lát...");
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setMax(100);
                pd.setProgress(0);
                // Not cancelable, so the dialog stays up until the worker dismisses it on success
                // or failure.
                pd.setCancelable(false);
                pd.show();
                progressDialogRef[0] = pd;
            } catch (Throwable ignored) {}
        }

        final String finalUrl = url;
        new Thread(() -> {
            try {
                URL urlObj = new URL(finalUrl);
                HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
                conn.setRequestProperty("User-Agent", "SytaRex-POS/1.0 (Android)");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                conn.connect();

                int responseCode = conn.getResponseCode();
                // HttpURLConnection does not follow redirects that switch protocol, such as HTTP
                // to HTTPS. This branch takes one remaining 301, 302, 307 or 308 hop by hand,
                // using the Location header.
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == 307 || responseCode == 308) {
                    String newUrl = conn.getHeaderField("Location");
                    if (newUrl != null) {
                        conn.disconnect();
                        urlObj = new URL(newUrl);
                        conn = (HttpURLConnection) urlObj.openConnection();
                        conn.setRequestProperty("User-Agent", "SytaRex-POS/1.0 (Android)");
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(30000);
                        conn.connect();
                        responseCode = conn.getResponseCode();
                    }
                }

                // Any final status other than 200 aborts with the code and message, and the catch
                // shows them in the error Toast.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP " + responseCode + ": " + conn.getResponseMessage());
                }

                // getContentLength returns -1 when the server sends no length. Progress is then
                // never posted and the bar stays at 0.
                final int fileLength = conn.getContentLength();
                // Prefers app-specific external storage and falls back to internal files when it
                // is unavailable. Because the file name is fixed, each download overwrites the
                // previous one.
                File externalDir = contextObj.getExternalFilesDir(null);
                if (externalDir == null) {
                    externalDir = contextObj.getFilesDir();
                }
                File outFile = new File(externalDir, "sytarex-update.apk");

                InputStream is = conn.getInputStream();
                FileOutputStream fos = new FileOutputStream(outFile);

                byte[] buffer = new byte[8192];
                int bytesRead;
                long total = 0;

                while ((bytesRead = is.read(buffer)) != -1) {
                    total += bytesRead;
                    if (fileLength > 0 && progressDialogRef[0] != null) {
                        // Percent of bytes received so far. total is a long, so the multiplication
                        // cannot overflow; for example, 4,096,000 of 8,192,000 bytes gives 50.
                        final int progress = (int) (total * 100 / fileLength);
                        // Posts once per 8 KB chunk. The lambda checks isShowing again because the
                        // dialog may already be closed.
                        mainHandler.post(() -> {
                            try {
                                if (progressDialogRef[0] != null && progressDialogRef[0].isShowing()) {
                                    progressDialogRef[0].setProgress(progress);
                                }
                            } catch (Throwable ignored) {}
                        });
                    }
                    fos.write(buffer, 0, bytesRead);
                }

                fos.flush();
                fos.close();
                is.close();
                conn.disconnect();

                // The signature check runs only after the file is fully written and closed. A
                // mismatch deletes the file and goes through the error path.
                if (!hasSameSigner(contextObj, outFile)) {
                    outFile.delete();
                    throw new Exception("Tệp cập nhật không hợp lệ");
                }

                // Runs on the same Handler after every progress post already queued, so dismissal
                // always follows the last progress update.
                mainHandler.post(() -> {
                    try {
                        if (progressDialogRef[0] != null && progressDialogRef[0].isShowing()) {
                            progressDialogRef[0].dismiss();
                        }
                    } catch (Throwable ignored) {}
                    installApk(contextObj, outFile);
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    try {
                        if (progressDialogRef[0] != null && progressDialogRef[0].isShowing()) {
                            progressDialogRef[0].dismiss();
                        }
                    } catch (Throwable ignored) {}
                    // e.getMessage may be null, in which case the Toast shows the text null.
                    Toast.makeText(contextObj, "Lỗi tải bản cập nhật: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * True only when the downloaded archive parses, names this app's package and carries the same
     * set of signatures as the installed app. Comparing HashSets ignores order, and any exception
     * or empty signature list gives false.
     */
    private static boolean hasSameSigner(Context context, File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0) return false;
            if (!context.getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) return false;
            return new HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Called on the main thread after a verified download. Without install permission on O and
     * later, it opens the unknown-sources settings instead, adding NEW_TASK for a context that is
     * not an Activity, and returns without installing.
     */
    public static void installApk(@androidx.annotation.Nullable Context context, @androidx.annotation.Nullable File file) {
        try {
            if (file == null || !file.exists()) {
                Toast.makeText(context, "File cài đặt không tồn tại!", Toast.LENGTH_LONG).show();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!context.getPackageManager().canRequestPackageInstalls()) {
                    Toast.makeText(context, "Vui lòng cho phép quyền cài đặt ứng dụng từ nguồn này để hoàn tất cập nhật!", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                    return;
                }
            }

            // The file is exposed through the FileProvider authority formed from the package name
            // plus ".provider". A file outside the provider's configured paths throws, and the
            // catch reports it.
            Uri apkUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".provider",
                    file
            );

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI. NEW_TASK is always set, so a
            // context that is not an Activity can also start the installer.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Không thể mở trình cài đặt: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
