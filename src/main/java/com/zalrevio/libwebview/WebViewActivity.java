/*
 * Hosts a Cordova web view for a URL passed in the launching intent, with an optional styled title
 * bar, progress bar, error page and a share/copy/refresh menu, all driven by a parcelable options
 * object. onCreate reads the URL and options before super.onCreate so the Cordova hooks loadConfig
 * and init can use them; load then narrows the plugin entries and calls loadUrl, which builds the
 * web view through init and createViews. Page events reach onMessage, which toggles the error page
 * and injects cordova.js once per page. Image saving, plugin resolution and sharing run on RxJava
 * io threads, report back on the main thread and are tracked in a CompositeDisposable disposed in
 * onDestroy.
 */
package com.zalrevio.libwebview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrevio.core.utils.StrUtils;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.util.QMUIViewHelper;
import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class WebViewActivity extends CordovaActivity implements View.OnClickListener, MenuDialog.OnItemClickListener {

    /**
     * Intent extra keys: EXTRA_URL holds the start URL, EXTRA_OPTIONS a parcelable WebViewOptions;
     * with no options the activity shows a bare web view and skips every customisation.
     */
    public final static String EXTRA_URL = "extra_url";
    public final static String EXTRA_OPTIONS = "extra_options";
    private FrameLayout titleBar;
    private ImageView btnBack, btnClose, btnMenu;
    private TextView tvTitle;
    private FrameLayout contentLayout;
    private LinearLayout errorPage;
    private ImageView btnExit;
    private TextView btnNetwork, btnRefresh;
    private String url;
    private MenuDialog menuDialog;
    private ProgressBar loadProgress;
    private WebViewOptions options;
    /**
     * True once cordova.js has been injected for the current page; reset by onPageStarted so each
     * new page gets one injection.
     */
    private boolean isInjectJS;
    QMUILoadingView loadIndicator;
    /**
     * Holds every RxJava subscription started here so pending work stops touching views after
     * onDestroy.
     */
    final CompositeDisposable disposable = new CompositeDisposable();
    private final ShareInvoke shareInvoke = ShareInvoke.getInstance();

    @Override
    public void onDestroy() {
        // Views are detached first, then pending background callbacks are cancelled, before
        // Cordova tears down the web view in super.onDestroy.
        contentLayout.removeAllViews();
        disposable.dispose();
        shareInvoke.destroy();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both extras are read before super.onCreate because Cordova's onCreate calls loadConfig,
        // which reads options, and orientation and translucency take effect best before any view
        // exists.
        url = getIntent().getStringExtra(EXTRA_URL);
        options = getIntent().getParcelableExtra(EXTRA_OPTIONS);

        if (options != null) {
            if (options.isForceLandSpace()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            if (options.isAdjustSafeArea()) {
                QMUIStatusBarHelper.translucent(this);
            }
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        // Order matters: contentLayout must be looked up before load, since the first loadUrl runs
        // init and createViews, which add the web view into contentLayout.
        initView();
        initListener();
        load();
    }

    @Override
    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        // An xml resource named "supper_app" replaces the default config.xml when present;
        // getIdentifier returns 0 when it is absent, so parsing falls back to the standard file.
        int id = getResources().getIdentifier("supper_app", "xml", getPackageName());
        if (id == 0) {
            parser.parse(this);
        } else {
            parser.parse(getResources().getXml(id));
        }

        // Unless plugins are enabled in the options, every plugin entry from the config is
        // dropped, so the page gets no native plugins.
        if (options == null || !options.isUsePlugin()) {
            parser.getPluginEntries().clear();
        }

        preferences = parser.getPreferences();
        // Intent extras are layered over the parsed preferences, so callers can override config
        // values per launch.
        preferences.setPreferencesBundle(getIntent().getExtras());
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();

        // Fullscreen is forced on but not immersive, keeping the system bars reachable.
        preferences.set("Fullscreen", true);
        preferences.set("FullscreenNotImmersive", false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Cleared before super so the base class never applies immersive system UI flags when
        // focus returns.
        immersiveMode = false;
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void createViews() {
        // A generated id lets the framework save and restore the web view's state; it is inserted
        // at index 0 so the title bar, error page and indicators declared in the layout stay above
        // it.
        appView.getView().setId(View.generateViewId());
        appView.getView().setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        contentLayout.addView(appView.getView(), 0);
        appView.getView().requestFocusFromTouch();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the status bar is hidden and the title bar's safe-area padding removed;
        // back in portrait both are restored, but only when safe-area adjustment is requested.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (options != null && options.isAdjustSafeArea()) {
                QMUIViewHelper.setPaddingTop(titleBar, 0);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (options != null && options.isAdjustSafeArea()) {
                QMUIViewHelper.setPaddingTop(titleBar,
                        QMUIStatusBarHelper.getStatusbarHeight(this));
            }
        }
    }

    private void initView() {
        titleBar = findViewById(R.id.title_bar);
        btnBack = findViewById(R.id.btn_back);
        btnClose = findViewById(R.id.btn_close);
        tvTitle = findViewById(R.id.tv_title);
        btnMenu = findViewById(R.id.btn_menu);
        contentLayout = findViewById(R.id.content_layout);
        errorPage = findViewById(R.id.error_page);
        btnExit = findViewById(R.id.btn_exit);
        btnNetwork = findViewById(R.id.btn_network);
        btnRefresh = findViewById(R.id.btn_refresh);
        loadIndicator = findViewById(R.id.load_indicator);
        loadProgress = findViewById(R.id.load_progress);

        // The title bar appears only when a navigation bar is configured; the standalone exit
        // button is hidden in that case since the bar supplies back and close.
        if (options != null) {
            WebViewOptions.NavigationBar navigationBar = options.getNavigationBar();
            if (navigationBar != null) {
                titleBar.setVisibility(View.VISIBLE);
                btnExit.setVisibility(View.GONE);

                // A translucent status bar lets content draw beneath it, so the bar is pushed down
                // by the status bar height; forced landscape skips this because that mode runs
                // fullscreen.
                if (!options.isForceLandSpace() && options.isAdjustSafeArea()) {
                    QMUIViewHelper.setPaddingTop(titleBar, QMUIStatusBarHelper.getStatusbarHeight(this));
                }

                WebUtils.tintColor(btnBack, navigationBar.getButtonColor());
                WebUtils.tintColor(btnClose, navigationBar.getButtonColor());

                tvTitle.setText(navigationBar.getTitle());
                tvTitle.setTextSize(navigationBar.getTitleSize());
                // The title colour string must be something Color.parseColor accepts, such as
                // "#RRGGBB".
                tvTitle.setTextColor(Color.parseColor(navigationBar.getTitleColor()));

                // The menu offers share, copy and browser actions on the page URL, so it is shown
                // only for URLs beginning with "http" and when not hidden by options.
                if (url.startsWith("http") && !navigationBar.isHideMenu()) {
                    btnMenu.setVisibility(View.VISIBLE);
                    WebUtils.tintColor(btnMenu, navigationBar.getButtonColor());
                }

                WebUtils.setBackground(titleBar, navigationBar.getColor());
            }
            if (!options.isProgressHide()) {
                loadProgress.setVisibility(View.VISIBLE);
                WebUtils.tintProgressColor(loadProgress, options.getProgressColor());
            }
        }
    }

    private void initListener() {
        btnBack.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        btnMenu.setOnClickListener(this);
        btnExit.setOnClickListener(this);
        btnNetwork.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void init() {
        // super.init creates the Cordova web view; customisation below is skipped entirely without
        // options, including the "webview" JavaScript interface.
        super.init();
        if (options == null) return;

        if (appView.getView() instanceof SystemWebView) {
            final WebView view = (WebView) appView.getView();
            WebSettings settings = view.getSettings();
            // The marker is appended to the stock user agent, e.g. "<default UA> TJWebView" or,
            // with a suffix "app/1", "<default UA> TJWebView app/1".
            if (TextUtils.isEmpty(options.getAppendUserAgent())) {
                settings.setUserAgentString(String.format("%s TJWebView", settings.getUserAgentString()));
            } else {
                settings.setUserAgentString(String.format("%s TJWebView %s", settings.getUserAgentString(), options.getAppendUserAgent()));
            }
            // Exposes the @JavascriptInterface methods close() and close(result) to page scripts
            // as window.webview.
            view.addJavascriptInterface(this, "webview");

            if (options.isAddImageLongPress()) {
                final WebViewActivity activity = this;
                view.setOnLongClickListener(clicked -> {
                    // Only long presses on images (plain, linked or image-inside-link) open the
                    // save prompt; any other target falls through untouched.
                    WebView.HitTestResult result = view.getHitTestResult();
                    if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.IMAGE_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(activity);
                        builder.setMessage("保存图片到相册？")
                                .addAction(new QMUIDialogAction("取消").prop(2).onClick((dialog, index) -> dialog.dismiss()))
                                .addAction(new QMUIDialogAction("确定").prop(0).onClick((dialog, index) -> {
                                    dialog.dismiss();
                                    Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
                                        // result.getExtra() holds the image's URL for these hit
                                        // types; saving runs on an io thread and the boolean
                                        // outcome is delivered on the main thread.
                                        emitter.onNext(WebUtils.saveImage(activity, result.getExtra()));
                                        emitter.onComplete();
                                    }).subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Observer<Boolean>() {
                                                @Override
                                                public void onSubscribe(@NonNull Disposable d) {
                                                    dialog.dismiss();
                                                    activity.disposable.add(d);
                                                    activity.loadIndicator.setVisibility(View.VISIBLE);
                                                }

                                                @Override
                                                public void onNext(@NonNull Boolean ret) {
                                                    if (ret) {
                                                        activity.toast("保存成功");
                                                    } else {
                                                        activity.toast("保存失败");
                                                    }
                                                }

                                                @Override
                                                public void onError(@NonNull Throwable e) {
                                                    activity.loadIndicator.setVisibility(View.GONE);
                                                    activity.toast("保存失败");
                                                }

                                                @Override
                                                public void onComplete() {
                                                    // The loading indicator is hidden on completion or
                                                    // error, so it clears whichever way the save ends.
                                                    activity.loadIndicator.setVisibility(View.GONE);
                                                }
                                            });
                                })).show();
                    }
                    // Returning false leaves the long press unconsumed, so the web view's default
                    // handling still runs.
                    return false;
                });
            }

            if (appView.getEngine() instanceof SystemWebViewEngine) {
                view.setWebChromeClient(new SystemWebChromeClient((SystemWebViewEngine) appView.getEngine()) {
                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);
                        // The page's own title is used only when no fixed title was configured for
                        // the navigation bar.
                        if (options == null || options.getNavigationBar() == null || TextUtils.isEmpty(options.getNavigationBar().getTitle())) {
                            tvTitle.setText(title);
                        }
                    }

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);
                        if (options != null && options.getNavigationBar() != null) {
                            // The close button appears once the page has history to go back to,
                            // letting the user exit without stepping back through every page.
                            btnClose.setVisibility(view.canGoBack() ? View.VISIBLE : View.GONE);
                        }

                        if (options != null && !options.isProgressHide()) {
                            // At 100 the bar hides; any lower value reshows it, so it comes back
                            // for each new navigation.
                            if (newProgress == 100) {
                                loadProgress.setVisibility(View.GONE);
                            } else {
                                loadProgress.setVisibility(View.VISIBLE);
                                loadProgress.setProgress(newProgress);
                            }
                        }
                    }
                });
            }
        }
    }

    private void load() {
        // Without options the URL loads directly with the config's plugins untouched.
        if (options == null) {
            loadUrl(url);
            return;
        }
        if (options.isUsePlugin()) {
            // When specific plugins are requested, CordovaResParser resolves them off the main
            // thread into a list of service names; an empty or null result is turned into an
            // error.
            final List<String> plugins = options.getInjectPlugins();
            if (plugins != null && !plugins.isEmpty()) {
                final WebViewActivity activity = this;
                Observable.create((ObservableOnSubscribe<List<String>>) emitter -> {
                    List<String> services = CordovaResParser.process(activity, plugins);
                    if (services != null && !services.isEmpty()) {
                        emitter.onNext(services);
                        emitter.onComplete();
                    } else {
                        emitter.onError(new Throwable("services为空"));
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<List<String>>() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) {
                                disposable.add(d);
                                loadIndicator.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onNext(@NonNull List<String> services) {
                                // The config's entries are narrowed to those whose service name
                                // matches a resolved service, ignoring case; e.g. services
                                // ["camera"] keeps an entry named "Camera" and drops the rest.
                                final List<PluginEntry> entriesNeedRegister = new ArrayList<>();
                                for (PluginEntry entry : pluginEntries) {
                                    if ("MicCore".equals(entry.service)) {
                                        // The MicCore entry is rebuilt with onload set to true, so
                                        // Cordova creates that plugin at startup rather than on
                                        // first call; the replacement is what gets kept if it
                                        // matches.
                                        entry = new PluginEntry(entry.service, entry.pluginClass, true);
                                    }
                                    for (String service : services) {
                                        if (service.equalsIgnoreCase(entry.service)) {
                                            entriesNeedRegister.add(entry);
                                        }
                                    }
                                }
                                // The list is narrowed before loadUrl because the first loadUrl
                                // runs init, which hands pluginEntries to the new web view.
                                pluginEntries.clear();
                                pluginEntries.addAll(entriesNeedRegister);

                                loadUrl(url);
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                // On failure loadUrl is never called, so no web view is created
                                // and only the error page shows.
                                loadIndicator.setVisibility(View.GONE);
                                errorPage.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onComplete() {
                                loadIndicator.setVisibility(View.GONE);
                            }
                        });
            } else {
                // With no specific plugins requested, every config entry stays and only MicCore,
                // if present, is switched to load at startup.
                for (int i = 0; i < pluginEntries.size(); i++) {
                    PluginEntry entry = pluginEntries.get(i);
                    if ("MicCore".equals(entry.service)) {
                        pluginEntries.set(i, new PluginEntry(entry.service, entry.pluginClass, true));
                        break;
                    }
                }
                loadUrl(url);
            }
        } else {
            loadUrl(url);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public Object onMessage(String id, Object data) {
        switch (id) {
            case "onPageStarted":
                // A new navigation hides any error page left from a previous failure.
                errorPage.setVisibility(View.GONE);
                isInjectJS = false;
                break;

            case "onPageFinished":
                // The script is injected on the first onPageFinished of each page; isInjectJS is
                // set even when plugins are off, so later finish events for the same page do
                // nothing.
                if (!isInjectJS) {
                    CordovaWebViewEngine engine = appView.getEngine();
                    if (engine == null) break;
                    if (options != null && options.isUsePlugin()) {
                        List<String> plugins = options.getInjectPlugins();
                        // cordova.js is served from the app's www directory, or from its
                        // CordovaResParser.RESOURCE_DIR subfolder when specific plugins were
                        // resolved; the absolute path follows "/app_web", e.g. prefix "/x/www"
                        // gives src "/app_web/x/www/cordova.js".
                        String prefix = WebUtils.getWwwDir(this);
                        if (plugins != null && !plugins.isEmpty()) {
                            prefix = new File(prefix, CordovaResParser.RESOURCE_DIR).getAbsolutePath();
                        }
                        engine.evaluateJavascript(String.format("var s=document.createElement('script');s.src='/app_web%s/cordova.js';document.head.appendChild(s);", prefix), null);
                    }
                    isInjectJS = true;
                }

                break;

            case "onReceivedError":
                errorPage.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // The base class still receives every message after the local handling above.
        return super.onMessage(id, data);
    }

    /**
     * Left empty so the base class's error handling does not run; the error page is shown from the
     * "onReceivedError" message in onMessage instead.
     */
    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onBackPressed() {
        // Steps back through the web view's history first and only closes the activity when there
        // is none, or when no web view exists yet.
        CordovaWebViewEngine engine = appView == null ? null : appView.getEngine();
        if (engine != null && engine.canGoBack()) {
            engine.goBack();
        } else {
            close();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == btnBack) {
            onBackPressed();
        } else if (view == btnClose || view == btnExit) {
            close();
        } else if (view == btnMenu) {
            // The menu dialog is created on first use and reused; the isShowing check stops a
            // second tap from showing it again.
            if (menuDialog == null) {
                menuDialog = new MenuDialog(this);
                menuDialog.setOnItemClickListener(this);
            }

            if (!menuDialog.isShowing()) {
                menuDialog.show();
            }
        } else if (view == btnNetwork) {
            startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
        } else if (view == btnRefresh) {
            // Refresh from the error page reloads the launch URL, whereas the menu's refresh
            // reloads the page currently shown.
            loadUrl(url);
        }
    }

    @JavascriptInterface
    public void close() {
        // Also reachable from page script; closes with RESULT_OK and no result extra.
        close(null);
    }

    @JavascriptInterface
    public void close(String result) {
        Intent intent = new Intent();
        // The result string goes back as Intent.EXTRA_RETURN_RESULT only when non-empty; the
        // result code is RESULT_OK either way, so callers tell outcomes apart by the extra.
        if (!TextUtils.isEmpty(result)) {
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, result);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private String getUrl() {
        // Prefers the URL the engine currently shows, so share, copy and refresh act on the page
        // the user navigated to; falls back to the launch URL before anything has loaded.
        if (appView != null && appView.getEngine() != null) {
            String engineUrl = appView.getEngine().getUrl();
            if (!TextUtils.isEmpty(engineUrl)) return engineUrl;
        }
        return url;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        try {
            // Results are forwarded so the share helper can finish flows that return through
            // activity results; its exceptions are printed rather than allowed to crash the
            // activity.
            shareInvoke.onActivityResult(requestCode, resultCode, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onShareItemClick(int id) {
        if (id == ShareItem.browser) {
            // The browser option opens the current URL in an external app.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getUrl()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else {
            final String url = getUrl();
            final String title = tvTitle.getText().toString();
            // One-element arrays let the asynchronous JavaScript callbacks store values the Rx
            // block reads later; the returned values are JSON-encoded, so their double quotes are
            // stripped.
            final String[] description = {""};
            final String[] thumbnail = {""};
            final AtomicInteger remaining = new AtomicInteger(3);
            appView.getEngine().evaluateJavascript("document.getElementsByTagName('meta')['description'].content",
                    value -> description[0] = value.replaceAll("\"", ""));
            appView.getEngine().evaluateJavascript("document.getElementsByTagName('meta')['thumbnail'].content",
                    value -> thumbnail[0] = value.replaceAll("\"", ""));

            final WebViewActivity activity = this;
            // meta 信息未取到时每秒重试，最多 3 次
            Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
                // getAndDecrement reads 3, 2, 1 on the first three attempts, so missing meta data
                // can trigger up to three retries; on the fourth attempt it reads 0 and sharing
                // goes ahead with whatever values arrived, possibly empty.
                if (remaining.getAndDecrement() > 0
                        && (StrUtils.isEmpty(description[0]) || StrUtils.isEmpty(thumbnail[0]))) {
                    emitter.onError(new Throwable("try again"));
                } else {
                    boolean result = true;
                    // result starts true, so only the WeChat, Moments and Weibo branches can
                    // report failure through it.
                    switch (id) {
                        case ShareItem.wechat:
                            result = shareInvoke.shareWebToWeixin(activity, false, title, url, description[0], thumbnail[0]);
                            break;

                        case ShareItem.pyq:
                            result = shareInvoke.shareWebToWeixin(activity, true, title, url, description[0], thumbnail[0]);
                            break;

                        case ShareItem.qq:
                            shareInvoke.shareWebToQQ(activity, false, title, url, description[0], thumbnail[0]);
                            break;

                        case ShareItem.weibo:
                            result = shareInvoke.shareWebToWeibo(activity, title, url, description[0], thumbnail[0]);
                            break;

                        default:
                            break;
                    }
                    emitter.onNext(result);
                    emitter.onComplete();
                }
            }).retryWhen(objectObservable -> objectObservable.flatMap((Function<Throwable, ObservableSource<?>>) throwable -> Observable.timer(1000, TimeUnit.MILLISECONDS)))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                            disposable.add(d);
                            loadIndicator.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onNext(@NonNull Boolean ret) {
                            // A successful share shows nothing; only a false result triggers the
                            // failure toast.
                            if (!ret) {
                                toast("分享失败");
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            loadIndicator.setVisibility(View.GONE);
                            toast("分享失败");
                        }

                        @Override
                        public void onComplete() {
                            loadIndicator.setVisibility(View.GONE);
                        }
                    });
        }
    }

    @Override
    public void onCopyItemClick() {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // The clip is labelled with the page title and carries the current URL as plain text;
            // a null clipboard service silently skips the copy.
            ClipData cd = ClipData.newPlainText(tvTitle.getText(), getUrl());
            cm.setPrimaryClip(cd);
            toast("已复制到剪贴板");
        }
    }

    @Override
    public void onRefreshItemClick() {
        // Reloads the page currently shown, not the launch URL.
        loadUrl(getUrl());
    }

    final void toast(CharSequence message) {
        // Shared by the Rx observers, which deliver on the main thread where toasts must be shown.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
