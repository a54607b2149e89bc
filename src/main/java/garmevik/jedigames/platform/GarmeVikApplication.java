/*
 * Gathers device identifiers and details through the utility classes, reads four manifest
 * meta-data values, and maps the system locale to one of three language codes. Each result goes
 * into a static field of GarmeVikSDKBean.
 */
package garmevik.jedigames.platform;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.Log;

import java.util.Locale;

/**
 * Fills GarmeVikSDKBean's static device, manifest and language fields at process start, before any
 * SDK screen reads them.
 */
public class GarmeVikApplication extends Application {
    
    private Locale locale;
    
    @Override
    public void onCreate() {
        super.onCreate();

        GarmeVikSDKBean.mac = GarmeVikUtil.getLocalMacAddress(this);
        GarmeVikSDKBean.uuid = GarmeVikUtil.getUniquePsuedoID();
        GarmeVikSDKBean.ip = GarmeVikUtil.getPhoneIp();
        GarmeVikSDKBean.serial = GarmeVikUtil.getSerialNumber();
        GarmeVikSDKBean.androidID = GarmeVikUtil.getAndroidID(this);
        GarmeVikSDKBean.imei = GarmeVikGetImeiUtil.getImei1(this);
        // The IMEI falls back from the first slot to the second slot and then to the MEID, moving
        // on only when the previous value is null or empty.
        if (GarmeVikSDKBean.imei == null || GarmeVikSDKBean.imei.isEmpty()) {
            GarmeVikSDKBean.imei = GarmeVikGetImeiUtil.getImei2(this);
        }
        if (GarmeVikSDKBean.imei == null || GarmeVikSDKBean.imei.isEmpty()) {
            GarmeVikSDKBean.imei = GarmeVikGetImeiUtil.getMeid(this);
        }
        Log.d("GQ", "imei =" + GarmeVikSDKBean.imei);
        // device_num copies whatever value came out of the fallback, which can still be null or
        // empty.
        GarmeVikSDKBean.device_num = GarmeVikSDKBean.imei;
        GarmeVikSDKBean.device_os = GarmeVikUtil.getSystemModel();
        GarmeVikSDKBean.device_system = GarmeVikUtil.getSystemVersion();
        GarmeVikSDKBean.device_factory = GarmeVikUtil.getDeviceBrand();
        GarmeVikSDKBean.device_screen = GarmeVikUtil.getScreenSize(this);
        GarmeVikSDKBean.net_work = GarmeVikUtil.isWifiOrMobile(this);

        ApplicationInfo appInfo = null;
        try {
            appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // String.valueOf turns a missing meta-data key into the text "null", not a null reference;
        // with no meta-data at all, or no package info, every key is missing.
        Bundle metaData = appInfo == null || appInfo.metaData == null ? Bundle.EMPTY : appInfo.metaData;
        GarmeVikSDKBean.payDebug = String.valueOf(metaData.get("PAY_DEBUG"));
        GarmeVikSDKBean.packageId = String.valueOf(metaData.get("GARMEVIK_PACKAGE_ID"));
        GarmeVikSDKBean.appKey = String.valueOf(metaData.get("GARMEVIK_APPKEY"));
        GarmeVikSDKBean.gameID = String.valueOf(metaData.get("GARMEVIK_GAME_ID"));
        // From API 24 the first entry of the user's locale list is used, and older versions use
        // the default locale.
        if (Build.VERSION.SDK_INT>=24) {
            locale = LocaleList.getDefault().get(0);
        }else{
            locale = Locale.getDefault();
        }
        // Language and country are joined with a dash, e.g. "zh-TW" or "en-US". A locale with no
        // country gives "zh-", which matches nothing below.
        String code = locale.getLanguage() + "-" + locale.getCountry();

        // Only exact matches count: "zh-TW" and "zh-HK" give "zh-ft", "zh-CN" gives "zh-cn", and
        // anything else, such as "zh-SG" or "fr-FR", gives "en".
        if (code.equals("zh-TW") || code.equals("zh-HK")) {
            GarmeVikSDKBean.language = "zh-ft";
        } else if (code.equals("zh-CN")) {
            GarmeVikSDKBean.language = "zh-cn";
        } else {
            GarmeVikSDKBean.language = "en";
        }
        Log.d("XCC", "language =" + code);
        
    }
    
    
}
