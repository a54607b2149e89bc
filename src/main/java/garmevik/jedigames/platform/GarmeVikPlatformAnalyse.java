/*
 * Builds the base name-value list for SDK POST requests from the GarmeVikPlatform singleton's app
 * id, app key and channel, plus a function name given by the caller.
 */
package garmevik.jedigames.platform;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 请求参数数据处理工具类
 */
public class GarmeVikPlatformAnalyse
{
    /**
     * Each call returns a new mutable list, so callers can append fields for their own request.
     * The order is app_id, app_key, channel, func, and GarmeVikPlatform.getInstance() must already
     * hold its values.
     */
    static List<NameValuePair> getBaseParams(String func)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(GarmeVikPlatformConst.URL_POST_FIELDS_KEY_APP_ID, GarmeVikPlatform
            .getInstance().getAppId()));    // appId
        params.add(new BasicNameValuePair(GarmeVikPlatformConst.URL_POST_FIELDS_KEY_APP_KEY, GarmeVikPlatform.getInstance()
            .getAppKey()));    // appKey
        params.add(new BasicNameValuePair(GarmeVikPlatformConst.URL_POST_FIELDS_KEY_CHANNEL, GarmeVikPlatform.getInstance()
            .getChannel()));    // 渠道
        params.add(new BasicNameValuePair(GarmeVikPlatformConst.URL_POST_FIELDS_KEY_FUNC, func));
        
        return params;
    }
    
    /**
     * 设备注册
     * */
    public static void deviceRegist() 
    {
    }
    
    /*
     * 设备激活
     * */
    public static void deviceActivate() 
    {
    }
    
    /**
     * 支付成功
     */
    public static void paySuccess(String cpOrderId, String cpPayFee)
    {
    }
    
    /**
     * 进入游戏
     */
    public static void enterGame(String serverId, String roleId)
    {
    }
    
    
}
