package com.zalrevio.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone's WebView as far as the app sees it. Robolectric's hands measure and frame to a provider that does
 * nothing, so it stays 0x0; on the phone it takes the size its layout gives it (the ANR check draws it), as a plain
 * View does. Each page it loads, or goes back to, starts and finishes loading as on the phone: the page is read (a
 * file, an asset or an http address), a page that cannot be read is an error, its {@code <title>} and progress 100
 * go to the chrome client, and a new address is kept in the history.
 */
@Implements(WebView.class)
public class ShadowPhoneWebView extends ShadowWebView {
    @RealObject
    private WebView real;

    /**
     * Direct calls View's own code, past the WebView provider, so the view takes the size its
     * layout gives; setFrame below works the same way.
     */
    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        reflector(AsView.class, real).onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(AsView.class, real).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // Read before super.loadUrl, which changes the URL shown.
        String shown = getUrl();
        super.loadUrl(url, additionalHttpHeaders);
        if (!url.startsWith("javascript:")) { // a script runs in the page shown
            if (!url.equals(shown)) { // the same address again replaces its entry
                pushEntryToHistory(url);
            }
            load(url);
        }
    }

    @Implementation
    protected void goBack() {
        // Checked before super.goBack moves back in the history, because the answer would differ
        // afterwards.
        boolean back = canGoBack();
        super.goBack();
        if (back) {
            load(getUrl());
        }
    }

    /**
     * Non-greedy and DOTALL, so it finds the first title even across lines: "<TITLE>\n Home
     * \n</TITLE>" gives Home after trim.
     */
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** The page loads once the main looper runs, as the phone's loading thread reports it; a destroyed view reports nothing. */
    private void load(String url) {
        // Posted, so nothing is reported until the main looper runs; a test must idle to see the
        // page load.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (wasDestroyCalled()) {
                return;
            }
            WebViewClient client = getWebViewClient();
            WebChromeClient chrome = getWebChromeClient();
            // An unreadable page keeps its URL as the title.
            String title = url;
            int error = 0;
            String description = null;
            try {
                Matcher matcher = TITLE.matcher(read(url));
                title = matcher.find() ? matcher.group(1).trim() : url;
            } catch (UnknownHostException e) {
                error = WebViewClient.ERROR_HOST_LOOKUP;
                description = "net::ERR_NAME_NOT_RESOLVED";
            } catch (IOException e) {
                // Any other read failure is a missing file for a file URL and a refused connection
                // otherwise, timeouts included.
                error = url.startsWith("file:") ? WebViewClient.ERROR_FILE_NOT_FOUND : WebViewClient.ERROR_CONNECT;
                description = url.startsWith("file:") ? "net::ERR_FILE_NOT_FOUND" : "net::ERR_CONNECTION_REFUSED";
            }
            // The order is: started, progress 10, the error if any, title, progress 100, finished.
            // An error page still finishes.
            if (client != null) {
                client.onPageStarted(real, url, null);
            }
            if (chrome != null) {
                chrome.onProgressChanged(real, 10);
            }
            if (client != null && error != 0) {
                client.onReceivedError(real, error, description, url);
            }
            if (chrome != null) {
                chrome.onReceivedTitle(real, title);
                chrome.onProgressChanged(real, 100);
            }
            if (client != null) {
                client.onPageFinished(real, url);
            }
        });
    }

    /** The page's text: an asset, a file or what an http server answers ("" for other schemes and an empty answer). */
    private static String read(String url) throws IOException {
        Uri uri = Uri.parse(url);
        InputStream in;
        if (url.startsWith("file:///android_asset/")) {
            in = RuntimeEnvironment.getApplication().getAssets().open(uri.getPath().substring("/android_asset/".length()));
        } else if ("file".equals(uri.getScheme())) {
            in = new FileInputStream(uri.getPath());
        } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // No active network counts as a failed name lookup, so turning the network off affects
            // pages too.
            if (cm.getActiveNetworkInfo() == null) {
                throw new UnknownHostException("no network");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 5 s to connect and 5 s per read; a timeout is an IOException and is reported as a
            // refused connection.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // an error status still shows the page the server sends
            in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        } else {
            in = null;
        }
        // A null stream is allowed here, e.g. when getErrorStream gives none; it reads as an empty
        // page.
        try (InputStream page = in) {
            return page == null ? "" : new String(page.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @ForType(View.class)
    interface AsView {
        @Direct
        void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
