/*
 * String key constants, with a general group followed by a payment group. Several different
 * constants share the same text, so they name the same key.
 */
package garmevik.jedigames.platform;

/**
 * Holds only static final strings, so nothing here is created or changed at run time.
 */
public class GarmeVikConst {
    public static final String TIMESTAMP = "time";
    public static final String SIGN = "sign";
    public static final String ACCOUNT = "account";
    public static final String TOKEN = "token";
    public static final String EMAIL = "email";
    /**
     * Its text is "game_id", not the manifest key GARMEVIK_GAME_ID that GarmeVikApplication reads.
     */
    public static final String META_DATA_GAMEID = "game_id";
    /**
     * Its text is "package_id", while GarmeVikApplication reads GARMEVIK_PACKAGE_ID from the
     * manifest.
     */
    public static final String META_PACKAGE_ID = "package_id";
    public static final String CODE = "code";
    public static final String IMEI = "imei";
    public static final String LANGUAGE = "language";
    public static final String DEVICE_SYSTEM = "device_system";
    public static final String DEVICE_OS = "device_os";
    public static final String DEVICE_NUM = "device_num";
    public static final String DEVICE_TYPE = "device_type";
    public static final String DEVICE_SCREEN = "device_screen";
    public static final String NET_WORK = "net_work";
    public static final String CLICK_TIME = "click_time";
    public static final String DEVICE_FACTORY = "device_factory";
    public static final String API_SOURCE = "api_source";
    public static final String CARD = "card";
    public static final String MAC = "mac";
    /**
     * Has the same text "email" as EMAIL, so either constant names the same key.
     */
    public static final String PHONE_NUM = "email";
    //是否为夜间时间
    public static final String NIGHT_TIME = "night_time";
    public static final String PASSWORD = "password";
    public static final String LOGIN_USER_ID = "user_id";
    public static final String TYPE = "type";

    //======支付相关参数=============
    public static final String PAY_CODE="code";
    /**
     * Has the same text as LOGIN_USER_ID, just as PAY_CODE above has the same text as CODE, so
     * these payment keys overlap the general ones.
     */
    public static final String PAY_USER_ID="user_id";
    public static final String PAY_ROLE_ID="role_id";
    public static final String PAY_ROLE_NAME="role_name";
    public static final String PAY_SERVER_ID="server_id";
    public static final String PAY_SERVER_NAME="server_name";
    public static final String PAY_GOODS_ID="goods_id";
    public static final String PAY_GOODS_NAME="goods_name";
    public static final String PAY_AMOUNT="amount";
    public static final String PAY_PURCHASE_DATA="purchase_data";
    public static final String PAY_DATA_SIGNATURE="data_signature";
    public static final String PAY_TRADE_NO="trade_no";
    public static final String PAY_GAME_TRADE_NO="game_trade_no";
    public static final String PAY_ROLE_LEVEL="role_level";
    public static final String AUTH_TYPE="auth_type";
    public static final String SDK_VERSION="sdk_version";
}
