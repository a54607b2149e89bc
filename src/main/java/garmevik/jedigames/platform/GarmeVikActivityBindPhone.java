/*
 * Lets a logged-in user request a verification code for an email-format address and then bind that
 * address to the account. Both requests are POSTs whose callbacks parse a JSON reply, read its
 * "code" and "msg", and show the msg as a toast. A 60-second CountDownTimer locks the code button
 * after each valid request, and onDestroy cancels it. The close button, and a bind reply with code
 * 0, call doCpLoginCallback before finishing. finish() saves two timestamps when the hide toggle
 * is on.
 */
package garmevik.jedigames.platform;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that sends a verification code to an address and binds it to the logged-in account. It
 * uses the layout "garmevik_activity_bindemail" and validates input with isEmail().
 */
public class GarmeVikActivityBindPhone extends Activity {
	/**
	 * A new timer is made on each valid code request; the field keeps the latest one so onDestroy
	 * can cancel it.
	 */
	private CountDownTimer timer;
	private Button jd_btnGetVerifyCode;
	/**
	 * Re-read from the address box on each code request and on each bind, so the bind sends
	 * whatever the box holds at that moment.
	 */
	private String phoneNumber;

	/**
	 * Starts off, is flipped by the jd_hide button, and is read only in finish().
	 */
	private Boolean isHide = false;
	private Button jd_hide;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GarmeVikResourcesManager.getLayoutId(this,
				"garmevik_activity_bindemail"));

		Button jd_btnClose = (Button) GarmeVikResourcesManager.getViewTypeId(this,
				"jd_btnClose");
		jd_btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GarmeVikPlatform.getInstance().doCpLoginCallback();
				GarmeVikActivityBindPhone.this.finish();
			}
		});

		jd_hide = (Button) GarmeVikResourcesManager.getViewTypeId(this,
				"jd_hide_email");
		jd_hide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isHide = !isHide;
				if (isHide) {
					jd_hide.setBackgroundResource(GarmeVikRESFinder.getId(
							GarmeVikActivityBindPhone.this, "drawable",
							"garmevik_clicked_hide"));
				} else {
					jd_hide.setBackgroundResource(GarmeVikRESFinder.getId(
							GarmeVikActivityBindPhone.this, "drawable",
							"garmevik_unclicked_hide"));
				}
			}
		});

		Button jd_btnBindPhone = (Button) GarmeVikResourcesManager
				.getViewTypeId(this, "jd_btnBindPhone");
		jd_btnBindPhone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doBindPhone();
			}
		});

		jd_btnGetVerifyCode = (Button) GarmeVikResourcesManager.getViewTypeId(
				this, "jd_btnGetVerifyCode");
		jd_btnGetVerifyCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doGetVerifyCode();
			}
		});
	}

	private void doGetVerifyCode() {
		EditText jd_editTextPhoneNumber = (EditText) GarmeVikResourcesManager
				.getViewTypeId(this, "jd_editTextPhoneNumber");
		phoneNumber = jd_editTextPhoneNumber.getText().toString();
		boolean ispass = this.isEmail(phoneNumber);
		if (!ispass) {
			GarmeVikPlatformHelper
					.showToast(this, GarmeVikResourcesManager.getString(this,
							"jd_label_text92"));
			return;
		}

		// The timer runs 60000 ms in total with a 1000 ms tick. It starts before the POST, so the
		// button stays locked even if the request later fails.
		timer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				jd_btnGetVerifyCode.setEnabled(false);
				// Shows whole seconds left by integer division: 42350 ms shows "42".
				jd_btnGetVerifyCode.setText(millisUntilFinished / 1000 + "");
			}

			@Override
			public void onFinish() {
				jd_btnGetVerifyCode.setEnabled(true);
				jd_btnGetVerifyCode.setText("获取验证码");
			}
		};
		timer.start();

		// The first phoneCode argument is 1 here, while the reset screen passes 2. The account is
		// taken from the shared user info.
		GarmeVikHttpRequest.doPost(
				this,
				"https://api.example/api/user/email_code",
				GarmeVikHttpParams.phoneCode(1, phoneNumber, GarmeVikPlatform
						.getInstance().mUserInfo.getUserAccount()),
				new GarmeVikRequestCallback() {
					@Override
					public void onSuccess(String result)
							throws JSONException {
						GarmeVikPlatformLogger.doLogger(result);
						JSONObject json = new JSONObject(result);
						int code = json.getInt("code");
						if (code == 0) {
							String msg = json.getString("msg");
							GarmeVikPlatformHelper.showToast(
									GarmeVikActivityBindPhone.this, msg);
						} else {
							String msg = json.getString("msg");
							GarmeVikPlatformHelper.showToast(
									GarmeVikActivityBindPhone.this, msg);
						}
					}

					@Override
					public void onError(String error) {
						// A failure is only logged. No toast appears and the countdown keeps
						// running.
						GarmeVikPlatformLogger.doLogger(error);
					}
				});
	}

	private void doBindPhone() {
		EditText jd_editTextPhoneNumber = (EditText) GarmeVikResourcesManager
				.getViewTypeId(this, "jd_editTextPhoneNumber");
		phoneNumber = jd_editTextPhoneNumber.getText().toString();

		EditText jd_editTextVerifyCode = (EditText) GarmeVikResourcesManager
				.getViewTypeId(this, "jd_editTextVerifyCode");
		String verifyCode = jd_editTextVerifyCode.getText().toString();

		// A code shorter than four characters is rejected before any request. For example, "123"
		// shows a toast, while "1234" is sent.
		if (verifyCode.length() < 4) {
			GarmeVikPlatformHelper.showToast(this,
					getString(R.string.jd_label_text93));
			return;
		}

		GarmeVikHttpRequest.doPost(
				this,
				"https://api.example/api/user/bind_email",
				GarmeVikHttpParams.bindPhone(verifyCode, phoneNumber),
				new GarmeVikRequestCallback() {
					@Override
					public void onSuccess(String result)
							throws JSONException {
						GarmeVikPlatformLogger.doLogger(result);
						JSONObject json = new JSONObject(result);
						int code = json.getInt("code");
						String msg = json.getString("msg");
						GarmeVikPlatformHelper.showToast(
								GarmeVikActivityBindPhone.this, msg);

						// Only code 0 fires the login callback and closes the screen. Any other
						// code leaves the screen open after the toast.
						if (code == 0) {
							GarmeVikPlatform.getInstance().doCpLoginCallback();
							GarmeVikActivityBindPhone.this.finish();
						}
					}

					@Override
					public void onError(String error) {
						GarmeVikPlatformLogger.doLogger(error);
					}
				});
	}

	@Override
	public void finish() {
		// The stamps are written only when the toggle is on. One key ends with the account name
		// and the other with the user id, so each user has separate entries.
		if (isHide) {
			GarmeVikSharedPreferencesUtils.setParam(this, "night_time"
					+ GarmeVikPlatform.getInstance().mUserInfo.getUserAccount(),
					GarmeVikUtil.getTimesnight());
			GarmeVikSharedPreferencesUtils.setParam(this, "click_time"
					+ GarmeVikPlatform.getInstance().mUserInfo.getUserId(),
					GarmeVikUtil.getTimeStamp());
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Stops pending ticks so they no longer update buttons after the screen is destroyed.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	public boolean isEmail(String email) {
		String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern p = Pattern.compile(str);
		Matcher m = p.matcher(email);

		return m.matches();
	}
}
