/*
 * Keeps the login screen's remembered accounts in static fields that are mirrored to
 * GarmeVikLocalStorage. readLocalUser loads the fields. writeLocalUser and delLocalUser rebuild
 * the list in memory and then rewrite all four keys. The list never holds the same account twice,
 * because every write passes the old entries through others, which drops any entry with that
 * account.
 */
package garmevik.jedigames.platform;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saved accounts ({"account","pwd"} each), the last account and password, and the auto-login
 * flag, kept through GarmeVikLocalStorage on the activity that is given.
 */
public class GarmeVikLocalUser {
    private static final String KEY_USERS = "garmevik_local_users";
    private static final String KEY_LAST_ACCOUNT = "garmevik_last_account";
    private static final String KEY_LAST_PWD = "garmevik_last_pwd";
    private static final String KEY_AUTO_LOGIN = "garmevik_auto_login";

    /**
     * Starts empty so that others can run before readLocalUser; loading and every write replace it
     * with a new array.
     */
    static JSONArray sLocalUsers = new JSONArray();
    static String sLastLoginAccount;
    static String sLastLoginPwd;
    static boolean sAutoLogin;

    /**
     * Loads the saved values; true when there is a last account.
     */
    public static boolean readLocalUser(Activity activity) {
        GarmeVikLocalStorage storage = new GarmeVikLocalStorage();
        // Reset before parsing, so missing or unreadable stored text leaves an empty list and not
        // the previous one.
        sLocalUsers = new JSONArray();
        String users = storage.getString(activity, KEY_USERS);
        if (users != null) {
            try {
                sLocalUsers = new JSONArray(users);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sLastLoginAccount = storage.getString(activity, KEY_LAST_ACCOUNT);
        sLastLoginPwd = storage.getString(activity, KEY_LAST_PWD);
        sAutoLogin = storage.getBoolean(activity, KEY_AUTO_LOGIN);
        // Only the account decides the result, not the password or the auto-login flag.
        return sLastLoginAccount != null;
    }

    /**
     * Saves the account first in the list, as the last account, and turns auto-login on.
     */
    public static void writeLocalUser(Activity activity, String account, String pwd) {
        JSONArray users = new JSONArray();
        try {
            // Example: with saved [a, b, c], writing b gives [b, a, c], because the new entry goes
            // first and others appends the rest without the old b.
            users.put(new JSONObject().put("account", account).put("pwd", pwd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sLocalUsers = others(users, account);
        sLastLoginAccount = account;
        sLastLoginPwd = pwd;
        sAutoLogin = true;
        save(activity);
    }

    /**
     * Removes the account; when it was the last one, the last account and auto-login are cleared.
     */
    public static void delLocalUser(Activity activity, String account) {
        sLocalUsers = others(new JSONArray(), account);
        // Deleting any other account leaves the last-login fields as they are.
        if (account.equals(sLastLoginAccount)) {
            sLastLoginAccount = null;
            sLastLoginPwd = null;
            sAutoLogin = false;
        }
        save(activity);
    }

    /** users, followed by the saved accounts other than that one. */
    private static JSONArray others(JSONArray users, String account) {
        // account must not be null, since equals is called on it; entries that are not JSON
        // objects are dropped from the rebuilt list.
        for (int i = 0; i < sLocalUsers.length(); i++) {
            JSONObject user = sLocalUsers.optJSONObject(i);
            if (user != null && !account.equals(user.optString("account"))) {
                users.put(user);
            }
        }
        return users;
    }

    private static void save(Activity activity) {
        GarmeVikLocalStorage storage = new GarmeVikLocalStorage();
        // All four keys are written every time, so the stored copy always matches the static
        // fields.
        storage.setString(activity, KEY_USERS, sLocalUsers.toString());
        storage.setString(activity, KEY_LAST_ACCOUNT, sLastLoginAccount);
        storage.setString(activity, KEY_LAST_PWD, sLastLoginPwd);
        storage.setBoolean(activity, KEY_AUTO_LOGIN, sAutoLogin);
    }
}
