/*
 * Receives WebView events forwarded by ClientForSystem: the title, errors, page finished, load
 * progress, and image long presses with their extra data.
 */
package com.zalrevio.plugin.cordova_webview;

public interface ClientInterface {
    void onReceivedTitle(String title);

    void onReceivedError(int errorCode, String description, String failingUrl);

    void onPageFinished(String url);

    void onProgressChanged(int newProgress);

    void onWebImageLongClick(String extra);
}
