/*
 * Fetches an image like NormalLoadPicture, through its load() on a new thread per call, but passes
 * the Bitmap to the listener instead of setting a view.
 */
package zalronia.venom.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads an image over HTTP on a worker thread and hands it to loadFinish() on the main thread;
 * nothing is called when it could not be loaded.
 */
public class NormalLoadPicture2 {

    public interface LoadPictureListener {
        void loadFinish(Bitmap bitmap);
    }

    public void getPicture(final String url, final LoadPictureListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = NormalLoadPicture.load(url);
                // Checked on the worker thread: on failure nothing is posted, so callers cannot
                // tell a failure from a load still running.
                if (bitmap != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.loadFinish(bitmap);
                        }
                    });
                }
            }
        }).start();
    }
}
