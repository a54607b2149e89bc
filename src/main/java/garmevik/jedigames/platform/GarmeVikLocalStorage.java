/*
 * Thin wrapper over an Activity's private SharedPreferences for storing strings and booleans.
 * Activity.getPreferences keys the file by the activity class, so values are only visible when
 * read through the same activity class that wrote them.
 */
package garmevik.jedigames.platform;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class GarmeVikLocalStorage
{

    public void setString(Activity activity,String key,String value) {
        SharedPreferences setPreferences;
        setPreferences = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setPreferences.edit();
        editor.putString(key,value);
        // commit writes synchronously, so the value is on disk when this returns. Its success
        // result is ignored.
        editor.commit();
    }

    public String getString(Activity activity,String key) {
        SharedPreferences setPreferences;
        setPreferences = activity.getPreferences(Context.MODE_PRIVATE);
        // Returns null when the key was never stored.
        return  setPreferences.getString(key, null);
    }

    public void setBoolean(Activity activity, String key, boolean value) {
        SharedPreferences setPreferences;
        setPreferences = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBoolean(Activity activity, String key) {
        SharedPreferences setPreferences;
        setPreferences = activity.getPreferences(Context.MODE_PRIVATE);
        // Returns false when the key is missing, so a missing key cannot be told apart from a
        // stored false.
        return setPreferences.getBoolean(key, false);
    }
}
