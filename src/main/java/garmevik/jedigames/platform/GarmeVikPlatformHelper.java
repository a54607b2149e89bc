/*
 * Static helpers shared by the SDK classes: a loading dialog and toasts, device identifiers,
 * manifest meta-data and the app label, and request parameters and browser links built from the
 * logged-in user. Most device and toast helpers read GarmeVikPlatform.sActivity, so that activity
 * must be set before they run. The parameter builders read the GarmeVikPlatform singleton and its
 * mUserInfo, which must already hold the logged-in user. The meta-data lookups fall back to fixed
 * strings instead of returning null, while getDeviceUUID returns null when a lookup throws.
 */
package garmevik.jedigames.platform;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 工具类
 */
public class GarmeVikPlatformHelper
{
    
    /**
     * 加载进度条
     */
    public static Dialog createLoadingDialog(Context context, String msg)
    {
        // Resource ids are looked up by name at run time through GarmeVikResourcesManager, so the
        // layout, view, animation and style names used below must exist in the app's resources.
        LayoutInflater inflater = LayoutInflater.from(context);
        View v =
            inflater.inflate(GarmeVikResourcesManager.getLayoutId(context, "garmevik_loading"), null);
        LinearLayout layout =
            v.findViewById(GarmeVikResourcesManager.getViewId(context, "jd_loading_dialog"));
        ImageView loadingImage =
            v.findViewById(GarmeVikResourcesManager.getViewId(context, "jd_loading_img"));
        Animation loadingAnimation =
            AnimationUtils.loadAnimation(context, GarmeVikResourcesManager.getAnimId(context, "garmevik_loading_animation"));
        loadingImage.startAnimation(loadingAnimation);
        ((TextView)v.findViewById(GarmeVikResourcesManager.getViewId(context, "jd_loading_text"))).setText(msg);
        Dialog loadingDialog =
            new Dialog(context, GarmeVikResourcesManager.getStyleId(context, "jd_loading_dialog"));
        // Being non-cancelable, the dialog is not closed by the back key or an outside touch, so
        // the caller must dismiss it.
        loadingDialog.setCancelable(false);
        // The dialog's content is the inner jd_loading_dialog layout, not the inflated root v.
        loadingDialog.setContentView(layout);
        return loadingDialog;
    }
    
    /**
     * 此方法用于显示弹框
     */
    public static void showToast(final Context context, final String msg)
    {
    	// Posted through GarmeVikPlatform.sActivity, so the Toast is created on the UI thread even
    	// when called from a worker thread. sActivity must already be set.
    	GarmeVikPlatform.sActivity.runOnUiThread(new Runnable()
    	{
			
			@Override
			public void run() {
            	// The toast uses the context passed by the caller, which the Runnable captures as
            	// a final; sActivity only supplies the UI thread.
            	Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				
			}
		});
    }
    
    /**
     * 获取设备ID
     */
    public static String getDeviceId()
    {
        // Returns the hashed UUID string, or null when getDeviceUUID fails.
        return getDeviceUUID();
    }

    /**
     * 获取Imei
     */
    public static String getImei()
    {
        TelephonyManager tm = (TelephonyManager) GarmeVikPlatform.sActivity.getBaseContext().
                getSystemService(Context.TELEPHONY_SERVICE);
        
        // Nothing here catches a failure such as a missing READ_PHONE_STATE permission, so the
        // exception reaches the caller.
        return tm.getDeviceId();
    } 

    /**
     * 获取Mac
     */
    public static String getMac()
    {
        WifiManager wifiManager = (WifiManager) GarmeVikPlatform.sActivity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The address is returned as the Wi-Fi service reports it, with no fallback value.
        String macAddress = wifiInfo.getMacAddress();
        return macAddress;
    } 

    /**
     * 获取设备UUID
     * 由IMEI、SIM卡序列号和ANDROID_ID生成
     */
    public static String getDeviceUUID()
    {
    	// Each part starts empty, and the "" + prefixes below turn a null result into the text
    	// "null", so hashCode never runs on null.
    	String szImei = "";
    	String szAndroidID = "";
    	String szSIMID = "";
        try
        {    
	    	TelephonyManager tm = (TelephonyManager) GarmeVikPlatform.sActivity.getBaseContext().
	                         getSystemService(Context.TELEPHONY_SERVICE);
	        
	        // 获取手机的IMEI 用android.permission.READ_PHONE_STATE权限 
	        szImei ="" + tm.getDeviceId();
	        
	        //获取sim卡序列号
	        szSIMID = "" + tm.getSimSerialNumber();
	        
        	// The UUID's high 64 bits are the ANDROID_ID hash (the int is sign-extended). Its low
        	// half packs the IMEI hash into the upper 32 bits and the SIM hash into the lower 32.
        	// The 0xffffffffL mask blocks sign extension: an unmasked SIM hash of -1 would become
        	// all ones and overwrite the IMEI bits, while the masked value is 0x00000000FFFFFFFF.
        	// The same inputs always give the same string.
        	szAndroidID = "" + Settings.Secure.getString(GarmeVikPlatform.sActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

			// UUID: 通用唯一识别码
			UUID deviceUuid = new UUID(szAndroidID.hashCode(),
					((long)szImei.hashCode() << 32) | (szSIMID.hashCode() & 0xffffffffL));
			String deviceId = deviceUuid.toString();
			
			return deviceId;
        } catch(Exception e)
        {
        	// Any exception from the lookups, such as a SecurityException for a missing
        	// permission, yields null rather than a fallback id.
        	return null;
        }
    }
    
    /**
     * 获取EditText内容
     */
    public static String getEditText(Context context, String resourceName)
    {
    	// getViewTypeId resolves the view by resource name, and the cast expects that view to be
    	// an EditText. The text is returned untrimmed.
    	EditText input = (EditText)GarmeVikResourcesManager.getViewTypeId(context, resourceName);

		return input.getText().toString();
    }
    
    /**
     * 获取项目内的定义数据
     */
    public static String getMetaData(Context context, String metaDataKey)
    {
    	PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo;
		try
		{
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data, so it is checked before
			// getString. A missing key, a non-string value or an empty string all end as
			// "default".
			String strValue = applicationInfo.metaData == null ? null : applicationInfo.metaData.getString(metaDataKey);

			if (null == strValue || strValue.isEmpty())
			{
				return "default";
			}
			return strValue;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			// An unknown package name also yields "default", so this method never returns null.
			return "default";
		}
    }
    
    /**
     * 获取游戏名称（接入的游戏平台）
     */
    public static String getPlatform(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try
        {
            applicationInfo = packageManager.getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
            String platform = applicationInfo.metaData == null ? null : applicationInfo.metaData.getString("JEDI_PLATFORM");
            if (null == platform || platform.isEmpty())
            {
                // Without a non-empty JEDI_PLATFORM entry the name falls back to "luobo", and the
                // NameNotFoundException path ends at the same value.
                return "luobo";
            }
            
            return platform;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        
        return "luobo";
    }
    
    /**
     * 获取渠道名称
     */
    public static String getChannel(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try
        {
            applicationInfo = packageManager.getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
            // Works like getMetaData(context, "JEDI_CHANNEL"): a missing, empty or unreadable
            // value becomes "default".
            String channel = applicationInfo.metaData == null ? null : applicationInfo.metaData.getString("JEDI_CHANNEL");
            if (null == channel || channel.isEmpty())
            {
                return "default";
            }
            
            return channel;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        
        return "default";
    }
    
    /**
     * 语言
     */
    public static String getLanguage()
    {
    	Locale locale = Locale.getDefault();
    	// Gives only the language code of the default locale, such as "en" or "zh", without the
    	// region.
    	return locale.getLanguage();
    }
    
    /**
     * 获取项目名称
     */
    public static String getApplicationName(Context context) 
    {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try 
        {
            packageManager = context.getApplicationContext().getPackageManager();
            // Flag 0 requests no extra package data, since only the label is read.
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            applicationInfo = null;
        }
        String applicationName =
            (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }
    
    /**
     * 获取登录后的参数列表
     */
    static public List<NameValuePair> getLoginedListParams(String func)
    {
        // Unlike getBaseParams in GarmeVikPlatformAnalyse, func comes first here, and the user's
        // account, uid and token follow the app fields. A user must be logged in, with mUserInfo
        // filled, before this is called.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(GarmeVikPlatformConst.URL_POST_FIELDS_KEY_FUNC, func));
        params.add(new BasicNameValuePair(GarmeVikPlatformConst.URL_POST_FIELDS_KEY_APP_ID, GarmeVikPlatform
            .getInstance().getAppId()));
		params.add(new BasicNameValuePair(GarmeVikPlatformConst.URL_POST_FIELDS_KEY_APP_KEY, GarmeVikPlatform
				.getInstance().getAppKey()));
		params.add(new BasicNameValuePair(GarmeVikPlatformConst.URL_POST_FIELDS_KEY_CHANNEL, GarmeVikPlatform
				.getInstance().getChannel()));
		params.add(new BasicNameValuePair(GarmeVikPlatformConst.URL_POST_FIELDS_KEY_ACCOUNT, GarmeVikPlatform
				.getInstance().mUserInfo.getUserAccount()));
		params.add(new BasicNameValuePair(GarmeVikPlatformConst.URL_POST_FIELDS_KEY_UID, GarmeVikPlatform
				.getInstance().mUserInfo.getUserId()));
		params.add(new BasicNameValuePair(GarmeVikPlatformConst.URL_POST_FIELDS_KEY_TOKEN, GarmeVikPlatform
				.getInstance().mUserInfo.getUserToken()));
        
        return params;
    }

    /**
     * 检测游戏是否已经退至后台
     * @param context
     * @return
     */
    public static boolean isApplicationBroughtToBackground(final Context context)
    {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is requested. If that task's top activity belongs to another package,
        // the game counts as backgrounded, and an empty list counts as foreground.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty())
        {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName()))
            {
                return true;
            }
        }
        return false;
    }

    static public void referToUrl(Activity activity, String url)
	{
		Intent intent = new Intent();
    	intent.setAction("android.intent.action.VIEW");
    	// The query from getParseParams is appended directly, so the link holds a single query
    	// only when url has no '?' of its own. The VIEW intent then hands the link to whatever app
    	// handles its scheme.
    	Uri content_url = Uri.parse(url + getParseParams());
    	intent.setData(content_url);
		activity.startActivity(intent);
	}

	private static String getParseParams()
	{
		// Values are URL-encoded, so an '&', '=' or space in them stays part of the value. A null
		// field is written as "null".
		return String.format("?account=%s&app_id=%s&app_key=%s&uid=%s&token=%s",
				Uri.encode(GarmeVikPlatform.getInstance().mUserInfo.getUserAccount()),
				Uri.encode(GarmeVikPlatform.getInstance().getAppId()),
				Uri.encode(GarmeVikPlatform.getInstance().getAppKey()),
				Uri.encode(GarmeVikPlatform.getInstance().mUserInfo.getUserId()),
				Uri.encode(GarmeVikPlatform.getInstance().mUserInfo.getUserToken()));
	}
}
