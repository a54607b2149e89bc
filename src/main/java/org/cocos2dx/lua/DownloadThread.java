/*
 * Runs the app's startup update check on a background thread. It fetches a server list, reads the
 * bundled and previously downloaded version manifests, and lets the activity pick a server
 * environment. It then either reports that a new install package is needed or downloads a newer
 * native library with resumable Range requests. Every outcome reaches the owning AppActivity as a
 * Message on its handler, and the thread blocks on a private lock wherever the activity must
 * answer first. Steps pass state through instance fields, so run's order of calls matters, and a
 * new library replaces the old one only after its MD5 matches the remote manifest.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * start() runs the whole check once; each pause inside run stays blocked until myResume is called
 * from another thread.
 */
public class DownloadThread extends Thread {
    
    /**
     * Percentage of the current library download, from 0 to 100. It is written only in
     * downloadRemoteSo's read loop and only when the total size is known, so it stays -1 until
     * then.
     */
    public int m_iProgress = -1;
    /**
     * Counts only bytes received in this process. Bytes of a resumed temp file already on disk are
     * not added, and this class never resets it.
     */
    public long m_realDownloadedSize = 0; // 已下载的字节数

    public  AppActivity m_activity = null;
    /**
     * Matched against each "channel" entry in parseUpdateInfo.
     */
    public  String      m_strChannel = "";

    /**
     * Holds the server list text with one "\n" per line read. It stays null until
     * downloadServerConf opens the stream, and run reads it only after a successful download.
     */
    private StringBuffer m_sbServerConf = null;
    /**
     * Same pattern for the update info JSON, filled by downloadUpdateInfo and read by
     * parseUpdateInfo.
     */
    private StringBuffer m_sbUpdateInfo = null;

    /**
     * Set by getRemoteVersionFileUrl to the newer of the bundled and downloaded manifest values.
     * These stay strings and are parsed to int only when compared; m_localMainVersion stays "" if
     * neither manifest has it.
     */
    private String m_localMainVersion = "";
    private String m_localVersion   = "";
    private String m_localSoVersion = "";
    
    /**
     * Filled from the matching channel entry in parseUpdateInfo. If no entry matches, they stay 0
     * and "", so needUpdatePackage(int) is false for any non-negative local main version.
     */
    private int m_iRemoteBaseVersion = 0;
    private String m_newPackageUrl = "";

    /**
     * Raw text of the remote manifest, kept so saveRemoteVersionFile can write it unchanged after
     * a successful library swap.
     */
    private StringBuffer  m_sbRemoteVersionFile = null;
    private String m_remoteVersion   = "";
    /**
     * Derived from the manifest's packageUrl rather than read directly; see
     * downloadRemoteVersionFile.
     */
    private String m_remoteSoUrl     = "";
    private String m_remoteSoVersion = "";
    /**
     * Expected digest of the downloaded library, compared case-insensitively in downloadRemoteSo.
     */
    private String m_remoteSoMD5     = "";
    private String m_remoteMainVersion = "";

    /**
     * Names both the installed library and the temp file ".libcocos2dlua.so.download.<version>" in
     * the same directory.
     */
    private static final String m_soFileName = "libcocos2dlua.so";

    /**
     * Monitor shared only by myPause and myResume.
     */
    private Object m_pauseLock;

    /**
     * The context must be an AppActivity, or the cast throws ClassCastException before the thread
     * exists.
     */
    public DownloadThread(Context context, String strChannel){
        m_activity = (AppActivity)context;
        m_strChannel = strChannel;
        m_pauseLock = new Object();
    }

    /**
     * Drops leading characters while each one is any single character of delim, so delim acts as a
     * set, not a substring. For example, trimHead(": \"12\",", " :\t\"") gives "12\",". An empty
     * string is returned unchanged.
     */
    public String trimHead(String s, String delim){
        while(!s.isEmpty() && delim.indexOf(s.substring(0, 1)) >= 0)
        {
            s = s.substring(1);
        }
        return s;
    }

    /**
     * Same as trimHead but from the end. For example, "12\"," with delim " ,\t\r\n\"" loses the
     * comma and then the quote, giving "12".
     */
    public String trimTail(String s, String delim){
        while(!s.isEmpty() && delim.indexOf(s.substring(s.length()-1, s.length())) >= 0)
        {
            s = s.substring(0, s.length()-1);
        }
        return s;
    }
    
    /**
     * Returns the text after the first occurrence of key, stripped of separators, or null if key
     * is absent. For the line "version" : "12", and key "\"version\"" the result is "12". Callers
     * pass keys with their quotes, so "\"version\"" does not match inside "\"engineVersion\"". One
     * key per line is assumed: anything after the value stays in the result apart from trailing
     * separators.
     */
    public String getValueByKey(String line, String key){
        String result = null;
        int pos = line.indexOf(key);
        if(pos >= 0){
            result = line.substring(pos+key.length(), line.length());
            result = trimHead(result, " :\t\"");
            result = trimTail(result, " ,\t\r\n\"");
        }
        return result;
    }

    public String getLocalNewVersionFilePath() {
        // The new_version directory holds the manifest saved after a library update and, in its
        // lib subdirectory, the downloaded library.
        return m_activity.getFilesDir().getAbsolutePath() + "/new_version/version.manifest";
    }

    public String getLocalNewSoDir() {
        return m_activity.getFilesDir().getAbsolutePath() + "/new_version/lib";
    }

    public String getLocalNewSoPath() {
        return getLocalNewSoDir() + "/" + m_soFileName;
    }

    /**
     * Blocks the download thread until myResume notifies the lock. An interrupt is logged, and the
     * thread then carries on as if resumed.
     */
    private void myPause()
    {
        synchronized (m_pauseLock)
        {
            try
            {
                m_pauseLock.wait();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Wakes the thread waiting in myPause; only the download thread ever waits on this lock.
     */
    public void myResume()
    {
        synchronized (m_pauseLock)
        {
            m_pauseLock.notify();
        }
    }
    
    @Override
    public void run() {
        // One Message carries the final outcome. Its what starts at 1 and is overwritten only on
        // failure paths, and every path sends it exactly once before returning. Codes 11, 12 and 2
        // go out in separate Messages.
        Message msg = new Message();
        msg.what = 1;

        // 下载serverconf，获取当前可用服务器地址
        String strConfUrl = "https://updates.example/server.list";
        // Both -1 (bad URL) and -2 (I/O error) from the download are reported as -2.
        int ret = downloadServerConf(strConfUrl);
        if(ret < 0){
            msg.what = -2;
            m_activity.m_handler.sendMessage(msg);
            return;
        }
        
        // 解析文件
        ret = m_activity.parseServerConf(m_sbServerConf.toString());
        if(ret < 0){
            msg.what = -1;
            m_activity.m_handler.sendMessage(msg);
            return ;
        }
        
        // 获取本地版本信息及远程版本文件地址
        String remoteversionfileurl = getRemoteVersionFileUrl();
        if(remoteversionfileurl == null || remoteversionfileurl.length() == 0){
            msg.what = -1;
            m_activity.m_handler.sendMessage(msg);
            return ;
        }

        Log.d("Download", "local main version: " + m_localMainVersion);

        // 已安装插件时，通知界面手动选择服务器并等待；否则自动选择服务器
        if(m_activity.isPluginInstalled(m_activity) == true){
            Message selectMsg = new Message();
            selectMsg.what = 11;
            m_activity.m_handler.sendMessage(selectMsg);
            myPause();
        }else{
            // 自动选择服务器
            m_activity.autoSelectServer(m_localMainVersion);
        }

        // Either branch can leave no server selected, which ends the check with -1.
        if(AppActivity.m_selectedServerEnv == null){
            msg.what = -1;
            m_activity.m_handler.sendMessage(msg);
            return ;
        }

        // 远程版本文件地址
        String remoteVersionUrl = AppActivity.m_selectedServerEnv.remoteVersionUrl;
        // 下载updateInfo
        if(AppActivity.m_selectedServerEnv.updateInfoUrl != null)
        {
            // The update-info step is optional and is skipped when the environment has no
            // updateInfoUrl.
            ret = downloadUpdateInfo(AppActivity.m_selectedServerEnv.updateInfoUrl);
            if(ret < 0){
                msg.what = -2;
                m_activity.m_handler.sendMessage(msg);
                return ;
            }
            // Parse errors are swallowed, leaving m_iRemoteBaseVersion at 0, so bad update info
            // never forces a package update.
            parseUpdateInfo(m_sbUpdateInfo.toString());

            // For example, local main version "3" with baseVersion 5 gives true: the activity gets
            // the package URL and code 10, and no library download happens.
            if(needUpdatePackage(m_iRemoteBaseVersion) == true)
            {
                // 需要更新安装包
                m_activity.setNewPackageUrl(m_newPackageUrl);
                msg.what = 10;
                m_activity.m_handler.sendMessage(msg);
                return ;
            }
        }

        // Fills m_sbRemoteVersionFile and the m_remote* fields. A packageUrl without "/" returns
        // -3, which is also reported as -2 here.
        ret = downloadRemoteVersionFile(remoteVersionUrl);
        if(ret < 0){
            msg.what = -2;
            m_activity.m_handler.sendMessage(msg);
            return ;
        }
        
        Log.d("Download", m_remoteSoUrl);
        Log.d("Download", "get remote so version: " + m_remoteSoVersion);
        Log.d("Download", "get remote main version: " + m_remoteMainVersion);
        
        // 查找是否存在中断下载sofile，若存在，且版本号等于远程版本号，表明远程so版本未发生变化，不需要再次比较（确保断点续传中的so文件为最新so）
        boolean bfoundinterruptedsofile = getInterruptedSoInfo();
        if(bfoundinterruptedsofile == true){
            
            // On any network other than WIFI, code 12 is sent and the thread waits before using
            // data.
            if(AppActivity.getNetworkTypeName(m_activity).equals("WIFI") == false)
            {
                Message confirmMsg = new Message();
                confirmMsg.what = 12;
                m_activity.m_handler.sendMessage(confirmMsg);
                myPause();
            }
            // When resuming, the version comparisons are skipped entirely, because a partial file
            // named with the current remote version already shows that an update is due.
            m_activity.m_iAppStatus = 1;
            boolean b = downloadRemoteSo(m_remoteSoUrl);
            if(b == true){
                saveRemoteVersionFile();
            }else{
                msg.what = -3;
            }
            m_activity.m_handler.sendMessage(msg);
            return ;
        }
        
        Log.d("Download", "get local so version: " + m_localSoVersion);
        
        // compareVersion returns -2 for null or non-numeric input, and -2 < 0 too. For example, an
        // unset local version still leads to a download below.
        int compResult = compareVersion(m_localSoVersion, m_remoteSoVersion);
        Log.d("Download","so version compare result: " + compResult);

        // 比较版本文件中的版本号
        Log.d("Download", "get local version: " + m_localVersion);
        Log.d("Download", "get remote version: " + m_remoteVersion);
        
        int compVersion = compareVersion(m_localVersion, m_remoteVersion);
        Log.d("Download","version compare result: " + compVersion);

        // Confirmation is asked if either version is behind, but only the library comparison
        // decides the download. A newer script version alone ends with code 1 here and saves no
        // manifest.
        if((compResult < 0) || (compVersion < 0)) // so版本号或版本号落后于远程时，非WIFI网络下需要用户确认
        {
            if(AppActivity.getNetworkTypeName(m_activity).equals("WIFI") == false)
            {
                Message confirmMsg = new Message();
                confirmMsg.what = 12;
                m_activity.m_handler.sendMessage(confirmMsg);
                myPause();
            }
        }

        m_activity.m_iAppStatus = 1;
        
        // The library is current or newer, so the check finishes with 1 without downloading or
        // saving the remote manifest.
        if(compResult >= 0){
            m_activity.m_handler.sendMessage(msg);
        }else{
            boolean b = downloadRemoteSo(m_remoteSoUrl);
            if(b == true){
                saveRemoteVersionFile();
                m_activity.m_handler.sendMessage(msg);
            }else{
                msg.what = -3;
                m_activity.m_handler.sendMessage(msg);
            }
        }
    }

    /**
     * Builds an X509TrustManager whose client and server checks are handed to the platform default
     * trust manager and logged. It installs a TLS SSLContext built from it as the default socket
     * factory for every HttpsURLConnection created afterwards in the process. If the default
     * manager can't be obtained, nothing is changed; context setup errors are only logged.
     */
    private static void installTrustManager() {
        // Trust manager that validates certificate chains against the system defaults
        final X509TrustManager defaultTrustManager;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust anchors, and the
            // first manager it returns is the X509 one used for delegation.
            factory.init((KeyStore) null);
            defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {

                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return new java.security.cert.X509Certificate[] {};
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                    Log.i("skyapp", "checkClientTrusted");
                    defaultTrustManager.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                    Log.i("skyapp", "checkServerTrusted");
                    defaultTrustManager.checkServerTrusted(chain, authType);
                }

            }
        };

        // Install the trust manager
        try {
            SSLContext sc = SSLContext.getInstance("TLS");

            sc.init(null, trustManagers, new SecureRandom());

            // This is a process-wide default, and it is replaced with a fresh context on every
            // HTTPS server-list download.
            HttpsURLConnection
                    .setDefaultSSLSocketFactory(sc.getSocketFactory());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 on success, -1 for a malformed URL and -2 for any I/O error, including a connect
     * or read taking longer than 15 seconds. The connection is always disconnected in finally. The
     * reader uses the platform default charset.
     */
    public int downloadServerConf(String strUrl){
        int result = 0;
        HttpURLConnection conn = null;
        
        try {
            Log.d("Download", "download serverconf: " + strUrl);
            URL url = new URL(strUrl);
            // The protocol check ignores case. The trust manager goes in before the connection
            // opens so that the new connection picks up the default factory.
            if(url.getProtocol().toUpperCase().equals("HTTPS")) {
                installTrustManager();
                conn = (HttpsURLConnection)url.openConnection();
            } else {
                conn = (HttpURLConnection)url.openConnection();
            }
            conn.setConnectTimeout(15000); // defaults to 0 (never timeout)
            conn.setReadTimeout(15000); // defaults to 0 (never timeout)
            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            // readLine strips line endings, so each line is stored with "\n".
            m_sbServerConf = new StringBuffer();
            String line = null;
            while((line = reader.readLine()) != null){
               m_sbServerConf.append(line + "\n");
            }
            Log.d("Download", "server conf: " + m_sbServerConf.toString());
            result = 0;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            result = -1;
            Log.d("Download", "downloadServerConf() error 1");
        } catch (IOException e) {
            e.printStackTrace();
            result = -2;
            Log.d("Download", "downloadServerConf() error 2");
        } finally {
            if (conn != null) conn.disconnect();
        }
        
        return result;
    }

    /**
     * Same return codes and timeouts as downloadServerConf, but no trust manager is installed, so
     * HTTPS here uses whatever default socket factory is already set.
     */
    public int downloadUpdateInfo(String strUrl){
        int result = 0;
        HttpURLConnection conn = null;

        try {
            Log.d("Download", "download update info: " + strUrl);
            URL url = new URL(strUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(15000); // defaults to 0 (never timeout)
            conn.setReadTimeout(15000); // defaults to 0 (never timeout)
            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            m_sbUpdateInfo = new StringBuffer();
            String line = null;
            while((line = reader.readLine()) != null){
                m_sbUpdateInfo.append(line + "\n");
            }
            Log.d("Download", "update info: " + m_sbUpdateInfo.toString());
            result = 0;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            result = -1;
            Log.d("Download", "downloadUpdateInfo() error 1");
        } catch (IOException e) {
            e.printStackTrace();
            result = -2;
            Log.d("Download", "downloadUpdateInfo() error 2");
        } finally {
            if (conn != null) conn.disconnect();
        }

        return result;
    }

    /**
     * Expects a JSON object with a "channels" array and takes the first entry whose channel is "*"
     * or equals m_strChannel, so a "*" entry listed earlier hides a specific one. Any
     * JSONException is logged, and the fields keep their values.
     */
    public void parseUpdateInfo(String strContent){

        int baseVersion = 0;
        String replaceUrl = "";
        try {
            JSONObject jsonRootObject = new JSONObject(strContent);
            //Get the instance of JSONArray that contains JSONObjects
            JSONArray jsonArray = jsonRootObject.getJSONArray("channels");

            boolean bfound = false;
            int i = 0;
            //Find the entry matching this channel or "*"
            for(i = 0; i < jsonArray.length(); i++){
                JSONObject channelJsonObject = jsonArray.getJSONObject(i);
                String channel = channelJsonObject.getString("channel");
                if(channel == null)
                {
                    continue;
                }
                if(channel.equals("*") == true || channel.equals(m_strChannel) == true){
                    bfound = true;
                    break;
                }
            }

            if(bfound == true)
            {
                // Both keys are read before either field is assigned, so an entry missing one of
                // them leaves both fields unchanged.
                baseVersion = jsonArray.getJSONObject(i).getInt("baseVersion");
                replaceUrl = jsonArray.getJSONObject(i).getString("replaceUrl");
                m_iRemoteBaseVersion = baseVersion;
                m_newPackageUrl = replaceUrl;
                Log.d("Download", "remote base version: " + m_iRemoteBaseVersion);
            }

        } catch (JSONException e) {e.printStackTrace();}
    }

    // 读取APK中的version.manifest与已下载的new_version/version.manifest，
    // 取较新的本地版本信息，并返回对应的远程版本文件地址
    public String getRemoteVersionFileUrl(){
        
        // First pass reads the manifest bundled in the APK assets. For each key the last value
        // seen wins, until the loop stops once all four have been found.
        AssetManager assManager = m_activity.getAssets();
        InputStream inputStream=null;
        String localVersion = null;
        String localSoVersion = null;
        String localMainVersion = null;
        String remoteVersionFileUrl = null;

        try {
            inputStream = assManager.open("res/manifest/version.manifest");
            BufferedReader reader = null;
            if(inputStream != null){
                reader = new BufferedReader(new InputStreamReader(inputStream));
            }
            String line=null;
            if(reader != null){
                try {
                    while(true){
                        line = reader.readLine();
                        if(line==null){
                            break;
                        }
                        
                        String tmp = getValueByKey(line, "\"remoteVersionUrl\"");
                        if(tmp != null){
                            remoteVersionFileUrl = tmp;
                        }
                        
                        tmp = getValueByKey(line, "\"version\"");
                        if(tmp != null){
                            localVersion = tmp;
                        }
                        
                        tmp = getValueByKey(line, "\"engineVersion\"");
                        if(tmp != null){
                            localSoVersion = tmp;
                        }
                        
                        tmp = getValueByKey(line, "\"mainVersion\"");
                        if(tmp != null){
                            localMainVersion = tmp;
                        }

                        if(remoteVersionFileUrl != null && localVersion != null && localMainVersion != null && localSoVersion != null){
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }catch (UnsupportedEncodingException e2) {
            Log.d("Download", "getRemoteVersionFileUrl() error 1");
            e2.printStackTrace();
        }catch (IOException e3) {
            Log.d("Download", "getRemoteVersionFileUrl() error 2");
            e3.printStackTrace();
        }finally{
            if(inputStream != null)
            {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d("Download", "localVersion: " + localVersion);
        Log.d("Download", "localSoVersion: " + localSoVersion);

        // Second pass reads the manifest that saveRemoteVersionFile stores after a successful
        // library update.
        String newVersionFilePath = m_activity.getFilesDir().getAbsolutePath() + "/new_version/version.manifest";
        File file = new File(newVersionFilePath);
        if(file.exists() == true){
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
            } catch (IOException e) {
                Log.d("Download", "getRemoteVersionFileUrl() error 3");
                e.printStackTrace();
                // If the downloaded manifest can't be opened, the bundled URL is returned and the
                // m_local* fields are not assigned here.
                return remoteVersionFileUrl;
            }
            String line = null;
            if(reader != null){
                String newVersion = null;
                String newSoVersion = null;
                String newMainVersion = null;
                String newRemoteVersionFileUrl = null;
                try {
                    while(true){
                        line = reader.readLine();
                        if(line == null){
                            break;
                        }
                        
                        String tmp = getValueByKey(line, "\"remoteVersionUrl\"");
                        if(tmp != null){
                            newRemoteVersionFileUrl = tmp;
                        }
                        
                        tmp = getValueByKey(line, "\"version\"");
                        if(tmp != null){
                            newVersion = tmp;
                        }
                        
                        tmp = getValueByKey(line, "\"engineVersion\"");
                        if(tmp != null){
                            newSoVersion = tmp;
                        }
                        
                        tmp = getValueByKey(line, "\"mainVersion\"");
                        if(tmp != null){
                            newMainVersion = tmp;
                        }
                        
                        if(newRemoteVersionFileUrl != null && newVersion != null && newMainVersion != null && newSoVersion != null){
                            break;
                        }
                    }
                } catch (IOException e ) {
                    e.printStackTrace();
                    // A read error falls back to the bundled values and URL.
                    m_localMainVersion = localMainVersion;
                    m_localVersion = localVersion;
                    m_localSoVersion = localSoVersion;
                    return remoteVersionFileUrl;
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                
                // The larger number wins, and a tie keeps the bundled string. For example, bundled
                // "12" and downloaded "15" give "15".
                if(newVersion == null){
                    m_localVersion = localVersion;
                }else{
                    if(Integer.parseInt(localVersion) < Integer.parseInt(newVersion)){
                        m_localVersion = newVersion;
                    }else{
                        m_localVersion = localVersion;
                    }
                }
                
                if(newSoVersion == null){
                    m_localSoVersion = localSoVersion;
                }else{
                    if(Integer.parseInt(localSoVersion) < Integer.parseInt(newSoVersion)){
                        m_localSoVersion = newSoVersion;
                    }else{
                        m_localSoVersion = localSoVersion;
                    }
                }
                
                // Here a tie goes to the downloaded value, a missing side uses the other, and a
                // parse error falls back to the bundled value.
                if(newMainVersion == null)
                {
                    if(localMainVersion != null)
                    {
                        m_localMainVersion = localMainVersion;
                    }
                }else if(localMainVersion == null)
                {
                        m_localMainVersion = newMainVersion;
                } else{
                    try
                    {
                        if(Integer.parseInt(localMainVersion) > Integer.parseInt(newMainVersion))
                        {
                            m_localMainVersion = localMainVersion;
                        }else
                        {
                            m_localMainVersion = newMainVersion;
                        }
                    }catch (NumberFormatException e){
                        e.printStackTrace();
                        Log.d("Download", "compare main version number format error");
                        m_localMainVersion = localMainVersion;
                    }
                }
                // The downloaded manifest's URL wins unless the bundled version is strictly
                // greater. For example, bundled 20 against downloaded 15 gives the bundled URL. A
                // parse error or missing bundled data picks as coded in each branch.
                if(newVersion != null && newRemoteVersionFileUrl != null){
                    if(localVersion != null && remoteVersionFileUrl != null){
                        try
                        {
                            int v1 = Integer.parseInt(localVersion);
                            int v2 = Integer.parseInt(newVersion);
                            if(v1 > v2)
                            {
                                return remoteVersionFileUrl;
                            }else{
                                return newRemoteVersionFileUrl;
                            }
                        }catch (NumberFormatException e){
                            e.printStackTrace();
                            Log.d("Download", "compare version number format error");
                            return remoteVersionFileUrl;
                        }
                    }
                    return newRemoteVersionFileUrl;
                }else{
                    return remoteVersionFileUrl;
                }
            }
        }else{
            // With no downloaded manifest, the bundled values are used, and m_localMainVersion
            // keeps its previous value if the bundled manifest lacks it.
            if(localMainVersion != null)
            {
                m_localMainVersion = localMainVersion;
            }
            m_localVersion = localVersion;
            m_localSoVersion = localSoVersion;
        }

        return remoteVersionFileUrl;
    }

    /**
     * Reads the whole remote manifest and extracts fields line by line, checking packageUrl,
     * version and engineVersion in that order. A line matching one of these skips the later keys
     * through continue. Returns 0, -1 for a malformed URL, -2 for I/O errors or -3 for a
     * packageUrl with no "/".
     */
    public int downloadRemoteVersionFile(String strUrl){
        int result = 0;
        HttpURLConnection conn = null;
        
        Log.d("Download", strUrl);
        try {
            URL url = new URL(strUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(15000); // defaults to 0 (never timeout)
            conn.setReadTimeout(15000); // defaults to 0 (never timeout)
            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            m_sbRemoteVersionFile = new StringBuffer();
            String line = null;
            while((line = reader.readLine()) != null){
                m_sbRemoteVersionFile.append(line + "\n");
                
                String tmp = getValueByKey(line, "\"packageUrl\"");
                if(tmp != null){
                    // The library URL is the packageUrl up to its last "/", plus "/lib/" and the
                    // file name. For example, ".../v3/assets" becomes
                    // ".../v3/lib/libcocos2dlua.so".
                    int index = tmp.lastIndexOf("/");
                    if(index < 0){
                        result = -3;
                        // Returning inside try still runs the finally block, so the connection is
                        // disconnected.
                        return result;
                    }
                    m_remoteSoUrl = tmp.substring(0, index)+"/lib/"+m_soFileName;
                    continue;
                }
                
                tmp = getValueByKey(line, "\"version\"");
                if(tmp != null){
                    m_remoteVersion = tmp;
                    continue;
                }
                
                tmp = getValueByKey(line, "\"engineVersion\"");
                if(tmp != null){
                    m_remoteSoVersion = tmp;
                    continue;
                }
                
                tmp = getValueByKey(line, "\"engineMD5\"");
                if(tmp != null){
                    m_remoteSoMD5 = tmp;
                }
                tmp = getValueByKey(line, "\"mainVersion\"");
                if(tmp != null){
                    m_remoteMainVersion = tmp;
                }
            }
            Log.d("Download", m_sbRemoteVersionFile.toString());
            result = 0;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            result = -1;
            Log.d("Download", "downloadRemoteVersionFile() error 1");
        } catch (IOException e) {
            e.printStackTrace();
            result = -2;
            Log.d("Download", "downloadRemoteVersionFile() error 2");
        } finally {
            if (conn != null) conn.disconnect();
        }
        
        return result;
    }

    /**
     * True only when the local main version parses and is strictly lower. For example, "3" against
     * 5 is true, while "" throws NumberFormatException and gives false, so an unknown local
     * version never forces a package update.
     */
    public boolean needUpdatePackage(int remoteBaseVersion){
        try
        {
            int local = Integer.parseInt(m_localMainVersion);
            return local < remoteBaseVersion;
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            Log.d("Download", "needUpdatePackage(1) compare version number format error");
        }
        return false;
    }

    /**
     * Same rule, compared against the main version parsed from the remote manifest.
     */
    public boolean needUpdatePackage(){
        try
        {
            int local = Integer.parseInt(m_localMainVersion);
            int remote = Integer.parseInt(m_remoteMainVersion);
            return local < remote;
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            Log.d("Download", "needUpdatePackage() compare main version number format error");
        }
        return false;
    }
    
    /**
     * Scans the library directory for files named ".libcocos2dlua.so.download.<version>". A file
     * with the current remote version returns true, and any other version is deleted. A missing
     * directory makes listFiles return null, giving false.
     */
    public boolean getInterruptedSoInfo(){
        String dirpath = getLocalNewSoDir();
        String prefix = dirpath+"/."+m_soFileName+".download.";
        File soDir = new File(dirpath);
        File[] fileArray = soDir.listFiles();
        boolean hasFoundTempSoFile = false;
        String interruptedSoVersion = "";
        if(fileArray != null){
            for(int i=0;i<fileArray.length;i++){
                if(fileArray[i].isFile()){
                    // The version is the path suffix after the prefix. For example,
                    // ".libcocos2dlua.so.download.7" yields "7", while a leftover backup
                    // ".libcocos2dlua.so.download.7_1" yields "7_1" and is deleted.
                    if(fileArray[i].getAbsolutePath().indexOf(prefix) == 0){
                        interruptedSoVersion = fileArray[i].getAbsolutePath().substring(prefix.length(),fileArray[i].getAbsolutePath().length());
                        if(interruptedSoVersion.compareTo(m_remoteSoVersion) == 0){
                            hasFoundTempSoFile = true;
                            Log.d("Download", "found interrupted so: " + interruptedSoVersion);
                        }else{
                            fileArray[i].delete();
                            Log.d("Download", "delete interrupted so: " + fileArray[i].getAbsolutePath());
                        }
                    }
                }
            }
        }
        
        return hasFoundTempSoFile;
    }

    /**
     * Downloads the library into a temp file keyed by the remote version, then swaps it in after
     * an MD5 check. Returns true only when the swap step is reached. An I/O failure keeps the temp
     * file so a later run can resume it through getInterruptedSoInfo.
     */
    public boolean downloadRemoteSo(String strUrl){
        int result = 0;

        // Status 2 and code 2 are set before any network work.
        m_activity.m_iAppStatus = 2;

        Message msg = new Message();
        msg.what = 2;
        m_activity.m_handler.sendMessage(msg);

        // 下载so
        String soDirPath = getLocalNewSoDir();
        String soPath = getLocalNewSoPath();
        String tempSoPath = soDirPath+"/."+m_soFileName+".download."+m_remoteSoVersion;
        Log.d("Download", "temp so path: " + tempSoPath);
        RandomAccessFile output = null;
        File soFile = null;
        HttpURLConnection conn = null;
        try{
            File soDir = new File(soDirPath);
            if(!soDir.exists()){
                Log.d("Download", "so dir not exits: " + soDirPath);
                // Creating lib also creates new_version, which saveRemoteVersionFile later writes
                // into.
                soDir.mkdirs();
            }

            soFile = new File(tempSoPath);
            long downloaded = 0;
            if(soFile.exists()){
                downloaded = soFile.length();
            }
            URL url = new URL(strUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(15000); // defaults to 0 (never timeout)
            conn.setReadTimeout(15000); // defaults to 0 (never timeout)
            // Identity encoding keeps Content-Length and Range offsets in raw file bytes.
            conn.setRequestProperty("Accept-Encoding", "identity");
            if (downloaded > 0) {
               // For example, with 3,000,000 bytes on disk the request asks for "bytes=3000000-".
               conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
            }
            conn.connect();
            int responseCode = conn.getResponseCode();
            // getContentLength gives -1 when the length is unknown; progress is then left
            // unchanged.
            long fileSize = conn.getContentLength();
            Log.d("Download", "Content length: " + fileSize); // 本次下载的大小
            // A 200 means the whole file is being sent, so counting and writing restart at offset
            // 0. A 206 adds the bytes already on disk to get the total. Any other code deletes the
            // temp file and fails.
            if(responseCode == 200){
                downloaded = 0;
            }else if(responseCode == 206){
                // For example, 3,000,000 on disk plus a 206 Content-Length of 2,000,000 gives
                // 5,000,000. After the next 8192-byte read, progress is (3,008,192*100)/5,000,000
                // = 60.
                fileSize = downloaded + fileSize; // 当前下载的总大小
            }else {
                soFile.delete();
                return false;
            }

            InputStream is = conn.getInputStream();
            byte[] buf = new byte[8192];
            // Mode "rw" creates the file if needed; after a 206, writing continues at the end of
            // the existing bytes.
            output = new RandomAccessFile(tempSoPath, "rw");
            if(responseCode == 206) {
                output.seek(downloaded);
            }
            while (true) {
                int ret = is.read(buf);
                if (ret == -1) {
                    break;
                }
                output.write(buf, 0, ret);
                downloaded += ret;
                if(fileSize > 0){
                    m_iProgress = (int)((downloaded * 100)/fileSize);
                }
                Log.d("Download", m_iProgress + "%");
                m_realDownloadedSize += ret;
            }
            Log.d("Download", "download finished");
            result = 1;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            result = 0;
        } catch (IOException e) {
            e.printStackTrace();
            result = 0;
        }finally{
            if(output != null){
               try {
                output.close();
                } catch (IOException e) {e.printStackTrace();}
            }
            if(conn != null){
                conn.disconnect();
            }
        }

        if(result != 0) {
            // 对下载的文件进行md5比较
            String md5 = MD5.getFileDigestHex(tempSoPath);
            Log.d("Download", "so MD5: " + md5);
            if (md5.equalsIgnoreCase(m_remoteSoMD5) == true) {
                // The old library is moved aside to the temp path plus "_1", the verified file
                // takes its name, and then the backup is deleted.
                File oldSoFile = new File(soPath);
                File tempOldSoFile = new File(tempSoPath + "_1");
                if (oldSoFile.exists()) {
                    Log.d("Download", "old so exists");
                    oldSoFile.renameTo(tempOldSoFile);
                }
                soFile.renameTo(oldSoFile);
                tempOldSoFile.delete();
                return true;
            } else {
                // On an MD5 mismatch the temp file is deleted, so the next run starts from scratch
                // instead of resuming bad data.
                soFile.delete();
            }
        }
        return false;
    }
    
    /**
     * Writes the remote manifest text unchanged to new_version/version.manifest, where
     * getRemoteVersionFileUrl reads it on later runs. It is called only after downloadRemoteSo
     * succeeds, so the directory already exists. Errors are only logged.
     */
    void saveRemoteVersionFile(){
        String remoteVersionFileSavePath = getLocalNewVersionFilePath();
        try {
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(remoteVersionFileSavePath));
            bufferedWriter.write(m_sbRemoteVersionFile.toString());
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Prefers the downloaded manifest and falls back to the bundled one. Returns the first
     * engineVersion value found, or "" when there is none or a read fails.
     */
    public String getLocalSoVersion(){
        String soVersion = "";
        
        String newVersionFilePath = getLocalNewVersionFilePath();
        Log.d("Download", "local new version file path: " + newVersionFilePath);
        InputStream inputStream= null;
        File file = new File(newVersionFilePath);
        BufferedReader reader = null;
        if(file.exists()){
            try {
                reader = new BufferedReader(new FileReader(file));
            } catch (IOException e) {
                Log.d("Download", "getLocalSoVersion() error 1");
                e.printStackTrace();
                return "";
            }
        }else{
            Log.d("Download", "version file not exists");
            AssetManager assManager = m_activity.getAssets();
            try {
                inputStream = assManager.open("res/manifest/version.manifest");
                reader = null;
                if(inputStream != null){
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                }
            }catch (UnsupportedEncodingException e) {
                Log.d("Download", "getLocalSoVersion() error 2");
                e.printStackTrace();
            }catch (IOException e) {
                Log.d("Download", "getLocalSoVersion() error 3");
                e.printStackTrace();
            }
        }
        
        if(reader!=null){
            String line=null;
            try {
                while ((line = reader.readLine()) != null) 
                {
                    String tmp = getValueByKey(line, "\"engineVersion\"");
                    if(tmp != null){
                        soVersion = tmp;
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
            
            return soVersion;
        }

        return "";
    }
    
    /**
     * Compares as decimal ints, not as strings. For example, ("10","9") gives 1, while a null or
     * non-numeric argument gives -2.
     */
    public  int  compareVersion(String localVersion, String remoteVersion){
        // -2 : error
        // -1 : local < remote
        // 0  : local = remote
        // 1  : local > remote
        try
        {
            int local = Integer.parseInt(localVersion);
            int remote = Integer.parseInt(remoteVersion);
            if(local > remote)
            {
                return 1;
            }else if(local == remote)
            {
                return 0;
            }else
            {
                return -1;
            }
        }catch (NumberFormatException e){
            e.printStackTrace();
            Log.d("Download", "compareVersion() number format error");
        }
        return -2;
    }

    public static class MD5 {
        private static final int STREAM_BUFFER_LENGTH = 1024;

        /**
         * Returns the file's MD5 as 32 lowercase hex digits, or "" for a null path or any error.
         * BigInteger(1, hash) is always non-negative and toString(16) drops leading zeros, so the
         * loop pads them back. For example, a digest starting with byte 0x0a first prints 31
         * digits and gets one "0" added.
         */
        public static String getFileDigestHex(String file) {
            if(file == null) {
                return "";
            }

            File f = new File(file);

            FileInputStream fis = null;

            try {
                fis = new FileInputStream(f);
                MessageDigest messagedigest = MessageDigest.getInstance("MD5");
                MessageDigest digest = updateDigest(messagedigest, fis);

                byte[] hash = digest.digest();
                BigInteger bi = new BigInteger(1, hash);
                String result = bi.toString(16);

                while(result.length() < 32) {
                    result = "0" + result;
                }

                return result;

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return "";
        }

        /**
         * Feeds the stream into the digest 1024 bytes at a time until read returns -1, and returns
         * the same digest object. The caller closes the stream.
         */
        public static MessageDigest updateDigest(MessageDigest mdgst, InputStream is) throws IOException {
            byte[] buffer = new byte[STREAM_BUFFER_LENGTH];
            int read = is.read(buffer, 0, STREAM_BUFFER_LENGTH);
            while (read > -1) {
                mdgst.update(buffer, 0, read);
                read = is.read(buffer, 0, STREAM_BUFFER_LENGTH);
            }
            return mdgst;
        }
    }
}
