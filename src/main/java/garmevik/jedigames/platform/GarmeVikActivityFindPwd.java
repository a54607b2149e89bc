/*
 * Asks the server to send a password-reset code for the account the user types in. On a code-0
 * reply it stores that account in a static field and opens GarmeVikActivityNewPwd. The hint text
 * and the empty-account toast depend on GarmeVikSDKBean.language: "zh-ft" and "zh-cn" each get
 * their own text, and any other value gets English.
 */
package garmevik.jedigames.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests a password-reset code for an account and opens GarmeVikActivityNewPwd once the server
 * accepts it.
 */
public class GarmeVikActivityFindPwd extends Activity {
	/**
	 * Set in onCreate and cleared in finish(), so it is non-null only while this screen is open
	 * and not finishing.
	 */
	static Activity sInstance;
	/**
	 * Written only when the server accepts a code request, and before the next screen is started,
	 * so the value is already there when that screen opens.
	 */
	static String sAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GarmeVikResourcesManager.getLayoutId(this,
				"garmevik_activity_find_pwd"));
		sInstance = this;
		Button jd_btnGetVerifyCode = (Button) GarmeVikResourcesManager.getViewTypeId(this, "jd_btnGetVerifyCode");

		jd_btnGetVerifyCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				doGetVerifyCode();

			}
		});

		Button btnClose = (Button) GarmeVikResourcesManager.getViewTypeId(this, "btnClose");

		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 设置说明信息
		TextView textview = (TextView) GarmeVikResourcesManager.getViewTypeId(this, "textViewForgetPwd");
		if (GarmeVikSDKBean.language.equals("zh-ft")) {
			textview
					.setText(Html
							.fromHtml("提示：點擊<font color='#3399ff'>“獲得驗證碼”</font>，系統發送驗證碼至你所綁定的郵箱，"
									+ "未綁定郵箱的用戶請於客服取得聯系。"));
		} else if(GarmeVikSDKBean.language.equals("zh-cn")){
			textview
					.setText(Html
							.fromHtml("提示：点击<font color='#3399ff'>“获取验证码”</font>，系统将发送验证码至您所绑定的手机，"
									+ "用于找回您的密码。未绑定手机号的用户请与客服取得联系。"));
		}else{
			textview.setText(Html.fromHtml("" + "提示：Click to<font color='#3399ff'>“Obtain Verification Code”</font>"+",the system will send it to your bound email"+",if you did not bind the email, please try to contact our costomer service."));
		}

	}

	private void doGetVerifyCode() {

		// 取得用户输入的账号字符串
		String strAccount = GarmeVikPlatformHelper.getEditText(this,
				"jd_editTextAccount");
		// An empty input stops here with a toast in the current language, and no request is sent.
		if (strAccount.length() == 0) {
			 if(GarmeVikSDKBean.language.equals("zh-ft")){
				 GarmeVikPlatformHelper.showToast(this,
						 "請輸入遊戲賬號!");
			 }else if(GarmeVikSDKBean.language.equals("zh-cn")){
				 GarmeVikPlatformHelper.showToast(this,
							"请输入游戏账号!");
			 }else{
				 GarmeVikPlatformHelper.showToast(this,
							"Plz input ur account!");
			 }
			return;
		}
		// Passes 2 as the first argument with an empty address, so only the account identifies the
		// user.
		GarmeVikHttpRequest.doPost(this, "https://api.example/api/user/email_code", GarmeVikHttpParams.phoneCode(2, "",
				strAccount), new GarmeVikRequestCallback() {
			@Override
			public void onSuccess(String result) throws JSONException {
				GarmeVikPlatformLogger.doLogger(result);

				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");

				// On success the next screen opens and this one stays underneath it. The server's
				// msg is shown as a toast whether the code is 0 or not.
				if (code == 0) {
					sAccount = strAccount;
					Intent intent = new Intent(GarmeVikActivityFindPwd.this,
							GarmeVikActivityNewPwd.class);
					startActivity(intent);
				}
				String msg = json.getString("msg");
				GarmeVikPlatformHelper.showToast(GarmeVikActivityFindPwd.this,
						msg);

			}

			@Override
			public void onError(String error) {

				// An error is only logged. The user sees no message and stays on this screen.
				GarmeVikPlatformLogger.doLogger(error);

			}
		});

	}

	@Override
	public void finish() {
		sInstance = null;
		super.finish();
	}

}
