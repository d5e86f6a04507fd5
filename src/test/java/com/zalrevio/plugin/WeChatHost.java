package com.zalrevio.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The WeChat app's side, as a test plays it (WeChat is a host program, not rebuilt): its package
 * com.tencent.mm in the package manager with the certificate and meta-data the SDK checks, its
 * provider (mini programs go there), and its answers to the app's requests, sent back with the SDK
 * as WeChat does. Start runs it with -Dhost=com.zalrevio.plugin.WeChatHost.
 */
public class WeChatHost {
    /**
     * The package, and the entry activities registered under it, must match what the SDK looks up.
     */
    public static final String PACKAGE = "com.tencent.mm";
    public static final String ENTRY = "com.tencent.mm.plugin.base.stub.WXEntryActivity";
    public static final String PAY_ENTRY = "com.tencent.mm.plugin.base.stub.WXPayEntryActivity";

    /** The selection args of the last mini program launch. */
    public static String[] miniProgram;

    /**
     * Must run before the app first talks to WeChat through the SDK. Until then com.tencent.mm is
     * not installed and the SDK treats WeChat as absent.
     */
    public static void install() throws Exception {
        // The signature is read from the SDK itself, so the signature check always accepts this
        // package whatever the SDK's value is.
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature((String) cert.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        // The SDK's own version is reported, so its version gates pass.
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY);
        info.activities = new ActivityInfo[]{activity(info, ENTRY), activity(info, PAY_ENTRY)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Registers the authority the SDK queries for mini program launches.
        Robolectric.setupContentProvider(Provider.class, "com.tencent.mm.sdk.comm.provider");
    }

    private static ActivityInfo activity(PackageInfo info, String name) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = PACKAGE;
        activity.name = name;
        // Exported, so the app is allowed to start these activities.
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        return activity;
    }

    /** WeChat's answer OK to a request intent the app sent it. */
    public static void answer(Intent request) {
        answer(request, BaseResp.ErrCode.ERR_OK);
    }

    /** WeChat's answer to a request intent the app sent it, with the given error code. */
    public static void answer(Intent request, int errCode) {
        Bundle req = request.getExtras();
        String entry = ".wxapi.WXEntryActivity";
        BaseResp resp;
        // The command type in the request bundle picks the response class. Pay answers go to the
        // pay entry and all others to WXEntryActivity.
        switch (req.getInt("_wxapi_command_type")) {
            case ConstantsAPI.COMMAND_SENDAUTH: {
                SendAuth.Req auth = new SendAuth.Req(req);
                SendAuth.Resp r = new SendAuth.Resp();
                // The code is derived from state, so state "s" yields "code-of-s", which tests can
                // predict.
                r.code = "code-of-" + auth.state;
                r.state = auth.state;
                r.lang = "zh_CN";
                r.country = "CN";
                resp = r;
                break;
            }
            case ConstantsAPI.COMMAND_PAY_BY_WX: {
                PayReq pay = new PayReq();
                pay.fromBundle(req);
                PayResp r = new PayResp();
                r.prepayId = pay.prepayId;
                r.extData = pay.extData;
                resp = r;
                entry = ".wxapi.WXPayEntryActivity";
                break;
            }
            default:
                resp = new SendMessageToWX.Resp();
        }
        resp.errCode = errCode;
        // The request's transaction is echoed back so the app can match this answer to its
        // request.
        resp.transaction = req.getString("_wxapi_basereq_transaction");
        send(request.getStringExtra(ConstantsAPI.APP_PACKAGE), entry, resp);
    }

    /** Sends a response to the app's entry activity as WeChat does, through the SDK's channel. */
    static void send(String appPackage, String entry, BaseResp resp) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = appPackage;
        // The target is the app package plus entry, e.g. com.zalrevio.app.wxapi.WXEntryActivity.
        args.targetClassName = appPackage + entry;
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        args.content = "weixin://";
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
    }

    /** WeChat's provider: a mini program launch is a query; WeChat answers when the mini program returns. */
    public static class Provider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only launch queries are answered. The response is sent before query returns, and the
            // cursor is always null.
            if (uri.getPath().endsWith("/launchWXMiniprogram")) {
                // Kept so tests can assert what the app asked to open.
                miniProgram = selectionArgs;
                WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
                // The second selection arg is echoed into extMsg as {"from": …}.
                resp.extMsg = "{\"from\":\"" + selectionArgs[1] + "\"}";
                send(getContext().getPackageName(), ".wxapi.WXEntryActivity", resp);
            }
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
