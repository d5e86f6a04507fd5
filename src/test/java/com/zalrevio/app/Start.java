package com.zalrevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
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
 * phone's decoder would read from that video. "type", "back", "swipe", "hold", "drag", "answer", "network" and "keyboard" are the
 * user's and the phone's part (README); each toast shown is printed. -Dwww=DIR is copied into the app's web folder; -Dsdcard=DIR is the shared storage;
 * -Dfiles=DIR is copied into the app's files folder before the start; -Dintent=URI starts the app with a VIEW intent of that link.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** -Dhost=CLASS: a test class standing in for another app: install() before the start, answer(Intent) for each intent sent to it. */
    private static final String HOST = System.getProperty("host");

    /**
     * The host app and the storage are set before MainActivity starts, and the files folder is
     * filled before it too, so the app sees them from its first screen. The web folder is copied
     * afterwards because its path needs the started activity.
     */
    @Test
    public void start() throws Exception {
        if (HOST != null) {
            // install is a static method without arguments on the -Dhost class.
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
        // -Dintent=URI: the app is started by a VIEW intent of that link
        String link = System.getProperty("intent");
        PageBridge page = link == null ? new PageBridge() : new PageBridge(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        main = page.controller;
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
        // -Dwait is the time in ms with nothing new before the next line runs; it is 3000 if
        // unset.
        long wait = Long.getLong("wait", 3000);
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("CALL " + line);
            // "> ...": from the page of the Cordova screen on top
            boolean inner = line.startsWith(">");
            // At most three parts, so JSON args keep their spaces: "Camera take [1, 2]" gives
            // Camera, take and [1, 2].
            String[] parts = line.substring(inner ? 1 : 0).trim().split("\\s+", 3);
            // This is everything after the first word, e.g. "click Save file" gives "Save file";
            // it is empty for a one-word line.
            String rest = parts.length > 1 ? line.substring(line.indexOf(parts[0]) + parts[0].length()).trim() : "";
            PageBridge caller = page;
            String id = null;
            if (parts[0].startsWith("window.")) {
                // Only a Cordova screen has a page, so a > line with another screen on top throws
                // a ClassCastException.
                WebView web = (WebView) (inner ? PageBridge.webView((CordovaActivity) top()) : page.webView()).getView();
                System.out.println("  RETURN " + callJsObject(web, parts[0].substring(7), parts[1], parts.length > 2 ? parts[2] : "[]"));
            } else if (parts[0].equals("video")) { // "video PATH WIDTHxHEIGHT MS": what the phone's decoder reads from this video
                video(parts[1], parts[2].split("\\s+"));
            } else if (parts[0].equals("click") || parts[0].equals("view")) {
                // click NAME: the user taps the view of that id name (or showing that text) in the screen on top; view NAME: what it shows
                Activity screen = top();
                // getIdentifier gives 0 for an unknown name, and then the text search is used.
                // click goes through tap, which matches id names as well.
                View view = screen.findViewById(screen.getResources().getIdentifier(parts[1], "id", screen.getPackageName()));
                view = view == null ? PageBridge.find(screen, rest) : view;
                if (parts[0].equals("click")) {
                    System.out.println("  " + (PageBridge.tap(screen, rest) ? "CLICKED " : "NOTHING SHOWS ") + rest);
                } else if (view == null) {
                    System.out.println("  NO VIEW " + rest);
                } else {
                    int[] at = new int[2];
                    view.getLocationInWindow(at);
                    System.out.println("  VIEW " + rest + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
                            + (view.isShown() ? " shown" : " hidden") + " at " + at[0] + "," + at[1] + " " + view.getWidth() + "x" + view.getHeight());
                }
            } else if (parts[0].equals("picture")) {
                // picture: the camera shown in the screen on top takes one
                System.out.println("  " + (picture(shown(top().getWindow().getDecorView(), CameraView.class)) ? "PICTURE TAKEN" : "NO CAMERA SHOWS"));
            } else if (parts[0].equals("chooser")) {
                // chooser ACCEPT [capture]: the page's <input type="file" accept=ACCEPT [capture]> is tapped
                WebView web = (WebView) (inner ? PageBridge.webView((CordovaActivity) top()) : page.webView()).getView();
                showFileChooser(web, parts[1], parts.length > 2 && parts[2].equals("capture"));
            } else if (parts[0].equals("type")) {
                // type TEXT: the text goes into the focused (else the first) edit field shown
                EditText field = editField(top());
                if (field != null) {
                    field.setText(rest);
                }
                System.out.println("  " + (field == null ? "NO EDIT FIELD" : "TYPED " + field.getText()));
            } else if (parts[0].equals("back")) {
                // back: the back key to the dialog or bottom sheet the screen on top shows, else to that screen
                Dialog dialog = PageBridge.dialog(top());
                System.out.println("  BACK " + (dialog == null ? top() : dialog).getClass().getName());
                if (dialog == null) {
                    top().onBackPressed();
                } else {
                    dialog.onBackPressed();
                }
            } else if (parts[0].equals("swipe")) {
                // swipe N: the pager shown on the screen on top goes to page N
                ViewPager pager = shown(top().getWindow().getDecorView(), ViewPager.class);
                if (pager != null) {
                    pager.setCurrentItem(Integer.parseInt(parts[1]), false);
                }
                System.out.println("  " + (pager == null ? "NO PAGER SHOWS" : "PAGE " + pager.getCurrentItem()));
            } else if (parts[0].equals("hold")) {
                // hold NAME [MS]: a finger held on that view for MS (1000), then lifted;
                // hold web URL: on the opened screen's web view, where the page shows the image URL
                boolean web = parts[1].equals("web") && parts.length > 2 && top() instanceof CordovaActivity;
                // For web, the hit test result says an image with that URL is under the finger.
                View view = web ? PageBridge.webView((CordovaActivity) top()).getView() : PageBridge.find(top(), parts[1]);
                if (web) {
                    shadowOf((WebView) view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, parts[2]));
                }
                if (view != null) {
                    long down = SystemClock.uptimeMillis();
                    boolean taken = PageBridge.touch(view, MotionEvent.ACTION_DOWN, down);
                    // The main looper's clock moves by the hold time, so long-press timeouts
                    // posted on the down fire. A web hold always lasts 1000 ms.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(parts.length > 2 && !web ? Long.parseLong(parts[2]) : 1000));
                    // The web view's long-click listener gets the press directly and counts as
                    // taken, so performLongClick does not run after it.
                    if (web && shadowOf(view).getOnLongClickListener() != null) {
                        shadowOf(view).getOnLongClickListener().onLongClick(view); // the phone's web view hands it the press
                        taken = true;
                    }
                    // Both events always go out; performLongClick runs only when neither was
                    // taken.
                    if (!(PageBridge.touch(view, MotionEvent.ACTION_UP, down) | taken)) {
                        view.performLongClick(); // no touch handler acts
                    }
                }
                System.out.println("  " + (view == null ? "NOTHING SHOWS " : "HELD ") + rest);
            } else if (parts[0].equals("drag")) {
                // drag X1 Y1 X2 Y2: one finger drawn across the screen on top, in its window's pixels
                String[] xy = rest.split("\\s+");
                // Sent to the screen's decor view, not to a dialog shown over it.
                drag(top().getWindow().getDecorView(), Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), Float.parseFloat(xy[2]), Float.parseFloat(xy[3]));
            } else if (parts[0].equals("answer")) {
                // answer [PATH]: the other app a call started returns, with PATH as a camera or a picker gives it
                answer(rest.isEmpty() ? null : rest);
            } else if (parts[0].equals("network")) {
                // network off|on: the phone loses or regains its network
                network(parts[1].equals("on"));
            } else if (parts[0].equals("keyboard")) {
                // keyboard DP: the soft keyboard takes DP of the window's height (0: hidden)
                keyboard(top(), Integer.parseInt(parts[1]));
            } else {
                if (inner) {
                    // > Service action [json args]: the call comes from the page of the Cordova screen on top
                    try {
                        // Each > line makes a new PageBridge, which sends gap_init again and
                        // counts its ids from 1 again. A refused page skips the line.
                        caller = new PageBridge((CordovaActivity) top());
                    } catch (IllegalStateException e) {
                        System.out.println("  REFUSED " + e.getMessage());
                        continue;
                    }
                }
                id = caller.exec(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]");
            }
            // Each round that sees a result, a start, a finish or a toast pushes the end on by
            // wait ms, so a line ends only after wait ms with nothing new.
            long quietUntil = System.currentTimeMillis() + wait;
            while (System.currentTimeMillis() < quietUntil) {
                List<PageBridge.Result> results = caller.poll();
                for (PageBridge.Result r : results) {
                    System.out.println("  RESULT " + (r.callbackId.equals(id) ? "" : r.callbackId + " ") + r);
                }
                if (caller != page) {
                    for (PageBridge.Result r : page.poll()) {
                        // Results from the main page join the list so they extend the window too.
                        results.add(r);
                        System.out.println("  RESULT (main page) " + r.callbackId + " " + r);
                    }
                }
                // | binds before ||, so when activities were started, finished() and toasts() wait
                // for the next round.
                if (startedActivities(page) || finished() | toasts()) {
                    quietUntil = System.currentTimeMillis() + wait;
                }
                if (!results.isEmpty()) {
                    quietUntil = System.currentTimeMillis() + wait;
                }
                // The wall-clock sleep lets other threads work; idleFor then moves the looper's
                // clock 50 ms so delayed posts fire.
                Thread.sleep(50);
                // the phone's clock runs on while the page waits
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        }
    }

    /** The page's script calling an object a plugin put on the WebView: window.NAME.method(string args). */
    private static Object callJsObject(WebView web, String name, String method, String jsonArgs) throws Exception {
        // Arguments go as strings: 3 becomes "3" and JSON null becomes null. The first public
        // method with that name, the annotation and that many parameters is called.
        Object target = shadowOf(web).getJavascriptInterface(name);
        if (target == null) {
            // A missing object or method is returned as text, not thrown.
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
    private static void showFileChooser(WebView view, String accept, boolean capture) throws Exception {
        // The chrome client must be set. The callback only prints the Uris it gets, null for none.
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
        // A blank frame of the video's size; 1920x1080 takes 8,294,400 bytes at four bytes per
        // pixel.
        Bitmap frame = Bitmap.createBitmap(Integer.parseInt(size[0]), Integer.parseInt(size[1]), Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(source, 1, frame); // the time the shadow's getFrameAtTime() asks for
        System.out.println("  VIDEO " + path + " " + sizeAndMs[0] + " " + sizeAndMs[1] + " ms");
    }

    /** The camera device's part: the camera view shown gets a 600x800 picture, as from the device. */
    private static boolean picture(CameraView camera) {
        if (camera != null) {
            // A 600x800 gray picture at JPEG quality 90, handed to the view's listeners through
            // CameraDevice.
            Bitmap picture = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GRAY);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            CameraDevice.pictureTaken(camera, jpeg.toByteArray());
        }
        return camera != null;
    }

    /** The first view of that type shown under v. */
    private static <T> T shown(View v, Class<T> type) {
        // A hidden view hides its whole subtree; otherwise the first match depth first wins.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = shown(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The focused edit field, else the first one shown, of the dialog shown, else of the screen. */
    private static EditText editField(Activity screen) {
        View root = PageBridge.root(screen);
        // Focus is looked for under the dialog's root when a dialog shows, so a focused field of
        // the screen under it is not chosen.
        return root.findFocus() instanceof EditText ? (EditText) root.findFocus() : shown(root, EditText.class);
    }

    /** One finger put down at (x1, y1), moved in ten steps to (x2, y2) and lifted there. */
    private static void drag(View root, float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        // There are twelve events: the down at the start, moves 1 to 10, and the up at the end. A
        // drag from 0 to 100 moves through 10, 20 ... 100 and lifts at 100. Each step moves the
        // looper's clock 16 ms.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int step = Math.min(i, 10);
            PageBridge.touch(root, action, down, x1 + (x2 - x1) * step / 10, y1 + (y2 - y1) * step / 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        System.out.println("  DRAGGED " + x1 + "," + y1 + " to " + x2 + "," + y2);
    }

    /** The other app started last, and the screen of this app it covers. */
    private static Started away;

    /**
     * The other app returns: RESULT_OK with PATH's bytes in the output Uri asked for (camera, recorder), PATH's row of the
     * media store as the data (the gallery) or PATH's Uri (another picker), else RESULT_CANCELED.
     */
    private static void answer(String path) throws Exception {
        if (away == null) {
            System.out.println("  NO OTHER APP SHOWS");
            return;
        }
        // away is cleared first, so one answer serves one start of another app.
        Started other = away;
        away = null;
        // A chooser is unwrapped to the intent it offers, which holds EXTRA_OUTPUT and the pick
        // action.
        Intent asked = Intent.ACTION_CHOOSER.equals(other.intent.getAction()) ? other.intent.getParcelableExtra(Intent.EXTRA_INTENT) : other.intent;
        Uri output = asked == null ? null : asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent data = null;
        if (path != null && output != null) {
            // With an output Uri, the bytes go there through the caller's resolver and no data
            // intent is sent.
            try (OutputStream out = other.caller.getContentResolver().openOutputStream(output)) {
                Files.copy(Paths.get(path), out);
            }
        } else if (path != null && asked != null && Intent.ACTION_PICK.equals(asked.getAction())) {
            // A pick gets the file's media store row; the file is scanned first if it has none.
            data = new Intent().setData(mediaRow(other.caller, new File(path).getAbsolutePath()));
        } else if (path != null) {
            data = new Intent().setData(Uri.fromFile(new File(path)));
        }
        // No PATH means a cancel: nothing is written and data stays null.
        int code = path == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        System.out.println("  ANSWERED " + (code == Activity.RESULT_OK ? "RESULT_OK " + (data == null ? output : data.getData()) : "RESULT_CANCELED"));
        // The screen is restarted, then gets the result, then is resumed, as on Android, where
        // onActivityResult comes before onResume.
        other.controller.restart();
        // -1 means the start asked for no result, so the screen is only brought back.
        if (other.requestCode >= 0) {
            shadowOf(other.caller).internalCallDispatchActivityResult(null, other.requestCode, code, data);
        }
        other.controller.resume();
    }

    /** The media store's Uri of the file's row; a file not in it yet is scanned first, as the phone's storage is. */
    private static Uri mediaRow(Context context, String path) {
        // An array, so the scan callback can set it; the shadow scanner calls back before scanFile
        // returns. It is null when neither the query nor the scan finds a row.
        Uri[] row = new Uri[1];
        try (Cursor found = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null)) {
            if (found != null && found.moveToFirst()) {
                row[0] = MediaStore.Files.getContentUri("external", found.getLong(0));
            }
        }
        if (row[0] == null) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, (scanned, uri) -> row[0] = uri);
        }
        return row[0];
    }

    /**
     * How many of the application's shown toasts were already printed.
     */
    private static int toastsShown;

    /** Prints each toast shown since the last look. */
    private static boolean toasts() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Only toasts past the count printed last time.
        for (Toast toast : toasts.subList(toastsShown, toasts.size())) {
            System.out.println("  TOAST " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        boolean any = toasts.size() > toastsShown;
        toastsShown = toasts.size();
        return any;
    }

    /**
     * The network info from the first call, kept so that on restores it after off has cleared it.
     */
    private static NetworkInfo online;

    /** The phone loses or regains its network: the registered callbacks and the connectivity broadcast hear of it. */
    private static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        online = online == null ? cm.getActiveNetworkInfo() : online;
        // Read before the network is cleared, because onLost needs the network that goes away.
        Network lost = cm.getActiveNetwork();
        shadowOf(cm).setActiveNetworkInfo(on ? online : null);
        // A copy, so callbacks can unregister while they are told.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            if (on) {
                callback.onAvailable(cm.getActiveNetwork());
            } else if (lost != null) {
                callback.onLost(lost);
            }
        }
        // The broadcast goes out on both changes, with EXTRA_NO_CONNECTIVITY true when off.
        main.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        System.out.println("  NETWORK " + (on ? "ON" : "OFF"));
    }

    private static int screenHeight;

    /** The soft keyboard covers the bottom DP of the screen: the visible frame of the windows ends above it, and they lay out again. */
    private static void keyboard(Activity screen, int dp) {
        Display display = ShadowDisplay.getDefaultDisplay();
        // The full height is kept from the first call, so each call subtracts from it rather than
        // from the last one: 1920 px, density 2.625 and 300 dp give 1920 - 788 = 1132.
        screenHeight = screenHeight == 0 ? display.getHeight() : screenHeight;
        shadowOf(display).setHeight(screenHeight - Math.round(dp * screen.getResources().getDisplayMetrics().density));
        // Only the top screen's decor view hears of the layout change.
        screen.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        System.out.println("  KEYBOARD " + dp + " dp");
    }

    /**
     * A started activity of this app (or, for another app, the screen it covers), what started it, the request
     * code of that start (-1: no result asked) and the activity it answers to.
     */
    private static class Started {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        final Activity caller;

        Started(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.caller = caller;
        }
    }

    /** The started activities, the one on top first. */
    private static final Deque<Started> stack = new ArrayDeque<>();

    private static ActivityController<MainActivity> main;

    /** The screen on top: the latest started one still open, else MainActivity. */
    private static Activity top() {
        return stack.isEmpty() ? main.get() : stack.peek().controller.get();
    }

    /** Started screens that finished go away; the one that started each for a result gets it back. */
    private static boolean finished() {
        boolean any = false;
        // All finishing screens on top are popped in one go, since the one under a finished screen
        // may be finishing too.
        while (!stack.isEmpty() && top().isFinishing()) {
            any = true;
            Started done = stack.pop();
            ShadowActivity shadow = shadowOf(done.controller.get());
            System.out.println("  FINISHED " + done.controller.get().getClass().getName() + " result=" + shadow.getResultCode()
                    + " " + (shadow.getResultIntent() == null ? "" : shadow.getResultIntent().getExtras()));
            // The screen is destroyed before its result reaches the caller.
            done.controller.pause().stop().destroy();
            if (done.requestCode >= 0) {
                shadowOf(done.caller).internalCallDispatchActivityResult(null, done.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
        }
        return any;
    }

    /**
     * A component the package manager does not know counts as standard launch mode.
     */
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
        // Keyed by the intent object, as Intent has no value equality; a start with no record gets
        // -1.
        Map<Intent, Integer> requestCodes = new IdentityHashMap<>();
        ShadowActivity.IntentForResult forResult;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            any = true;
            // the request codes of the starts so far, answering permissions included
            while ((forResult = shadowOf(main).getNextStartedActivityForResult()) != null) {
                requestCodes.put(forResult.intent, forResult.requestCode);
            }
            ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.peek().controller;
            // A permission request is allowed at once, for the screen on top first, then for
            // MainActivity. An answered request is not started as an activity.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())
                    && (page.answerPermissions(top(), true) || page.answerPermissions(true))) {
                System.out.println("  PERMISSIONS ALLOWED " + Arrays.toString(intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
                continue;
            }
            ComponentName component = intent.resolveActivity(main.getPackageManager());
            Bundle extras = intent.getExtras();
            System.out.println("  ACTIVITY " + (component == null ? intent.getAction() + " " + intent.getData() : component.getClassName())
                    + " extras=" + (extras == null ? "{}" : extras.toString()));
            // MainActivity always gets the intent in place, whatever its launch mode.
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
                    // The result goes back to the screen on top, or to MainActivity when none was
                    // started.
                    Activity caller = top == null ? main : top.get();
                    ActivityController<? extends Activity> started = Robolectric.buildActivity(
                            Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup();
                    stack.push(new Started(started, intent, requestCodes.getOrDefault(intent, -1), caller));
                    System.out.println("  STARTED " + started.get().getClass().getName());
                } catch (Exception e) {
                    System.out.println("  FAILED TO START " + component.getClassName() + ": " + e);
                    // as on the phone: an exception out of the main loop goes to the default handler
                    if (Thread.getDefaultUncaughtExceptionHandler() != null) {
                        // With no default handler set, the failure is only printed.
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            } else if (HOST != null && intent.getComponent() != null) {
                // An intent naming a component outside this app goes to the -Dhost class's static
                // answer(Intent).
                Class.forName(HOST).getMethod("answer", Intent.class).invoke(null, intent);
            } else {
                // another app (camera, picker, chooser, settings) covers the screen on top until "answer"
                ActivityController<? extends Activity> covered = top == null ? page.controller : top;
                // Only the first other app pauses and stops the screen. A second start replaces
                // the first, whose answer is then lost.
                away = new Started(away == null ? covered.pause().stop() : covered, intent, requestCodes.getOrDefault(intent, -1), covered.get());
            }
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            any = true;
            System.out.println("  SERVICE " + intent.getComponent().getClassName());
            try {
                // The service runs to the end on this thread: create, one handleIntent, destroy.
                Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } catch (Exception e) {
                System.out.println("  FAILED TO RUN " + intent.getComponent().getClassName() + ": " + e);
            }
        }
        return any;
    }
}
