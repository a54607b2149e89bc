/*
 * Second step of password recovery: reads a verification code and a new password typed twice,
 * checks them locally, then posts them with the account held by GarmeVikActivityFindPwd to the
 * recovery endpoint. Each failed check shows one toast in the current language and stops. On a
 * zero response code it closes the earlier recovery screen, stores the account and new password
 * locally and closes itself. Any other code shows the server's msg text.
 */
package garmevik.jedigames.platform;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密碼
 * 根據驗證碼修改密碼
 */
public class GarmeVikActivityNewPwd extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GarmeVikResourcesManager.getLayoutId(this, "garmevik_activity_new_pwd"));
        GarmeVikResourcesManager.getViewTypeId(this, "jd_btnChangePwd")
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doChangePwd();
                    }
                });
    }

    private void doChangePwd() {
        String editTextVerifyCode = GarmeVikPlatformHelper
                .getEditText(this, "jd_editTextVerifyCode");
        String editTextPwd1 = GarmeVikPlatformHelper.getEditText(this, "jd_editTextPwd1");
        String editTextPwd2 = GarmeVikPlatformHelper.getEditText(this, "jd_editTextPwd2");
        // A code of four or more characters passes, so "123" is rejected and "1234" or "12345"
        // goes on. Length is the only check made on the code.
        if (editTextVerifyCode.length() < 4) {
            // Any language other than "zh-ft" or "zh-cn" falls through to English.
            // GarmeVikSDKBean.language must be non-null here; GarmeVikApplication.onCreate always sets
            // it.
            if (GarmeVikSDKBean.language.equals("zh-ft")) {
                GarmeVikPlatformHelper.showToast(this, "請輸入驗證碼!");
            } else if (GarmeVikSDKBean.language.equals("zh-cn")) {
                GarmeVikPlatformHelper.showToast(this, "请输入验证码!");
            } else {
                GarmeVikPlatformHelper.showToast(this, "Plz input the verify code!");
            }
            return;
        }
        // Only emptiness is checked, so a one-character password is accepted.
        if (editTextPwd1.length() == 0) {
            if (GarmeVikSDKBean.language.equals("zh-ft")) {
                GarmeVikPlatformHelper.showToast(this, "密碼不能為空!");
            } else if (GarmeVikSDKBean.language.equals("zh-cn")) {
                GarmeVikPlatformHelper.showToast(this, "密码不能为空!");
            } else {
                GarmeVikPlatformHelper.showToast(this, "Password cannot be empty!");
            }
            return;
        }
        // This runs after the emptiness check, so a filled first field with an empty second field
        // lands here rather than above.
        if (!editTextPwd1.equals(editTextPwd2)) {
            if (GarmeVikSDKBean.language.equals("zh-ft")) {
                GarmeVikPlatformHelper.showToast(this, "兩次密碼不一致，請重新輸入!");
            } else if (GarmeVikSDKBean.language.equals("zh-cn")) {
                GarmeVikPlatformHelper.showToast(this, "两次密码不一致，请重新输入!");
            } else {
                GarmeVikPlatformHelper.showToast(this, "The two password is inconsistent. Please " +
                        "re input!");
            }
            return;
        }
        // The account comes from GarmeVikActivityFindPwd's static field, not from any input on this
        // screen.
        final String strAccount = GarmeVikActivityFindPwd.sAccount;

        // The body sent is built by GarmeVikHttpParams.foundPassword from the account, the new
        // password and the code.
        GarmeVikHttpRequest.doPost(this, "https://sdk-server.example/api/user/found",
                GarmeVikHttpParams.foundPassword(strAccount,editTextPwd1,editTextVerifyCode),
                new GarmeVikRequestCallback() {
                    @Override
                    public void onSuccess(String response) throws JSONException {
                        GarmeVikPlatformLogger.doLogger(response);
                        // getInt throws JSONException if "code" is missing or not a number, and
                        // onSuccess passes that on to its caller rather than catching it.
                        JSONObject jsonResp = new JSONObject(response);
                        if ((jsonResp.getInt("code") == 0)) {
                            // sInstance is static and may be null if the recovery screen is
                            // already gone, hence the check before closing it.
                            if (GarmeVikActivityFindPwd.sInstance != null) {
                                GarmeVikActivityFindPwd.sInstance.finish();
                            }
                            // Saves with GarmeVikPlatform.sActivity as the context, not this
                            // activity, and with the new password, so the stored login matches
                            // what was just sent.
                            GarmeVikLocalUser.writeLocalUser(GarmeVikPlatform.sActivity, strAccount, editTextPwd1);
                            finish();
                            if (GarmeVikSDKBean.language.equals("zh-ft")) {
                                GarmeVikPlatformHelper.showToast(GarmeVikActivityNewPwd.this, "密碼修改成功!");
                            } else if (GarmeVikSDKBean.language.equals("zh-cn")) {
                                GarmeVikPlatformHelper.showToast(GarmeVikActivityNewPwd.this, "密码修改成功!");
                            } else {
                                GarmeVikPlatformHelper.showToast(GarmeVikActivityNewPwd.this, "Password modified " +
                                        "successfully!");
                            }
                        } else {
                            // Any non-zero code shows the server's msg text as it is, with no
                            // language choice.
                            String errMsg = jsonResp.getString("msg");
                            GarmeVikPlatformHelper.showToast(GarmeVikActivityNewPwd.this, errMsg);
                        }
                    }
                    
                    @Override
                    public void onError(String response) {
                        // A failed request is only logged: no toast is shown and the screen stays
                        // open with its inputs.
                        GarmeVikPlatformLogger.doLogger(response);
                    }
                });
    }
    
}
