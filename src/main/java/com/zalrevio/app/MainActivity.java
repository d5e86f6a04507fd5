package com.zalrevio.app;

import android.os.Bundle;

import com.zalrevio.core.base.SystemWebChromeClientExt;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The app's start: loads the page named by config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
        // the page's <input capture> opens the camera (HookOnShowFileChooserMethod)
        ((SystemWebView) appView.getView()).setWebChromeClient(new SystemWebChromeClientExt((SystemWebViewEngine) appView.getEngine()));
    }

    /**
     * The plugins hear the back key first, as the message "onBackPressed"; one answering true consumes it.
     */
    @Override
    public void onBackPressed() {
        if (appView != null && Boolean.TRUE.equals(appView.getPluginManager().postMessage("onBackPressed", null))) {
            return;
        }
        super.onBackPressed();
    }
}
