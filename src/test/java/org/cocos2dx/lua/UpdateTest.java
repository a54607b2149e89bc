/*
 * Drives AppActivity against the stub update server and checks what the user would see. That
 * covers the engine download, resuming a download with Range, the failed download check, the
 * server picker and its package prompt, the off-Wi-Fi confirm, retry, the exit dialog, the splash
 * news button and the progress drawing. start sets the network type, resets the SDK state and the
 * selected server, and builds the activity, whose setup starts the update. Completion is judged
 * from files under the app's files dir, from lines the stub prints, and from the dialogs and
 * activities that appear. downloadThreadRules checks DownloadThread's version and manifest parsing
 * without starting an update.
 */
package org.cocos2dx.lua;

import static garmevik.jedigames.platform.TestSupport.next;
import static garmevik.jedigames.platform.TestSupport.stubLine;
import static garmevik.jedigames.platform.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;

import garmevik.jedigames.platform.GarmeVikActivityLogin;
import garmevik.jedigames.platform.GarmeVikPlatformConst;
import garmevik.jedigames.platform.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The hot update and the launcher's screens, through the real AppActivity and DownloadThread
 * against the stub update server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The engine library as the stub server serves it, used as the expected download content.
     */
    private static final File SO = new File(System.getProperty("stub.data"), "skyline/package/lib/libcocos2dlua.so");

    private static File files(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
    }

    private static File tempSo() {
        // The temporary name the download is expected to use. Its suffix matches the engineVersion
        // "101" that the saved manifest holds after success.
        return files("new_version/lib/.libcocos2dlua.so.download.101");
    }

    private static AppActivity start(boolean wifi) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is Wi-Fi or mobile; on mobile, AppActivity first asks for
        // confirmation before downloading.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        TestSupport.resetSdk();
        // This static survives between tests, so it is cleared to make every test start without a
        // chosen server.
        AppActivity.m_selectedServerEnv = null;
        TestSupport.startStubs();
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static AlertDialog awaitAlert(String text) {
        // Both checks are needed: there may be no alert yet, or the latest alert may be left from
        // an earlier step with other text.
        waitFor("dialog " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(text));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a dialog button; its listener runs from the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void writePartial(byte[] bytes) throws Exception {
        // Creates new_version/lib so that the partial file can be written before the activity
        // starts.
        tempSo().getParentFile().mkdirs();
        Files.write(tempSo().toPath(), bytes);
    }

    @Test
    public void newerEngineIsDownloadedCheckedAndSavedThenLoginOpens() throws Exception {
        AppActivity activity = start(true);
        next(activity, GarmeVikActivityLogin.class);
        // The saved library must match the served file byte for byte, and the temporary file must
        // be gone.
        assertTrue(Arrays.equals(Files.readAllBytes(SO.toPath()), Files.readAllBytes(files("new_version/lib/libcocos2dlua.so").toPath())));
        assertFalse(tempSo().exists());
        assertTrue(new String(Files.readAllBytes(files("new_version/version.manifest").toPath())).contains("\"engineVersion\" : \"101\""));
        // The download thread reports progress 100 once it is finished.
        assertEquals(100, activity.m_downloadThread.m_iProgress);
    }

    @Test
    public void partialDownloadResumesWithRange() throws Exception {
        // The first 1000 real bytes sit in the temporary file. The test expects a request with the
        // range "bytes=1000-" and a final file of full length.
        writePartial(Arrays.copyOf(Files.readAllBytes(SO.toPath()), 1000));
        AppActivity activity = start(true);
        next(activity, GarmeVikActivityLogin.class);
        assertEquals("GET /skyline/package/lib/libcocos2dlua.so bytes=1000-", stubLine("GET /skyline/package/lib/"));
        assertEquals(SO.length(), files("new_version/lib/libcocos2dlua.so").length());
    }

    @Test
    public void md5MismatchGivesTheErrorAndDeletesTheTemporaryFile() throws Exception {
        // 1000 zero bytes give a partial file whose content differs from the served file. The test
        // expects the "(-3)" alert and neither a temporary nor a final library left behind.
        writePartial(new byte[1000]);
        start(true);
        awaitAlert("(-3)");
        assertFalse(tempSo().exists());
        assertFalse(files("new_version/lib/libcocos2dlua.so").exists());
    }

    @Test
    public void withThePluginTheCheckedServerIsUsedAndItsBaseVersionAsksForANewPackage() throws Exception {
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = AppActivity.PLUGIN_PACKAGE;
        // Once a package with PLUGIN_PACKAGE is installed, start shows the ServerListDialog
        // instead of going straight to the update.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugin);
        AppActivity activity = start(true);
        waitFor("server dialog", () -> ShadowDialog.getLatestDialog() instanceof ServerListDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(com.yoda.and.skyline.R.id.listView1);
        // The dialog lists "release" first and "next" second.
        assertEquals(Arrays.asList("release", "next"), Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
        // Row 1's view is built through the adapter, and clicking its rb_light radio button
        // selects "next" before OK is pressed.
        list.getAdapter().getView(1, null, list).findViewById(com.yoda.and.skyline.R.id.rb_light).performClick();
        dialog.findViewById(com.yoda.and.skyline.R.id.okButton).performClick();
        assertFalse(dialog.isShowing());

        AlertDialog prompt = awaitAlert("new version");
        // With "next" chosen, the test expects an alert saying a new version exists rather than a
        // download.
        assertEquals("next", AppActivity.m_selectedServerEnv.name);
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(activity).getNextStartedActivity();
        // Intents from the SDK's permission request come first and are skipped until the
        // ACTION_VIEW one appears.
        while (!Intent.ACTION_VIEW.equals(view.getAction())) {
            view = shadowOf(activity).getNextStartedActivity(); // the SDK's permission request
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The positive button opens the "next" server's package address.
        assertEquals("https://updates.example/next/skyline.apk", view.getDataString());
    }

    @Test
    public void offWifiTheConfirmComesFirstAndOkContinues() throws Exception {
        AppActivity activity = start(false);
        AlertDialog confirm = awaitAlert("not on Wi-Fi");
        // Nothing is downloaded while the confirm is still open.
        assertFalse(files("new_version/lib/libcocos2dlua.so").exists());
        // No idle is needed here, because the waitFor inside next idles the main looper.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(activity, GarmeVikActivityLogin.class);
    }

    @Test
    public void unreachableServerListGivesTheErrorAndRetryRunsAgain() throws Exception {
        File list = new File(System.getProperty("stub.data"), "server.list");
        File away = new File(list.getPath() + ".away");
        // The server list is moved away so that its fetch fails. The finally block puts it back
        // even if the wait times out, because the other tests need it.
        assertTrue(list.renameTo(away));
        AppActivity activity;
        try {
            activity = start(true);
            awaitAlert("(-2)");
        } finally {
            away.renameTo(list);
        }
        // After the file is back, the positive button reruns the update, and the flow reaches the
        // login screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(activity, GarmeVikActivityLogin.class);
    }

    @Test
    public void backAsksBeforeExit() throws Exception {
        AppActivity activity = start(true);
        // Pressing back shows an exit dialog: the negative button keeps the activity, and the
        // positive button finishes it.
        activity.onBackPressed();
        waitFor("exit dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The wait is on isShowing, because the dialog from the first press has been dismissed but
        // is still the latest one.
        waitFor("exit dialog", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void splashFadeShowsTheNewInfoButtonAndItsTapOpensTheNews() throws Exception {
        AppActivity activity = start(true);
        UpdateImageView view = activity.m_updateImageView;
        // Robolectric's fake holder creates no surface, so surfaceCreated is called by hand on
        // every registered callback to start the view.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        try {
            waitFor("new info button", () -> activity.m_btnNewInfo.getVisibility() == View.VISIBLE);
            assertTrue(view.m_bSplashFadingOutEnd);
            activity.m_btnNewInfo.performClick();
            // The tap is checked through the "GQ" log line that carries the news URL.
            assertTrue(ShadowLog.getLogsForTag("GQ").stream().anyMatch(l -> l.msg.equals("url =" + GarmeVikPlatformConst.URL_WEB_NEWS)));
        } finally {
            // Always called, even when an assertion fails, to balance the surfaceCreated calls
            // above.
            view.surfaceDestroyed(view.getHolder());
        }
    }

    @Test
    public void updateScreenDrawsProgressAndSpeedWhileDownloading() throws Exception {
        AppActivity activity = start(true);
        // an earlier test's thread may open the login first, from the SDK's current activity
        activity.m_downloadThread.join(20000);
        next(activity, GarmeVikActivityLogin.class);
        UpdateImageView view = activity.m_updateImageView;
        // Forces the state after the splash and half progress, so that onDraw draws the update
        // bar.
        view.m_bSplashFadingOutEnd = true;
        activity.m_downloadThread.m_iProgress = 50;
        List<String> texts = new ArrayList<>();
        List<Integer> widths = new ArrayList<>();
        // This Canvas records the drawn texts and bitmap widths instead of drawing them.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.m_surfaceWidth, view.m_surfaceHeight, Bitmap.Config.RGB_565)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                widths.add(bitmap.getWidth());
            }
        };
        // With m_iAppStatus 2, one text line is expected; with 1, as set below, none is drawn.
        assertEquals(2, activity.m_iAppStatus);
        view.onDraw(canvas);
        assertEquals(1, texts.size());
        // For example, "Data update:  50% (12.3 KB/S)", with two spaces, one decimal digit and KB
        // or MB.
        assertTrue(texts.get(0), texts.get(0).matches("Data update:  50% \\(\\d+\\.\\d (KB|MB)/S\\)"));
        // At 50 %, some bitmap is expected to be drawn about half as wide as m_bmProgress. For
        // example, a width of 301 gives 150, and ±1 allows for rounding.
        int half = view.m_bmProgress.getWidth() / 2;
        assertTrue(widths.toString(), widths.stream().anyMatch(w -> Math.abs(w - half) <= 1));

        activity.m_iAppStatus = 1;
        texts.clear();
        view.onDraw(canvas);
        assertTrue(texts.isEmpty());
    }

    @Test
    public void downloadThreadRules() throws Exception {
        // The activity is built without setup, so no lifecycle runs and no update starts.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).get();
        DownloadThread thread = new DownloadThread(activity, "googleplay");
        // compareVersion returns -1, 0 or 1 for the order, and -2 for the pair "1.0" and "10".
        assertEquals(-1, thread.compareVersion("9", "10"));
        assertEquals(0, thread.compareVersion("10", "10"));
        assertEquals(1, thread.compareVersion("11", "10"));
        assertEquals(-2, thread.compareVersion("1.0", "10"));
        // getValueByKey returns the quoted value after the key and a colon, tolerating spaces and
        // CRLF. It returns null when the exact quoted key is missing and "" for an empty value.
        assertEquals("101", thread.getValueByKey("  \"version\" : \"101\",\r\n", "\"version\""));
        assertEquals(null, thread.getValueByKey("\"engineVersion\" : \"101\"", "\"version\""));
        assertEquals("", thread.getValueByKey("  \"engineMD5\" : \"\",", "\"engineMD5\""));

        // the packaged version file only: its remote url and versions
        assertEquals("https://updates.example/skyline/version.manifest", thread.getRemoteVersionFileUrl());
        // Against the packaged file alone, 2 needs a new package and 1 does not.
        assertTrue(thread.needUpdatePackage(2));
        assertFalse(thread.needUpdatePackage(1));
        // a newer downloaded version file wins, an older one does not
        File saved = files("new_version/version.manifest");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), ("{\n\"remoteVersionUrl\" : \"https://updates.example/b.manifest\",\n\"version\" : \"105\",\n"
                + "\"engineVersion\" : \"104\",\n\"mainVersion\" : \"3\"\n}\n").getBytes());
        assertEquals("https://updates.example/b.manifest", thread.getRemoteVersionFileUrl());
        // The saved file's mainVersion 3 is now used, so 3 needs no new package.
        assertFalse(thread.needUpdatePackage(3));
        Files.write(saved.toPath(), ("{\n\"remoteVersionUrl\" : \"https://updates.example/b.manifest\",\n\"version\" : \"99\",\n"
                + "\"engineVersion\" : \"99\",\n\"mainVersion\" : \"0\"\n}\n").getBytes());
        // Version 99 is older, so the packaged file's url and mainVersion apply again.
        assertEquals("https://updates.example/skyline/version.manifest", thread.getRemoteVersionFileUrl());
        assertTrue(thread.needUpdatePackage(2));
    }
}
