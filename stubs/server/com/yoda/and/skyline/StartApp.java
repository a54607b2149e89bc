/*
 * The start (README): runs AppActivity under Robolectric against the stub servers, with the device
 * on Wi-Fi, and prints the app's log and the views on screen until the SDK's login screen is up.
 * Robolectric creates no surface, so this does the device's part and calls surfaceCreated on the
 * UpdateImageView's holder callbacks. It is not part of mvn test's test set and asserts nothing.
 */
package com.yoda.and.skyline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import garmevik.jedigames.platform.GarmeVikActivityLogin;
import garmevik.jedigames.platform.TestSupport;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestSupport.startStubs();

        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        SurfaceView surface = findSurface(activity.getWindow().getDecorView());
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        String last = "";
        Intent login = null;
        long end = System.currentTimeMillis() + 60000;
        while (login == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            String screen = "AppActivity (m_iAppStatus " + activity.m_iAppStatus + ")\n" + dump(activity.getWindow().getDecorView(), "  ")
                    + (dialog != null && dialog.isShowing() ? "dialog\n" + dump(dialog.getWindow().getDecorView(), "  ") : "");
            if (!screen.equals(last)) {
                System.out.println("== on screen ==\n" + screen);
                last = screen;
            }
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(GarmeVikActivityLogin.class.getName())) {
                login = started;
            }
            Thread.sleep(50);
        }
        if (login == null) {
            System.out.println("== the login screen did not open within 60 s ==");
            return;
        }
        Activity screen = Robolectric.buildActivity(GarmeVikActivityLogin.class, login).setup().get();
        System.out.println("== on screen ==\nGarmeVikActivityLogin\n" + dump(screen.getWindow().getDecorView(), "  "));
    }

    private static SurfaceView findSurface(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = findSurface(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible views with an id, a text or a surface, one a line. */
    private static String dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String id = view.getId() > 0 ? safeName(view) : null;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (id != null || (text != null && text.length() > 0) || view instanceof SurfaceView) {
            sb.append(indent).append(view.getClass().getSimpleName());
            if (id != null) {
                sb.append(" #").append(id);
            }
            if (text != null && text.length() > 0) {
                sb.append(" \"").append(text).append('"');
            }
            sb.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(dump(((ViewGroup) view).getChildAt(i), indent));
            }
        }
        return sb.toString();
    }

    private static String safeName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
