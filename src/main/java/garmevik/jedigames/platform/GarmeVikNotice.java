/*
 * Shows a web page as a centered, unfocusable popup over an Activity. setData records the event
 * type and starts loading the URL. When the WebView reports 100% progress, MyWebChromeClient posts
 * SHOW_CODE, and the handler then calls show. Closing comes from the button or from the page
 * calling FromSDK.hideWindow, which posts HIDE_CODE. hide notifies the platform through
 * callback2CP when the event type is "login". hide reads eventType, so setData must run before any
 * close.
 */
package garmevik.jedigames.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class GarmeVikNotice
{

    private static final int HIDE_CODE = 0x01;
    private static final int SHOW_CODE = 0x02;
    private PopupWindow mPopupWindow;
    private Context mContext;
    private WebView mWebView;
    private TextView noticeTv ;
    private Button noticeBtn ;
    private boolean isShow = false;
    private String eventType; //启动窗口事件，login模式则关闭时回调CP
    private String url;

    /**
     * Handler() binds to the constructing thread's Looper, so the notice must be created on the UI
     * thread. JavaScript-interface calls then reach the UI through this handler.
     */
    private final Handler mHandler = new MyHandler(GarmeVikNotice.this);

    /**
     * The context must be an Activity: initView and show both cast it.
     */
    public GarmeVikNotice(Context context)
    {
        mContext = context;
        initView();
    }

    private void initView()
    {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        mPopupWindow = new PopupWindow(mContext);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setAnimationStyle(GarmeVikRESFinder.getId(mContext,"style","vsg_sdk_dialog_anim"));
        mPopupWindow.setContentView(makeView());
        mPopupWindow.setBackgroundDrawable(null);
        mPopupWindow.setFocusable(false); // 让软键盘可以遮挡住弹出框
        mPopupWindow.setOutsideTouchable(false);
    }


    private View makeView()
    {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popView = inflater.inflate(GarmeVikRESFinder.getId(mContext,"layout","garmevik_activity_notice"), null);
        noticeTv = popView.findViewById(GarmeVikRESFinder.getId(mContext,"id","garmevik_notice_title"));
        noticeBtn = popView.findViewById(GarmeVikRESFinder.getId(mContext,"id","hchi_notice_btn"));
        noticeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        mWebView = popView.findViewById(GarmeVikRESFinder.getId(mContext,"id","garmevik_notice_webview"));
        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);//让JavaScript可以自动打开windows
        ws.setDomStorageEnabled(true);//设置LocalStorage可用，默认为false
        ws.setDatabaseEnabled(true);//设置数据库可用，默认为false
        ws.setUseWideViewPort(true); // 设置webview推荐使用的窗口。使用html的viewport标签或者使用wideviewport
        ws.setLoadWithOverviewMode(true);//调整到适合webView大小
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        MyWebChromeClient myWebChromeClient = new MyWebChromeClient();
        mWebView.setWebChromeClient(myWebChromeClient);
        mWebView.setWebViewClient(new MyWebViewClient());
        // Pages reach the two JavaScriptObject methods as FromSDK.openInBrowser and
        // FromSDK.hideWindow.
        mWebView.addJavascriptInterface(new JavaScriptObject(),"FromSDK");
        return popView;
    }

    public boolean isShowing()
    {
        return isShow;
    }

    public void show()
    {
        // isShow is set here rather than read from the popup, so isShowing reflects the last show
        // or hide call.
        isShow = true;
        mPopupWindow.showAtLocation(((Activity) mContext).getWindow().getDecorView(),
                Gravity.CENTER,0,0);
    }

    public void hide()
    {
        isShow = false;
        // The game is notified only for "login" notices, and before the popup is dismissed. A null
        // eventType throws here.
        if(eventType.equals("login")){
            GarmeVikPlatform.getInstance().callback2CP();
        }
        mPopupWindow.dismiss();
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Every navigation is loaded in this same WebView. Returning true marks the URL as
            // handled so the system does not open another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
    }


    class JavaScriptObject
    {
        @JavascriptInterface
        public void openInBrowser(String url)
        {
            // Only strings matching Patterns.WEB_URL are opened. The resolveActivity check skips
            // startActivity when no app can view the URI, which would otherwise throw
            // ActivityNotFoundException.
            if(isValidWebUrl(url)) {
                Intent it = new Intent();
                it.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                it.setData(uri);
                if (it.resolveActivity(mContext.getPackageManager()) != null) {
                    mContext.startActivity(it);
                }
            }
        }

        @JavascriptInterface
        public void hideWindow()
        {
            // JavaScript-interface methods run off the UI thread, so the popup is dismissed
            // through the handler instead of directly.
            mHandler.sendEmptyMessage(HIDE_CODE);
        }
    }


    private boolean isValidWebUrl(String url) {
        return Patterns.WEB_URL.matcher(url).matches();
    }


    public void handVsgMessage(Message msg) {
        // Codes other than HIDE_CODE and SHOW_CODE are ignored.
        switch (msg.what) {
            case HIDE_CODE:
                hide();
                break;
            case SHOW_CODE:
                show();
                break;
        }
    }

    private static class MyHandler extends Handler {
        private WeakReference<GarmeVikNotice> garmeVikNoticeWeakReference;

        public MyHandler(GarmeVikNotice garmeVikNotice) {
            garmeVikNoticeWeakReference = new WeakReference<GarmeVikNotice>(garmeVikNotice);
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference lets a notice be collected while messages are still queued. In
            // that case the message is dropped.
            GarmeVikNotice garmeVikNotice = garmeVikNoticeWeakReference.get();
            if (garmeVikNotice != null) {
                garmeVikNotice.handVsgMessage(msg);
            }
        }
    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            super.onProgressChanged(view, newProgress);

            // The popup appears only once loading reports 100, so it is not shown before the page
            // content is ready. Each report of 100 posts another SHOW_CODE.
            if (newProgress == 100) {
                mHandler.sendEmptyMessage(SHOW_CODE);
            }

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // The page's title becomes the popup header text.
            noticeTv.setText(title);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);

        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);

        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }
    }


    public void setData(String url,String eventType)
    {
        Log.d("GQ","url =" + url );
        this.eventType = eventType;
        this.url =url;
        // The popup stays hidden until this load reaches 100% progress.
        mWebView.loadUrl(url);
    }
}
