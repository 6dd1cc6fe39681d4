package kr.co.sysavan.sspatcher;

import android.util.Log;

/**
 * Event logs, as JSON text. There is no log server: they go to the Android log under this tag.
 */
public class EventLogger {
    public static final String TAG = "EventLogger";

    private static final EventLogger instance = new EventLogger();

    public static EventLogger getInstance() {
        return instance;
    }

    /**
     * Milliseconds since the epoch.
     */
    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    public void sendLog(String json) {
        Log.i(TAG, json);
    }
}
