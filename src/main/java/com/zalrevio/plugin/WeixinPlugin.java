/*
 * Bridges JS actions to the WeChat OpenSDK: an install check, login, mini program launch, payment
 * and five kinds of sharing. initialize registers on the EventBus and creates the IWXAPI before
 * any action runs, and onDestroy unregisters. Actions that hand work to WeChat return no result;
 * the outcome later arrives as a WeixinEvent, which onWeixinEvent turns into success or error on
 * the inherited callback. The payment order request and the share calls run on the io scheduler,
 * are observed on the main thread and are bound to the plugin lifecycle.
 */
package com.zalrevio.plugin;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.zalrevio.core.APPContext;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.rxlifecycle_cordova.RxBaseCordovaPlugin;
import com.zalrevio.core.utils.BuildEnv;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.weixin.ShareHandler;
import com.zalrevio.plugin.weixin.WeixinEvent;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class WeixinPlugin extends RxBaseCordovaPlugin {

    /**
     * Created once in initialize with the resolved appId; every action and PayObserver use it, so
     * initialize must have run first.
     */
    private IWXAPI wxapi;
    /**
     * Cached result of appId(), copied into each PayReq.
     */
    private String appId;
    private ShareHandler shareHandler;

    /**
     * The string resource weixin_appid holds one appId, or four joined by colons and picked by
     * BuildEnv.index(): "a:b:c:d" with index 2 gives "c". Any other count of parts, such as "a:b",
     * returns the raw string unchanged.
     */
    public synchronized static String appId() {
        // 按构建环境选择 appId
        // key: weixin_appid
        
        String name = "weixin_appid";
        String ret = ResFinder.string(APPContext.get(), name);
        String[] split = ret.split(":");

        // 只有一个 appId
        if (split.length == 1) {
            ret = split[0];
        }
        // 四个环境配置四个 appId
        else if (split.length == 4) {
            int index = BuildEnv.index();
            ret = split[index];
        }
        
        Timber.d("id:%s", ret);
        return ret;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Registration happens before any request is sent, since WeChat results come back only as
        // events; onDestroy removes it.
        EventBus.getDefault().register(this);
        appId = appId();
        // registerApp uses the same appId as createWXAPI and runs before any sendReq.
        wxapi = WXAPIFactory.createWXAPI(activity, appId);
        wxapi.registerApp(appId);
        shareHandler = new ShareHandler(activity);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Constant names must match the JS action strings exactly, since onExecute looks them up with
     * the case-sensitive Action.valueOf.
     */
    private enum Action {
        isInstalled, 
        login, 
        launchMiniProgram,
        pay,
        payWithOrder,
        shareText, 
        shareImage, 
        shareWebPage, 
        shareMusic,
        shareMiniProgram
    }

    @Override
    protected boolean onExecute(String actionName, JSONArray args, CallbackWrapper cb) throws JSONException {
        Action action;
        try {
            // An unknown name throws IllegalArgumentException, and returning false leaves the
            // action unhandled here without calling cb.
            action = Action.valueOf(actionName);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        // When WeChat is missing, every action but isInstalled fails at once with an error, so
        // isInstalled is the only one that can report that.
        if (!wxapi.isWXAppInstalled()) {
            // isInstalled 单独提供，以便先检查
            if (!action.equals(Action.isInstalled)) {
                cb.defError("未安装微信");
                return true;
            }
        }
        switch (action) {
            case isInstalled:
                // Reports 1 or 0 rather than a boolean.
                cb.success(wxapi.isWXAppInstalled() ? 1 : 0);
                break;
            case login: {
                // getJSONObject throws JSONException when the first argument is missing or not an
                // object, and that exception leaves onExecute. scope and state default to empty
                // strings, and the login result comes back as an AUTH event.
                JSONObject param = args.getJSONObject(0);
                SendAuth.Req req = new SendAuth.Req();
                req.scope = param.optString("scope");
                req.state = param.optString("state");
                wxapi.sendReq(req);
                break;
            }
            case launchMiniProgram: {
                JSONObject mini = args.optJSONObject(0);
                if (mini == null) {
                    cb.paramsError("params不能为空");
                    return true;
                }
                String userName = mini.optString("userName");
                String path = mini.optString("path");
                // miniProgramType defaults to 0 when absent and is passed to the SDK unchanged.
                int miniType = mini.optInt("miniProgramType", 0);
                if (StrUtils.isEmpty(userName)) {
                    cb.paramsError("userName不能为空");
                    return true;
                }
                WXLaunchMiniProgram.Req miniReq = new WXLaunchMiniProgram.Req();
                miniReq.userName = userName;
                miniReq.path = path;
                miniReq.miniprogramType = miniType; // 版本类型，正式版，测试版，开发版
                // The outcome comes back as a MINI_PROGRAM event.
                wxapi.sendReq(miniReq);
                break;
            }
            case pay: {
                final String url = args.optString(0);
                final String params = args.optString(1);
                final String contentType = args.optString(2);
                // contentType may be empty, and the body is then sent as JSON.
                if (StrUtils.isEmpty(url) || StrUtils.isEmpty(params)) {
                    cb.paramsError("url和params不能为空");
                    return true;
                }
                // The order comes from the app's server first. The first map posts params
                // synchronously with OkGo on the io thread and the second checks the reply.
                // PayObserver then hands the data to WeChat on the main thread.
                Observable.just(args)
                        .map(new Function<JSONArray, JSONObject>() {
                            @Override
                            public JSONObject apply(JSONArray jsonArray) throws Exception {
                                Response resp = 
                                    OkGo.post(url)
                                        .upString(params, 
                                            StrUtils.isEmpty(contentType) ? 
                                                HttpParams.MEDIA_TYPE_JSON : MediaType.parse(contentType))
                                        .execute();
                                // A successful status with a body returns the parsed JSON. A
                                // failing status or a null body falls through, closes the response
                                // and fails with its status message. A body that isn't a JSON
                                // object throws JSONException.
                                if (resp.isSuccessful()) {
                                    ResponseBody body = resp.body();
                                    if (body != null) {
                                        return new JSONObject(body.string());
                                    }
                                }
                                
                                resp.close();
                                throw new Exception("请求失败：" + resp.message());
                            }
                        })
                        .map(new Function<JSONObject, JSONObject>() {
                            @Override
                            public JSONObject apply(JSONObject res) throws Exception {
                                // optString turns the number 0 into "0", so a reply like
                                // {"errcode":0,"errmsg":"ok","data":{"success":true}} passes and
                                // returns data. A missing data object throws JSONException, and
                                // any other errcode or success false fails with errmsg.
                                String errorCode = res.optString("errcode");
                                String msg = res.optString("errmsg");
                                if ("0".equals(errorCode)) {
                                    JSONObject data = res.getJSONObject("data");
                                    boolean isOk = data.optBoolean("success");
                                    if (isOk) {
                                        return data;
                                    }
                                }
                                throw new Exception(msg);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new PayObserver());
                break;
            }
            case payWithOrder: {
                JSONObject payReq = args.optJSONObject(0);
                if (payReq == null) {
                    cb.paramsError("params不能为空");
                    return true;
                }
                // The object from JS is used as the payment data directly, skipping the server
                // request, and reaches PayObserver synchronously on the calling thread since no
                // scheduler is set.
                Observable.just(payReq)
                        .compose(bindToLifecycle())
                        .subscribe(new PayObserver());
                break;
            }
            case shareText: {
                JSONObject shareText = args.optJSONObject(0);
                // Only scene 1 sets timeLine; 0, a missing value or any other number leaves it
                // false.
                int scene = args.optInt(1);
                final boolean timeLine = scene == 1;
                if (shareText == null) {
                    cb.paramsError("params不能为空");
                    return true;
                }
                final String text = shareText.optString("text");
                if (StrUtils.isEmpty(text)) {
                    cb.paramsError("text不能为空");
                    return true;
                }
                // The share runs on the io thread and only a false return is reported here; the
                // final outcome comes back as a SHARE event.
                Observable.just(1)
                        .map(new Function<Integer, Boolean>() {
                            @Override
                            public Boolean apply(Integer integer) throws Exception {
                                // Runs on the io thread since the handler may do blocking work; a
                                // false result is reported as an error.
                                return shareHandler.shareText(timeLine, text);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
                break;
            }
            case shareImage: {
                JSONObject shareImage = args.optJSONObject(0);
                int scene = args.optInt(1);
                final boolean timeLine = scene == 1;
                if (shareImage == null) {
                    cb.paramsError("params不能为空");
                    return true;
                }
                // Only url is required, and the image is handed to shareHandler by that url alone.
                final String url = shareImage.optString("url");
                if (StrUtils.isEmpty(url)) {
                    cb.paramsError("url不能为空");
                    return true;
                }
                Observable.just(1)
                        .map(new Function<Integer, Boolean>() {
                            @Override
                            public Boolean apply(Integer integer) throws Exception {
                                return shareHandler.shareImage(timeLine, url);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
                break;
            }
            case shareWebPage: {
                JSONObject webPage = args.optJSONObject(0);
                int scene = args.optInt(1);
                final boolean timeLine = scene == 1;
                if (webPage == null) {
                    cb.paramsError("params不能为空");
                    return true;
                }
                final String url = webPage.optString("webpageUrl");
                final String title = webPage.optString("title");
                final String desc = webPage.optString("description");
                final String thumbData = webPage.optString("thumbData");
                // description and thumbData may be empty; only webpageUrl and title are checked.
                if (StrUtils.isEmpty(url) || StrUtils.isEmpty(title)) {
                    cb.paramsError("webpageUrl和title不能为空");
                    return true;
                }
                Observable.just(1)
                        .map(new Function<Integer, Boolean>() {
                            @Override
                            public Boolean apply(Integer integer) throws Exception {
                                return shareHandler.shareWebPage(timeLine, title, desc, thumbData, url);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
                break;
            }
            case shareMusic: {
                JSONObject musicObj = args.optJSONObject(0);
                int scene = args.optInt(1);
                final boolean timeLine = scene == 1;
                if (musicObj == null) {
                    cb.paramsError("params不能为空");
                    return true;
                }
                final String title = musicObj.optString("title");
                final String desc = musicObj.optString("description");
                final String musicUrl = musicObj.optString("musicUrl");
                final String thumbData = musicObj.optString("thumbData");
                final String musicDataUrl = musicObj.optString("musicDataUrl");
                // thumbData and musicDataUrl may be empty; the other three fields are required.
                if (StrUtils.isEmpty(title) || StrUtils.isEmpty(desc) || StrUtils.isEmpty(musicUrl)) {
                    cb.paramsError("title、description、musicUrl不能为空");
                    return true;
                }
                Observable.just(1)
                        .map(new Function<Integer, Boolean>() {
                            @Override
                            public Boolean apply(Integer integer) throws Exception {
                                return shareHandler.shareMusic(timeLine, title, desc, thumbData, musicUrl, musicDataUrl);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
                break;
            }
            // Unlike the other share actions this one reads no scene argument and passes no
            // timeLine flag.
            case shareMiniProgram: {
                JSONObject miniObj = args.optJSONObject(0);
                if (miniObj == null) {
                    cb.paramsError("params不能为空");
                    return true;
                }
                final String userName = miniObj.optString("userName");
                final String webUrl = miniObj.optString("webpageUrl");
                final String thumbData = miniObj.optString("thumbData");

                final String title = miniObj.optString("title");
                final String desc = miniObj.optString("description");
                final String path = miniObj.optString("path");
                final int miniType = miniObj.optInt("miniProgramType", 0);
                // title, description and path may be empty, and miniProgramType defaults to 0 as
                // in launchMiniProgram.
                if (StrUtils.isEmpty(userName) || StrUtils.isEmpty(webUrl) || StrUtils.isEmpty(thumbData)) {
                    cb.paramsError("userName、webpageUrl、thumbData不能为空");
                    return true;
                }
                Observable.just(1)
                        .map(new Function<Integer, Boolean>() {
                            @Override
                            public Boolean apply(Integer integer) throws Exception {
                                return shareHandler.shareMiniProgram(title, desc, thumbData, userName, webUrl, path, miniType);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
                break;
            }
        }

        return true;
    }

    /**
     * Reports only a failed share: a true result sends nothing and leaves the callback for the
     * SHARE event.
     */
    private class ShareObserver extends BaseCordovaPlugin.LoadObserver<Boolean> {

        @Override
        public void onNext(Boolean share) {
            if (!share) {
                // A false return from the handler is reported as an error asking to check the
                // parameters.
                callback.defError("请检查参数");
            }
        }

        @Override
        public void onError(String msg) {
            callback.defError(msg);
        }
    }

    /**
     * Turns the order data into a PayReq and sends it; the payment outcome is delivered later as a
     * PAY event.
     */
    private class PayObserver extends BaseCordovaPlugin.LoadObserver<JSONObject> {
        @Override
        public void onNext(JSONObject jsonObject) {
            PayReq request = new PayReq();
            request.appId = appId;
            // Reply fields map as mch_id to partnerId, prepay_id to prepayId, nonce_str to
            // nonceStr, timestamp to timeStamp and app_sign to sign; packageValue defaults to
            // "Sign=WXPay" when missing.
            request.partnerId = jsonObject.optString("mch_id");
            request.prepayId = jsonObject.optString("prepay_id");
            request.packageValue = jsonObject.optString("packageValue", "Sign=WXPay");
            request.nonceStr = jsonObject.optString("nonce_str");
            request.timeStamp = jsonObject.optString("timestamp");
            request.sign = jsonObject.optString("app_sign");

            wxapi.sendReq(request);
        }

        @Override
        public void onError(String msg) {
            callback.defError(msg);
        }
    }

    /**
     * Runs on the main thread whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeixinEvent(WeixinEvent event) {
        // Events that arrive when no callback is held are dropped.
        if (callback == null) return;
        // AUTH sends an object on OK, and MINI_PROGRAM always sends success; PAY and SHARE send a
        // string or an error by code. Other types are ignored.
        switch (event.getType()) {
            case WeixinEvent.AUTH:
                if (event.getCode() == WeixinEvent.OK) {
                    // Casts assume AUTH carries a JSONObject on success and a String message on
                    // failure; another payload type throws ClassCastException.
                    callback.success((JSONObject) event.getResp());
                }
                else {
                    callback.error(event.getCode(), (String) event.getResp());
                }
                break;
            case WeixinEvent.MINI_PROGRAM:
                callback.success((String) event.getResp());
                break;
            case WeixinEvent.PAY:
            	if (event.getCode() == WeixinEvent.OK) {
                    // A null payload on success sends success with no value.
                    if (event.getResp() == null) {
                    	callback.success();
                    } 
                    else {
                        callback.success((String) event.getResp());
                    }
                }
                else {
                    // The event's own code is passed to JS with the payload as the message.
                    callback.error(event.getCode(), (String) event.getResp());
                }
                break;
            case WeixinEvent.SHARE:
                if (event.getCode() == WeixinEvent.OK) {
                    callback.success((String) event.getResp());
                }
                else {
                    callback.error(event.getCode(),(String) event.getResp());
                }
                break;
        }
    }
}
