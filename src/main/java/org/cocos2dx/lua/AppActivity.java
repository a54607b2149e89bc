/*
 * Drives the launcher screen. onCreate initializes the SDK, builds an absolute layout holding the
 * update view and a hidden news button, and starts a DownloadThread. The thread reports back by
 * message code through m_handler. The handler runs on the main thread and opens dialogs, shows the
 * news button, or on code 1 opens the SDK login. The server and network dialogs call myResume on
 * the same thread once answered, while the error dialog starts a new thread. Parsed servers live
 * in the static m_serverEnvs, and the chosen one in m_selectedServerEnv.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.yoda.and.skyline.R;

import java.util.ArrayList;
import java.util.Locale;

import garmevik.jedigames.platform.GarmeVikCallback;
import garmevik.jedigames.platform.GarmeVikNotice;
import garmevik.jedigames.platform.GarmeVikPlatform;
import garmevik.jedigames.platform.GarmeVikPlatformConst;
import garmevik.jedigames.platform.GarmeVikPlatformHelper;
import garmevik.jedigames.platform.GarmeVikSDKBean;
import garmevik.jedigames.platform.GarmeVikUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: splash and update screen (UpdateImageView), hot update (DownloadThread), server
 * choice, exit confirm, then the SDK login.
 */
public class AppActivity extends Activity implements AlertDialogFragment.DialogFragmentDataImp {
    private static final String TAG = "AppActivity";
    // 测试插件：安装后手动选择服务器
    static final String PLUGIN_PACKAGE = "com.yoda.and.skyline.plugin";

    /**
     * One server of server.list: its remote version file and update info.
     */
    public static class ServerEnv {
        public String name;
        public String mainVersion;
        public String remoteVersionUrl;
        public String updateInfoUrl;
    }

    /**
     * Static, so the choice outlives this activity instance and other classes can read it; null
     * until autoSelectServer or the server dialog sets it.
     */
    public static ServerEnv m_selectedServerEnv = null;
    /**
     * parseServerConf replaces this list as a whole when parsing succeeds; the dialog and
     * autoSelectServer read it by index and order.
     */
    static ArrayList<ServerEnv> m_serverEnvs = new ArrayList<ServerEnv>();

    // 0: 闪屏，1: 检查更新，2: 下载引擎库
    public int m_iAppStatus = 0;
    public DownloadThread m_downloadThread = null;
    public ImageView m_btnNewInfo = null;
    UpdateImageView m_updateImageView = null;
    /**
     * Empty until setNewPackageUrl runs; the Download button opens whatever is stored at the
     * moment of the tap.
     */
    private String m_newPackageUrl = "";

    /**
     * Bound to the main looper, so messages sent from DownloadThread open dialogs and change views
     * on the UI thread; codes not listed are ignored.
     */
    public Handler m_handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    onUpdateFinished();
                    break;
                case 2:
                    Log.d(TAG, "downloading the engine library");
                    break;
                case 3:
                    m_updateImageView.showNewInfoButton();
                    break;
                case 10:
                    showNewPackageDialog();
                    break;
                case 11:
                    showServerListDialog();
                    break;
                case 12:
                    showNetworkConfirmDialog();
                    break;
                // All three error codes share one dialog, and its text is picked from the code.
                case -1:
                case -2:
                case -3:
                    showErrorDialog(msg.what);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs before any update work and reads gameID and appKey from GarmeVikSDKBean, so
        // those must already be filled.
        GarmeVikPlatform.getInstance().init(this, GarmeVikSDKBean.gameID, GarmeVikSDKBean.appKey);

        // AbsoluteLayout places children by x and y; both start at 0,0, and the update view fills
        // the screen.
        AbsoluteLayout layout = new AbsoluteLayout(this);
        m_updateImageView = new UpdateImageView(this, null);
        layout.addView(m_updateImageView, new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
        // 新闻按钮：闪屏结束后由showNewInfoButton放置并显示
        m_btnNewInfo = new ImageView(this);
        m_btnNewInfo.setImageResource(R.drawable.update_new_info);
        // MATRIX scaling draws the image at its own size from the top left instead of fitting it
        // to the view.
        m_btnNewInfo.setScaleType(ImageView.ScaleType.MATRIX);
        m_btnNewInfo.setVisibility(View.INVISIBLE);
        m_btnNewInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GarmeVikNotice(AppActivity.this).setData(GarmeVikPlatformConst.URL_WEB_NEWS, "news");
            }
        });
        layout.addView(m_btnNewInfo, new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
        setContentView(layout);

        startDownload();
    }

    private void startDownload() {
        // Creates a new thread on every call, so a retry starts from the beginning and reads the
        // channel again; the previous thread object is only replaced, not stopped here.
        m_downloadThread = new DownloadThread(this, GarmeVikPlatformHelper.getChannel(this));
        m_downloadThread.start();
    }

    /**
     * 更新完成：打开SDK登录
     */
    private void onUpdateFinished() {
        Log.d(TAG, "update finished");
        // The callback only logs the user id; code is not checked, so failed and successful logins
        // are logged the same way.
        GarmeVikPlatform.getInstance().doLogin(new GarmeVikCallback() {
            @Override
            public void callback(int code, String userId, String token, String nickName, String headUrl,
                                 String time, String sign) {
                Log.d(TAG, "login user id: " + userId);
            }
        });
    }

    /**
     * Reads server.list: {"servers":[{"name","mainVersion","remoteVersionUrl","updateInfoUrl"}]}.
     * Returns the number of servers, or -1 when there is none or the text is not such a list.
     */
    public int parseServerConf(String conf) {
        // Built in a local list, so a parse error leaves the previous m_serverEnvs untouched.
        ArrayList<ServerEnv> envs = new ArrayList<ServerEnv>();
        try {
            JSONArray servers = new JSONObject(conf).getJSONArray("servers");
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                ServerEnv env = new ServerEnv();
                // name and remoteVersionUrl are required, and a missing one makes the whole text
                // count as unreadable; mainVersion and updateInfoUrl default to null.
                env.name = server.getString("name");
                env.mainVersion = server.optString("mainVersion", null);
                env.remoteVersionUrl = server.getString("remoteVersionUrl");
                env.updateInfoUrl = server.optString("updateInfoUrl", null);
                envs.add(env);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        m_serverEnvs = envs;
        // Example: {"servers":[]} parses but returns -1, and it still replaces m_serverEnvs with
        // the empty list.
        return envs.isEmpty() ? -1 : envs.size();
    }

    public boolean isPluginInstalled(Context context) {
        try {
            // Flag 0 asks for no extra package details, because only whether the package exists
            // matters here.
            context.getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The server for the local main version, or else the first one.
     */
    public void autoSelectServer(String localMainVersion) {
        // Falls back to the first server, or to null for an empty list, before looking for a
        // match.
        m_selectedServerEnv = m_serverEnvs.isEmpty() ? null : m_serverEnvs.get(0);
        for (ServerEnv env : m_serverEnvs) {
            // The first server whose mainVersion equals the local one wins. Servers without a
            // mainVersion never match, and a null local version matches nothing. Example: with A
            // at 1.0 and B at 2.0, local 2.0 picks B, while local 3.0 keeps A.
            if (env.mainVersion != null && env.mainVersion.equals(localMainVersion)) {
                m_selectedServerEnv = env;
                break;
            }
        }
    }

    public void setNewPackageUrl(String url) {
        m_newPackageUrl = url;
    }

    /**
     * "WIFI", "MOBILE", or "NONE" without a connection.
     */
    public static String getNetworkTypeName(Context context) {
        // Locale.ROOT keeps the upper-casing independent of the device language, so "wifi" always
        // becomes "WIFI".
        return GarmeVikUtil.isWifiOrMobile(context).toUpperCase(Locale.ROOT);
    }

    private void showServerListDialog() {
        final ServerListDialog.Builder builder = new ServerListDialog.Builder(this);
        // Names are listed in m_serverEnvs order, so the selected position maps straight back to
        // an entry.
        String[] names = new String[m_serverEnvs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = m_serverEnvs.get(i).name;
        }
        builder.setBeans(names);
        builder.setBtnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The server is set before the thread resumes, so the choice is in place when the
                // thread continues.
                m_selectedServerEnv = m_serverEnvs.get(builder.getSelectedPosition());
                dialog.dismiss();
                m_downloadThread.myResume();
            }
        });
        ServerListDialog dialog = builder.create();
        // Not cancelable, so choosing a server is the only way forward.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showNewPackageDialog() {
        new AlertDialog.Builder(this)
                .setTitle("New version")
                .setMessage("A new version of the game is available. Please install it.")
                .setCancelable(false)
                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands the stored URL to whatever app handles ACTION_VIEW; the dialog
                        // cannot be cancelled and has no other button, so it stays on screen.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_newPackageUrl)));
                    }
                })
                .show();
    }

    private void showNetworkConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Update")
                .setMessage("You are not on Wi-Fi. Download the update over the mobile network?")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK lets the same DownloadThread continue; Exit closes the launcher
                        // without resuming it.
                        m_downloadThread.myResume();
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    private void showErrorDialog(int code) {
        // -1 reads as a server list failure and -2 as a network error; any other code, which the
        // handler only sends as -3, gets the download message.
        String message = code == -1 ? "The server list could not be read."
                : code == -2 ? "Network error. Please check your connection." : "The update could not be downloaded.";
        new AlertDialog.Builder(this)
                .setTitle("Update failed")
                .setMessage(message + " (" + code + ")")
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry starts a fresh DownloadThread instead of resuming the old one.
                        startDownload();
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        // Back only shows the exit confirm; finishing happens in clcikPositiveButton.
        new AlertDialogFragment().show(getFragmentManager(), "exit");
    }

    @Override
    public void clcikPositiveButton() {
        finish();
    }

    @Override
    public void clcikNegativeButton() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, is forwarded to GarmeVikPlatform after the
        // default handling.
        GarmeVikPlatform.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
