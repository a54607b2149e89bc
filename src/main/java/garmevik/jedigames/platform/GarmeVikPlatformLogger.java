/*
 * Writes debug lines under one tag, gated by a static flag that starts off.
 */
package garmevik.jedigames.platform;

import android.util.Log;

/**
 * SDK log, written only while debug is on (GarmeVikPlatform.setDebug).
 */
public class GarmeVikPlatformLogger {
    private static final String TAG = "GarmeVikSDK";
    private static boolean sDebug = false;

    public static void setDebug(boolean isDebug) {
        sDebug = isDebug;
    }

    public static void doLogger(String msg) {
        if (sDebug) {
            // String.valueOf makes a null message print as "null" instead of throwing.
            Log.d(TAG, String.valueOf(msg));
        }
    }
}
