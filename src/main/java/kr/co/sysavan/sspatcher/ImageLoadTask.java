/*
 * Downloads one URL on the caller's executor, keeps the body of a 200 answer in image, and posts
 * the outcome to the listener on the main thread.
 */
package kr.co.sysavan.sspatcher;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Fetches an image URL on an executor and reports on the main thread.
 */
public class ImageLoadTask {
    /**
     * statusCode is the HTTP status, or 0 when no answer came. success is true when the whole body
     * was read; extra tells whether that body was empty.
     */
    public interface ImageLoadListener {
        void onComplete(int statusCode, Boolean success, Boolean extra);
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String url;
    private ImageLoadListener listener = null;
    /**
     * Volatile because it is written on the executor's thread and read from getImage and the main
     * thread.
     */
    private volatile byte[] image = null;

    public ImageLoadTask(String url) {
        this.url = url;
    }

    public void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    public byte[] getImage() {
        return image;
    }

    public void execute(Executor executor, Long... params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays 0 when opening the connection or asking for the status throws.
                int statusCode = 0;
                boolean success = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        statusCode = connection.getResponseCode();
                        // Only a 200 reads the body; any other status leaves success false and
                        // image as it was.
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            image = FileUtil.readAll(connection.getInputStream());
                            success = true;
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    // Any IOException, including one while reading the body, ends here with
                    // success false; the listener is still called.
                    Logger.debug("ImageLoadTask", url, e);
                }
                final int status = statusCode;
                final boolean ok = success;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // The listener is read when this runs, not when execute was called.
                            // Examples: 200 with an empty body gives (200, true, true); 404 gives
                            // (404, false, false); no connection gives (0, false, false).
                            listener.onComplete(status, ok, ok && image.length == 0);
                        }
                    }
                });
            }
        });
    }
}
