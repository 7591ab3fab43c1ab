package com.cyretra.essenzaapp.views;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.cyretra.essenzaapp.util.AppStorage;
import com.cyretra.essenzaapp.util.ThemeColors;

import org.sofe.mobileup.R;

/**
 * Shows a single walkthrough page from local storage in a web view.
 */
public class WalkthroughItemFragment extends Fragment {

    /**
     * The filename is stored in the arguments under "url", so it survives fragment recreation.
     */
    public static WalkthroughItemFragment newInstance(String filename) {
        WalkthroughItemFragment fragment = new WalkthroughItemFragment();

        Bundle args = new Bundle();
        args.putString("url", filename);
        fragment.setArguments(args);

        return fragment;
    }

    WebView webView;
    private ProgressBar loadingBar;

    public WalkthroughItemFragment() {
    }

    private void showWebView() {
        loadingBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_walkthrough_item, container, false);

        // Setup runs only on the first onCreateView of this instance. Later calls keep the webView
        // and loadingBar found in the first inflated layout.
        if (webView == null) {

            webView = (WebView) rootView.findViewById(R.id.walkthrough_item_webview);

            loadingBar = (ProgressBar) rootView.findViewById(R.id.walkthrough_loading);
            loadingBar.getIndeterminateDrawable().setColorFilter(ThemeColors.getDefaultLoadingColor(), PorterDuff.Mode.SRC_IN);

            //Set the webview client to process the web page only in the webview and not in a separate web browser
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The spinner stays until the page has finished loading.
                    super.onPageFinished(view, url);

                    // Show the web view
                    showWebView();
                }

                // Hand anything not http/s to another app
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // http and https links stay in the WebView. Other schemes, for example mailto
                    // or tel, are handed to another app.
                    if (URLUtil.isNetworkUrl(url)) {
                        return false;
                    }

                    // If no app handles the scheme, the exception is swallowed and false lets the
                    // WebView try the link itself.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception ex) {
                        // Couldn't resolve the type of link which isn't a network url so won't be able to launch from WebView so ignore
                    }

                    return false;
                }
            });

            // Single-column layout fits the content to the view's width, and scrollbars are
            // hidden.
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);

            String filename = this.getArguments().getString("url");
            String file = String.format("file:///%s/%s/%s", AppStorage.getStorageDirectory(this.getActivity()).getPath(), "/tutorial/", filename);

            webView.loadUrl(file);
        }

        return rootView;
    }
}
