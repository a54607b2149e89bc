/*
 * Wraps one private SharedPreferences file with untyped get and set calls, plus a trade list
 * stored as JSON array text under the key "trade". Every write uses commit, so each call blocks
 * until the file is written.
 */
package garmevik.jedigames.platform;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The SDK's own preferences file. Values are stored and read as Long or String, by the type of
 * the value or of the default.
 */
public class GarmeVikSharedPreferencesUtils {
    private static final String FILE_NAME = "garmevik_sdk_data";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setParam(Context context, String key, Object object) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            // Every value that is not a Long, including Integer, Boolean and null, is stored as
            // its String.valueOf text, so reading it back needs a String default.
            editor.putString(key, String.valueOf(object));
        }
        editor.commit();
    }

    public static Object getParam(Context context, String key, Object defaultObject) {
        SharedPreferences sp = prefs(context);
        if (defaultObject instanceof Long) {
            // The type of the default picks the getter. A default that is neither Long nor String
            // fails the cast below, and reading a String value with a Long default throws
            // ClassCastException.
            return sp.getLong(key, (Long) defaultObject);
        }
        return sp.getString(key, (String) defaultObject);
    }

    public static void clear(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }

    /**
     * Removes the trade from the stored "trade" array, and the key once the array is empty.
     */
    public static void delTradeNo(Context context, String tradeNo) {
        String tradeInf = (String) getParam(context, "trade", "");
        // With nothing stored there is nothing to remove.
        if (tradeInf.isEmpty()) {
            return;
        }
        try {
            JSONArray trades = new JSONArray(tradeInf);
            JSONArray rest = new JSONArray();
            for (int i = 0; i < trades.length(); i++) {
                // Every entry with that tradeNo is removed, not only the first. An entry that is
                // not an object throws JSONException, which leaves the stored array unchanged.
                if (!trades.getJSONObject(i).optString("tradeNo").equals(tradeNo)) {
                    rest.put(trades.getJSONObject(i));
                }
            }
            // Example: trades x and y minus y stores [x]; removing the only trade deletes the key
            // instead of storing an empty array.
            if (rest.length() == 0) {
                clear(context, "trade");
            } else {
                setParam(context, "trade", rest.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
