/*
 * Turns share requests (text, image, web page, music, mini program) into WeChat Open SDK messages
 * and sends them through one IWXAPI created for the plugin's app id. Each public share method
 * fills a WXMediaMessage and hands it to shareToWeixin, which wraps it in a SendMessageToWX
 * request. The image, web page, music and mini program methods first download and shrink their
 * image to a size limit for that kind with bitmap2Bytes. The boolean result only says whether the
 * request passed the SDK's argument check and was sent, not whether the user finished the share.
 */
package com.zalrevio.plugin.weixin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.Glide;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.plugin.WeixinPlugin;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class ShareHandler {

    private Activity activity;
    /**
     * Created once per handler with the id from WeixinPlugin.appId(); every share goes through it.
     */
    private IWXAPI wxapi;

    public ShareHandler(Activity activity) {
        this.activity = activity;
        wxapi = WXAPIFactory.createWXAPI(activity, WeixinPlugin.appId());
    }

    /**
     * Returns JPEG bytes of the image at url that are smaller than maxSize kilobytes, or null when
     * no bitmap is available.
     */
    private byte[] bitmap2Bytes(String url, long maxSize) {
        Bitmap bitmap = null;
        try {
            // Blocks until Glide delivers the bitmap; any exception, including a failed download,
            // switches to the app's "icon" mipmap instead.
            bitmap = Glide.with(activity).asBitmap().load(url).submit().get();
        } catch (Exception e) {
            bitmap = BitmapFactory.decodeResource(activity.getResources(), ResFinder.mipmapId(activity, "icon"));
        }
        if (bitmap == null) return null;

        // Lower the JPEG quality step by step until the data is below maxSize KB
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality drops by 5 per pass (100, 95, ... 0); if even quality 0 stays at or above
        // maxSize KB, the bitmap is halved and the passes start again at 100.
        int quality = 100;
        do {
            baos.reset();
            if (quality < 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 2), Math.max(1, bitmap.getHeight() / 2), true);
                quality = 100;
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality = quality - 5;
        } while (baos.size() >= maxSize * 1024);
        return baos.toByteArray();
    }

    public boolean shareToWeixin(boolean timeline, WXMediaMessage msg) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A random UUID gives each request its own transaction id.
        req.transaction = UUID.randomUUID().toString();
        req.message = msg;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // If the SDK rejects the request arguments, nothing is sent and false is returned.
        if (req.checkArgs()) {
            wxapi.sendReq(req);
            return true;
        } else {
            return false;
        }
    }

    public boolean shareText(boolean timeline, String text) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        WXMediaMessage msg = new WXMediaMessage(textObj);
        msg.description = text;
        return shareToWeixin(timeline, msg);
    }

    public boolean shareImage(boolean timeline, String url) {
        WXImageObject o = new WXImageObject();
        // Full images are limited to under 500 KB.
        o.imageData = bitmap2Bytes(url, 500);
        WXMediaMessage msg = new WXMediaMessage(o);
        return shareToWeixin(timeline, msg);
    }

    public boolean shareWebPage(boolean timeline, String title, String des, String imageUrl, String linkUrl) {
        WXWebpageObject o = new WXWebpageObject();
        o.webpageUrl = linkUrl;
        WXMediaMessage msg = new WXMediaMessage(o);
        msg.title = title;
        msg.description = des;
        // Web page thumbnails are limited to under 32 KB; the music share below uses the same
        // limit.
        msg.thumbData = bitmap2Bytes(imageUrl, 32);
        return shareToWeixin(timeline, msg);
    }

    public boolean shareMusic(boolean timeline, String title, String des, String imageUrl, String musicUrl, String musicLowBandUrl) {
        WXMusicObject o = new WXMusicObject();
        o.musicUrl = musicUrl;
        o.musicDataUrl = musicLowBandUrl;
        WXMediaMessage msg = new WXMediaMessage(o);
        msg.title = title;
        msg.description = des;
        msg.thumbData = bitmap2Bytes(imageUrl, 32);
        return shareToWeixin(timeline, msg);
    }

    public boolean shareMiniProgram(String title, String des, String imageUrl, String userName, String linkUrl, String path, int type) {
        WXMiniProgramObject o = new WXMiniProgramObject();
        o.userName = userName;
        o.path = path;
        o.webpageUrl = linkUrl;
        o.miniprogramType = type;
        WXMediaMessage msg = new WXMediaMessage(o);
        msg.title = title;
        msg.description = des;
        // Mini program cover images may be larger, under 128 KB.
        msg.thumbData = bitmap2Bytes(imageUrl, 128);
        // Mini programs are always shared to a chat session, never the timeline.
        return shareToWeixin(false, msg);
    }
}
