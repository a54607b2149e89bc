/*
 * Runs one shared SDK object that a game drives. init stores the activity, requests the manifest's
 * permissions, starts Google Play billing setup and data reporting, and sends a one-time
 * activation report. doLogin opens a login screen whose results come back through loginCallback
 * and then doCpLoginCallback or callback2CP. doPay creates a server order, then either shows a
 * payment chooser or runs the Google path: query inventory, consume any leftover purchase, buy,
 * consume, and post the receipt to the server. Receipts the server does not accept are appended to
 * a stored "trade" JSON array and resent by searchLoseTrade on login and before each payment. init
 * must run first, because most methods use sActivity and mHelper without checking them.
 */
package garmevik.jedigames.platform;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GarmeVikPlatform {
    /**
     * Created on the first getInstance call and reused after that. The static flags below are
     * shared whichever instance is in use.
     */
    private static GarmeVikPlatform sInstance;
    /**
     * Passed to launchPurchaseFlow and matched in onActivityResult, so the billing result reaches
     * mHelper and then mPurchaseFinishedListener.
     */
    static final int RC_REQUEST = 10011;
    /**
     * Set by init. While it is still null, doLogin and doPay refuse to start.
     */
    public static Activity sActivity = null;
    public boolean isShowFullWebView;
    boolean isFloatViewVisible;
    GarmeVikOrderInfo mOrderInfo;
    GarmeVikUserInfo mUserInfo;
    boolean mHaveAccount;
    private GarmeVikPayCallback mPayCallback;
    private GarmeVikCallback mLoginCallback;
    private SharedPreferences sharedPreferences;
    private String isActivation;
    /**
     * Filled from the manifest's requested permissions in init. getPermissions filters it into
     * mRuntimePermissions, which is handed to XXPermissions.
     */
    private List<String> mPermissions = new ArrayList<>();
    private List<String> mRuntimePermissions = new ArrayList<>();


    // 以下是google支付相关归类
    private IabHelper mHelper;
    /**
     * Static, so init's body runs at most once per process, even if init is called again with
     * another activity.
     */
    static boolean isInited;
    /**
     * Set true by doCpLoginCallback and false by init and doLogout. doPay returns early while it
     * is false.
     */
    static boolean isLogined;
    static boolean isFirstLogin = true;
    static boolean isBroughtToBackground;

    private String mRoleId = "";
    private String mServerId = "";

    private String mAppId;
    private String mAppKey;

    /**
     * Becomes true only when billing setup reports success. Until then chooseGoogle and googlePay
     * do nothing, so a payment started before setup finishes never reaches Google.
     */
    private boolean iap_is_ok = false;
    /**
     * Goods id of the payment in progress. The inventory listener checks it as the second place to
     * look for an unconsumed purchase.
     */
    private static String currentSku;
    private String prodect_id; // 商品id
    /**
     * Taken from the order response only when can_switch is 1. chooseInnerPay opens it.
     */
    private String switchPayUrl;
    // 储存问题订单
    static String tradeNum;
    /**
     * signature, purchaseState and originalJson hold the last purchase consumed by mCommonCoast.
     * recordLoseTrade reads them if the server rejects that purchase.
     */
    static String signature;
    static int purchaseState;
    static String originalJson;

    /**
     * Snapshot of the stored failed trades. loseNum is the index of the next one to resend; it
     * counts down from the last element and the chain stops once it goes below zero.
     */
    static JSONArray loseTradeJsonArray;
    static int loseNum;

    /**
     * Runs after chooseGoogle's inventory query. It checks first the sku saved by saveOrderInfo,
     * then currentSku. An owned item is consumed through mConsumeFinishedListener, which starts
     * the new purchase afterwards. With nothing owned, googlePay is called at once. A failed query
     * stops here and the game gets no pay callback.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            if (mHelper == null) return;
            Log.d("xcc", "result =" + result.isFailure());
            if (result.isFailure()) {
            } else {

                // readSku returns "" once a leftover consume has cleared the saved order info, so
                // this lookup then finds nothing.
                Purchase gasPurchase = inventory.getPurchase(readSku());
                Purchase gasPurchase2 = inventory.getPurchase(currentSku);
                Log.d("xcc", "gasPurchase =" + gasPurchase);

                //该商品 - 未消费
                if (gasPurchase != null) {
                    try {
                        Log.d("xcc", "查询到上次sku未消费的商品 =" + readSku());
                        // Looks up the same purchase as gasPurchase again by the saved sku and
                        // consumes it before buying.
                        mHelper.consumeAsync(inventory.getPurchase(readSku()), mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                } else if (gasPurchase2 != null) {
                    try {
                        Log.d("xcc", "查询到相同sku存在未消费的商品 =" + gasPurchase2);
                        mHelper.consumeAsync(gasPurchase2, mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                } else {
                    // 购买
                    googlePay();
                }
            }
        }
    };
    /**
     * Result of launchPurchaseFlow, delivered once onActivityResult forwards RC_REQUEST. A failure
     * reports code 1 to the game. A success consumes the item through mCommonCoast, so the item
     * can be bought again and the receipt gets posted.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result,
                                          Purchase purchase) {
            Log.d("XCC", "购买result =" + result);
            Log.d("XCC", "购买result =" + result.getMessage());
            Log.d("XCC", "购买result =" + result.getResponse());

            if (mHelper == null) {
                return;
            }

            if (result.isFailure()) {
                GarmeVikPlatform.getInstance().doCpPayCallback(1, "充值失败");
                return;
            } else { // 消耗本次购买的商品
                try {
                    mHelper.consumeAsync(purchase, mCommonCoast);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * After a successful consume it copies the purchase into the static fields and saves the trade
     * number and sku. It then posts trade number, state, original JSON and signature to the
     * server. Server code 0 reports success (0) to the game. A non-zero code or a request error
     * goes to recordLoseTrade, which stores the receipt for resending and reports 1. A failed
     * consume does nothing.
     */
    IabHelper.OnConsumeFinishedListener mCommonCoast = new IabHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("XCC", "正常充值的消费");
            if (mHelper == null) return;
            if (result.isSuccess()) {

                purchaseState = purchase.getPurchaseState();
                originalJson = purchase.getOriginalJson();
                signature = purchase.getSignature();

                // Saving the sku here lets the next inventory query look for this product first,
                // through readSku.
                saveOrderInfo(mOrderInfo.getTrade_no(), purchase.getSku());
                GarmeVikHttpRequest.doPost(sActivity,
                        "https://sdk-server.example/api/pay/callback_google",
                        GarmeVikHttpParams.googleCallback(mOrderInfo.getTrade_no(), purchase.getPurchaseState(),
                                purchase.getOriginalJson(), purchase.getSignature()),
                        new GarmeVikRequestCallback() {

                            @Override
                            public void onSuccess(String response) {
                                Log.d("XCC", "充值成功");
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    if (jsonObject.getInt("code") == 0) {
                                        // The trade number is passed to delTradeNo before success
                                        // is reported. mOrderInfo still refers to the order
                                        // created by the latest doPay.
                                        GarmeVikSharedPreferencesUtils.delTradeNo(sActivity,mOrderInfo.getTrade_no());
                                        GarmeVikPlatform.getInstance().doCpPayCallback(0, "充值成功");
                                    } else {
                                        recordLoseTrade();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onError(String error) {
                                Log.d("XCC", "充值失败");
                                recordLoseTrade();

                            }
                        });
            }
        }
    };

    /**
     * 消费商品回调 - 查询是否消耗
     */
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // After a leftover purchase is consumed, the saved order info is cleared so readSku
        // returns "", and the new purchase starts. A failed consume ends the flow with no
        // callback.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (mHelper == null) return;
            Log.d("XCC", "有库存的消费回调 =" + result.getMessage());
            if (result.isSuccess()) {
                saveOrderInfo("", "");
                googlePay();
            }
        }
    };

    /**
     * Creates the instance lazily on the first call; every later call returns that same object.
     */
    public static GarmeVikPlatform getInstance() {
        if (sInstance == null) {
            sInstance = new GarmeVikPlatform();
        }
        return sInstance;
    }

    public void init(Activity activity, String appId, String appKey) {


        // Everything below is skipped once isInited is set, including the billing setup and the
        // activation report.
        if (!isInited) {
            isFloatViewVisible = true;
            isLogined = false;
            sActivity = activity;

            // Runtime permissions are requested only on Android 6.0 or later when the app targets
            // above API 22. Older targets get their permissions at install time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.getApplicationInfo().targetSdkVersion > 22) {
                PackageManager pm = sActivity.getPackageManager();

                try {
                    PackageInfo packageInfo = pm.getPackageInfo(sActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
                    String[] permissions = packageInfo.requestedPermissions;

                    // With no requested permissions the array is null, so asList throws. The empty
                    // catch then leaves mPermissions as the initial empty list.
                    mPermissions = Arrays.asList(permissions);


                } catch (Exception e) {
                }

                getPermissions();

            }


            mHaveAccount = GarmeVikLocalUser.readLocalUser(activity);
            mAppId = appId;
            mAppKey = appKey;

            GarmeVikPlatformLogger.doLogger("init with appId:" + appId);
            // 激活设备
            GarmeVikPlatformAnalyse.deviceActivate();

            // 以下是google支付相关
            ApplicationInfo appInfo = null;
            try {
                appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // metaData.get returns null for a missing PUBLIC_KEY, and String.valueOf turns that
            // into the text "null", which is then given to IabHelper.
            String googlePublicKey = String.valueOf(appInfo.metaData.get("PUBLIC_KEY"));
            Log.d("XCC", "googlePublicKey =" + googlePublicKey);
            mHelper = new IabHelper(sActivity, googlePublicKey);
            mHelper.enableDebugLogging(true);

            // Setup finishes asynchronously. iap_is_ok changes only inside this callback, and only
            // when setup succeeds.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d("XCC", "Setup finished.");
                    Log.d("XCC", "result.isSuccess =" + result.isSuccess());
                    Log.d("XCC", "result.isFailure =" + result.isFailure());
                    if (!result.isSuccess()) {
                        Log.d("XCC", "Setup fail.");
                    } else {
                        iap_is_ok = true;
                    }
                }
            });

            // Only logs the result. A recoverable Play Services problem also shows Google's dialog
            // with request code 1000.
            Log.d("HAHA", "" + checkPlayServices());

            // Set before the data and activation steps, so an exception in them still leaves init
            // marked as done.
            isInited = true;
            initJediData(activity, appId);
            //激活检测
            firstUpPost();
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-recoverable status shows the error
     * dialog under request code 1000, and onActivityResult answers that code by asking for
     * permissions again.
     */
    private boolean checkPlayServices() {
        int status = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(sActivity);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                GooglePlayServicesUtil.getErrorDialog(status, sActivity, 1000)
                        .show();
            } else {
                Log.i("HAHAH", "This device is not supported");

            }
            return false;
        }
        return true;
    }

    /**
     * 初始化大数据
     *
     * @param activity
     */
    private void initJediData(Activity activity, String appId) {
        String channel = GarmeVikPlatformHelper.getChannel(activity);
        String platform = GarmeVikPlatformHelper.getPlatform(activity);
        // For example, appId "77" with platform "android" and channel "gp" gives the id "CN-77"
        // and the tag "android|gp".
        GarmeVikDataHelper.getsInstance().init(activity, "CN-" + appId, platform + "|" + channel);
    }

    public static void setDebug(boolean isDebug) {
        GarmeVikPlatformLogger.setDebug(isDebug);
    }

    /**
     * 登录
     */
    public void doLogin(GarmeVikCallback callback) {

        // Before init there is no activity, so no login screen opens. The toast helper receives
        // the null activity.
        if (sActivity == null) {
            GarmeVikPlatformHelper.showToast(sActivity, "初始化未完成");
        } else {
            // Kept so doCpLoginCallback and callback2CP can report the user to the game once the
            // login screen finishes.
            mLoginCallback = callback;
            Intent intent = new Intent(sActivity, GarmeVikActivityLogin.class);
            sActivity.startActivity(intent);
        }
    }

    /**
     * 支付
     */
    public void doPay(final HuChipayInfo mpayInfo, GarmeVikPayCallback callback) {
        // 没有初始化
        if (sActivity == null) {
            GarmeVikPlatformHelper.showToast(sActivity, "Init fail");
            return;
        }

        // 没有登录
        if (!isLogined) {
            GarmeVikPlatformHelper.showToast(sActivity, "please login first");
            return;
        }
        // The checks above need init and a completed login. The callback and goods id are stored
        // before any request, so replayed trades and this order all report through the new
        // callback. If the order reply has a non-zero code, it is only logged and the game hears
        // nothing.
        this.mPayCallback = callback;
        currentSku = mpayInfo.goods_id;
        prodect_id = mpayInfo.goods_id;

        // Stored failed trades are resent before the new order is created. Each accepted one
        // reports code 0 through the callback just stored, so the game can receive results for
        // earlier orders here.
        searchLoseTrade();

        // 创建订单
        GarmeVikHttpRequest.doPost(sActivity, GarmeVikPlatformConst.URL_CREATE_ORDER,
                GarmeVikHttpParams.createOrder(mpayInfo), new GarmeVikRequestCallback() {
                    @Override
                    public void onSuccess(String response)
                            throws JSONException {
                        GarmeVikPlatformLogger.doLogger(response);
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        GarmeVikPlatformLogger.doLogger("创建订单响应的code ：" + code);

                        if (code == 0) {
                            // The "data" field is itself parsed as a JSON object. It becomes
                            // mOrderInfo, whose trade number later travels as the purchase payload
                            // and in the server callback.
                            JSONObject ob =new JSONObject(jsonObject.getString("data"));
                            mOrderInfo = new GarmeVikOrderInfo(ob);

                            // can_switch 1 lets the user pick between the web payment and Google,
                            // through the chooser dialog. Any other value goes straight to the
                            // Google path.
                            if (ob.getInt("can_switch") == 1) {
                                // 支持内购
                                sActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new GarmeVikDialogChoosePay(sActivity,null,mpayInfo.amount,mpayInfo.goods_name).showDialog();
                                    }
                                });
                                switchPayUrl = ob.getString("switch_pay_url");
                            } else {
                                chooseGoogle();
                            }
                        }

                    }

                    @Override
                    public void onError(String error) {
                        GarmeVikPlatformHelper.showToast(sActivity, "创建订单失败 ：" + error);
                    }
                });

    }

    /**
     * Runs the inventory query on the UI thread. It does nothing while billing setup has not
     * succeeded. If another billing operation is already running, the exception is only printed.
     */
    public void chooseGoogle() {

        Log.d("XCC", "doPay_iap_is_ok =" + iap_is_ok);
        sActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (iap_is_ok) {
                    try {
                        Log.d("XCC", "queryInventoryAsync");
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Opens the web view with switchPayUrl under the "url" extra. The value is null unless an
     * order reply allowed switching.
     */
    public void chooseInnerPay() {
        Intent intent = new Intent(sActivity, GarmeVikWebView.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", switchPayUrl);
        intent.putExtras(bundle);
        sActivity.startActivity(intent);
    }

    /**
     * Callers pass 0 for success and 1 for failure. The call is posted to the UI thread and
     * dropped when the game gave no pay callback.
     */
    void doCpPayCallback(final int result, final String msg) {
        if (mPayCallback != null) {
            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPayCallback.callback(result, msg);
                }
            });

        }
    }

    /**
     * 登出
     */
    public void doLogout() {
        // Afterwards doPay refuses until the next doCpLoginCallback. mHaveAccount is left
        // unchanged.
        isLogined = false;
        mUserInfo = null;
    }

    /**
     * 创建角色上报信息
     *
     * @param info
     */
    public void submitRoleInfo(GarmeVikRoleInfo info) {
        // Needs a logged-in user, since mUserInfo is read here. Integer.valueOf converts the level
        // before it is passed on.
        GarmeVikDataHelper.getsInstance().submitRoleInfo(mUserInfo.getUserId(), info.cpServerId, info.cpUid,
                Integer.valueOf(info.cpUserLevel), String.valueOf(info.cpVip), info.cpUserName);

    }

    public void hideFloatIcon() {
    }


    public String getAppId() {
        return mAppId;
    }


    public String getAppKey() {
        return mAppKey;
    }


    public String getChannel() {
        return GarmeVikPlatformHelper.getChannel(sActivity);
    }


    public void doEnterGame(String roleId, String serverId) {

        // The ids are reported first and then stored on this object.
        GarmeVikPlatformAnalyse.enterGame(roleId, serverId);
        this.mRoleId = roleId;
        this.mServerId = serverId;
    }


    /**
     * Marks the session logged in and sends the stored user's fields to the game on the UI thread.
     * It then resends stored failed trades now that a user is present. loginCallback must have set
     * mUserInfo before this runs.
     */
    void doCpLoginCallback() {

        GarmeVikPlatformAnalyse.deviceRegist();
        isFirstLogin = false;
        isLogined = true;

        // 登录回调给游戏
        if (mLoginCallback != null) {
            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLoginCallback.callback(0, GarmeVikPlatform.this.mUserInfo.getUserId(), GarmeVikPlatform.this.mUserInfo.getUserToken(),
                            GarmeVikPlatform.this.mUserInfo.getUserNickName(), GarmeVikPlatform.this.mUserInfo.getHeadurl(),
                            GarmeVikPlatform.this.mUserInfo.getTime(), GarmeVikPlatform.this.mUserInfo.getSign());
                }
            });

        }
        searchLoseTrade();
    }

    /**
     * 返回回调给CP
     */
    void callback2CP() {

        // Sends the same user fields as doCpLoginCallback, but leaves the login flags,
        // registration report and trade resend untouched.
        if (mLoginCallback != null) {
            sActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d("GQ", "float =" + mUserInfo.getFloatUrl());
                    mLoginCallback.callback(0, GarmeVikPlatform.this.mUserInfo.getUserId(), GarmeVikPlatform.this.mUserInfo.getUserToken(),
                            GarmeVikPlatform.this.mUserInfo.getUserNickName(), GarmeVikPlatform.this.mUserInfo.getHeadurl(),
                            GarmeVikPlatform.this.mUserInfo.getTime(), GarmeVikPlatform.this.mUserInfo.getSign());
                }
            });

        }

    }

    /**
     * Parses the server's user JSON into mUserInfo and reports the login. Both callback methods
     * read mUserInfo, so this must run before them.
     */
    void loginCallback(JSONObject object) {
        mHaveAccount = true;
        mUserInfo = new GarmeVikUserInfo(object);
        // 注册大数据
        GarmeVikDataHelper.getsInstance().PlatformLoginSuccess(mUserInfo.getUserId());
    }


    public void onPause() {

    }

    public void onResume() {

    }


    /**
     * The host activity must forward its results here. RC_REQUEST goes to IabHelper so the
     * purchase listener fires. Code 1000 comes from the Play Services dialog and re-runs the
     * permission request for targets above API 22.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("XCC", "onActivityResult =" + requestCode);
        if (requestCode == RC_REQUEST) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 1000) {
            if (sActivity.getApplicationInfo().targetSdkVersion > 22) {
                getPermissions();
            }
        }
    }

    /**
     * 激活上传
     */

    private void firstUpPost() {


        // The "is_activation" value moves through three states. It is absent at first and is then
        // written as "0". While it is "0", first_up is posted on each init. It becomes "1" once
        // the server answers code 0. A request error leaves "0", so the next process start tries
        // again.
        sharedPreferences = sActivity.getSharedPreferences("GarmeVik_SDK_ACTIVATION", Context.MODE_PRIVATE);
        isActivation = sharedPreferences.getString("is_activation", "nullData");

        if (isActivation == "nullData") {
            sharedPreferences.edit().putString("is_activation", "0").commit();
            isActivation = sharedPreferences.getString("is_activation", "nullData");
        }

        if (isActivation.equals("0")) //当有激活信息为0的时候说明没有激活请求
            GarmeVikHttpRequest.doPost(sActivity,
                    "https://sdk-server.example/api/user/first_up",
                    GarmeVikHttpParams.firstUp(),
                    new GarmeVikRequestCallback() {

                        @Override
                        public void onSuccess(String response)
                                throws JSONException {

                            JSONObject object = new JSONObject(response);
                            if (object.getInt("code") == 0) {
                                //激活成功
                                sharedPreferences.edit().putString("is_activation", "1").commit();
                            }
                        }

                        @Override
                        public void onError(String error) {
                        }
                    });


    }

    /**
     * Starts the purchase of prodect_id, with the current order's trade number as the payload. The
     * result arrives through onActivityResult and mPurchaseFinishedListener.
     */
    private void googlePay() {
        Log.d("XCC", "mHelper =" + mHelper);
        if (mHelper == null) return;
        if (iap_is_ok) {
            try {
                Log.d("XCC", "inner_pay");
                mHelper.launchPurchaseFlow(sActivity, prodect_id, RC_REQUEST, mPurchaseFinishedListener, mOrderInfo.getTrade_no());
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * 记录丢失订单
     */
    private void recordLoseTrade() {
        // Appends one object (tradeNo, code, purchaseData, dataSignature) to the stored "trade"
        // array, or starts a new array when nothing is stored. For example, a stored one-entry
        // array becomes two entries. The trade number comes from mOrderInfo; the other fields come
        // from the statics set by mCommonCoast.
        String tradeInf = (String) GarmeVikSharedPreferencesUtils.getParam(sActivity, "trade", "");
        try {
            if (tradeInf != null && tradeInf != "") {

                JSONArray jsonArray = new JSONArray(tradeInf);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("tradeNo", mOrderInfo.getTrade_no());
                jsonObject.put("code", purchaseState);
                jsonObject.put("purchaseData", originalJson);
                jsonObject.put("dataSignature", signature);
                jsonArray.put(jsonObject);
                tradeInf = jsonArray.toString();
                GarmeVikSharedPreferencesUtils.setParam(sActivity, "trade", tradeInf);
            } else {
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("tradeNo", mOrderInfo.getTrade_no());
                jsonObject.put("code", purchaseState);
                jsonObject.put("purchaseData", originalJson);
                jsonObject.put("dataSignature", signature);
                jsonArray.put(jsonObject);
                tradeInf = jsonArray.toString();
                GarmeVikSharedPreferencesUtils.setParam(sActivity, "trade", tradeInf);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Failure is reported to the game even if storing the entry threw.
        GarmeVikPlatform.getInstance().doCpPayCallback(1, "充值失败");
    }

    /**
     * 查询本地有没有充值成功，而还没有回调成功的订单
     */
    private void searchLoseTrade() {

        // Parses the stored array and starts resending from its last element. For example, three
        // stored entries give loseNum 2, so indexes 2, 1 and 0 are sent one after another. Text
        // that fails to parse is only printed.
        String tradeInf = (String) GarmeVikSharedPreferencesUtils.getParam(sActivity, "trade", "");
        Log.d("XCC", "tradeInf=" + tradeInf);
        if (tradeInf != null && tradeInf != "") {

            try {
                loseTradeJsonArray = new JSONArray(tradeInf);
                loseNum = loseTradeJsonArray.length() - 1;

                callbackToServer(loseNum, loseTradeJsonArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 给服务器发丢失单
     */
    private void callbackToServer(int index, JSONArray tradeArray) {

        // Sends one stored entry per call. The next call starts only from the response callback,
        // so requests never overlap. Code 0 removes the entry, reports 0 and moves on. A request
        // error reports 1, keeps the entry and moves on. A non-zero code, or an entry that cannot
        // be read, ends the chain.
        if (index >= 0) {

            try {
                JSONObject jsonObject = tradeArray.getJSONObject(index);
                tradeNum = jsonObject.getString("tradeNo");
                int code = jsonObject.getInt("code");
                String purchaseData = jsonObject.getString("purchaseData");
                String dataSignature = jsonObject.getString("dataSignature");
                Log.d("XCC", "补单");
                GarmeVikHttpRequest.doPost(sActivity,
                        "https://sdk-server.example/api/pay/callback_google",
                        GarmeVikHttpParams.googleCallback(tradeNum, code,
                                purchaseData, dataSignature),
                        new GarmeVikRequestCallback() {

                            @Override
                            public void onSuccess(String response) throws JSONException {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.getInt("code") == 0) {
                                    GarmeVikSharedPreferencesUtils.delTradeNo(sActivity, tradeNum);
                                    GarmeVikPlatform.getInstance().doCpPayCallback(0, "充值成功");
                                    // Pre-decrementing the shared static counter picks the next
                                    // lower index. For example, loseNum 1 sends index 0; the
                                    // following call receives -1 and stops.
                                    callbackToServer(--GarmeVikPlatform.loseNum, GarmeVikPlatform.loseTradeJsonArray);
                                }
                            }

                            @Override
                            public void onError(String error) {
                                Log.d("XCC", "充值失败");
                                GarmeVikPlatform.getInstance().doCpPayCallback(1, "充值失败");
                                callbackToServer(--GarmeVikPlatform.loseNum, GarmeVikPlatform.loseTradeJsonArray);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 保存订单号和sku
     *
     * @param orderNo
     * @param sku
     */
    private void saveOrderInfo(String orderNo, String sku) {
        // The "orederInfo" file holds one order/sku pair. Each call overwrites it, and empty
        // strings clear it for readSku.
        SharedPreferences preferences = sActivity.getSharedPreferences("orederInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("orderNo", orderNo);
        editor.putString("sku", sku);
        editor.commit();
    }

    /**
     * 获取sku
     *
     * @return
     */
    private String readSku() {
        SharedPreferences sp = sActivity.getSharedPreferences("orederInfo", Context.MODE_PRIVATE);
        Log.d("XCC", "sku =" + sp.getString("sku", ""));
        // Returns "" when nothing has been saved or the pair was cleared.
        return sp.getString("sku", "");
    }

    /**
     * Entries are appended to mRuntimePermissions on every call, and the list is never cleared.
     */
    private void getPermissions() {


        // Walks the manifest list from its end, so mRuntimePermissions holds entries in reverse
        // manifest order. The overlay permission and the install-referrer binding permission are
        // left out of the request.
        for (int i = mPermissions.size() - 1; i >= 0; i--) {

            String perm = mPermissions.get(i);

            if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(perm)) {

            } else if ("com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE".equals(perm)) {

            } else {
                mRuntimePermissions.add(perm);
            }
        }

        // hasPermission reports whether all were granted. noPermission passes quick as true when a
        // denial is permanent.
        XXPermissions.with(sActivity).permission(mRuntimePermissions).request(new OnPermission() {
            @Override
            public void hasPermission(List<String> granted, boolean isAll) {

                if (isAll) {
                    Toast.makeText(sActivity, "获取权限成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(sActivity, "获取权限成功，部分权限未正常授予", Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            public void noPermission(List<String> denied, boolean quick) {

                // A permanent denial can't be asked again, so the user is sent to the app's
                // permission settings page instead.
                if (quick) {

                    for (int i = 0; i < denied.size(); i++) {
                        {
                            Log.d("XCC", "denied =" + denied.get(i));

                        }

                    }

                    Toast.makeText(sActivity, "被永久拒绝授权，请手动授予权限", Toast.LENGTH_SHORT).show();
                    //如果是被永久拒绝就跳转到应用权限系统设置页面
                    XXPermissions.gotoPermissionSettings(sActivity);

                } else {

                    for (int i = 0; i < denied.size(); i++) {

                        // In the temporary-denial branch, only the overlay permission is logged.
                        if (denied.get(i).equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {

                            Log.d("XCC", "denied =" + denied.get(i));
                        }
                    }

                    Toast.makeText(sActivity, "权限未授予会影响游戏功能", Toast.LENGTH_SHORT).show();

                }
            }
        });

    }
}
