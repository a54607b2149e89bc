/*
 * Tests the SDK's smaller public parts directly: the notice popup, the floating bar, the progress
 * and loading dialogs, the per-activity storage, the role report and the debug logger. Private
 * views and values are read through field() by reflection. Main-looper idle() calls run the UI
 * work the code posts before each assertion.
 */
package garmevik.jedigames.platform;

import static garmevik.jedigames.platform.TestSupport.initSdk;
import static garmevik.jedigames.platform.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The SDK's other public parts: notice popup, floating bar, dialogs, storage, reports, logger.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Looks up a field declared on the object's own runtime class; an inherited field is not found
     * and throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void noticeShowsWhenLoadedAndClosesByButtonOrPageScript() throws Exception {
        Activity host = initSdk();
        TestSupport.LoginResult game = TestSupport.login(host);
        // Clearing userId lets the test notice whether the notice calls the game back again.
        game.userId = null;
        GarmeVikNotice notice = new GarmeVikNotice(host);
        notice.setData("https://sdk-server.example/notice", "login");
        WebView web = (WebView) field(notice, "mWebView");
        assertEquals("https://sdk-server.example/notice", shadowOf(web).getLastLoadedUrl());
        assertFalse(notice.isShowing());
        // At 60 percent progress the notice stays hidden. At 100 percent, after idle, it shows its
        // popup, titled from the page.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "News");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notice.isShowing());
        assertTrue(((PopupWindow) field(notice, "mPopupWindow")).isShowing());
        assertEquals("News", ((TextView) field(notice, "noticeTv")).getText().toString());

        ((GarmeVikNotice.JavaScriptObject) shadowOf(web).getJavascriptInterface("FromSDK")).hideWindow();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());
        game.await();

        // With the "news" data, closing by the button does not call the game back, so userId stays
        // null.
        notice.setData("https://sdk-server.example/notice", "news");
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(Looper.getMainLooper()).idle();
        game.userId = null;
        ((View) field(notice, "noticeBtn")).performClick();
        assertFalse(((PopupWindow) field(notice, "mPopupWindow")).isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(game.userId);
    }

    /**
     * Sends one single-pointer touch event at the given point straight to the view, with down and
     * event time both set to now.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void floatingBarDragsSnapsAndOpensTheUsersPage() throws Exception {
        Activity host = initSdk();
        TestSupport.login(host);
        GarmeVikPop pop = new GarmeVikPop(host);
        pop.createBar();
        View bar = (View) field(pop, "barView");
        View button = (View) field(pop, "barBtn");
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) field(pop, "mParams");
        int width = host.getWindowManager().getDefaultDisplay().getWidth();
        assertNotNull(bar.getParent());

        // A drag released near the right edge snaps the bar's x to the screen width. The drag back
        // to the left snaps it to 0.
        touch(button, MotionEvent.ACTION_DOWN, 10, 100);
        touch(button, MotionEvent.ACTION_MOVE, width - 20, 300);
        touch(button, MotionEvent.ACTION_UP, width - 20, 300);
        assertEquals(width, params.x);
        touch(button, MotionEvent.ACTION_DOWN, width - 20, 300);
        touch(button, MotionEvent.ACTION_MOVE, 40, 200);
        touch(button, MotionEvent.ACTION_UP, 40, 200);
        assertEquals(0, params.x);

        // A one-pixel movement counts as a tap and opens the web page at the user's float URL.
        touch(button, MotionEvent.ACTION_DOWN, 40, 200);
        touch(button, MotionEvent.ACTION_UP, 41, 201);
        GarmeVikActivityWeb page = next(host, GarmeVikActivityWeb.class);
        WebView web = (WebView) GarmeVikResourcesManager.getViewTypeId(page, "garmevik_webview");
        assertEquals(GarmeVikPlatform.getInstance().mUserInfo.getFloatUrl(), shadowOf(web).getLastLoadedUrl());

        // Hiding and showing only switch visibility, while removeBar detaches the view from its
        // parent.
        pop.hideBar();
        assertEquals(View.INVISIBLE, bar.getVisibility());
        pop.showBar();
        assertEquals(View.VISIBLE, bar.getVisibility());
        pop.removeBar();
        assertNull(bar.getParent());
    }

    @Test
    public void progressAndLoadingDialogs() throws Exception {
        // A plain activity is used without initSdk, so sActivity is set by hand.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GarmeVikPlatform.sActivity = host;
        GarmeVikProgressDialog progress = new GarmeVikProgressDialog(host, null);
        progress.showDialog("Paying...");
        assertTrue(progress.isShowing());
        assertEquals("Paying...", ((TextView) progress.findViewById(GarmeVikRESFinder.getId(host, "id", "mango_sdk_progress_msg"))).getText().toString());
        // The back key does not dismiss the progress dialog; only removeDiaog does.
        progress.onBackPressed();
        assertTrue(progress.isShowing());
        progress.removeDiaog();
        assertFalse(progress.isShowing());

        Dialog loading = GarmeVikPlatformHelper.createLoadingDialog(host, "Loading");
        loading.show();
        View image = loading.findViewById(GarmeVikRESFinder.getId(host, "id", "jd_loading_img"));
        assertNotNull(image.getAnimation());
        // The loading image carries an animation, and the dialog cannot be cancelled.
        assertFalse(shadowOf(loading).isCancelable());
    }

    @Test
    public void localStorageIsScopedToTheActivityClass() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // b is only built and not set up. Reads through it return null and false, because its
        // activity class differs from a's.
        Activity b = Robolectric.buildActivity(GarmeVikActivityAgreement.class).get();
        GarmeVikLocalStorage storage = new GarmeVikLocalStorage();
        storage.setString(a, "k", "v");
        storage.setBoolean(a, "flag", true);
        assertEquals("v", storage.getString(a, "k"));
        assertTrue(storage.getBoolean(a, "flag"));
        assertNull(storage.getString(b, "k"));
        assertFalse(storage.getBoolean(b, "flag"));
    }

    @Test
    public void roleReportEnterGameAndLogger() throws Exception {
        Activity host = initSdk();
        TestSupport.login(host);
        GarmeVikRoleInfo role = new GarmeVikRoleInfo();
        role.cpServerId = "s1";
        role.cpUid = "r1";
        role.cpUserLevel = "12";
        role.cpVip = 3;
        role.cpUserName = "Hero";
        // The role report is written as a log line under the GarmeVikDataHelper tag with the
        // logged-in user's id.
        GarmeVikPlatform.getInstance().submitRoleInfo(role);
        String userId = GarmeVikPlatform.getInstance().mUserInfo.getUserId();
        assertTrue(ShadowLog.getLogsForTag("GarmeVikDataHelper").stream().anyMatch(l -> l.msg.equals(
                "role userId=" + userId + " serverId=s1 roleId=r1 level=12 vip=3 roleName=Hero")));

        // doEnterGame keeps the role and server ids in private fields of the platform.
        GarmeVikPlatform.getInstance().doEnterGame("r1", "s1");
        assertEquals("r1", field(GarmeVikPlatform.getInstance(), "mRoleId"));
        assertEquals("s1", field(GarmeVikPlatform.getInstance(), "mServerId"));

        // setDebug decides whether doLogger writes to the GarmeVikSDK tag, so only the line logged
        // while debug is on appears.
        GarmeVikPlatform.setDebug(true);
        GarmeVikPlatformLogger.doLogger("shown");
        GarmeVikPlatform.setDebug(false);
        GarmeVikPlatformLogger.doLogger("hidden");
        assertTrue(ShadowLog.getLogsForTag("GarmeVikSDK").stream().anyMatch(l -> l.msg.equals("shown")));
        assertFalse(ShadowLog.getLogsForTag("GarmeVikSDK").stream().anyMatch(l -> l.msg.equals("hidden")));
    }
}
