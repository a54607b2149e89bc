/*
 * Stand-in for the big-data report service (GarmeVikDataHelper). No endpoint for it is named, so
 * it only logs what it is given.
 */
package garmevik.jedigames.platform;

import android.app.Activity;
import android.util.Log;

public class GarmeVikDataHelper {
    private static final String TAG = "GarmeVikDataHelper";
    private static GarmeVikDataHelper sInstance;

    public static GarmeVikDataHelper getsInstance() {
        if (sInstance == null) {
            sInstance = new GarmeVikDataHelper();
        }
        return sInstance;
    }

    public void init(Activity activity, String appId, String channel) {
        Log.i(TAG, "init appId=" + appId + " channel=" + channel);
    }

    public void PlatformLoginSuccess(String userId) {
        Log.i(TAG, "login userId=" + userId);
    }

    public void submitRoleInfo(String userId, String serverId, String roleId, int level, String vip, String roleName) {
        Log.i(TAG, "role userId=" + userId + " serverId=" + serverId + " roleId=" + roleId + " level=" + level
                + " vip=" + vip + " roleName=" + roleName);
    }
}
