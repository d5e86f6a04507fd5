/*
 * Tests the WeixinPlugin under Robolectric, driven through a PageBridge. Each test calls a plugin
 * action by name with a JSON argument array and catches the intent the plugin starts toward
 * WeChat's package. WeChatHost answers that intent, and the app's wxapi entry activities are then
 * launched with the answer. Finally the test reads the results routed to the call's callback id.
 * Without WeChatHost.install(), every action except isInstalled answers with the not-installed
 * error. Pay tests put a MockWebServer behind the order URL so the posted body and the server's
 * fields can be checked against the PayReq sent to WeChat.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.zalrevio.app.PageBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class WeixinPluginTest {
    private static final String WX = "WeixinPlugin";
    /**
     * Exact answer of any action when WeChat is absent; its errCode is -1.
     */
    private static final String NOT_INSTALLED = "{\"errCode\":-1,\"errMsg\":\"未安装微信\"}";

    /**
     * Shared by toWeChat and delivered, so each test must assign it, directly or through
     * withWeChat, before calling them.
     */
    private PageBridge page;

    /**
     * WeChatHost is installed before the bridge is built, and only then does isInstalled answer
     * "1".
     */
    private PageBridge withWeChat() throws Exception {
        WeChatHost.install();
        return page = new PageBridge();
    }

    /** The request the app sent to WeChat, waiting for the background work that sends it. */
    private Intent toWeChat() throws Exception {
        // Up to 250 rounds 20 ms apart, about 5 seconds, because the intent is started from
        // background work. Each round polls the page, and results returned by these polls are
        // dropped, so this must run before the answer that produces the call's result.
        for (int i = 0; i < 250; i++) {
            page.poll();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only an activity in WeChat's package that carries the _wxapi_command_type extra
            // counts. Any other started activity taken off the queue is discarded.
            if (intent != null && intent.getComponent() != null && WeChatHost.PACKAGE.equals(intent.getComponent().getPackageName())
                    && intent.getExtras().containsKey("_wxapi_command_type")) {
                return intent;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing sent to WeChat");
    }

    /** Starts the app's entry activities with the answers WeChat sent, then gives the results of call id. */
    private List<PageBridge.Result> delivered(String id) throws Exception {
        Intent intent;
        // Drains every started activity. Those in the app's wxapi package are built with the
        // answer intent and must have finished themselves after handling it.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().startsWith("com.zalrevio.app.wxapi.")) {
                Activity entry = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                assertTrue(entry.isFinishing());
            }
        }
        // Results for other callback ids returned by this poll are dropped.
        List<PageBridge.Result> mine = new ArrayList<>();
        for (PageBridge.Result r : page.poll()) {
            if (r.callbackId.equals(id)) {
                mine.add(r);
            }
        }
        return mine;
    }

    /**
     * Failure shortcut: answers the next request with errCode and returns the call's first result
     * in toString form, for example "ERROR keep=false {"errCode":999}".
     */
    private String answered(String id, int errCode) throws Exception {
        WeChatHost.answer(toWeChat(), errCode);
        return delivered(id).get(0).toString();
    }

    @Test
    public void withoutWeChatOnlyIsInstalledAnswers() throws Exception {
        // No WeChatHost.install(), so the plugin sees no WeChat.
        page = new PageBridge();
        // isInstalled still answers, with "0" instead of an error.
        assertEquals("0", page.first(WX, "isInstalled", "[]").message);
        assertEquals(NOT_INSTALLED, page.first(WX, "login", "[{\"state\":\"s\"}]").message);
        assertEquals(NOT_INSTALLED, page.first(WX, "pay", "[\"http://localhost/\",\"{}\"]").message);
        assertEquals(NOT_INSTALLED, page.first(WX, "shareText", "[{\"text\":\"t\"}]").message);
    }

    @Test
    public void loginComesBackWithWeChatsCode() throws Exception {
        withWeChat();
        assertEquals("1", page.first(WX, "isInstalled", "[]").message);
        String id = page.exec(WX, "login", "[{\"scope\":\"snsapi_userinfo\",\"state\":\"s1\"}]");
        Intent request = toWeChat();
        assertEquals(WeChatHost.ENTRY, request.getComponent().getClassName());
        // The scope from the page's arguments reaches WeChat inside the SendAuth request extras.
        assertEquals("snsapi_userinfo", new SendAuth.Req(request.getExtras()).scope);
        // The success answer yields a code built from state s1, and the state is echoed back
        // beside it.
        WeChatHost.answer(request);
        PageBridge.Result result = delivered(id).get(0);
        assertEquals("OK", result.status.name());
        JSONObject json = new JSONObject(result.message);
        assertEquals("code-of-s1", json.getString("code"));
        assertEquals("s1", json.getString("state"));

        // WeChat's codes: cancel is 999, any other failure -1
        assertEquals("ERROR keep=false {\"errCode\":999}", answered(page.exec(WX, "login", "[{\"scope\":\"snsapi_base\",\"state\":\"s2\"}]"), BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("ERROR keep=false {\"errCode\":-1}", answered(page.exec(WX, "login", "[{\"scope\":\"snsapi_base\",\"state\":\"s3\"}]"), BaseResp.ErrCode.ERR_AUTH_DENIED));
    }

    @Test
    public void launchMiniProgramAnswersWithExtMsg() throws Exception {
        withWeChat();
        // No toWeChat here: the result is read straight away. WeChatHost.miniProgram holds the app
        // id, user name, path, type as text and an empty last field.
        String id = page.exec(WX, "launchMiniProgram", "[{\"userName\":\"gh_1\",\"path\":\"p?x=1\",\"miniProgramType\":2}]");
        assertEquals("OK keep=false {\"from\":\"gh_1\"}", delivered(id).get(0).toString());
        assertArrayEquals(new String[]{"wx0000000000000000", "gh_1", "p?x=1", "2", ""}, WeChatHost.miniProgram);
        // A missing userName fails at once with errCode 1001.
        assertEquals("{\"errCode\":1001,\"errMsg\":\"userName不能为空\"}", page.first(WX, "launchMiniProgram", "[{}]").message);
    }

    @Test
    public void payPostsTheOrderAndSendsWeChatTheServersFields() throws Exception {
        withWeChat();
        // The three queued responses serve the three pay calls in order: success with prepay
        // fields, an errcode 40001 refusal, then HTTP 500.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"errcode\":\"0\",\"errmsg\":\"\",\"data\":{\"success\":true,\"mch_id\":\"m1\","
                + "\"prepay_id\":\"p1\",\"nonce_str\":\"n1\",\"timestamp\":\"1700000000\",\"app_sign\":\"sig\"}}"));
        server.enqueue(new MockResponse().setBody("{\"errcode\":\"40001\",\"errmsg\":\"订单已关闭\"}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        String url = server.url("/pay").toString();

        // The second argument is itself a JSON string, hence the escaped quotes, and it is posted
        // as the body unchanged.
        String id = page.exec(WX, "pay", "[\"" + url + "\",\"{\\\"order\\\":7}\"]");
        Intent request = toWeChat();
        RecordedRequest posted = server.takeRequest();
        assertEquals("POST {\"order\":7} application/json;charset=utf-8", posted.getMethod() + " " + posted.getBody().readUtf8()
                + " " + posted.getHeader("Content-Type"));
        assertEquals(WeChatHost.PAY_ENTRY, request.getComponent().getClassName());
        PayReq pay = new PayReq();
        pay.fromBundle(request.getExtras());
        // mch_id becomes partnerId and prepay_id becomes prepayId; nonce_str, timestamp and
        // app_sign pass through. packageValue is the fixed "Sign=WXPay", and appId comes from the
        // plugin, not the server.
        assertEquals("wx0000000000000000 m1 p1 Sign=WXPay n1 1700000000 sig",
                String.join(" ", pay.appId, pay.partnerId, pay.prepayId, pay.packageValue, pay.nonceStr, pay.timeStamp, pay.sign));
        WeChatHost.answer(request);
        assertEquals("OK keep=false OK", delivered(id).get(0).toString());

        // A non-zero errcode becomes errCode -1 carrying the server's errmsg.
        assertEquals("{\"errCode\":-1,\"errMsg\":\"订单已关闭\"}", page.first(WX, "pay", "[\"" + url + "\",\"{}\"]").message);
        // HTTP 500 becomes errCode -1, with the reason phrase after a fixed prefix.
        assertEquals("{\"errCode\":-1,\"errMsg\":\"请求失败：Server Error\"}", page.first(WX, "pay", "[\"" + url + "\",\"{}\"]").message);
        server.shutdown();

        // payWithOrder needs no server, and its packageValue is taken from the argument ("pv")
        // instead of the fixed value.
        page.exec(WX, "payWithOrder", "[{\"mch_id\":\"m2\",\"prepay_id\":\"p2\",\"packageValue\":\"pv\",\"nonce_str\":\"n2\",\"timestamp\":\"1\",\"app_sign\":\"s\"}]");
        pay.fromBundle(toWeChat().getExtras());
        assertEquals("m2 p2 pv", pay.partnerId + " " + pay.prepayId + " " + pay.packageValue);
    }

    @Test
    public void shareSendsTheMessageAndWeChatsAnswerComesBack() throws Exception {
        withWeChat();
        // The trailing 1 selects the timeline scene; shareWebPage below, without such an argument,
        // goes to the session scene.
        String id = page.exec(WX, "shareText", "[{\"text\":\"你好\"},1]");
        Intent request = toWeChat();
        SendMessageToWX.Req req = new SendMessageToWX.Req(request.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("你好", ((WXTextObject) req.message.mediaObject).text);
        WeChatHost.answer(request);
        // A successful share delivers no payload, which prints as null.
        assertEquals("OK keep=false null", delivered(id).get(0).toString());
        assertEquals("ERROR keep=false {\"errCode\":999}", answered(page.exec(WX, "shareText", "[{\"text\":\"t\"}]"), BaseResp.ErrCode.ERR_USER_CANCEL));

        // a thumbnail that cannot be loaded falls back to the app's icon, under 32 KB
        page.exec(WX, "shareWebPage", "[{\"webpageUrl\":\"https://example.com/a\",\"title\":\"T\",\"thumbData\":\"file:///nothing.png\"}]");
        req = new SendMessageToWX.Req(toWeChat().getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("https://example.com/a", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertNotNull(req.message.thumbData);
        assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length < 32 * 1024);
        // Missing text is rejected at once with errCode 1001.
        assertEquals("{\"errCode\":1001,\"errMsg\":\"text不能为空\"}", page.first(WX, "shareText", "[{}]").message);
    }

    @Test
    public void aLargePhotoAsThumbnailIsScaledBelow32Kb() throws Exception {
        withWeChat();
        // Random noise compresses poorly, so the 1000x1000 JPEG at quality 90 far exceeds 32 KB
        // and forces scaling. Seed 1 keeps the file identical on every run, and the OR with
        // 0xFF000000 makes every pixel opaque.
        int[] noise = new int[1000 * 1000];
        Random random = new Random(1);
        for (int i = 0; i < noise.length; i++) {
            noise[i] = random.nextInt() | 0xFF000000;
        }
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(noise, 1000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        page.exec(WX, "shareWebPage", "[{\"webpageUrl\":\"https://example.com/a\",\"title\":\"T\",\"thumbData\":\"" + photo + "\"}]");
        byte[] thumb = new SendMessageToWX.Req(toWeChat().getExtras()).message.thumbData;
        // The thumbnail must be under 32 KB yet still decode to a bitmap wider than 48 pixels.
        assertTrue(thumb.length < 32 * 1024 && BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth() > 48);
    }
}
