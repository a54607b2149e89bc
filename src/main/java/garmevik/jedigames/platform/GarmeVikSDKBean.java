/*
 * Plain static fields with no synchronization. Every field except device_type and sdk_version
 * stays null until something assigns it, so code that reads them must run after they are filled.
 */
package garmevik.jedigames.platform;

/**
 * Device, manifest and language values that GarmeVikApplication fills at process start and that
 * every signed request carries.
 */
public class GarmeVikSDKBean {
    public static String mac;
    public static String uuid;
    public static String ip;
    public static String serial;
    public static String androidID;
    public static String imei;
    public static String device_num;
    public static String device_os;
    public static String device_system;
    public static String device_factory;
    public static String device_screen;
    public static String net_work;
    /**
     * payDebug is held as a string, not as a boolean.
     */
    public static String payDebug;
    public static String packageId;
    public static String appKey;
    public static String gameID;
    public static String language;
    // 设备类型：android
    public static String device_type = "android";
    public static String sdk_version = "1.0.0";
}
