/*
 * Binds the activity to its layout and views by resource name through a Finder, then sends clicks
 * on five named views to the host's onClick(String), using each view's name as the key.
 * setContentView runs first, because every later findView lookup needs the inflated layout.
 */
package com.zalrevio.plugin.cordova_webview;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrevio.bindview.Injector;
import com.zalrevio.bindview.finder.Finder;

public class CordovaWebActivity$$Injector implements Injector<CordovaWebActivity> {

    @Override
    public void inject(CordovaWebActivity host, Object source, Finder finder) {
        // The layout is looked up by name and type ("layout"), the same name given in the
        // activity's @BindLayout annotation.
        host.setContentView(finder.resourceId(source, "activity_cordova_web", "layout"));
        host.mNavBar = (FrameLayout) finder.findView(source, "nav_bar");
        host.mBack = (ImageView) finder.findView(source, "back");
        host.mClose = (ImageView) finder.findView(source, "close");
        host.mTitle = (TextView) finder.findView(source, "title");
        host.mWebViewContainer = (FrameLayout) finder.findView(source, "web_view_container");
        host.mErrorPage = (LinearLayout) finder.findView(source, "error_page");
        // ProgressView is the custom bar view in this package; a view of another type under this
        // name would fail this cast.
        host.mProgressView = (ProgressView) finder.findView(source, "progress_view");
        host.mFloatBack = (ImageView) finder.findView(source, "float_back");
        host.mProgressBar = (ProgressBar) finder.findView(source, "progress_bar");
        // Each listener passes the literal view name, which must match a case in the host's
        // onClick switch; a name with no matching case does nothing.
        finder.findView(source, "back").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onClick("back");
            }
        });
        finder.findView(source, "close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onClick("close");
            }
        });
        // The two error-page buttons have no field on the host; only their click listeners are
        // attached.
        finder.findView(source, "error_check_network").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onClick("error_check_network");
            }
        });
        finder.findView(source, "error_refresh_page").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onClick("error_refresh_page");
            }
        });
        finder.findView(source, "float_back").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onClick("float_back");
            }
        });
    }

}
