/*
 * Small working replacement for XXPermissions over the platform's own permission calls: what is
 * granted already is answered at once; the rest is asked through a headless fragment, whose
 * result gives the granted and the denied lists. "quick" means denied for good (no rationale
 * would be shown). Not the library's code; written for this project from the SDK's calls.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class XXPermissions {
    private static final int REQUEST_CODE = 1024;

    private final Activity mActivity;
    private final List<String> mPermissions = new ArrayList<String>();

    private XXPermissions(Activity activity) {
        mActivity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(List<String> permissions) {
        mPermissions.addAll(permissions);
        return this;
    }

    public void request(OnPermission callback) {
        List<String> denied = new ArrayList<String>();
        for (String permission : mPermissions) {
            if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            callback.hasPermission(new ArrayList<String>(mPermissions), true);
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.mPermissions = denied.toArray(new String[0]);
        fragment.mAll = new ArrayList<String>(mPermissions);
        fragment.mCallback = callback;
        mActivity.getFragmentManager().beginTransaction().add(fragment, "XXPermissions").commitAllowingStateLoss();
    }

    public static void gotoPermissionSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static class PermissionFragment extends Fragment {
        String[] mPermissions;
        List<String> mAll;
        OnPermission mCallback;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (mPermissions != null) {
                requestPermissions(mPermissions, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || mCallback == null) {
                return;
            }
            List<String> granted = new ArrayList<String>(mAll);
            List<String> denied = new ArrayList<String>();
            boolean quick = false;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted.remove(permissions[i]);
                    denied.add(permissions[i]);
                    quick |= !shouldShowRequestPermissionRationale(permissions[i]);
                }
            }
            if (denied.isEmpty()) {
                mCallback.hasPermission(granted, true);
            } else {
                if (!granted.isEmpty()) {
                    mCallback.hasPermission(granted, false);
                }
                mCallback.noPermission(denied, quick);
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
