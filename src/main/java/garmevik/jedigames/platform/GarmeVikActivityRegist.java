/*
 * Registration screen: collects account, password, confirmation and an optional email, checks that
 * the agreement toggle is on and the fields are valid, then posts a register request. A successful
 * reply is treated as a login. The login screen is closed, the returned data is handed to
 * GarmeVikPlatform, the credentials are saved locally, and the game's login callback runs before
 * this screen closes. Checks run in a fixed order and stop at the first failure with a toast in
 * the current language.
 */
package garmevik.jedigames.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 註冊界面
 */
public class GarmeVikActivityRegist extends Activity {
    
    public static final String REGEX_EMAIL =  "^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\" +
            ".)+[a-zA-Z]{2,}$"; 
    private Button btnReadRules;
    /**
     * Agreement toggle state. It starts true, so registering is allowed until the user taps the
     * toggle off.
     */
    private Boolean isChoose = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GarmeVikResourcesManager.getLayoutId(this, "garmevik_activity_regist"));

        GarmeVikResourcesManager.getViewTypeId(this, "jd_btnRegist")
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doRegist();
                    }
                });
        GarmeVikResourcesManager.getViewTypeId(this, "jd_btnBack")
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        btnReadRules=((Button)GarmeVikResourcesManager.getViewTypeId(this,
                "jd_im_choose"));

        btnReadRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the state and swaps the background between the two drawables, so
                // the image follows isChoose.
                isChoose=!isChoose;
                if(isChoose){
                    btnReadRules.setBackgroundResource(GarmeVikRESFinder.getId(GarmeVikActivityRegist.this,"drawable",
                            "garmevik_queren"));
                }else{
                    btnReadRules.setBackgroundResource(GarmeVikRESFinder.getId(GarmeVikActivityRegist.this,"drawable",
                            "garmevik_querenqian"));
                }
            }
        });

        TextView agreement = (TextView)(GarmeVikResourcesManager.getViewTypeId(this,
                "jd_agreement"));
        agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the agreement text on top, and this screen stays in the back stack beneath
                // it.
                Intent intent=new Intent(GarmeVikActivityRegist.this,GarmeVikActivityAgreement.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 註冊帳號
     */
    private void doRegist() {

        // The agreement is checked first, before any field is read.
        if(!isChoose){
            if (GarmeVikSDKBean.language.equals("zh-ft")) {
                GarmeVikPlatformHelper.showToast(this, "請先同意用戶協議!");
            } else if (GarmeVikSDKBean.language.equals("zh-cn")) {
                GarmeVikPlatformHelper.showToast(this, "请先同意用户协议!");
            } else {
                GarmeVikPlatformHelper.showToast(this, "Please agree with user agreement first!");
            }
            return;
        }

        final String account =
                GarmeVikPlatformHelper.getEditText(this, "jd_editTextAccount");
        final String password =
                GarmeVikPlatformHelper.getEditText(this, "jd_editTextPwd1");
        String confirmPassword =
                GarmeVikPlatformHelper.getEditText(this, "jd_editTextPwd2");
        final String email =
                GarmeVikPlatformHelper.getEditText(this, "jd_email");

        // Email is not part of this check, so it may be left blank.
        if (account.isEmpty() || password.isEmpty() || confirmPassword.isEmpty()) {
            if (GarmeVikSDKBean.language.equals("zh-ft")) {
                GarmeVikPlatformHelper.showToast(this, "賬號密碼不能為空!");
            } else if (GarmeVikSDKBean.language.equals("zh-cn")) {
                GarmeVikPlatformHelper.showToast(this, "账号密码不能为空!");
            } else {
                GarmeVikPlatformHelper.showToast(this, "Account password can not be empty!");
            }
            return;
        }
        if (!password.equals(confirmPassword)) {
            if (GarmeVikSDKBean.language.equals("zh-ft")) {
                GarmeVikPlatformHelper.showToast(this, "兩次密碼不一致!");
            } else if (GarmeVikSDKBean.language.equals("zh-cn")) {
                GarmeVikPlatformHelper.showToast(this, "确认密码不一致!");
            } else {
                GarmeVikPlatformHelper.showToast(this, "Confirm password is not consistent!");
            }
            return;
        }
        // A blank email skips the pattern, so only a filled-in email must match REGEX_EMAIL.
        if (email != null && !TextUtils.isEmpty(email)
                && !Pattern.matches(REGEX_EMAIL, email)) {
            if (GarmeVikSDKBean.language.equals("zh-ft")) {
                GarmeVikPlatformHelper.showToast(this, "請填寫正確的郵箱!");
            } else if (GarmeVikSDKBean.language.equals("zh-cn")) {
                GarmeVikPlatformHelper.showToast(this, "填写正确的邮箱!");
            } else {
                GarmeVikPlatformHelper.showToast(this, "Fill in the correct mailbox!");
            }
            return;
        }

        // The email is sent as it was read, which may be blank when the user left it empty.
        GarmeVikHttpRequest.doPost(this, "https://sdk-server.example/api/user/register_account",
                GarmeVikHttpParams.registerAccount(account,password,email),
                new GarmeVikRequestCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    GarmeVikPlatformLogger.doLogger(response);
                    JSONObject jsonResp = new JSONObject(response);
                    if ((jsonResp.getInt("code") == 0)) {
                        // Closes the login screen through its static sInstance when that still
                        // exists, since a successful registration also logs the user in here.
                        if (GarmeVikActivityLogin.sInstance != null) {
                            GarmeVikActivityLogin.sInstance.finish();
                        }
                        // getString returns "data" as text, which is parsed again into an object.
                        // A missing "data" key throws and ends up in the catch below.
                        JSONObject jsonData = new JSONObject(jsonResp.getString("data"));
                        GarmeVikPlatform.getInstance().loginCallback(jsonData);
                        // Credentials are saved with GarmeVikPlatform.sActivity as the context,
                        // after the platform has the login data and before the game's callback
                        // runs.
                        GarmeVikLocalUser.writeLocalUser(GarmeVikPlatform.sActivity, account, password);
                        GarmeVikPlatform.getInstance().doCpLoginCallback();
                        finish();
                    } else {
                        String errMsg = jsonResp.getString("msg");
                        GarmeVikPlatformHelper.showToast(GarmeVikActivityRegist.this, errMsg);
                    }
                } catch (JSONException e) {
                    // A malformed reply or a missing field is only printed. The user gets no toast
                    // and the screen stays open.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String response) {
                GarmeVikPlatformLogger.doLogger(response);
                // A server-side refusal shows msg, but a failed request shows this fixed network
                // error text instead.
                if (GarmeVikSDKBean.language.equals("zh-ft")) {
                    GarmeVikPlatformHelper.showToast(GarmeVikActivityRegist.this, "網絡連接失敗，請重新嘗試!");
                } else if (GarmeVikSDKBean.language.equals("zh-cn")) {
                    GarmeVikPlatformHelper.showToast(GarmeVikActivityRegist.this, "网络连接失败,请重新尝试!");
                } else {
                    GarmeVikPlatformHelper.showToast(GarmeVikActivityRegist.this, "Network connection failed" +
                            ". " +
                            "Please try again!");
                }
            }
        });
    }
    
}
