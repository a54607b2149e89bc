/*
 * Collects device and network facts as strings, plus two clock helpers. Each method queries the
 * platform again on every call. Only the MAC and IP lookups catch errors, and they return an empty
 * string when one occurs.
 */
package garmevik.jedigames.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

/**
 * Device values for GarmeVikSDKBean, and the times of the bind-email screen's hide-for-today.
 */
public class GarmeVikUtil {

    public static String getLocalMacAddress(Context context) {
        try {
            // The Wi-Fi service is taken from the application context, so the service does not
            // keep an activity alive.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifi.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * An id made from the build's fields, the same for every device of one build.
     */
    public static String getUniquePsuedoID() {
        String devIDShort = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        // nameUUIDFromBytes makes an MD5-based UUID, so the same build fields always give the same
        // string; getBytes uses the platform's default charset.
        return UUID.nameUUIDFromBytes(devIDShort.getBytes()).toString();
    }

    /**
     * The first IPv4 address that is not a loopback one, or "".
     */
    public static String getPhoneIp() {
        try {
            // Interfaces and addresses are walked in the order the system lists them, so when
            // several networks are up the result depends on that order; IPv6 addresses are
            // skipped.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getSerialNumber() {
        return Build.SERIAL;
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * "widthxheight" in pixels.
     */
    public static String getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 2340 display gives "1080x2340"; width and height follow the current
        // orientation.
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * "wifi", "mobile", or "none" without a connection.
     */
    public static String isWifiOrMobile(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network at all, or a network that is not yet connected, both count as "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /**
     * Today's 24:00 (the next midnight) in milliseconds.
     */
    public static long getTimesnight() {
        Calendar cal = Calendar.getInstance();
        // Calendar is lenient, so hour 24 rolls over to 00:00 of the next day in local time; at
        // 15:30 the result is the coming midnight.
        cal.set(Calendar.HOUR_OF_DAY, 24);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static long getTimeStamp() {
        // Milliseconds since the epoch, the same unit as getTimesnight, so the two values can be
        // compared directly.
        return System.currentTimeMillis();
    }
}
