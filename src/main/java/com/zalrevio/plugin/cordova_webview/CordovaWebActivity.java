/*
 * Hosts a Cordova web view in a screen whose nav bar, progress line, floating back button and
 * error page are set by a WebConfig passed in the launching Intent. onCreate reads the URL and the
 * config before super.onCreate, because Cordova's onCreate calls loadConfig, which filters plugins
 * using that config. It then binds views, builds and initializes the web view, applies the config
 * to the UI and loads the URL. Web client callbacks update the error page, title and progress. The
 * loadError and isInjectJS flags are reset on each page start and on refresh, so the error page
 * and the cordova.js injection apply to one page load at a time.
 */
package com.zalrevio.plugin.cordova_webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zalrevio.annotation.BindLayout;
import com.zalrevio.annotation.BindView;
import com.zalrevio.annotation.OnClick;
import com.zalrevio.bindview.ViewInjector;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebView;

import timber.log.Timber;

@BindLayout("activity_cordova_web")
public class CordovaWebActivity extends CordovaActivity implements ClientInterface {

    /**
     * Intent extra key for the page URL, written by start() and read in onCreate.
     */
    private static final String URL = "url";
    /**
     * Intent extra key for the parcelled WebConfig.
     */
    private static final String WEB_CONFIG = "web_config";

    @BindView("nav_bar")
    FrameLayout mNavBar;
    @BindView("back")
    ImageView mBack;
    @BindView("close")
    ImageView mClose;
    @BindView("title")
    TextView mTitle;
    @BindView("web_view_container")
    FrameLayout mWebViewContainer;
    @BindView("error_page")
    LinearLayout mErrorPage;
    @BindView("progress_view")
    ProgressView mProgressView;
    @BindView("float_back")
    ImageView mFloatBack;
    @BindView("progress_bar")
    ProgressBar mProgressBar;

    private WebConfig webConfig;

    /**
     * Packs the URL and config into the Intent extras; a null config is replaced with defaults in
     * onCreate.
     */
    public static void start(Context context, String url, WebConfig webConfig) {
        Intent intent = new Intent(context, CordovaWebActivity.class);
        intent.putExtra(URL, url);
        intent.putExtra(WEB_CONFIG, webConfig);
        context.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Detaches the web view, and the debug tools layout if present, from the container before
        // Cordova's own teardown in super.onDestroy; the null check covers a destroy before view
        // binding.
        if (mWebViewContainer != null) {
            mWebViewContainer.removeAllViews();
        }
        super.onDestroy();
    }

    /**
     * True once the error page is shown for the current load; it stops onPageFinished from hiding
     * that page and is cleared on page start and on refresh.
     */
    private boolean loadError;

    /**
     * True once cordova.js has been injected into the current page, so later onPageFinished
     * messages for the same load inject nothing.
     */
    private boolean isInjectJS = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String url = getIntent().getStringExtra(URL);
        // Must be set before super.onCreate, since loadConfig, called from there, reads
        // webConfig.getPluginServices().
        webConfig = getIntent().getParcelableExtra(WEB_CONFIG);
        if (webConfig == null) {
            webConfig = new WebConfig();
        }
        super.onCreate(savedInstanceState);

        // BindView
        ViewInjector.inject(this);

        // Init WebView
        initView();

        // Process UI
        processData();

        // With a missing or empty URL nothing is loaded, not even the launchUrl parsed from the
        // config.
        if (!TextUtils.isEmpty(url)) {
            // Load url
            loadUrl(url);
        }
    }

    /**
     * Read xml config
     */
    @Override
    protected void loadConfig() {
        // Uses the "supper_app" XML resource if the package has one; if the identifier lookup
        // returns 0, the parser reads its default config.
        ConfigXmlParser parser = new ConfigXmlParser();
        int id = getResources().getIdentifier("supper_app", "xml", getPackageName());
        if (id == 0) {
            parser.parse(this);
        } else {
            parser.parse(getResources().getXml(id));
        }
        preferences = parser.getPreferences();
        // The Intent extras are attached as the preferences bundle.
        preferences.setPreferencesBundle(getIntent().getExtras());
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
        SystemHelper.autoSetWebViewEngine(preferences);

        // 处理插件
        List<String> pluginServices = webConfig.getPluginServices();
        // With no plugin entries there is nothing to filter, and the MicCore adjustment below is
        // skipped as well.
        if (pluginEntries == null) {
            return;
        }
        // With a service list, only entries whose service matches a listed name (ignoring case)
        // are kept. Example: list ["camera"] with entries Camera and File keeps only Camera. A
        // name listed twice adds its entry twice, and an empty list removes every entry.
        if (pluginServices != null) {
            List<PluginEntry> newPluginEntries = new ArrayList<>();
            for (PluginEntry pluginEntry : pluginEntries) {
                // The MicCore entry is rebuilt with its onload flag set to true, so Cordova
                // creates it at startup; it is still dropped if the list does not name it.
                if ("MicCore".equals(pluginEntry.service)) {
                    pluginEntry = new PluginEntry(pluginEntry.service, pluginEntry.pluginClass, true);
                }
                for (String serviceName : pluginServices) {
                    if (serviceName.equalsIgnoreCase(pluginEntry.service)) {
                        newPluginEntries.add(pluginEntry);
                    }
                }
            }
            // The same list object is refilled in place rather than replaced.
            pluginEntries.clear();
            pluginEntries.addAll(newPluginEntries);
        } else {
            // Without a service list every entry is kept, and only MicCore is switched to load at
            // startup.
            for (int i = 0; i < pluginEntries.size(); i++) {
                PluginEntry pluginEntry = pluginEntries.get(i);
                if ("MicCore".equals(pluginEntry.service)) {
                    pluginEntries.set(i, new PluginEntry(pluginEntry.service, pluginEntry.pluginClass, true));
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void initView() {
        // Init View
        appView = makeWebView();
        // A generated id gives the web view a unique view id.
        appView.getView().setId(ResFinder.generateViewId());
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // With debugging enabled, the web view goes into the debug tools layout's content frame
        int toolsLayoutId = ResFinder.layoutId(this, "layout_debug_tools");
        // The debug tools wrapper is used only when that layout resource exists and "MDebugging"
        // is among the plugin services.
        if (toolsLayoutId != 0 && webConfig.getPluginServices() != null
                && webConfig.getPluginServices().contains("MDebugging")) {
            View debugTools = LayoutInflater.from(this).inflate(toolsLayoutId, null);
            mWebViewContainer.addView(debugTools);
            // "content" is looked up through the activity after the debug layout has been added to
            // the container, so it resolves to the frame inside that layout.
            FrameLayout content = (FrameLayout) ResFinder.findViewById(this, "content");
            content.addView(appView.getView());
        } else {
            mWebViewContainer.addView(appView.getView());
        }
        // Init client
        if (appView.getView() instanceof SystemWebView) {
            // Web views of the system type get ClientForSystem. Any other engine is wired to
            // ClientForX5 through reflection, so this class has no compile-time link to it. If
            // that lookup or call fails, the stack trace is printed and no client is attached.
            ClientForSystem.init(appView, this, webConfig);
        } else {
            try {
                Class<?> clientForX5 = Class.forName("com.zalrevio.plugin.cordova_webview.ClientForX5");
                Method init = clientForX5.getMethod("init", CordovaWebView.class, ClientInterface.class, WebConfig.class);
                // A null receiver is passed because init is called as a static method.
                init.invoke(null, appView, this, webConfig);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!appView.isInitialized()) {
            // Initializes with the plugin entries as filtered by loadConfig, unless the engine is
            // already initialized.
            appView.init(cordovaInterface, pluginEntries, preferences);
        }
        cordovaInterface.onCordovaInit(appView.getPluginManager());
        // Strip the engine marker from the user agent and append " CordovaWebView"
        try {
            // Reflection reaches getSettings on either web view class. Example: a UA "Mozilla/5.0
            // ... CordovaWebViewEngine" becomes "Mozilla/5.0 ...  CordovaWebView". Any failure is
            // logged, and the user agent stays as it was.
            Object webSettings = appView.getView().getClass().getMethod("getSettings").invoke(appView.getView());
            if (webSettings != null) {
                Object ua = webSettings.getClass().getMethod("getUserAgentString").invoke(webSettings);
                Timber.d(ua.toString());
                String newUA = ua.toString().replaceAll("CordovaWebViewEngine", "");
                webSettings.getClass().getMethod("setUserAgentString", String.class).invoke(webSettings, newUA + " CordovaWebView");
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        appView.getView().requestFocusFromTouch();
    }

    private void tintColor(ImageView imageView, String color) {
        // mutate() keeps the tint from changing other users of the same drawable. Color.parseColor
        // throws on a string it cannot parse.
        Drawable wrapDrawable = DrawableCompat.wrap(imageView.getDrawable().mutate());
        DrawableCompat.setTintList(wrapDrawable, ColorStateList.valueOf(Color.parseColor(color)));
        imageView.setImageDrawable(wrapDrawable);
    }

    /**
     * Apply the web config to the UI
     */
    private void processData() {

        // The floating back button is shown and tinted only when enabled; otherwise it keeps its
        // layout visibility.
        if (webConfig.isShowFloatReturn()) {
            mFloatBack.setVisibility(View.VISIBLE);
            tintColor(mFloatBack, webConfig.getFloatReturnColor());
        }

        // The progress line is shown and coloured unless hidden; onProgressChanged then hides it
        // at 100 percent.
        if (!webConfig.isProgressHide()) {
            mProgressView.setVisibility(View.VISIBLE);
            mProgressView.setProgressColor(webConfig.getProgressColor());
        }

        // Navigation Bar
        WebConfig.NavBar navBarData = webConfig.getNavBar();
        // A null NavBar hides the whole bar. A NavBar object, even one with default values, shows
        // it.
        if (navBarData == null) {
            mNavBar.setVisibility(View.GONE);
        } else {
            // Button
            tintColor(mBack, navBarData.getBarButtonColor());
            tintColor(mClose, navBarData.getBarButtonColor());
            // Text
            mTitle.setText(navBarData.getBarTitle());
            // TextView.setTextSize(float) takes scaled pixels, so the default 18 becomes 18sp.
            mTitle.setTextSize(navBarData.getBarFontSize());
            mTitle.setTextColor(Color.parseColor(navBarData.getBarTitleColor()));
            // Bg
            String bgColor = navBarData.getBarColor();
            // A value beginning with "#" is parsed as a colour. Anything else is handed to Glide
            // as an image source, and the loaded bitmap becomes the bar background when it
            // arrives.
            if (bgColor.startsWith("#")) {
                mNavBar.setBackgroundColor(Color.parseColor(bgColor));
            } else {
                Glide.with(this).asBitmap().load(bgColor).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        mNavBar.setBackground(new BitmapDrawable(getResources(), resource));
                    }
                });
            }
        }
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // The error page and loadError are set only when the config enables the fail view;
        // otherwise errors change nothing here.
        if (webConfig.isShowLoadFailView()) {
            mErrorPage.setVisibility(View.VISIBLE);
            loadError = true;
        }
    }

    @Override
    public void onPageFinished(String url) {
        // The error page is hidden on finish only if no error was recorded since the last page
        // start or refresh.
        if (!loadError) {
            mErrorPage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedTitle(String title) {
        WebConfig.NavBar navBar = webConfig.getNavBar();
        // The page title is used only when no fixed nav bar title is configured; with no NavBar it
        // is set on the hidden bar.
        if (navBar == null || TextUtils.isEmpty(navBar.getBarTitle())) {
            mTitle.setText(title);
        }
    }

    @Override
    public void onProgressChanged(int progress) {
        // The null check covers calls before view binding. A hidden progress config ignores all
        // updates.
        if (mProgressView == null || webConfig.isProgressHide()) {
            return;
        }
        // At 100 the line is hidden. Any lower value shows it again, as when a new load begins
        // after an earlier one finished.
        if (progress == 100) {
            mProgressView.setVisibility(View.GONE);
        } else {
            if (mProgressView.getVisibility() == View.GONE) {
                mProgressView.setVisibility(View.VISIBLE);
            }
            mProgressView.setProgress(progress);
        }
    }

    @Override
    public void onWebImageLongClick(final String extra) {
        // Asks for confirmation, then saves the long-pressed image, whose URL arrives in extra,
        // showing mProgressBar while it works.
        new AlertDialog.Builder(this)
                .setMessage("保存图片到相册？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WebUtils.saveImage(CordovaWebActivity.this, mProgressBar, extra);
                    }
                })
                .show();
    }

    @OnClick({"back", "close", "error_check_network", "error_refresh_page", "float_back"})
    public void onClick(String id) {
        // back and float_back both go through the back logic. close posts the close event and
        // finishes even if history remains. refresh clears both flags, then reloads the current
        // URL.
        switch (id) {
            case "back":
            case "float_back":
                onBackPressed();
                break;
            case "close":
                WebCloseEvent.post(null);
                finish();
                break;
            case "error_check_network":
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "error_refresh_page":
                loadError = false;
                isInjectJS = false;
                appView.loadUrl(appView.getUrl());
                break;
        }
    }

    @Override
    public void onBackPressed() {
        CordovaWebViewEngine engine = appView.getEngine();
        // Web history is walked back first. The close event is posted only when the activity
        // itself is about to leave.
        if (engine != null && engine.canGoBack()) {
            engine.goBack();
        } else {
            WebCloseEvent.post(null);
            super.onBackPressed();
        }
    }

    @Override
    public Object onMessage(String id, Object data) {

        // A new page start clears the error and injection state for that load.
        if ("onPageStarted".equals(id)) {
            isInjectJS = false;
            loadError = false;
        }

        // Inject cordova.js once per page load
        if ("onPageFinished".equals(id) && !isInjectJS) {
            String path = "/app_web";
            String jsPath = new File(getFilesDir(), CordovaResParser.RESOURCE_DIR).getPath();
            // The script source is "/app_web" joined with the resource directory path under the
            // app files dir. Example: a jsPath of "/a/b" gives "/app_web/a/b/cordova.js".
            String script = String.format(Locale.getDefault(), "var s=document.createElement('script');s.src='%s%s/cordova.js';document.head.appendChild(s);", path, jsPath);
            appView.getEngine().evaluateJavascript(script, null);
            isInjectJS = true;
        }
        // Every message is still passed to Cordova's handling, whatever was done above.
        return super.onMessage(id, data);
    }

}
