/*
 * Closure handed to the file-chooser aspect advice. When the advice proceeds, run unpacks the
 * stored state (chrome client, WebView, callback, chooser params, join point, in that order),
 * calls showFileChooserBody and boxes its boolean result. The order must match the state array
 * built in SystemWebChromeClientExt.onShowFileChooser.
 */
package com.zalrevio.core.base;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SystemWebChromeClientExt$AjcClosure1 extends AroundClosure {


    public SystemWebChromeClientExt$AjcClosure1(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        //取出被拦截方法的参数
        Object[] state = this.state;
        SystemWebChromeClientExt pointCut = (SystemWebChromeClientExt) state[0];
        WebView webView = (WebView) state[1];
        ValueCallback<Uri[]> filePathsCallback = (ValueCallback<Uri[]>) state[2];
        WebChromeClient.FileChooserParams params = (WebChromeClient.FileChooserParams) state[3];
        JoinPoint joinPoint = (JoinPoint) state[4];
        return Conversions.booleanObject(pointCut.showFileChooserBody(webView, filePathsCallback, params, joinPoint));
    }
}
