package com.zalrevio.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: loads the page named by config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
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
