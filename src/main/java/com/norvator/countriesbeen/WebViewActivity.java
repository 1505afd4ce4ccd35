/*
 * Shows the page at the static url in an in-app WebView with JavaScript and zoom. The back key
 * steps back through the page history before leaving the activity. Loading progress appears in the
 * title.
 */
package com.norvator.countriesbeen;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Static and read in onResume, so callers must set it before starting the activity.
     */
    protected static String url;
    private WebView myWebView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // myWebView is assigned in onResume, which runs before the activity receives key events.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
            myWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up and reloaded on each resume, so returning to the activity loads url again.
        myWebView = findViewById(R.id.webview);
        WebSettings settings = myWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.setWebChromeClient(new WebChromeClient() {
                    public void onProgressChanged(WebView view, int progress) {
                        // Progress bar example:
                        setTitle("Loading... (" + progress + "%)");
                        // Window progress runs from 0 to 10000, so the 0 to 100 percent is scaled
                        // by 100.
                        setProgress(progress * 100);
                        if (progress == 100) {
                            setTitle(R.string.app_name);
                            // When the page has fully loaded, the title goes back to the app name
                            // and the WebView cache is cleared.
                            myWebView.clearCache(true);
                        }
                    }
        });
        myWebView.loadUrl(url);
    }

    @Override
    public void onStart() {
        PlacesBeenApp.getInstance().sendScreenView(WebViewActivity.class.getSimpleName());
        super.onStart();
    }



}
