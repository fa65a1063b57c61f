package com.zalvono.DSfile.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvono.DSfile.databinding.LibWebviewLayoutBinding;

/**
 * Shows an HTML file in the app: a server file through its link, or a device file through a
 * file URI. Links followed inside the page stay in the view.
 */
public class WebViewFragment extends ContentFileFragment {

    private WebView mWebView;

    public static WebViewFragment newInstance() {
        return new WebViewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LibWebviewLayoutBinding binding = LibWebviewLayoutBinding.inflate(inflater, container, false);
        mWebView = binding.webviewContent;
        mWebView.setWebViewClient(new WebViewClient());
        WebSettings settings = mWebView.getSettings();
        // Device files are opened through file URIs.
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        if (getUrl() != null) {
            mWebView.loadUrl(getUrl());
        }
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }
}
