/*
 * Maps WeChat's error code to one of three WeixinEvent codes and posts the answer by its response
 * type. Login success sends its fields as JSON, a mini program sends only extMsg, and share and
 * pay send the code with errStr.
 */
package com.zalrevio.app.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalrevio.plugin.WeixinPlugin;
import com.zalrevio.plugin.weixin.WeixinEvent;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Where WeChat hands back its answers (login, mini program, share; pay through WXPayEntryActivity):
 * the SDK reads the intent, the answer goes on as a WeixinEvent, and the screen closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK instance uses WeixinPlugin's app id; handleIntent hands the parsed request or
        // response to onReq or onResp on this handler.
        WXAPIFactory.createWXAPI(this, WeixinPlugin.appId()).handleIntent(getIntent(), this);
        // Runs whatever the result, so this activity never stays on screen.
        finish();
    }

    /**
     * Requests started from WeChat are ignored; only responses are acted on.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Timber.d("weixin resp type:%s err:%s", resp.getType(), resp.errCode);
        // ERR_OK maps to OK and ERR_USER_CANCEL to CANCEL. Any other code, such as a denied login,
        // maps to FAIL.
        int code = resp.errCode == BaseResp.ErrCode.ERR_OK ? WeixinEvent.OK
                : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? WeixinEvent.CANCEL : WeixinEvent.FAIL;
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            // A failed or cancelled login posts only the code and errStr, with none of the auth
            // fields.
            if (code != WeixinEvent.OK) {
                WeixinEvent.postAuth(code, resp.errStr);
                return;
            }
            JSONObject json = new JSONObject();
            try {
                json.put("code", auth.code).put("state", auth.state).put("lang", auth.lang).put("country", auth.country);
            } catch (JSONException e) {
                // The error is only logged. The keys added before it are still posted below.
                Timber.e(e);
            }
            WeixinEvent.postAuth(code, json);
        } else if (resp instanceof WXLaunchMiniProgram.Resp) {
            // The mapped code is not passed on for a mini program, only its extMsg.
            WeixinEvent.postMiniProgram(((WXLaunchMiniProgram.Resp) resp).extMsg);
        } else if (resp instanceof SendMessageToWX.Resp) {
            WeixinEvent.postShare(code, resp.errStr);
        } else if (resp instanceof PayResp) {
            // Reached when WXPayEntryActivity, which inherits this handler, receives a PayResp.
            WeixinEvent.postPay(code, resp.errStr);
        }
    }
}
