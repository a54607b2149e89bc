/*
 * Drives the SDK's account screens end to end under Robolectric. Each test starts the SDK with
 * initSdk and reaches the login activity through openLogin, which calls doLogin. It then types
 * into and clicks views looked up by resource name, and checks toasts, stub server log lines, or
 * the LoginResult callback. Each test registers its own account on the stub server with newAccount
 * and registerOnServer. Saved logins live in GarmeVikLocalUser statics and shared preferences,
 * which the tests write and read back. Any stub switch changed with stubSet is set back in a
 * finally block, so later tests see the default server behaviour.
 */
package garmevik.jedigames.platform;

import static garmevik.jedigames.platform.TestSupport.click;
import static garmevik.jedigames.platform.TestSupport.initSdk;
import static garmevik.jedigames.platform.TestSupport.newAccount;
import static garmevik.jedigames.platform.TestSupport.next;
import static garmevik.jedigames.platform.TestSupport.registerOnServer;
import static garmevik.jedigames.platform.TestSupport.stubLine;
import static garmevik.jedigames.platform.TestSupport.type;
import static garmevik.jedigames.platform.TestSupport.waitFor;
import static garmevik.jedigames.platform.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Login, guest login, register, find password, bind email and the Facebook and Google sign-ins,
 * through the real screens against the stub SDK server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Calls doLogin on the platform singleton with the game's callback, then uses next to pick up
     * the login activity that host was asked to start, typed as the login screen.
     */
    private static GarmeVikActivityLogin openLogin(Activity host, TestSupport.LoginResult result) {
        GarmeVikPlatform.getInstance().doLogin(result);
        return next(host, GarmeVikActivityLogin.class);
    }

    /**
     * Returns what an EditText currently holds, found by its resource id name; a view of any other
     * type fails with a ClassCastException.
     */
    private static String text(Activity activity, String id) {
        return ((EditText) GarmeVikResourcesManager.getViewTypeId(activity, id)).getText().toString();
    }

    @Test
    public void loginChecksThePasswordAndCallsTheGameBack() throws Exception {
        String acc = newAccount("acc");
        registerOnServer(acc, "secret1", acc + "@mail.test");
        Activity host = initSdk();
        TestSupport.LoginResult result = new TestSupport.LoginResult();
        GarmeVikActivityLogin login = openLogin(host, result);
        type(login, "jd_editTextAccount", acc);
        type(login, "jd_editTextPwd", "wrong");
        // The wrong password is tried first: the error toast plus a null userId show that a failed
        // login never calls the game back.
        click(login, "btnLogin");
        waitForToast("wrong account or password");
        assertNull(result.userId);

        // the server asks for the bind prompt, but this account has its email already
        TestSupport.stubSet("show_bindemail", "1");
        // The finally block puts the prompt switch back to auto even if await times out, so other
        // tests are not left with a forced prompt.
        try {
            type(login, "jd_editTextPwd", "secret1");
            click(login, "btnLogin");
            result.await();
        } finally {
            TestSupport.stubSet("show_bindemail", "auto");
        }
        // The id handed to the game's callback must be the one the platform keeps in its user
        // info.
        assertEquals(GarmeVikPlatform.getInstance().mUserInfo.getUserId(), result.userId);
        assertEquals(acc, GarmeVikPlatform.getInstance().mUserInfo.getUserAccount());
        // A successful login closes the login screen, and the account becomes the last login that
        // the next auto-login reads.
        assertTrue(login.isFinishing());
        assertEquals(acc, GarmeVikLocalUser.sLastLoginAccount);
    }

    @Test
    public void firstDoLoginLogsInWithTheSavedLastAccount() throws Exception {
        String acc = newAccount("auto");
        registerOnServer(acc, "pw-auto", acc + "@mail.test");
        Activity host = initSdk();
        // Saves the account and password locally, which also marks them as the last login.
        GarmeVikLocalUser.writeLocalUser(host, acc, "pw-auto");
        // a new process: the saved values are read back by init
        host = initSdk();
        TestSupport.LoginResult result = new TestSupport.LoginResult();
        // the game points the login at another server, which has no such account
        GarmeVikPlatformConst.setUrlPrefix("https://updates.example/away/");
        try {
            openLogin(host, result);
            // Seeing the request on the away path proves that the auto-login used the rewritten
            // URL rather than the default one.
            stubLine("GET /away/user/login");
            assertNull(result.userId);
        } finally {
            // Only URL_LOGIN is set back here, which is enough for the next openLogin to reach the
            // stub's real login API.
            GarmeVikPlatformConst.URL_LOGIN = GarmeVikPlatformConst.URL_HOST + "/api/user/login";
        }
        // The second doLogin fills the account field from the saved last login and logs in by
        // itself, which is why await completes without any click.
        GarmeVikActivityLogin login = openLogin(host, result);
        assertEquals(acc, text(login, "jd_editTextAccount"));
        result.await();
        assertEquals(acc, GarmeVikPlatform.getInstance().mUserInfo.getUserAccount());
    }

    @Test
    public void savedAccountsDropdownChoosesAndDeletes() throws Exception {
        Activity host = initSdk();
        GarmeVikLocalUser.writeLocalUser(host, "first", "pw1");
        GarmeVikLocalUser.writeLocalUser(host, "second", "pw2");
        // Turning auto-login off keeps the screen open with the saved last account, so the
        // dropdown can be used.
        GarmeVikLocalUser.sAutoLogin = false;
        GarmeVikActivityLogin login = openLogin(host, new TestSupport.LoginResult());
        click(login, "btnListAccount");
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        ListView list = (ListView) pop.getContentView();
        assertEquals(2, list.getAdapter().getCount());

        // Row 1 holds the account saved first. Clicking its name fills both fields with that
        // account's saved values and closes the popup.
        list.getAdapter().getView(1, null, list).findViewById(GarmeVikRESFinder.getId(login, "id", "garmevik_dropdown_account")).performClick();
        assertEquals("first", text(login, "jd_editTextAccount"));
        assertEquals("pw1", text(login, "jd_editTextPwd"));
        assertFalse(pop.isShowing());

        // Deleting row 0 removes the account saved second. readLocalUser reloads storage to prove
        // the deletion was written, and the last-login account is cleared as well.
        list.getAdapter().getView(0, null, list).findViewById(GarmeVikRESFinder.getId(login, "id", "garmevik_dropdown_delete")).performClick();
        assertEquals(1, list.getAdapter().getCount());
        GarmeVikLocalUser.readLocalUser(host);
        assertEquals(1, GarmeVikLocalUser.sLocalUsers.length());
        assertEquals("first", GarmeVikLocalUser.sLocalUsers.getJSONObject(0).getString("account"));
        assertNull(GarmeVikLocalUser.sLastLoginAccount);
    }

    @Test
    public void guestLoginShowsTheNewAccountThenTheBindEmailScreen() throws Exception {
        // The permission is granted before initSdk runs, ahead of the guest login.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity host = initSdk();
        GarmeVikActivityLogin login = openLogin(host, new TestSupport.LoginResult());
        click(login, "btnQuickLogin");
        waitFor("guest dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String acc = GarmeVikPlatform.getInstance().mUserInfo.getUserAccount();
        // The dialog shows the generated account after "acc :", then a line starting "pwd :" with
        // the generated password, which the test does not check. The guest account is also
        // recorded as the last login.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("acc :" + acc + "\npwd :"));
        assertEquals(acc, GarmeVikLocalUser.sLastLoginAccount);
        // Confirming the dialog leads to the bind-email screen rather than straight back to the
        // game.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(login, GarmeVikActivityBindPhone.class);
    }

    @Test
    public void registerChecksLocallyThenRegistersAndOpensTheAgreement() throws Exception {
        Activity host = initSdk();
        TestSupport.LoginResult result = new TestSupport.LoginResult();
        GarmeVikActivityLogin login = openLogin(host, result);
        click(login, "btnQuickRegister");
        GarmeVikActivityRegist regist = next(login, GarmeVikActivityRegist.class);

        // The agreement link opens the agreement activity, whose WebView loads URL_AGREEMENT with
        // the suffix en.
        click(regist, "jd_agreement");
        GarmeVikActivityAgreement agreement = next(regist, GarmeVikActivityAgreement.class);
        WebView page = (WebView) GarmeVikResourcesManager.getViewTypeId(agreement, "garmevik_webview");
        assertEquals(GarmeVikPlatformConst.URL_AGREEMENT + "en", shadowOf(page).getLastLoadedUrl());

        String acc = newAccount("reg");
        type(regist, "jd_editTextAccount", acc);
        type(regist, "jd_editTextPwd1", "pw-a");
        type(regist, "jd_editTextPwd2", "pw-b");
        click(regist, "jd_btnRegist");
        // The local checks fire in this order: matching passwords, then a valid email, then
        // agreement. Each failing submit shows its own toast.
        waitForToast("Confirm password is not consistent!");
        type(regist, "jd_editTextPwd2", "pw-a");
        type(regist, "jd_email", "not-an-email");
        click(regist, "jd_btnRegist");
        waitForToast("Fill in the correct mailbox!");
        // jd_im_choose toggles the agreement box, which starts checked. This click clears it, so
        // the next submit fails on agreement, and the second click sets it again.
        click(regist, "jd_im_choose");
        type(regist, "jd_email", acc + "@mail.test");
        click(regist, "jd_btnRegist");
        waitForToast("Please agree with user agreement first!");
        click(regist, "jd_im_choose");
        click(regist, "jd_btnRegist");
        // A successful registration calls the game back and closes both the register screen and
        // the login screen beneath it.
        result.await();
        assertEquals(acc, GarmeVikPlatform.getInstance().mUserInfo.getUserAccount());
        assertTrue(regist.isFinishing());
        assertTrue(login.isFinishing());

        registerOnServer(acc + "x", "pw", "");
        // A fresh register screen is opened directly, because the account registered above already
        // exists on the server and the submit must be refused.
        GarmeVikActivityRegist again = start(host, GarmeVikActivityRegist.class);
        type(again, "jd_editTextAccount", acc);
        type(again, "jd_editTextPwd1", "pw");
        type(again, "jd_editTextPwd2", "pw");
        click(again, "jd_btnRegist");
        waitForToast("account exists");
    }

    /**
     * Starts an activity of the given class from the given activity and returns the instance that
     * next picks up.
     */
    private static <T extends Activity> T start(Activity from, Class<T> type) {
        from.startActivity(new Intent(from, type));
        return next(from, type);
    }

    @Test
    public void findPasswordThenNewPasswordThenLoginWithIt() throws Exception {
        String acc = newAccount("find");
        registerOnServer(acc, "old-pw", acc + "@mail.test");
        Activity host = initSdk();
        TestSupport.LoginResult result = new TestSupport.LoginResult();
        GarmeVikActivityLogin login = openLogin(host, result);
        click(login, "textViewForgetPwd");
        GarmeVikActivityFindPwd find = next(login, GarmeVikActivityFindPwd.class);
        type(find, "jd_editTextAccount", acc);
        click(find, "jd_btnGetVerifyCode");
        // The stub logs the email it sends as a line starting with EMAIL_CODE and the address. The
        // third space-separated word is the code.
        String code = stubLine("EMAIL_CODE " + acc + "@mail.test ").split(" ")[2];
        // Requesting the code moves from the find-password screen on to the new-password screen.
        GarmeVikActivityNewPwd newPwd = next(find, GarmeVikActivityNewPwd.class);

        type(newPwd, "jd_editTextVerifyCode", code);
        type(newPwd, "jd_editTextPwd1", "new-pw");
        type(newPwd, "jd_editTextPwd2", "new-pw");
        click(newPwd, "jd_btnChangePwd");
        // Changing the password closes both the new-password and find-password screens, and stores
        // the new password as the last-login password.
        waitFor("password changed", newPwd::isFinishing);
        assertTrue(find.isFinishing());
        assertEquals("new-pw", GarmeVikLocalUser.sLastLoginPwd);

        // The original login screen is still open, so the changed password is tried there.
        type(login, "jd_editTextAccount", acc);
        type(login, "jd_editTextPwd", "new-pw");
        click(login, "btnLogin");
        result.await();
    }

    @Test
    public void newPasswordChecksItsFieldsLocally() throws Exception {
        Activity host = initSdk();
        GarmeVikActivityNewPwd newPwd = start(host, GarmeVikActivityNewPwd.class);
        // A two-digit code is refused. The four-digit one passes, and the checks then fall through
        // to an empty password and to a second password that does not match.
        type(newPwd, "jd_editTextVerifyCode", "12");
        click(newPwd, "jd_btnChangePwd");
        waitForToast("Plz input the verify code!");
        type(newPwd, "jd_editTextVerifyCode", "1234");
        click(newPwd, "jd_btnChangePwd");
        waitForToast("Password cannot be empty!");
        type(newPwd, "jd_editTextPwd1", "a");
        click(newPwd, "jd_btnChangePwd");
        waitForToast("The two password is inconsistent. Please re input!");
    }

    /**
     * Logs in with pw-bind, the password used when registering accounts without an email. The
     * server then sends the login to the bind screen instead of calling the game back.
     */
    private static GarmeVikActivityBindPhone loginToBindScreen(Activity host, String acc, TestSupport.LoginResult result) {
        GarmeVikActivityLogin login = openLogin(host, result);
        type(login, "jd_editTextAccount", acc);
        type(login, "jd_editTextPwd", "pw-bind");
        click(login, "btnLogin");
        return next(login, GarmeVikActivityBindPhone.class);
    }

    @Test
    public void bindEmailWithTheCodeThatTheServerSent() throws Exception {
        String acc = newAccount("bind");
        registerOnServer(acc, "pw-bind", "");
        Activity host = initSdk();
        TestSupport.LoginResult result = new TestSupport.LoginResult();
        GarmeVikActivityBindPhone bind = loginToBindScreen(host, acc, result);
        // While the bind screen is open the game has not been called back.
        assertNull(result.userId);

        type(bind, "jd_editTextPhoneNumber", "no-email");
        click(bind, "jd_btnGetVerifyCode");
        waitForToast("Please enter a valid email address.");
        type(bind, "jd_editTextPhoneNumber", acc + "@mail.test");
        click(bind, "jd_btnGetVerifyCode");
        Button getCode = (Button) GarmeVikResourcesManager.getViewTypeId(bind, "jd_btnGetVerifyCode");
        // After a valid address, the button is disabled and shows 60 as the start of its
        // countdown.
        assertFalse(getCode.isEnabled());
        assertEquals("60", getCode.getText().toString());
        String code = stubLine("EMAIL_CODE " + acc + "@mail.test ").split(" ")[2];
        // A three-digit code is refused locally with a toast before the real code is entered.
        type(bind, "jd_editTextVerifyCode", "123");
        click(bind, "jd_btnBindPhone");
        waitForToast("Please enter the verification code.");
        type(bind, "jd_editTextVerifyCode", code);
        click(bind, "jd_btnBindPhone");
        // The right code completes the login, closes the screen, and shows the confirmation toast.
        result.await();
        assertTrue(bind.isFinishing());
        assertEquals("email bound", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hideForTodaySkipsTheBindScreenOnlyThatDay() throws Exception {
        String acc = newAccount("hide");
        registerOnServer(acc, "pw-bind", "");
        Activity host = initSdk();
        TestSupport.LoginResult result = new TestSupport.LoginResult();
        GarmeVikActivityBindPhone bind = loginToBindScreen(host, acc, result);
        // The hide box is ticked before closing, and closing still completes the pending login.
        click(bind, "jd_hide_email");
        click(bind, "jd_btnClose");
        result.await();
        assertTrue(bind.isFinishing());

        TestSupport.LoginResult second = new TestSupport.LoginResult();
        GarmeVikActivityLogin login = openLogin(host, second);
        type(login, "jd_editTextAccount", acc);
        type(login, "jd_editTextPwd", "pw-bind");
        click(login, "btnLogin");
        second.await();
        // On the same day the second login calls the game back without starting any screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        // the hide as pressed yesterday: today's login shows the screen again
        long day = 24 * 60 * 60 * 1000L;
        // Both stored marks are moved back a day: night_time is keyed by account and click_time by
        // user id. loginToBindScreen then fails unless the bind screen starts again.
        GarmeVikSharedPreferencesUtils.setParam(host, "night_time" + acc, GarmeVikUtil.getTimesnight() - day);
        GarmeVikSharedPreferencesUtils.setParam(host, "click_time" + second.userId, GarmeVikUtil.getTimeStamp() - day);
        loginToBindScreen(host, acc, new TestSupport.LoginResult());
    }

    @Test
    public void facebookAndGoogleSignInsLogInThroughTheServer() throws Exception {
        Activity host = initSdk();
        TestSupport.LoginResult fb = new TestSupport.LoginResult();
        GarmeVikActivityLogin login = openLogin(host, fb);
        // Queues the token that the next Facebook sign-in returns, with a user id made unique
        // through newAccount.
        LoginManager.signInNext(new AccessToken("fb-token", "fb-" + newAccount("")));
        click(login, "im_fb_login");
        // The button starts the sign-in activity for a result. Feeding RESULT_OK back into the
        // login screen delivers the queued token to the SDK.
        Intent fbScreen = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(fbScreen, Activity.RESULT_OK, new Intent());
        fb.await();
        // The matched prefix covers every login endpoint; the logged line must name login_fb, then
        // login_google for the Google flow below.
        assertTrue(stubLine("API /api/user/login").startsWith("API /api/user/login_fb 0"));

        TestSupport.LoginResult google = new TestSupport.LoginResult();
        login = openLogin(host, google);
        GoogleSignIn.signInNext(new GoogleSignInAccount("g-" + newAccount(""), "g-token", "g@mail.test", "G"));
        click(login, "im_gg_login");
        Intent googleScreen = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(googleScreen, Activity.RESULT_OK, new Intent());
        google.await();
        assertTrue(stubLine("API /api/user/login").startsWith("API /api/user/login_google 0"));
    }

    @Test
    public void afterLogoutDoPayIsRefused() throws Exception {
        Activity host = initSdk();
        TestSupport.login(host);
        GarmeVikPlatform.getInstance().doLogout();
        // doPay after logout is refused with a toast and a null callback, and the user info stays
        // cleared.
        GarmeVikPlatform.getInstance().doPay(new HuChipayInfo(), null);
        waitForToast("please login first");
        assertNull(GarmeVikPlatform.getInstance().mUserInfo);
    }
}
