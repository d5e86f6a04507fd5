/*
 * Tests the WebViewPlusPlugin open action, which starts a WebViewActivity, and that screen under
 * Robolectric. The open helper checks the first kept [1,"onSuccess"] answer, stores the started
 * intent and builds the activity from it. The closed helper hands the finished screen's result
 * back to the page's activity, so the final [2,result] arrives on the same callback. Since started
 * is overwritten by every open, closed must follow the open of the same screen. Other tests drive
 * the navigation bar, error page, menu and sharing, with WeChatHost installed as the WeChat
 * package.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.zalrevio.app.PageBridge;
import com.zalrevio.libwebview.R;
import com.zalrevio.libwebview.WebViewActivity;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewPlusPluginTest {
    private static final String WVP = "WebViewPlusPlugin";

    private PageBridge page;
    /**
     * Intent of the most recently opened screen; closed replays its result against this intent.
     */
    private Intent started;

    /** open: the first answer [1,"onSuccess"] (kept), then the WebViewActivity it started, running. */
    private ActivityController<WebViewActivity> open(String id) throws Exception {
        List<PageBridge.Result> first = page.poll();
        assertEquals(id, first.get(0).callbackId);
        assertEquals("[1,\"onSuccess\"]", first.get(0).message);
        assertTrue(first.get(0).keep);
        // Taken from the shadow Application's recorded starts, so no other activity start may come
        // between the open call and this helper.
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // setup runs the lifecycle through resume, so the screen's views and web view exist when
        // the helper returns.
        return Robolectric.buildActivity(WebViewActivity.class, started).setup();
    }

    /** The screen's result handed back to the page's activity, as the system does when it finishes. */
    private List<PageBridge.Result> closed(Activity web) throws Exception {
        // Only a finishing screen has a final result. receiveResult delivers its code and intent
        // to the page's activity as the system would, and the plugin then answers on the open
        // callback.
        assertTrue(web.isFinishing());
        shadowOf(page.activity).receiveResult(started, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        return page.poll();
    }

    @Test
    public void openAnswersOnSuccessThenTheResultWhenTheScreenCloses() throws Exception {
        page = new PageBridge();
        // Writes the local pages under the app so page.html resolves; none.html is never written,
        // which leads to the 本地页面不存在 error below.
        CordovaWebViewPluginTest.writeWww(page.activity);
        String id = page.exec(WVP, "open", "[\"page.html\",{\"navigationBar\":{\"title\":\"标题\"}}]");
        WebViewActivity web = open(id).get();
        // A second open while a screen is already showing is refused with -1 at once, and does not
        // start another activity.
        assertEquals("{\"errCode\":-1,\"errMsg\":\"重复打开\"}", page.first(WVP, "open", "[\"page.html\"]").message);
        assertEquals("标题", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        // The close button finishes the screen with an empty result, giving [2,""] with keep
        // false, so the callback ends.
        web.findViewById(R.id.btn_close).performClick();
        List<PageBridge.Result> last = closed(web);
        assertEquals("[2,\"\"]", last.get(0).message);
        assertEquals(id, last.get(0).callbackId);
        assertEquals(false, last.get(0).keep);

        // the page closes itself with a result: window.webview.close(result)
        id = page.exec(WVP, "open", "[\"page.html\"]");
        web = open(id).get();
        assertEquals(View.VISIBLE, web.findViewById(R.id.btn_exit).getVisibility());
        WebView view = (WebView) ((ViewGroup) web.findViewById(R.id.content_layout)).getChildAt(0);
        // The activity itself is registered as the webview JavaScript interface, so calling close
        // on it does what window.webview.close does in the page.
        WebViewActivity script = (WebViewActivity) shadowOf(view).getJavascriptInterface("webview");
        script.close("done");
        assertEquals("[2,\"done\"]", closed(web).get(0).message);

        assertEquals("{\"errCode\":1001,\"errMsg\":\"本地页面不存在\"}", page.first(WVP, "open", "[\"none.html\"]").message);
    }

    @Test
    public void anHttpPageWithPluginsCallsThem() throws Exception {
        page = new PageBridge();
        CordovaWebViewPluginTest.writeWww(page.activity);
        WebViewActivity web = open(page.exec(WVP, "open", "[\"http://localhost/p.html\",{\"usePlugin\":true,"
                + "\"injectPlugins\":[\"com.zalrevio.mcordovawebview\"]}]")).get();
        ViewGroup content = web.findViewById(R.id.content_layout);
        // the web view is added once the plugins' files are ready
        PageBridge.until(() -> content.getChildAt(0) instanceof WebView && "http://localhost/p.html".equals(((WebView) content.getChildAt(0)).getUrl()));
        // A bridge built over the screen reaches a plugin injected into it, and a successful call
        // shows the injection worked.
        assertEquals(PluginResult.Status.OK, new PageBridge(web).first("MicCore", "setAgreePrivacy", "[false]").status);
    }

    @Test
    public void aPluginListWithoutMetadataStillLoadsThePageAndNoListShowsTheErrorPage() throws Exception {
        page = new PageBridge();
        File www = CordovaWebViewPluginTest.writeWww(page.activity);
        // A plugin list with no entry for the requested plugin still lets the page load.
        CordovaWebViewPluginTest.write(new File(www, "cordova_plugins.js"), "module.exports = [];");
        String args = "[\"page.html\",{\"usePlugin\":true,\"injectPlugins\":[\"cordova-plugin-device\"]}]";
        WebViewActivity web = open(page.exec(WVP, "open", args)).get();
        ViewGroup content = web.findViewById(R.id.content_layout);
        PageBridge.until(() -> content.getChildAt(0) instanceof WebView);
        assertTrue(content.getChildAt(0) instanceof WebView);
        web.findViewById(R.id.btn_exit).performClick();
        closed(web);

        // no plugin list at all: the error page shows, 复制 still copies, and back closes the screen
        new File(www, "cordova_plugins.js").delete();
        WebViewActivity failed = open(page.exec(WVP, "open", args)).get();
        PageBridge.until(() -> failed.findViewById(R.id.error_page).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.error_page).getVisibility());
        failed.onCopyItemClick(); // the menu's 复制 copies the screen's address
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
        failed.onBackPressed();
        assertTrue(failed.isFinishing());
    }

    @Test
    public void aScreenStartedWithoutOptionsLoadsItsAddress() throws Exception {
        // Started directly with only EXTRA_URL and no plugin options, the screen loads that file
        // address; the landscape change afterwards must run through without an exception.
        String url = "file://" + CordovaWebViewPluginTest.writeWww(RuntimeEnvironment.getApplication()) + "/page.html";
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra(WebViewActivity.EXTRA_URL, url)).setup();
        assertEquals(url, ((WebView) ((ViewGroup) controller.get().findViewById(R.id.content_layout)).getChildAt(0)).getUrl());
        Configuration land = new Configuration(controller.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
    }

    @Test
    public void screenOptions() throws Exception {
        page = new PageBridge();
        CordovaWebViewPluginTest.writeWww(page.activity);
        ActivityController<WebViewActivity> controller = open(page.exec(WVP, "open",
                "[\"page.html\",{\"forceLandSpace\":true,\"appendUserAgent\":\"Extra/1\",\"navigationBar\":{}}]"));
        WebViewActivity web = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, web.getRequestedOrientation());
        WebView view = (WebView) ((ViewGroup) web.findViewById(R.id.content_layout)).getChildAt(0);
        // The appended text follows a " TJWebView" marker at the end of the user agent.
        assertTrue(view.getSettings().getUserAgentString().endsWith(" TJWebView Extra/1"));
        // the page's title fills an empty nav bar title
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "页");
        assertEquals("页", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        // landscape goes full screen
        Configuration land = new Configuration(web.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        assertTrue((web.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // a load error shows the error page; the next page start hides it
        String url = view.getUrl();
        // onPageStarted comes first so the error belongs to the current load; -2 is passed as the
        // error code. After refresh, a new page start hides the error page again.
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "no network", url);
        assertEquals(View.VISIBLE, web.findViewById(R.id.error_page).getVisibility());
        web.findViewById(R.id.btn_refresh).performClick();
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        assertEquals(View.GONE, web.findViewById(R.id.error_page).getVisibility());
    }

    @Test
    public void menuCopiesOpensInTheBrowserAndSharesToWeChat() throws Exception {
        // Installed before the bridge and screen exist, so the WeChat package with the signature
        // the SDK checks is present for the whole test.
        WeChatHost.install();
        page = new PageBridge();
        String url = "http://localhost/page";
        WebViewActivity web = open(page.exec(WVP, "open", "[\"" + url + "\",{\"navigationBar\":{\"title\":\"标题\"}}]")).get();
        View menu = web.findViewById(R.id.btn_menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.performClick();
        ViewGroup share = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.share_container);
        ViewGroup more = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.menu_container);
        assertEquals(3, share.getChildCount()); // 微信, 朋友圈, 浏览器
        assertEquals(2, more.getChildCount()); // 复制, 刷新

        more.getChildAt(0).performClick();
        ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

        menu.performClick();
        // The third share item opens the screen's address with ACTION_VIEW in a browser.
        share.getChildAt(2).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());

        // 微信: the page's title and address go to WeChat (after the meta tags are tried for up to 3 s)
        menu.performClick();
        share.getChildAt(0).performClick();
        Intent toWeChat = null;
        // Sharing waits for the page's meta tags. The loop therefore checks up to 400 times, 20 ms
        // apart (about 8 s), idling the main thread each time and skipping intents not aimed at
        // the WeChat package.
        for (int i = 0; i < 400 && toWeChat == null; i++) {
            Thread.sleep(20);
            PageBridge.idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            toWeChat = next != null && WeChatHost.PACKAGE.equals(next.getComponent().getPackageName()) ? next : null;
        }
        // The request is rebuilt from the intent's extras with the SDK's own Req, to read the
        // scene, title and web page URL that were sent.
        SendMessageToWX.Req req = new SendMessageToWX.Req(toWeChat.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("标题", req.message.title);
        assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }
}
