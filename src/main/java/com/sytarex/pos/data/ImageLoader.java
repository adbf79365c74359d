/*
 * Loads menu item pictures into ImageViews through one shared instance. load resolves the address
 * and either serves a cached bitmap at once or shows the placeholder and downloads on a pool
 * thread. download fetches with OkHttp and decodes a scaled-down bitmap, which is cached under the
 * resolved address and posted back to the main thread. The view's tag holds the address it
 * currently wants, so a recycled view receives only the picture for its latest request.
 */
package com.sytarex.pos.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.sytarex.pos.SytaRexApp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Tải ảnh món từ server cho các adapter thực đơn: hiện placeholder trước, tải trên luồng nền,
 * giữ ảnh đã tải trong LruCache bộ nhớ. ImageView được gắn tag là URL đang chờ, nên khi view đã
 * được tái sử dụng cho món khác thì ảnh cũ không bị gán nhầm.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static final int MAX_DIMENSION = 512; // thumbnail món, không cần ảnh gốc
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built loader to
     * other threads.
     */
    private static volatile ImageLoader instance;

    private final LruCache<String, Bitmap> cache;
    /**
     * At most three downloads run at once; the daemon threads do not keep the process alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "ImageLoader");
        t.setDaemon(true);
        return t;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    private ImageLoader() {
        // 1/16 bộ nhớ heap, tính theo KB
        int cacheKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 16);
        // The limit never goes below 1024 KB. For example, a 256 MB heap gives 262144 / 16 = 16384
        // KB.
        cache = new LruCache<String, Bitmap>(Math.max(cacheKb, 1024)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes are counted in KB to match the limit, with a minimum of 1 so even tiny
                // bitmaps count.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) instance = new ImageLoader();
            }
        }
        return instance;
    }

    public void load(String url, ImageView imageView, int placeholderRes) {
        if (imageView == null) return;
        final String fullUrl = resolve(url);
        // The tag is set before every exit, null included, so a download still running for this
        // view's earlier address no longer matches and is dropped.
        imageView.setTag(fullUrl);
        if (fullUrl == null) {
            setPlaceholder(imageView, placeholderRes);
            return;
        }
        // Keyed by the resolved address, so a relative path and its full form share one entry.
        Bitmap cached = cache.get(fullUrl);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        setPlaceholder(imageView, placeholderRes);
        executor.execute(() -> {
            Bitmap bitmap = download(fullUrl);
            // A failed download leaves the placeholder and caches nothing, so the next load tries
            // again.
            if (bitmap == null) return;
            // The bitmap is cached even if the view has moved on, so the next bind of that item
            // hits the cache.
            cache.put(fullUrl, bitmap);
            mainHandler.post(() -> {
                // View có thể đã được bind cho món khác trong lúc tải
                if (fullUrl.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
            });
        });
    }

    private static void setPlaceholder(ImageView imageView, int placeholderRes) {
        // A placeholder of 0 clears the drawable, so a recycled view does not keep the previous
        // item's picture.
        if (placeholderRes != 0) imageView.setImageResource(placeholderRes);
        else imageView.setImageDrawable(null);
    }

    /** Đường dẫn tương đối ("/uploads/...") được ghép với địa chỉ server đã lưu. */
    private static String resolve(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        String u = url.trim();
        // Only paths starting with "/" get getServerUrl() prepended; anything else comes back
        // trimmed as is. If the app or prefs are unavailable the result is null and the
        // placeholder stays.
        if (u.startsWith("/")) {
            try {
                SytaRexApp app = SytaRexApp.get();
                if (app != null && app.getPrefs() != null) return app.getPrefs().getServerUrl() + u;
            } catch (Exception ignored) {
            }
            return null;
        }
        return u;
    }

    private Bitmap download(String url) {
        try (Response response = client.newCall(new Request.Builder().url(url).get().build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) return null;
            // The whole body is read into memory because it is decoded twice, once for bounds and
            // once for pixels.
            byte[] bytes = body.bytes();

            // Đọc kích thước trước rồi thu nhỏ để tránh hết bộ nhớ với ảnh lớn
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            int sample = 1;
            // Doubles the sample while halving again would still leave a side of at least 512. A
            // 2000x1500 picture stops at sample 2 because 2000/4 = 500 is under 512, and it
            // decodes at about 1000x750.
            while (bounds.outWidth / (sample * 2) >= MAX_DIMENSION
                    || bounds.outHeight / (sample * 2) >= MAX_DIMENSION) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        } catch (Throwable e) {
            Log.w(TAG, "Load failed " + url + ": " + e.getMessage());
            return null;
        }
    }
}
