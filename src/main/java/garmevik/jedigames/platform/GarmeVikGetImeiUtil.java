/*
 * Reads device identifiers through TelephonyManager and catches every exception, so a refused
 * permission returns an empty string instead of throwing to the caller.
 */
package garmevik.jedigames.platform;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * IMEI of each SIM slot and the MEID; "" where the device does not allow reading them.
 */
public class GarmeVikGetImeiUtil {

    public static String getImei1(Context context) {
        try {
            // Index 0 is the first SIM slot; getImei2 asks for slot 1.
            return telephony(context).getImei(0);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImei2(Context context) {
        try {
            return telephony(context).getImei(1);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMeid(Context context) {
        try {
            return telephony(context).getMeid(0);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The service is looked up again on every call and nothing is cached.
     */
    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
