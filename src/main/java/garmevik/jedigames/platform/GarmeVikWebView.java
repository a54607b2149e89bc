/*
 * One activity loads a page into the garmevik_webview of its own layout, and the overridable
 * getUrl chooses the page. Subclasses change only where the URL comes from. The layout, the
 * JavaScript and DOM storage settings and the null check are shared.
 */
package garmevik.jedigames.platform;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Full-screen page: the inner pay page from the "url" extra. GarmeVikActivityWeb and
 * GarmeVikActivityAgreement show their own pages through getUrl. Without a page it closes.
 */
public class GarmeVikWebView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getUrl();
        // The check runs before setContentView, so an activity that closes at once never inflates
        // its layout.
        if (url == null) {
            finish();
            return;
        }
        setContentView(GarmeVikResourcesManager.getLayoutId(this, "garmevik_activity_web"));
        WebView webView = (WebView) GarmeVikResourcesManager.getViewTypeId(this, "garmevik_webview");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // 页面内的链接在本页打开
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    /**
     * Reads the "url" intent extra, which is null when the extra is absent.
     */
    protected String getUrl() {
        return getIntent().getStringExtra("url");
    }
}
