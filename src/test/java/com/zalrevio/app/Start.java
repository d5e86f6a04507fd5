package com.zalrevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.otaliastudios.cameraview.CameraDevice;
import com.otaliastudios.cameraview.CameraView;
import com.zalrevio.core.utils.FileManager;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's start on this machine: Robolectric starts MainActivity as a phone would, then each line
 * "Service action [json args]" of the file named by -Dcalls goes through the page's bridge. Every
 * result is printed, and each activity or (intent) service a call starts is printed and started too. A line
 * "window.NAME method [json args]" calls an object a plugin put on the WebView, as the page's script does;
 * "> Service action [json args]" comes from the page of the Cordova screen a call started, "click NAME"
 * taps a view of the screen on top, of that id name or showing that text ("view NAME" prints what it shows) (a finished
 * screen's result goes back to the one that asked for it), and "chooser ACCEPT [capture]" is the page's file input.
 * "picture" has the camera shown take a picture, as the device would, and "video PATH WIDTHxHEIGHT MS" tells what the
 * phone's decoder would read from that video. -Dwww=DIR is copied into the app's web folder; -Dsdcard=DIR is the shared storage;
 * -Dfiles=DIR is copied into the app's files folder before the start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** -Dhost=CLASS: a test class standing in for another app: install() before the start, answer(Intent) for each intent sent to it. */
    private static final String HOST = System.getProperty("host");

    @Test
    public void start() throws Exception {
        if (HOST != null) {
            Class.forName(HOST).getMethod("install").invoke(null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
        if (System.getProperty("sdcard") != null) { // -Dsdcard=DIR: the shared storage (DCIM...), so calls can name files in it
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("sdcard")).toAbsolutePath());
            ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(System.getProperty("sdcard")).toAbsolutePath());
        }
        if (System.getProperty("files") != null) { // -Dfiles=DIR: the app's files folder as earlier runs left it (privacy_plugin.json, www/)
            FileManager.copy(new File(System.getProperty("files")), RuntimeEnvironment.getApplication().getFilesDir());
        }
        PageBridge page = new PageBridge();
        SystemProviders.install();
        System.out.println("STARTED " + page.activity.getClass().getName() + " " + page.webView().getUrl());
        if (System.getProperty("www") != null) {
            // -Dwww=DIR: the page side's web folder (pages, cordova_plugins.js, plugins/), as a hot update leaves it
            FileManager.copy(new File(System.getProperty("www")), new File(FileManager.getWwwDir(page.activity)));
        }
        String calls = System.getProperty("calls");
        if (calls == null || calls.isEmpty()) {
            return;
        }
        long wait = Long.getLong("wait", 3000);
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            System.out.println("CALL " + line);
            if (parts[0].startsWith("window.")) {
                System.out.println("  RETURN " + callJsObject(page, parts[0].substring(7), parts[1], parts.length > 2 ? parts[2] : "[]"));
                continue;
            }
            if (parts[0].equals("video")) { // "video PATH WIDTHxHEIGHT MS": what the phone's decoder reads from this video
                video(parts[1], parts[2].split("\\s+"));
                continue;
            }
            PageBridge caller = page;
            String id = null;
            if (parts[0].equals("click") || parts[0].equals("view")) {
                // click NAME: the user taps the view of that id name (or showing that text) in the screen on top; view NAME: what it shows
                Activity screen = top();
                View view = screen.findViewById(screen.getResources().getIdentifier(parts[1], "id", screen.getPackageName()));
                if (parts[0].equals("click")) {
                    String name = line.substring(5).trim();
                    System.out.println("  " + (PageBridge.tap(screen, name) ? "CLICKED " : "NOTHING SHOWS ") + name);
                } else {
                    System.out.println("  VIEW " + parts[1] + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
                            + (view.isShown() ? " shown" : " hidden"));
                }
            } else if (parts[0].equals("picture")) {
                // picture: the camera shown in the screen on top takes one
                System.out.println("  " + (picture(top().getWindow().getDecorView()) ? "PICTURE TAKEN" : "NO CAMERA SHOWS"));
            } else if (parts[0].equals("chooser") || line.startsWith("> chooser")) {
                // chooser ACCEPT [capture]: the page's <input type="file" accept=ACCEPT [capture]> is tapped; "> chooser": the Cordova screen's on top
                String[] input = line.replaceFirst("^>\\s*", "").split("\\s+");
                showFileChooser(parts[0].equals(">") ? new PageBridge((CordovaActivity) top()) : page, input[1], input.length > 2 && input[2].equals("capture"));
            } else {
                if (parts[0].equals(">")) {
                    // > Service action [json args]: the call comes from the page of the Cordova screen on top
                    caller = new PageBridge((CordovaActivity) top());
                    parts = parts[1].concat(parts.length > 2 ? " " + parts[2] : "").split("\\s+", 3);
                }
                id = caller.exec(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]");
            }
            long quietUntil = System.currentTimeMillis() + wait;
            while (System.currentTimeMillis() < quietUntil) {
                List<PageBridge.Result> results = caller.poll();
                for (PageBridge.Result r : results) {
                    System.out.println("  RESULT " + (r.callbackId.equals(id) ? "" : r.callbackId + " ") + r);
                }
                if (caller != page) {
                    for (PageBridge.Result r : page.poll()) {
                        results.add(r);
                        System.out.println("  RESULT (main page) " + r.callbackId + " " + r);
                    }
                }
                if (startedActivities(page) || finished()) {
                    quietUntil = System.currentTimeMillis() + wait;
                }
                if (!results.isEmpty()) {
                    quietUntil = System.currentTimeMillis() + wait;
                }
                Thread.sleep(50);
                // the phone's clock runs on while the page waits
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        }
    }

    /** The page's script calling an object a plugin put on the WebView: window.NAME.method(string args). */
    private static Object callJsObject(PageBridge page, String name, String method, String jsonArgs) throws Exception {
        Object target = shadowOf((WebView) page.webView().getView()).getJavascriptInterface(name);
        if (target == null) {
            return "no window." + name;
        }
        JSONArray args = new JSONArray(jsonArgs);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)
                    && m.getParameterCount() == args.length()) {
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args.isNull(i) ? null : args.get(i).toString();
                }
                return m.invoke(target, values);
            }
        }
        return "no method " + method;
    }

    /** The page's file input: the web view's chrome client is asked for a file, and the file it hands back is printed. */
    private static void showFileChooser(PageBridge page, String accept, boolean capture) throws Exception {
        WebView view = (WebView) page.webView().getView();
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> System.out.println("  CHOSEN " + Arrays.toString(uris)),
                new WebChromeClient.FileChooserParams() {
                    public int getMode() {
                        return MODE_OPEN;
                    }

                    public String[] getAcceptTypes() {
                        return new String[]{accept};
                    }

                    public boolean isCaptureEnabled() {
                        return capture;
                    }

                    public CharSequence getTitle() {
                        return null;
                    }

                    public String getFilenameHint() {
                        return null;
                    }

                    public Intent createIntent() {
                        return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(accept);
                    }
                });
    }

    /** The phone's media decoder for one video: its size, duration and first frame, as MediaMetadataRetriever reads them. */
    private static void video(String path, String[] sizeAndMs) {
        DataSource source = DataSource.toDataSource(path);
        String[] size = sizeAndMs[0].split("x");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, size[0]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, size[1]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, sizeAndMs[1]);
        Bitmap frame = Bitmap.createBitmap(Integer.parseInt(size[0]), Integer.parseInt(size[1]), Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(source, 1, frame); // the time the shadow's getFrameAtTime() asks for
        System.out.println("  VIDEO " + path + " " + sizeAndMs[0] + " " + sizeAndMs[1] + " ms");
    }

    /** The camera device's part: the camera view shown gets a 600x800 picture, as from the device. */
    private static boolean picture(View view) {
        if (view instanceof CameraView) {
            Bitmap picture = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GRAY);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            CameraDevice.pictureTaken((CameraView) view, jpeg.toByteArray());
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (picture(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** A started activity of this app, what started it and the activity it answers to. */
    private static class Started {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final boolean forResult;
        final Activity caller;

        Started(ActivityController<? extends Activity> controller, Intent intent, boolean forResult, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.forResult = forResult;
            this.caller = caller;
        }
    }

    /** The started activities, the one on top first. */
    private static final Deque<Started> stack = new ArrayDeque<>();

    private static Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Started screens that finished go away; the one that started each for a result gets it back. */
    private static boolean finished() {
        boolean any = false;
        while (!stack.isEmpty() && top().isFinishing()) {
            any = true;
            Started done = stack.pop();
            ShadowActivity shadow = shadowOf(done.controller.get());
            System.out.println("  FINISHED " + done.controller.get().getClass().getName() + " result=" + shadow.getResultCode()
                    + " " + (shadow.getResultIntent() == null ? "" : shadow.getResultIntent().getExtras()));
            done.controller.pause().stop().destroy();
            if (done.forResult) {
                shadowOf(done.caller).receiveResult(done.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
        }
        return any;
    }

    private static int launchMode(Activity main, ComponentName component) {
        try {
            return main.getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    /** Prints each activity started since the last look and starts those of this app. */
    private static boolean startedActivities(PageBridge page) throws Exception {
        Activity main = page.activity;
        boolean any = false;
        Map<Intent, Integer> requestCodes = new IdentityHashMap<>();
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(main).getNextStartedActivityForResult()) != null) {
            requestCodes.put(forResult.intent, forResult.requestCode);
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            any = true;
            ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.peek().controller;
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()) && page.answerPermissions(true)) {
                System.out.println("  PERMISSIONS ALLOWED " + Arrays.toString(intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
                continue;
            }
            ComponentName component = intent.resolveActivity(main.getPackageManager());
            Bundle extras = intent.getExtras();
            System.out.println("  ACTIVITY " + (component == null ? intent.getAction() + " " + intent.getData() : component.getClassName())
                    + " extras=" + (extras == null ? "{}" : extras.toString()));
            if (component != null && component.getClassName().equals(MainActivity.class.getName())) {
                // singleTop: the running MainActivity gets the intent
                page.controller.newIntent(intent);
                System.out.println("  NEW INTENT " + intent.getData());
            } else if (top != null && !top.get().isFinishing() && top.get().getComponentName().equals(component)
                    && launchMode(main, component) == ActivityInfo.LAUNCH_SINGLE_TOP) {
                // singleTop: the started activity still on top gets the intent
                top.newIntent(intent);
                System.out.println("  NEW INTENT " + component.getClassName());
            } else if (component != null && component.getPackageName().equals(main.getPackageName())) {
                try {
                    Activity caller = top == null ? main : top.get();
                    ActivityController<? extends Activity> started = Robolectric.buildActivity(
                            Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup();
                    stack.push(new Started(started, intent, requestCodes.getOrDefault(intent, -1) >= 0, caller));
                    System.out.println("  STARTED " + started.get().getClass().getName());
                } catch (Exception e) {
                    System.out.println("  FAILED TO START " + component.getClassName() + ": " + e);
                    // as on the phone: an exception out of the main loop goes to the default handler
                    if (Thread.getDefaultUncaughtExceptionHandler() != null) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            } else if (HOST != null && intent.getComponent() != null) {
                Class.forName(HOST).getMethod("answer", Intent.class).invoke(null, intent);
            }
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            any = true;
            System.out.println("  SERVICE " + intent.getComponent().getClassName());
            try {
                Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } catch (Exception e) {
                System.out.println("  FAILED TO RUN " + intent.getComponent().getClassName() + ": " + e);
            }
        }
        return any;
    }
}
