/*
 * Drives the platform share handler classes that ShareItem loads, entirely through reflection. A
 * single shared instance lazily builds one handler per platform, using the Activity passed on
 * first use. It then calls the handler's share methods by name and forwards activity results to
 * whichever handlers exist. destroy drops all handlers, so the next share call builds a new
 * handler with the new Activity. Call a platform's method only when ShareItem loaded its class,
 * since the class field is otherwise null.
 */
package com.zalrevio.libwebview;

import static com.zalrevio.libwebview.ShareItem.qqClazz;
import static com.zalrevio.libwebview.ShareItem.wbClazz;
import static com.zalrevio.libwebview.ShareItem.wxClazz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Method;

class ShareInvoke {
    private volatile Object weixinShareHandler;
    private volatile Object weiboShareHandler;
    private volatile Object qqShareHandler;
    /**
     * Double-checked locking; volatile ensures other threads see a fully built instance.
     */
    private static volatile ShareInvoke sInstance;

    private ShareInvoke(){

    }

    public static ShareInvoke getInstance(){
        if (sInstance == null){
            synchronized (ShareInvoke.class){
                if (sInstance == null)
                    sInstance = new ShareInvoke();
            }
        }
        return sInstance;
    }

    /**
     * After this, each platform's next share call constructs a fresh handler.
     */
    public void destroy(){
        weixinShareHandler = null;
        weiboShareHandler = null;
        qqShareHandler = null;
    }

    /**
     * The activity is used only when constructing the handler, so later calls keep the first
     * activity until destroy. Returns true only when the handler returns Boolean true. Exceptions
     * thrown inside the handler arrive wrapped in InvocationTargetException.
     */
    public synchronized boolean shareWebToWeixin(Activity activity, boolean timeline, String title, String webUrl, String description, String thumbUrl) throws Exception{
        boolean isOK = false;
        if (weixinShareHandler == null)
            weixinShareHandler = wxClazz.getConstructor(Activity.class).newInstance(activity);
        Method shareWebPageMethod = wxClazz.getMethod("shareWebPage", boolean.class, String.class, String.class, String.class, String.class);
        // The handler takes its arguments in the order title, description, thumbUrl, webUrl, which
        // differs from this method's parameters.
        Object ok = shareWebPageMethod.invoke(weixinShareHandler, timeline, title, description, thumbUrl, webUrl);
        if (ok instanceof Boolean) isOK = (Boolean) ok;
        return isOK;
    }

    /**
     * Same lazy handler rule as WeChat; the arguments keep this method's order, and only a Boolean
     * true result gives true.
     */
    public synchronized boolean shareWebToWeibo(Activity activity, String title, String webUrl, String description, String thumbUrl) throws Exception{
        boolean isOK = false;
        if (weiboShareHandler == null)
            weiboShareHandler = wbClazz.getConstructor(Activity.class).newInstance(activity);
        Method shareWebMethod = wbClazz.getMethod("shareWeb", String.class, String.class, String.class, String.class);
        Object ok = shareWebMethod.invoke(weiboShareHandler, title, webUrl, description, thumbUrl);
        if (ok instanceof Boolean) isOK = (Boolean) ok;
        return isOK;
    }

    /**
     * isFriend false shares to QQ and true shares to QZone; in both cases the handler first builds
     * a Bundle, which is then passed to its share method.
     */
    public synchronized void shareWebToQQ(Activity activity, boolean isFriend, String title, String webUrl, String description, String thumbUrl) throws Exception{
        if (qqShareHandler == null)
            qqShareHandler = qqClazz.getConstructor(Activity.class).newInstance(activity);
        if (!isFriend){
            Method qqWebPageBundleMethod = qqClazz.getMethod("qqWebBundle", String.class, String.class, String.class, String.class);
            Object bundle = qqWebPageBundleMethod.invoke(qqShareHandler, title, webUrl, description, thumbUrl);
            Method shareMethod = qqClazz.getMethod("shareToQQ", Bundle.class);
            shareMethod.invoke(qqShareHandler, bundle);
        }else {
            Method qqWebPageBundleMethod = qqClazz.getMethod("qZoneWebBundle", String.class, String.class, String.class, String.class);
            Object bundle = qqWebPageBundleMethod.invoke(qqShareHandler, title, webUrl, description, thumbUrl);
            Method shareMethod = qqClazz.getMethod("shareToQZone", Bundle.class);
            shareMethod.invoke(qqShareHandler, bundle);
        }
    }

    /**
     * Only handlers already created receive the result; the Weibo handler is given only the
     * Intent, the QQ handler all three values.
     */
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) throws Exception{
        if (weiboShareHandler != null){
            Method doResultIntentMethod = wbClazz.getMethod("doResultIntent", Intent.class);
            doResultIntentMethod.invoke(weiboShareHandler, data);
        }
        if (qqShareHandler != null){
            Method onActivityResultDataMethod = qqClazz.getMethod("onActivityResultData", int.class, int.class, Intent.class);
            onActivityResultDataMethod.invoke(qqShareHandler, requestCode, resultCode, data);
        }
    }

}
