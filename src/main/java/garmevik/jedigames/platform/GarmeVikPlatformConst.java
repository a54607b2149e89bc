package garmevik.jedigames.platform;

public class GarmeVikPlatformConst
{
    /**
     * Not final, so setUrlPrefix can rewrite it at run time. It is a full literal and does not use
     * URL_HOST, so changing URL_HOST leaves it as it is.
     */
    static public String URL_LOGIN = "https://sdk-server.example/api/user/login"; // 登录

    /**
     * URL_HOST and the final endpoints built from it are compile-time constants. Other classes
     * that use them hold inlined copies, so changing the host means recompiling those classes too.
     */
    static public final String URL_HOST = "https://sdk-server.example";
    static public final String URL_REGISER_ACCOUNT = URL_HOST + "/api/user/register_account"; // 注册
    static public final String URL_GUEST_REGISTER = URL_HOST + "/api/user/register_guest"; // 游客注册
    static public final String URL_FOUND_PASSWORD = URL_HOST + "/api/user/found"; // 找回密码
    static public final String URL_FACE_BOOK_LOGIN = URL_HOST + "/api/user/login_fb"; // FaceBook登录
    static public final String URL_GOOGLE_LOGIN = URL_HOST + "/api/user/login_google"; // GOOGLE 登录
    static public final String URL_FIRST_NOTICE = URL_HOST + "/api/user/first_notice"; // 首次登录通知
    static public final String URL_FIRST_UP = URL_HOST + "/api/user/first_up"; // 角色首次进入游戏调用该接口
    static public String URL_CREATE_ORDER = URL_HOST + "/api/pay/create"; // 创建订单
    static public final String URL_BIND_PHONE = URL_HOST + "/api/user/bind_email"; // 游客绑定邮箱
    static public final String URL_PHONE_CODE = URL_HOST + "/api/user/email_code"; // 游客绑定时要发送验证码到邮箱
    static public final String URL_ID_CARD = URL_HOST + "/api/user/idcard"; // 身份证
    static public final String URL_GOOGLE_CALLBACK = URL_HOST + "/api/pay/callback_google"; // GOOGLE 付费成功回调

    /**
     * Ends with an underscore, so this is only a prefix and a suffix must be appended before use.
     */
    static public String URL_AGREEMENT = URL_HOST + "/protocol_";    // 协议
    
    static public String URL_WEB_NEWS = "http://platform.example/platform/v1/app_news.php";    // 官网信息
    
    /**
     * POST field names, which the server matches exactly. They are not final, so reassigning one
     * renames that field in every request built afterwards.
     */
    static public String URL_POST_FIELDS_KEY_APP_ID = "app_id";  // appid码
    static public String URL_POST_FIELDS_KEY_APP_KEY = "app_key";  // app_key
    static public String URL_POST_FIELDS_KEY_ACCOUNT = "account";  // 用户名
    static public String URL_POST_FIELDS_KEY_PWD = "pwd";  // 密码
    static public String URL_POST_FIELDS_KEY_CHANNEL = "channel";  // 渠道
    static public String URL_POST_FIELDS_KEY_IS_GUEST = "is_guest";  // 是否游客
    static public String URL_POST_FIELDS_KEY_COUNT = "count";  // 数量
    static public String URL_POST_FIELDS_KEY_EMAIL = "email";  // 绑定邮箱
    static public String URL_POST_FIELDS_KEY_EVENT = "event";  // 请求事件
    static public String URL_POST_FIELDS_KEY_REAL_NAME = "real_name";  // 真实姓名
    static public String URL_POST_FIELDS_KEY_ID_CARD = "idcard";  // 身份证  
    static public String URL_POST_FIELDS_KEY_PHONE = "phone";  // 绑定手机
    static public String URL_POST_FIELDS_KEY_PWD_NEW = "pwdnew";  // 新密码
    static public String URL_POST_FIELDS_KEY_CODE = "code";    // 验证码
    static public String URL_POST_FIELDS_KEY_UID = "uid";    // uid
    static public String URL_POST_FIELDS_KEY_TOKEN = "token";    // token

    static public String URL_POST_FIELDS_KEY_MIN_NID = "min_nid";  // 最小新闻ID
    
    // 统计
    static public String URL_POST_FIELDS_KEY_FUNC = "func";  // 功能标识
    
    static public String URL_POST_FIELDS_KEY_DEVICE_ID = "device_id";  // 设备id
    static public String URL_POST_FIELDS_KEY_DEVICE_TYPE = "device_type";  // 设备类型

    // 登录以后发送的数据
    static public String URL_POST_FIELDS_KEY_CP_ORDER_ID = "cp_order_id";  // 商户自定义订单号
    static public String URL_POST_FIELDS_KEY_CP_PAY_FEE = "cp_pay_fee";  // 实际交易金额
    static public String URL_POST_FIELDS_KEY_SERVER_ID = "server_id";  // 服务器id
    static public String URL_POST_FIELDS_KEY_ROLE_ID = "role_id";  // 角色id

    static public String URL_POST_FIELDS_KEY_CP_PRODUCT_NAME = "cp_product_name";  // 支付的产品名称
    static public String URL_POST_FIELDS_KEY_CP_PRODUCT_DESC = "cp_product_desc";  // 支付的产品描述
    
    static public String URL_POST_FIELDS_KEY_CONTENT = "content";  // 内容
    
    /**
     * Rewrites only URL_LOGIN, putting urlPrefix in place of its base URL_HOST + "/api/"; every
     * other URL keeps its value. replaceAll reads the first argument as a regex, so its dots
     * match any character. urlPrefix is read as a replacement string, so a '$' or '\' in it is
     * treated specially.
     */
    public static void setUrlPrefix(String urlPrefix)
    {
    	URL_LOGIN = URL_LOGIN.replaceAll(URL_HOST + "/api/", urlPrefix);
    }
}
