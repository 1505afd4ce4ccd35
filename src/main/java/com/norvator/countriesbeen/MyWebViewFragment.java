/*
 * setURL stores the URL and the loading state, then calls showPage. showPage acts only while a
 * view exists, so a URL given before onCreateView is loaded when the view is built. The URL, page
 * name and loading state are kept in the saved state across recreation. A screen view is reported
 * from both onResume and setUserVisibleHint, and only once both conditions hold.
 */
package com.norvator.countriesbeen;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

/**
 * Page of the info screen showing one web page (Wikipedia, Wikivoyage, images). While the info data
 * is still loading the URL is only a default, so the page waits with a progress bar.
 */
public class MyWebViewFragment extends Fragment {
    static final String TAG = "PB-MyWebViewFragment";
    private static final String URL_KEY = "url";
    private static final String NAME_KEY = "fragment_name";
    private static final String LOADING_KEY = "loading_data";

    /**
     * An empty URL never loads anything; showPage just hides the progress bar.
     */
    private String url = "";
    private String fragmentName = TAG;
    private boolean loadingData = false;
    /**
     * The last URL handed to the WebView. Calling setURL again with the same URL therefore does
     * not reload the page or lose the user's scrolling.
     */
    private String loadedUrl = null;
    private WebView webView = null;
    private ProgressBar progressBar = null;

    /**
     * The name the screen view is reported under.
     */
    public void setFragmentName(String name) {
        fragmentName = name;
    }

    /**
     * May come before the view exists and again whenever the info data changes. A page is loaded
     * only when the URL differs from the one shown.
     */
    public void setURL(String url, boolean loadingData) {
        // null becomes "" so showPage can call isEmpty and equals without a null check.
        this.url = (url == null) ? "" : url;
        this.loadingData = loadingData;
        showPage();
    }

    private void showPage() {
        // Before onCreateView or after onDestroyView; the values are kept and shown by the next
        // onCreateView.
        if (webView == null) {
            return;
        }
        // While loading, only the spinner changes; any page loaded earlier stays on screen until
        // the final URL arrives.
        if (loadingData) {
            progressBar.setVisibility(View.VISIBLE);
            return;
        }
        progressBar.setVisibility(View.GONE);
        if (url.isEmpty() || url.equals(loadedUrl)) {
            return;
        }
        loadedUrl = url;
        RLLogger.d(TAG, fragmentName + " loads " + url);
        webView.loadUrl(url);
    }

    private void publishScreenViewEvent() {
        // Needs both the visible hint and the resumed state, so a page resumed off-screen in a
        // pager is not counted until it is swiped to.
        if (getUserVisibleHint() && isResumed()) {
            PlacesBeenApp.getInstance().sendScreenView(fragmentName);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadedUrl is not restored, so the recreated view loads the saved URL afresh.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString(URL_KEY, "");
            fragmentName = savedInstanceState.getString(NAME_KEY, TAG);
            loadingData = savedInstanceState.getBoolean(LOADING_KEY, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_web_view, container, false);
        progressBar = (ProgressBar) v.findViewById(R.id.web_view_progress);
        webView = (WebView) v.findViewById(R.id.web_view_page);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        // Pinch zoom works, but no zoom buttons are drawn over the page.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Links open inside this page.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progressBar != null) {
                    // The same bar also follows page loading: it shows below 100 percent and hides
                    // once the page is done.
                    progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
                }
            }
        });
        // Back walks the page history before it leaves the screen.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Acting on ACTION_UP only means one key press goes back one page, not two.
                // Returning false lets the activity handle back once there is no history.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
        // A new WebView starts empty, so the last loaded URL is forgotten to make showPage load it
        // again.
        loadedUrl = null;
        showPage();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView.destroy();
        // With the fields null, setURL and the progress callback do nothing until a new view
        // exists.
        webView = null;
        progressBar = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the fragment's lifecycle to the WebView, so page processing stops while paused
        // and starts again here.
        webView.onResume();
        publishScreenViewEvent();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(URL_KEY, url);
        outState.putString(NAME_KEY, fragmentName);
        outState.putBoolean(LOADING_KEY, loadingData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        publishScreenViewEvent();
    }
}
