package com.zenradex.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.zenradex.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads avatars, achievement and course icons and course images from the server's images/ paths,
 * keeping every downloaded file in a cache folder. Downloads run on worker threads; listeners are
 * called on the main thread, with null when no image could be had.
 */
public class ImageManager {
    private final String baseUrl;
    private final File cacheDir;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    public ImageManager(Context context, StorageService storage) {
        baseUrl = context.getString(R.string.web_service_url) + "images/";
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    /** Fresh from the server; the cached copy when the server cannot be reached. */
    public void getAvatar(int userId, Listener listener) {
        load("avatar/" + userId, true, false, listener);
    }

    public void getAvatarFromCache(int userId, Listener listener) {
        load("avatar/" + userId, false, true, listener);
    }

    /** The cached avatar first (if there is one), then the fresh one: the listener may be called twice. */
    public void getAvatarFromCacheAndUpdate(final int userId, final Listener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String path = "avatar/" + userId;
                Bitmap cached = readCache(path);
                if (cached != null)
                    deliver(listener, cached);
                Bitmap fresh = download(path);
                if (fresh != null || cached == null)
                    deliver(listener, fresh);
            }
        });
    }

    public void getAchievement(int id, Listener listener) {
        load("achievement/" + id, false, false, listener);
    }

    /** Synchronous; null when the icon is not cached. */
    public Bitmap getAchievementFromCache(int id) {
        return readCache("achievement/" + id);
    }

    public String getAchievementUrl(int id) {
        return baseUrl + "achievement/" + id;
    }

    public void getCourseIcon(int courseId, Listener listener) {
        load("course/" + courseId, false, false, listener);
    }

    public void getCourseWhiteIcon(int courseId, Listener listener) {
        load("course-white/" + courseId, false, false, listener);
    }

    /**
     * Decodes image bytes; with scale, down to fit width x height (aspect kept), otherwise at
     * full size.
     */
    public Bitmap decodeImage(byte[] data, int width, int height, boolean scale) {
        if (!scale || width <= 0 || height <= 0)
            return BitmapFactory.decodeByteArray(data, 0, data.length);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
            sample *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null)
            return null;
        float ratio = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (ratio >= 1f)
            return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }

    /**
     * Downloads one course image into the cache, on the calling thread. Throws when it fails.
     */
    public void cacheFile(int imageId) throws Exception {
        String path = "content/" + imageId;
        writeCache(path, fetch(path));
    }

    /**
     * From the cache unless fresh; from the server when fresh, or when not cached and not
     * cacheOnly; a fresh load falls back to the cache.
     */
    private void load(final String path, final boolean fresh, final boolean cacheOnly, final Listener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = fresh ? null : readCache(path);
                if (bitmap == null && !cacheOnly) {
                    bitmap = download(path);
                    if (bitmap == null && fresh)
                        bitmap = readCache(path);
                }
                deliver(listener, bitmap);
            }
        });
    }

    private void deliver(final Listener listener, final Bitmap bitmap) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(bitmap);
            }
        });
    }

    private Bitmap download(String path) {
        try {
            byte[] data = fetch(path);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null)
                writeCache(path, data);
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    private byte[] fetch(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private File getCacheFile(String path) {
        return new File(cacheDir, path.replace('/', '_'));
    }

    private Bitmap readCache(String path) {
        File file = getCacheFile(path);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    private void writeCache(String path, byte[] data) throws IOException {
        File file = getCacheFile(path);
        File temp = new File(cacheDir, file.getName() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        if (!temp.renameTo(file))
            throw new IOException("Cannot store " + file);
    }

    public interface Listener {
        void onResult(Bitmap result);
    }
}
