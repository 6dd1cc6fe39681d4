package kr.co.sysavan.sspatcher;

import android.content.Context;

/**
 * Values shared with the rest of the game, kept in the "shared_values" preferences.
 */
public class SharedValues {
    public static void put(Context context, String key, String value) {
        context.getSharedPreferences("shared_values", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
