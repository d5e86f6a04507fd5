/*
 * Sets up the system WebView behind a Cordova view: it allows mixed content, optionally turns on
 * zoom, and installs a view client and a chrome client that forward title, progress, page-finished
 * and error events to a ClientInterface. A long press on an image passes the image's extra data to
 * the same listener. Each forwarding method first calls the Cordova superclass, so Cordova's own
 * handling still runs. A null listener is allowed, and then only the WebView settings take effect.
 */
package com.zalrevio.plugin.cordova_webview;

import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class ClientForSystem {
    public static void init(CordovaWebView cordovaWebView, final ClientInterface clientInterface, WebConfig webConfig) {
        // Assumes the system WebView engine. Another engine would make this cast throw
        // ClassCastException.
        SystemWebView webView = (SystemWebView) cordovaWebView.getView();
        WebSettings webSettings = webView.getSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content mode exists only from API 21. Compatibility mode lets some insecure
            // sub-resources load on HTTPS pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (webConfig.isSupportZoom()) {
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            // Pinch zoom works, but the on-screen zoom buttons stay hidden.
            webSettings.setDisplayZoomControls(false);
        }

        // Replacing the clients keeps Cordova working only because the subclasses extend Cordova's
        // own clients and call super.
        webView.setWebViewClient(new WebViewClient((SystemWebViewEngine) cordovaWebView.getEngine(), clientInterface));
        webView.setWebChromeClient(new WebChromeClient((SystemWebViewEngine) cordovaWebView.getEngine(), clientInterface));

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (clientInterface != null) {
                    WebView.HitTestResult result = webView.getHitTestResult();
                    // For the image cases, getExtra holds the image URL. Other hit types fall
                    // through and do nothing.
                    switch (result.getType()) {
                        case WebView.HitTestResult.IMAGE_TYPE:// 图片
                        case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
                        case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {// 带有链接的图片
                            clientInterface.onWebImageLongClick(result.getExtra());
                            break;
                        }
                        case WebView.HitTestResult.EDIT_TEXT_TYPE:// editText
                            break;
                    }
                }

                // Returning false leaves the event unconsumed, so the WebView's default long-press
                // handling, such as text selection, still runs.
                return false;
            }
        });
    }

    /**
     * Calls super first so Cordova's error and page-load handling runs before the listener is
     * told.
     */
    private static class WebViewClient extends SystemWebViewClient {
        private ClientInterface clientInterface;

        WebViewClient(SystemWebViewEngine parentEngine, ClientInterface clientInterface) {
            super(parentEngine);
            this.clientInterface = clientInterface;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (clientInterface != null) {
                clientInterface.onReceivedError(errorCode, description, failingUrl);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (clientInterface != null) {
                clientInterface.onPageFinished(url);
            }
        }
    }

    /**
     * Forwards the page title and load progress, from 0 to 100, after Cordova's chrome client has
     * handled them.
     */
    private static class WebChromeClient extends SystemWebChromeClient {
        private ClientInterface clientInterface;

        WebChromeClient(SystemWebViewEngine parentEngine, ClientInterface clientInterface) {
            super(parentEngine);
            this.clientInterface = clientInterface;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (clientInterface != null) {
                clientInterface.onReceivedTitle(title);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (clientInterface != null) {
                clientInterface.onProgressChanged(newProgress);
            }
        }
    }
}
