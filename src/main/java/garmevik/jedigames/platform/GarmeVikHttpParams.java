/*
 * Builds the signed, URL-ready request bodies for the platform's server calls. Every public
 * builder follows the same sequence: call getCommonData to reset the shared static map and fill in
 * app and device fields, add the call's own fields, compute an MD5 signature over the map with
 * GarmeVikSDKBean.appKey, store it under "sign", and serialize the map with GarmeVikMap2String.
 * All builders write into one static map, so a map returned by getCommonData is cleared and
 * refilled by the next builder call. Calls that add "token" or "account" from GarmeVikPlatform's
 * mUserInfo need a user to be set first.
 */
package garmevik.jedigames.platform;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GarmeVikHttpParams
{

    /**
     * The only request map, reused by every builder. After a call it holds exactly the fields of
     * the last request built, including its "sign".
     */
    private static Map<String, Object> httpReqData = new HashMap<>();

    /**
     * 首次调用请求的参数
     */
    public static Map<String, Object> getCommonData()
    {
        // Clearing first drops keys left by the previous request, such as "token", "code" or
        // "sign". Without it they would be both signed and sent again. For example, a phoneCode
        // call with type 1 would leave a token behind for the next userLogin.
        if(!httpReqData.isEmpty())
        {
            httpReqData.clear();
        }

        // Unix time in seconds. For example, 1234567 ms divided by 1000 gives "1234". It is stored
        // as a String, unlike the Integer values "api_source" and "type".
        String time = Long.toString(new Date().getTime() / 1000);
        httpReqData.put("language",GarmeVikSDKBean.language);
        httpReqData.put("package_id",GarmeVikSDKBean.packageId);
        httpReqData.put("game_id",GarmeVikSDKBean.gameID);
        httpReqData.put("time",time);
        httpReqData.put("device_type",GarmeVikSDKBean.device_type);
        httpReqData.put("imei",GarmeVikSDKBean.imei);
        httpReqData.put("device_num",GarmeVikSDKBean.device_num);
        httpReqData.put("device_os",GarmeVikSDKBean.device_os);
        httpReqData.put("device_system",GarmeVikSDKBean.device_system);
        httpReqData.put("sdk_version",GarmeVikSDKBean.sdk_version);
        httpReqData.put("device_factory",GarmeVikSDKBean.device_factory);
        httpReqData.put("device_screen",GarmeVikSDKBean.device_screen);
        httpReqData.put("net_work",GarmeVikSDKBean.net_work);
        httpReqData.put("mac",GarmeVikSDKBean.mac);
        httpReqData.put("api_source",1);
        return httpReqData;
    }

    /**
     * 首次调用接口
     */
    public static String firstUp()
    {
        getCommonData();
        // The signature is computed before "sign" is added, so it covers every other field in the
        // map. The "sign" entry itself is not part of what is hashed.
        String sign = GarmeVikMD5.md5(httpReqData,GarmeVikSDKBean.appKey);
        httpReqData.put("sign", sign);
        return GarmeVikMap2String.mapToString(httpReqData);
    }

    /**
     * 游客注册接口
     */
    public static String guestrRegister()
    {
        getCommonData();
        String sign = GarmeVikMD5.md5(httpReqData,GarmeVikSDKBean.appKey);
        httpReqData.put("sign", sign);
        return GarmeVikMap2String.mapToString(httpReqData);
    }

    /**
     * 验证码发送接口
     * @param auth_type
     * @param email
     * @param accountName
     */
    public static String phoneCode(int auth_type,String email,String accountName)
    {
        getCommonData();
        // Only type 1 sends the current user's token. Other types send just email, type and
        // account.
        if(auth_type == 1)
        {
            httpReqData.put("token",GarmeVikPlatform.getInstance().mUserInfo.getUserToken());
        }
        httpReqData.put("email",email);
        httpReqData.put("type", auth_type);
        httpReqData.put("account",accountName);
        String sign = GarmeVikMD5.md5(httpReqData,GarmeVikSDKBean.appKey);
        httpReqData.put("sign", sign);
        return GarmeVikMap2String.mapToString(httpReqData);
    }

    /**
     * 找回密码接口
     * @param accountName
     * @param password
     * @param code
     */
    public static String foundPassword(String accountName,String password,String code)
    {
        getCommonData();
        httpReqData.put("account",accountName);
        httpReqData.put("password",password);
        httpReqData.put("code", code);
        // The recovery request always carries auth_type 2, whatever verification the caller used.
        httpReqData.put("auth_type",2);
        String sign = GarmeVikMD5.md5(httpReqData,GarmeVikSDKBean.appKey);
        httpReqData.put("sign", sign);
        return GarmeVikMap2String.mapToString(httpReqData);
    }

    /**
     * 实名认证接口
     * @param accountName
     * @param realName
     * @param id_card
     */
    public static String realIdCard(String accountName,String realName,String id_card)
    {
        getCommonData();
        httpReqData.put("account",accountName);
        httpReqData.put("card",id_card);
        httpReqData.put("name",realName);
        // The token comes from the platform's current user, not from a parameter, so mUserInfo
        // must be populated before this call.
        httpReqData.put("token", GarmeVikPlatform.getInstance().mUserInfo.getUserToken());
        String sign = GarmeVikMD5.md5(httpReqData,GarmeVikSDKBean.appKey);
        httpReqData.put("sign", sign);
        return GarmeVikMap2String.mapToString(httpReqData);
    }

    /**
     * 账号注册接口
     * @param accountName
     * @param password
     * @param email
     */
    public static String registerAccount(String accountName,String password,String email)
    {
        getCommonData();
        httpReqData.put("account",accountName);
        httpReqData.put("password",password);
        httpReqData.put("email", email);
        String sign = GarmeVikMD5.md5(httpReqData,GarmeVikSDKBean.appKey);
        httpReqData.put("sign", sign);
        return GarmeVikMap2String.mapToString(httpReqData);
    }

    /**
     * 登录接口
     * @param accountName
     * @param password
     */
    public static String userLogin(String accountName,String password)
    {
        getCommonData();
        httpReqData.put("account",accountName);
        httpReqData.put("password",password);
        String sign = GarmeVikMD5.md5(httpReqData,GarmeVikSDKBean.appKey);
        httpReqData.put("sign", sign);
        return GarmeVikMap2String.mapToString(httpReqData);
    }

    /**
     * 绑定邮箱
     * @param code
     * @param email
     */
    public static String bindPhone(String code,String email)
    {
        getCommonData();
        // Account and token are taken from the logged-in user. Only the email and code come from
        // the caller.
        httpReqData.put("account",GarmeVikPlatform.getInstance().mUserInfo.getUserAccount());
        httpReqData.put("token",GarmeVikPlatform.getInstance().mUserInfo.getUserToken());
        httpReqData.put("email",email);
        httpReqData.put("code",code);
        String sign = GarmeVikMD5.md5(httpReqData,GarmeVikSDKBean.appKey);
        httpReqData.put("sign", sign);
        return GarmeVikMap2String.mapToString(httpReqData);
    }

    /**
     * 创建订单
     * @param info
     */
    public static String createOrder(HuChipayInfo info)
    {
        getCommonData();
        httpReqData.put("account",GarmeVikPlatform.getInstance().mUserInfo.getUserAccount());
        httpReqData.put("token",GarmeVikPlatform.getInstance().mUserInfo.getUserToken());
        httpReqData.put("user_id",info.user_id);
        httpReqData.put("goods_id",info.goods_id);
        // Names are lowercased with the default locale before signing, so the server receives and
        // verifies the lowercase form. A null goods_name, server_name or role_name throws
        // NullPointerException here.
        httpReqData.put("goods_name",info.goods_name.toLowerCase());
        httpReqData.put("amount",info.amount);
        httpReqData.put("game_trade_no",info.game_trade_no);
        httpReqData.put("server_id",info.server_id);
        httpReqData.put("server_name",info.server_name.toLowerCase());
        httpReqData.put("role_id",info.role_id);
        httpReqData.put("role_name",info.role_name.toLowerCase());
        httpReqData.put("role_level",info.role_level);
        String sign = GarmeVikMD5.md5(httpReqData,GarmeVikSDKBean.appKey);
        httpReqData.put("sign", sign);
        return GarmeVikMap2String.mapToString(httpReqData);
    }

    /**
     * 第三方登陆接口
     * @param user_id
     * @param token
     */
    public static String thirdPartyLogin(String user_id,String token)
    {
        getCommonData();
        httpReqData.put("user_id", user_id);
        httpReqData.put("token", token);
        String sign = GarmeVikMD5.md5(httpReqData,GarmeVikSDKBean.appKey);
        httpReqData.put("sign", sign);
        return GarmeVikMap2String.mapToString(httpReqData);

    }

    /**
     * google支付后callback后跟服务器交互确认支付
     */
    public static String googleCallback(String trade_no,int code,String purchase_data,String data_signature)
    {
        getCommonData();
        httpReqData.put("trade_no", trade_no);
        // The code is stored as an Integer, and its text form is whatever the signer and
        // serializer make of it.
        httpReqData.put("code", code);
        httpReqData.put("purchase_data", purchase_data);
        httpReqData.put("data_signature", data_signature);
        String sign = GarmeVikMD5.md5(httpReqData,GarmeVikSDKBean.appKey);
        httpReqData.put("sign", sign);

        return GarmeVikMap2String.mapToString(httpReqData);
    }

    /**
     * Encodes the UTF-8 bytes of str as Base64 on a single line (NO_WRAP). It returns "" for null
     * input and also if the encoding throws.
     */
    public static String getBase64(String str)
    {
        String result = "";
        if (str != null) {
            try {
                result = new String(Base64.encode(str.getBytes("utf-8"), Base64.NO_WRAP),"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
