/*
 * Runs the SDK login screen and its four ways to sign in: typed account and password, a one-tap
 * guest account, Facebook and Google. Each path posts to the server through
 * GarmeVikHttpRequest.doPost. When the response has "code" 0, its "data" object goes to
 * GarmeVikPlatform.loginCallback and the account is stored with GarmeVikLocalUser.writeLocalUser.
 * The flow then either opens the bind screen through doBindPhoneActivity or calls
 * doCpLoginCallback and closes. Facebook and Google sign-in run outside the activity and come back
 * through onActivityResult, which routes them by request code. Saved accounts feed a drop-down
 * popup that is built on first use.
 */
package garmevik.jedigames.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GarmeVikActivityLogin extends Activity {

    /**
     * Set to the running screen in onCreate and cleared in finish; the guest-login callback uses
     * it to reach the UI thread, and doBindPhoneActivity uses it as the preferences context.
     */
    static Activity sInstance;
    /**
     * Holds whatever instance was current when a newer one was created; finish clears it along
     * with sInstance.
     */
    static Activity sPreviousInstance;
    private EditText jd_editTextAccount;
    /**
     * Filled by getData and handed to the adapter as the same list object, so removing by position
     * here also changes what the adapter shows.
     */
    private List<AccountInfo> listAccount;
    private DropdownAdapter adapter;
    private EditText jd_editTextPwd;
    private ImageView imFBLogin ;
    private ImageView imGoogleLogin ;
    /**
     * Created with the field so it exists before onCreate registers it with LoginManager;
     * onActivityResult feeds it every result that is not the Google request.
     */
    CallbackManager manager = CallbackManager.Factory.create();
    private TextView accountLine;
    private PopupWindow pop;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code that onActivityResult compares against to tell a Google sign-in result from a
     * Facebook one.
     */
    private static final int RC_GET_TOKEN = 9002;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saves the earlier instance before sInstance is overwritten with this one.
        sPreviousInstance = sInstance;
        sInstance = this;
        super.onCreate(savedInstanceState);
        setContentView(GarmeVikResourcesManager.getLayoutId(this, "garmevik_activity_login"));
        ApplicationInfo appInfo = null;
        try {
            appInfo = getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reads GOOGLE_CLIENT_ID from the manifest meta-data and turns it into a string, so it can
        // be passed to requestIdToken for the ID token that thirdPartyLogin later sends.
        String clientId =String.valueOf(appInfo.metaData == null ? null : appInfo.metaData.get("GOOGLE_CLIENT_ID"));
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(clientId)
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);



        // A Facebook success forwards the user id and access token to thirdPartyLogin. Cancel and
        // error do nothing, so the screen stays as it was.
        LoginManager.getInstance().registerCallback(manager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String userId = loginResult.getAccessToken().getUserId();
                String accessToken = loginResult.getAccessToken().getToken();
                thirdPartyLogin("https://sdk-server.example/api/user/login_fb",userId,accessToken);
            }

            @Override
            public void onCancel() {
            }
            @Override
            public void onError(FacebookException e) {
            }
        });


        GarmeVikResourcesManager.getViewTypeId(this, "btnQuickLogin").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest login needs a non-empty device id. Without one, only a permission toast is
                // shown, in the language set by GarmeVikSDKBean.language: "zh-ft", then "zh-cn",
                // with English for anything else.
                String deviceId = GarmeVikPlatformHelper.getDeviceId();
                if (deviceId != null && !deviceId.isEmpty()) {
                    GarmeVikHttpRequest.doPost(GarmeVikActivityLogin.this, "https://sdk-server.example/api/user/register_guest", GarmeVikHttpParams.guestrRegister(), new GarmeVikRequestCallback() {
                        @Override
                        public void onSuccess(String str) {
                            try {
                                GarmeVikPlatformLogger.doLogger(str);
                                JSONObject result = new JSONObject(str);
                                int code = result.getInt("code");
                                GarmeVikPlatformLogger.doLogger("游客登录获取到的cod ="+code);
                                if (code == 0) {

                                    // The "data" field arrives as a string and is parsed a second
                                    // time into its own object.
                                    JSONObject data = new JSONObject(result.getString("data"));

                                    //调用CP登录callback方法
                                    GarmeVikPlatform.getInstance().loginCallback(data);
                                    String account = data.getString("account");
                                    String pwd = data.getString("password");
                                    // The server-issued guest account and password are saved
                                    // locally, so they can appear in the account drop-down later.
                                    GarmeVikLocalUser.writeLocalUser(GarmeVikPlatform.sActivity, account, pwd);
                                    // The credentials dialog is built and shown on the UI thread,
                                    // posted through sInstance.
                                    sInstance.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(GarmeVikActivityLogin.this)
                                                    .setTitle("Tips")
                                                    .setMessage("acc :" + account + "\npwd :" + pwd + "\nplz save it !")
                                                    .setIcon(null);
                                            // Confirm makes the same choice as doLogin: the bind
                                            // screen opens only when show_bindemail is "1" and the
                                            // email is "0". Here both values are read from
                                            // mUserInfo as loginCallback filled it, while doLogin
                                            // reads show_bindemail straight from the response.
                                            builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                        String showBindEmail = GarmeVikPlatform.getInstance().mUserInfo.getShowBindemail();
                                                        String userEmail = GarmeVikPlatform.getInstance().mUserInfo.getEmail();
                                                        if (showBindEmail != null && showBindEmail.equals("1") && userEmail.equals("0")) {
                                                            doBindPhoneActivity();
                                                        }else {
                                                            GarmeVikPlatform.getInstance().doCpLoginCallback();
                                                            GarmeVikActivityLogin.this.finish();
                                                        }
                                                }
                                            });
                                            AlertDialog dialog = builder.create();
                                            // The back key dismisses the dialog without any
                                            // listener, so the activity stays open. Touching
                                            // outside does nothing, which leaves Confirm as the
                                            // only way forward.
                                            dialog.setCancelable(true);
                                            dialog.setCanceledOnTouchOutside(false);
                                            dialog.show();
                                        }
                                    });
                                } else {
                                    // A non-zero code shows the server's "msg" text as a toast and
                                    // leaves the screen open.
                                    String msg = result.getString("msg");
                                    GarmeVikPlatformHelper.showToast(GarmeVikActivityLogin.this, msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onError(String error) {
                            // Network errors on the guest request are only logged.
                            GarmeVikPlatformLogger.doLogger(error);
                        }
                    });
                } else {
                    if (GarmeVikSDKBean.language.equals("zh-ft")) {
                        GarmeVikPlatformHelper.showToast(GarmeVikActivityLogin.this, "無法讀取手機信息權限，無法一鍵登錄，請打開此權限后重試!");
                    } else if(GarmeVikSDKBean.language.equals("zh-cn")){
                        GarmeVikPlatformHelper.showToast(GarmeVikActivityLogin.this, "无读取手机信息权限，无法一键登录，请打开此权限后重试!");
                    }else {
                        GarmeVikPlatformHelper.showToast(GarmeVikActivityLogin.this, "No access to cell phone information is allowed,plz give the permission!");
                    }
                }
            }
        });
        GarmeVikResourcesManager.getViewTypeId(this, "btnClose").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing this way skips every login callback.
                finish();

            }
        });
        GarmeVikResourcesManager.getViewTypeId(this, "btnQuickRegister").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GarmeVikActivityLogin.this, GarmeVikActivityRegist.class);
                startActivity(intent);
            }
        });
        GarmeVikResourcesManager.getViewTypeId(this, "btnLogin").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });


        GarmeVikResourcesManager.getViewTypeId(this, "textViewForgetPwd").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GarmeVikActivityLogin.this, GarmeVikActivityFindPwd.class);
                startActivity(intent);
            }
        });
        GarmeVikResourcesManager.getViewTypeId(this, "btnListAccount").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountsChoose();
            }
        });
        // The fields must be filled before the auto-login check below, because doLogin reads the
        // account and password back out of them.
        jd_editTextAccount = (EditText) GarmeVikResourcesManager.getViewTypeId(this, "jd_editTextAccount");
        jd_editTextPwd = (EditText) GarmeVikResourcesManager.getViewTypeId(this, "jd_editTextPwd");
        if(GarmeVikLocalUser.sLastLoginAccount != null){
            jd_editTextAccount.setText(GarmeVikLocalUser.sLastLoginAccount);
        }
        if(GarmeVikLocalUser.sLastLoginPwd != null){
            jd_editTextPwd.setText(GarmeVikLocalUser.sLastLoginPwd);
        }
        // Auto-login needs all three: sAutoLogin, isFirstLogin and a stored last account. The
        // window is hidden and doLogin runs at once. Its failure branches call setVisible(true) to
        // bring the screen back.
        if(GarmeVikLocalUser.sAutoLogin && GarmeVikPlatform.isFirstLogin && GarmeVikLocalUser.sLastLoginAccount != null)
        {
            setVisible(false);
            doLogin();
        }
        // This view anchors the account popup and supplies its width.
        accountLine = (TextView)GarmeVikResourcesManager.getViewTypeId(this, "imageView3");
        imFBLogin = (ImageView)GarmeVikResourcesManager.getViewTypeId(this, "im_fb_login");
        imGoogleLogin = (ImageView)GarmeVikResourcesManager.getViewTypeId(this, "im_gg_login");
        imFBLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                faceBookLogin();
            }
        });

        imGoogleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleLogin();
            }
        });
    }
    /**
     * Rebuilds listAccount from the sLocalUsers JSON array, reading "account" and "pwd" from each
     * entry. An entry that throws JSONException is logged and skipped, so the list can be shorter
     * than the array.
     */
    private List<AccountInfo> getData() {
        listAccount = new ArrayList<>();
        int len = GarmeVikLocalUser.sLocalUsers.length();
        for (int i = 0; i < len; i++) {
            try {
                JSONObject jb = GarmeVikLocalUser.sLocalUsers.getJSONObject(i);
                String account = (String) jb.get("account");
                String pwd = (String) jb.get("pwd");
                listAccount.add(new AccountInfo(account, pwd));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return listAccount;
    }

    /**
     * 更改弹出框高度
     */
    private void updatePopHeight() {
        // Shows at most five rows, each counted as the account field's height plus 10. With 7
        // saved accounts and a 100-pixel field, that gives 5 × 110 = 550 pixels. With no accounts
        // the height is 0.
        int count = listAccount.size() > 5 ? 5 : listAccount.size();
        int height = count * (jd_editTextAccount.getHeight() + 10);
        pop.setHeight(height);
    }

    protected void showAccountsChoose() {
        // The popup and its data are built only on the first call. Later calls only toggle it, so
        // it keeps showing the list read at that time.
        if(pop == null){
            ListView view = new ListView(this);
            adapter = new DropdownAdapter(this,getData());
            adapter.setCallback(new DropdownListCallback() {
                @Override
                public void chooseCallback(String acc, String pwd) {
                    // Choosing an entry fills both fields but does not log in.
                    pop.dismiss();
                    jd_editTextAccount.setText(acc);
                    jd_editTextPwd.setText(pwd);
                }

                @Override
                public void deleteCallback(String acc,int position) {
                    // The row is removed from the shared list first so notifyDataSetChanged
                    // redraws without it. The stored copy is then deleted, and the popup shrinks
                    // to the new count.
                    listAccount.remove(position);
                    adapter.notifyDataSetChanged();
                    GarmeVikLocalUser.delLocalUser(GarmeVikPlatform.sActivity, acc);
                    updatePopHeight();
                }
            });
            view.setAdapter(adapter);
            view.setBackgroundResource(GarmeVikResourcesManager.getDrawableId(this,"garmevik_cbox"));

            // Created with height 0 and sized by updatePopHeight before it is shown, so it uses
            // the row count and field height.
            pop = new PopupWindow(view, accountLine.getWidth(), 0);
            updatePopHeight();
            pop.showAsDropDown(accountLine);
        }else{
            if (pop.isShowing())
            {
                pop.dismiss();
            } else
            {
                pop.showAsDropDown(accountLine);
            }
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    /**
     * Reads the typed values by view name and posts them to GarmeVikPlatformConst.URL_LOGIN. On
     * success it either opens the bind screen or finishes with the CP login callback.
     */
    private void doLogin() {
        final String account = GarmeVikPlatformHelper.getEditText(this, "jd_editTextAccount");
        final String pwd = GarmeVikPlatformHelper.getEditText(this, "jd_editTextPwd");
        GarmeVikHttpRequest.doPost(this, GarmeVikPlatformConst.URL_LOGIN, GarmeVikHttpParams.userLogin(account, pwd), new GarmeVikRequestCallback() {
            @Override
            public void onSuccess(String str) throws JSONException {
                GarmeVikPlatformLogger.doLogger(str);
                JSONObject result = new JSONObject(str);
                int code = result.getInt("code");
                if (code == 0) {
                    // The typed credentials are saved only after the server answers with code 0.
                    GarmeVikLocalUser.writeLocalUser(GarmeVikPlatform.sActivity, account, pwd);
                    JSONObject userData = new JSONObject(result.getString("data"));
                    GarmeVikPlatform.getInstance().loginCallback(userData);
                    // The email comes from mUserInfo after loginCallback has run, so this must
                    // follow that call. show_bindemail comes from the response itself.
                    String userEmail = GarmeVikPlatform.getInstance().mUserInfo.getEmail();
                    userData.getString("is_idcard");
                    String showBindEmail = userData.getString("show_bindemail");
                    if (showBindEmail != null && showBindEmail.equals("1") && userEmail.equals("0")) {
                        doBindPhoneActivity();
                    }else {
                        GarmeVikPlatform.getInstance().doCpLoginCallback();
                        GarmeVikActivityLogin.this.finish();
                    }
                } else {
                    // On a rejected login the window is made visible again, which matters after a
                    // hidden auto-login. The server's "msg" is then shown.
                    GarmeVikPlatform.sActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setVisible(true);
                        }
                    });
                    String msg = result.getString("msg");
                    GarmeVikPlatformHelper.showToast(GarmeVikActivityLogin.this, msg);
                }
            }
            @Override
            public void onError(String error) {
                GarmeVikPlatformLogger.doLogger(error);
                // A network error also brings the window back, but shows no message.
                GarmeVikPlatform.sActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setVisible(true);
                    }
                });
            }
        });

    }
    /**
     * 绑定页面
     */
    private void doBindPhoneActivity() {
        // Decides whether to skip the bind screen for this login, using two stored values.
        // "night_time" is keyed by user account and "click_time" by user id.
        Log.d("GQ","userId  ="+ GarmeVikPlatform.getInstance().mUserInfo.getUserId());
        // Reference mark from GarmeVikUtil.getTimesnight, compared against both stored values.
        long tonightMidnight = GarmeVikUtil.getTimesnight();
        long hiddenUntil = (long) GarmeVikSharedPreferencesUtils.getParam(sInstance, "night_time" + GarmeVikPlatform.getInstance().mUserInfo.getUserAccount(), 0l);
        long clickTime = (long) GarmeVikSharedPreferencesUtils.getParam(sInstance, "click_time" + GarmeVikPlatform.getInstance().mUserInfo.getUserId(), 0l);
        Log.d("GQ","the24PointTim ="+tonightMidnight);
        Log.d("GQ","click24pointTime ="+hiddenUntil);
        Log.d("GQ","clickTime  ="+clickTime);

        // Skips only if both stored values are non-zero, click_time is earlier than the mark, and
        // night_time equals it exactly. With mark T, night_time T and click_time T minus one hour,
        // the CP callback runs and the screen closes. If night_time holds any other value, the
        // else branch runs.
        if (clickTime!=0&&clickTime < tonightMidnight&&hiddenUntil!=0 && hiddenUntil == tonightMidnight) {
            GarmeVikPlatform.getInstance().doCpLoginCallback();
            GarmeVikActivityLogin.this.finish();
        } else {
            // Both stored values are cleared before the bind screen opens, so a later login makes
            // the same check against fresh values.
            GarmeVikSharedPreferencesUtils.clear(this, "night_time" + GarmeVikPlatform.getInstance().mUserInfo.getUserAccount());
            GarmeVikSharedPreferencesUtils.clear(this, "click_time" + GarmeVikPlatform.getInstance().mUserInfo.getUserId());
            startActivity(new Intent(this, GarmeVikActivityBindPhone.class));
            finish();
        }
    }
    private void faceBookLogin(){
        // The outcome comes back through onActivityResult into the manager, and from there into
        // the callback registered in onCreate.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }
    private void googleLogin(){
        // Tagged with RC_GET_TOKEN so onActivityResult routes the result to handleSignInResult.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_GET_TOKEN);
    }
    /**
     * getResult throws ApiException when sign-in failed, and that case is only logged. On success
     * the Google account id and ID token go to thirdPartyLogin.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                Log.i("XCC", "用户名是:" + account.getDisplayName());
                Log.i("XCC", "用户email是:" + account.getEmail());
                Log.i("XCC", "用户头像是:" + account.getPhotoUrl());
                Log.i("XCC", "用户Id是:" + account.getId());
                thirdPartyLogin("https://sdk-server.example/api/user/login_google",account.getId(),account.getIdToken());
            }
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w("XCC", "handleSignInResult:error", e);
        }
    }
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Google results are matched by request code; every other result is passed to the Facebook
        // callback manager.
        if (requestCode == RC_GET_TOKEN) {
            // This is the result of google sign in intent.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);

        } else {
            // Pass the activity result to the login manager.
            manager.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public void finish() {
        // Every close path clears both static references before the activity finishes.
        sInstance = null;
        sPreviousInstance = null;
        super.finish();
    }
    /**
     * Shared by the Facebook and Google paths with different endpoints. On code 0 it stores the
     * returned account and password, runs loginCallback and the CP callback, then always closes
     * without the bind-screen check. A network error is only logged.
     */
    private void thirdPartyLogin(String api, String ID,String token){
        GarmeVikHttpRequest.doPost(this, api, GarmeVikHttpParams.thirdPartyLogin(ID,token), new GarmeVikRequestCallback() {
            @Override
            public void onSuccess(String str) throws JSONException {
                GarmeVikPlatformLogger.doLogger(str);
                JSONObject result = new JSONObject(str);
                int code = result.getInt("code");
                if (code == 0) {

                    JSONObject userData = new JSONObject(result.getString("data"));
                    String account = userData.getString("account");
                    String pwd = userData.getString("password");
                    GarmeVikLocalUser.writeLocalUser(GarmeVikPlatform.sActivity, account, pwd);
                    GarmeVikPlatform.getInstance().loginCallback(userData);
                    GarmeVikPlatform.getInstance().doCpLoginCallback();
                    GarmeVikActivityLogin.this.finish();
                } else {
                    GarmeVikPlatform.sActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setVisible(true);
                        }
                    });
                    String msg = result.getString("msg");
                    GarmeVikPlatformHelper.showToast(GarmeVikActivityLogin.this, msg);
                }
            }
            @Override
            public void onError(String error) {
                GarmeVikPlatformLogger.doLogger(error);
            }
        });
    }
}
