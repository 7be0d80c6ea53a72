/*
 * Fetches an image over HTTP off the main thread and hands the result back on it. getPicture
 * starts a new thread per call, which runs load() and posts the outcome to the main Looper, where
 * the view and the listener are touched. load() is shared with NormalLoadPicture2.
 */
package zalronia.venom.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an image over HTTP on a worker thread; on the main thread it shows it in the view and
 * calls startLoad(), or calls loadError() when it could not be loaded.
 */
public class NormalLoadPicture {

    public interface LoadPictureListener {
        void startLoad();

        void loadError();
    }

    public void getPicture(final String url, final ImageView imageView, final LoadPictureListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                // Calls are neither pooled nor cancelled, so a reused view ends with whichever
                // load finishes last.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null) {
                            listener.loadError();
                        } else {
                            imageView.setImageBitmap(bitmap);
                            listener.startLoad();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns null when the image cannot be fetched or decoded.
     */
    static Bitmap load(String url) {
        // A malformed URL is an IOException too, so it also ends in the catch and returns null.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Only connecting is limited, to 7 s; reading keeps the connection's default timeout.
            conn.setConnectTimeout(7 * 1000);
            InputStream inputStream = conn.getInputStream();
            try {
                // decodeStream gives null for data it cannot decode, which callers see just like a
                // failed fetch.
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
