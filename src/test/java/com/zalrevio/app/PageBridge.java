package com.zalrevio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The page's side of the Cordova bridge, as cordova.js plays it: it opens the bridge with "gap_init"
 * in polling mode, calls jsExec and reads the encoded results back with jsRetrieveJsMessages.
 */
public class PageBridge {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final CordovaBridge bridge;
    private final int secret;
    private int nextId;

    /** One result as the page gets it. */
    public static class Result {
        public final String callbackId;
        public final PluginResult.Status status;
        public final boolean keep;
        public final String message;

        Result(String callbackId, PluginResult.Status status, boolean keep, String message) {
            this.callbackId = callbackId;
            this.status = status;
            this.keep = keep;
            this.message = message;
        }

        @Override
        public String toString() {
            return status + " keep=" + keep + " " + message;
        }
    }

    public PageBridge() throws Exception {
        this(new Intent(Intent.ACTION_MAIN));
    }

    public PageBridge(Intent intent) throws Exception {
        // FileProvider keeps each authority's folders in a static map, and each test has new folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // setup() takes the activity through create, start and resume before its web view and
        // bridge are read.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        screen = activity;
        bridge = bridge(webView());
        // the page has loaded as on the phone (ShadowPhoneWebView); then cordova.js opens the bridge
        idle();
        secret = open(bridge, webView().getUrl());
        idle();
    }

    /** The page of another Cordova screen of the app that is already running (one a plugin opened); controller and activity stay null. */
    public PageBridge(CordovaActivity other) throws Exception {
        controller = null;
        activity = null;
        screen = other;
        bridge = bridge(webView());
        idle(); // a page still loading starts first
        secret = open(bridge, webView().getUrl());
        idle();
    }

    private final CordovaActivity screen;

    /**
     * The bridge is a private field of SystemWebViewEngine. A web view with another engine makes
     * this read throw.
     */
    private static CordovaBridge bridge(CordovaWebView webView) throws Exception {
        Field engine = Class.forName("org.apache.cordova.engine.SystemWebViewEngine").getDeclaredField("bridge");
        engine.setAccessible(true);
        return (CordovaBridge) engine.get(webView.getEngine());
    }

    /** "gap_init" as cordova.js sends it; a page that Cordova's bridge refuses gets no secret. */
    private static int open(CordovaBridge bridge, String url) {
        // The answer is the bridge secret as decimal text. Every jsExec and jsRetrieveJsMessages
        // of this page must pass it back. Text that is not a number throws here.
        String secret = bridge.promptOnJsPrompt(url, "", "gap_init:0");
        if (secret == null || secret.isEmpty()) {
            throw new IllegalStateException("Cordova's bridge refuses the page " + url);
        }
        return Integer.parseInt(secret);
    }

    public CordovaWebView webView() throws Exception {
        return webView(screen);
    }

    /** The web view of a Cordova screen of the app. */
    public static CordovaWebView webView(CordovaActivity screen) throws Exception {
        Field appView = org.apache.cordova.CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(screen);
    }

    /** Hands one call to the PluginManager as the page does and returns its callback id. */
    public String exec(String service, String action, String jsonArgs) throws Exception {
        // An id is the service name and this object's counter, e.g. Camera1, then Camera2. Two
        // PageBridge objects count apart, so their ids can be equal.
        String id = service + (++nextId);
        // jsExec can return queued results at once, in the same encoding; they wait in pending for
        // the next poll. Null args go as an empty JSON array.
        pending.addAll(decode(bridge.jsExec(secret, service, action, id, jsonArgs == null ? "[]" : jsonArgs)));
        return id;
    }

    private final List<Result> pending = new ArrayList<>();

    /** Runs the main looper and collects the results that have arrived so far. */
    public List<Result> poll() throws Exception {
        // The looper runs first, so results posted to the main thread reach the queue.
        idle();
        List<Result> out = new ArrayList<>(pending);
        pending.clear();
        String encoded;
        // Each batch read is followed by another idle, since handling it can queue more. The loop
        // ends on null or an empty batch.
        while ((encoded = bridge.jsRetrieveJsMessages(secret, false)) != null && !encoded.isEmpty()) {
            out.addAll(decode(encoded));
            idle();
        }
        return out;
    }

    /** Calls and waits until a result comes or waitMs pass, then returns the results of this call. */
    public List<Result> call(String service, String action, String jsonArgs, long waitMs) throws Exception {
        // The loop runs at least once, even for waitMs 0. Results for other ids that these polls
        // take are dropped.
        String id = exec(service, action, jsonArgs);
        List<Result> mine = new ArrayList<>();
        long end = System.currentTimeMillis() + waitMs;
        do {
            for (Result r : poll()) {
                if (r.callbackId.equals(id)) {
                    mine.add(r);
                }
            }
            // A result with keep set, such as progress, leaves the call waiting. The first final
            // one ends it.
            if (!mine.isEmpty() && !mine.get(mine.size() - 1).keep) {
                break;
            }
            // This is a wall-clock sleep, so work on other threads can catch up; the looper's own
            // clock does not move.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return mine;
    }

    public Result first(String service, String action, String jsonArgs) throws Exception {
        // Waits up to 5 s; null when nothing came back for this call.
        List<Result> results = call(service, action, jsonArgs, 5000);
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Requests are held by identity, so the same request object is answered once, although the
     * shadow keeps returning it as the last one.
     */
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * The user's answer to the latest permission dialog, as the system hands it back; false when
     * there is none left to answer.
     */
    public boolean answerPermissions(boolean allow) {
        return answerPermissions(activity, allow);
    }

    /** The same for a screen of the app that asked for permissions. */
    public boolean answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || !answered.add(request)) {
            return false;
        }
        // An all-zero array means PERMISSION_GRANTED for each, so an allowed request only needs
        // the grant added; a denied one is filled with PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            // The shadow application is granted them too, so later permission checks agree with
            // the answer.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // This prefix is what makes Activity hand the result to onRequestPermissionsResult rather
        // than onActivityResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
        idle();
        return true;
    }

    /**
     * The user's tap in an activity, or in a dialog or bottom sheet shown over it, on the view showing the
     * text (or named so for screen readers, or with that id name), or on the clickable view around it, as a
     * finger's down and up at its centre; a cell of a list or grid is tapped as its item. False when no such
     * view is shown.
     */
    public static boolean tap(Activity activity, String text) {
        idle();
        View view = find(activity, text);
        View v = view;
        // Climbs to the first clickable ancestor but stops at a child of an AdapterView, so a list
        // cell is tapped as its item. When nothing clickable is found, the view itself is used.
        while (v != null && !v.isClickable() && !(v.getParent() instanceof AdapterView)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        v = v == null ? view : v;
        // A clickable cell takes the touch path below. Only a cell that is not clickable becomes
        // performItemClick with its own position and id.
        if (v != null && !v.isClickable() && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else if (v != null) {
            long down = SystemClock.uptimeMillis();
            boolean taken = touch(v, MotionEvent.ACTION_DOWN, down);
            // Both events are always sent; performClick runs only when neither was taken.
            if (!(touch(v, MotionEvent.ACTION_UP, down) | taken)) {
                v.performClick(); // no touch handler acts
            }
        }
        idle();
        // True means the view was found, not that anything acted on the tap.
        return view != null;
    }

    /** One finger event at the view's centre; true when a touch handler took it. */
    public static boolean touch(View v, int action, long downTime) {
        // This is the centre in the view's own coordinates, e.g. (100, 40) for a 200x80 view. A
        // view not laid out yet gets (0, 0).
        return touch(v, action, downTime, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    /** One finger event at (x, y) of the view; true when a touch handler took it. */
    public static boolean touch(View v, int action, long downTime, float x, float y) {
        // The meta state is 0. The event is recycled after dispatch, so a handler must not keep
        // it.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        boolean taken = v.dispatchTouchEvent(event);
        event.recycle();
        return taken;
    }

    /** The view showing the text in the window a finger can reach. */
    public static View find(Activity activity, String text) {
        return find(root(activity), text);
    }

    /** The window a finger can reach: the latest dialog or bottom sheet of the activity still showing (it is modal), else the activity's. */
    public static View root(Activity activity) {
        Dialog dialog = dialog(activity);
        return (dialog == null ? activity.getWindow() : dialog.getWindow()).getDecorView();
    }

    /** The latest dialog or bottom sheet of the activity still showing, or null; a finished screen's dialogs are not on the phone's screen. */
    public static Dialog dialog(Activity activity) {
        // Shown dialogs are walked in order and a later match replaces an earlier one, so the last
        // one shown that is still showing wins.
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // A dialog's context can be a wrapper, so it is unwrapped down to the activity before
            // the identity check.
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && context == activity) {
                top = dialog;
            }
        }
        return top;
    }

    /**
     * Null for a view without an id, or with an id the resources do not name, such as a generated
     * one.
     */
    private static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static View find(View v, String text) {
        // hidden, or laid out off the window (a pager's other pages)
        if (v.getVisibility() != View.VISIBLE || v.getWidth() > 0 && !v.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (text.equals(String.valueOf(v.getContentDescription())) || text.equals(idName(v))
                || v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        // The search is depth first in child order; the first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static void idle() {
        // Runs the main looper's tasks that are due now; the looper's clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (10 s at most; work on other threads posts back to it), then asserts it. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms come to about 10 s. The final check fails the test with an
        // AssertionError when the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Splits "<length> <message>" runs, as cordova.js does. */
    static List<Result> decode(String encoded) {
        List<Result> out = new ArrayList<>();
        int i = 0;
        // A '*' stops the parse, and nothing after it is read. Null or empty input gives an empty
        // list.
        while (encoded != null && i < encoded.length() && encoded.charAt(i) != '*') {
            int space = encoded.indexOf(' ', i);
            int len = Integer.parseInt(encoded.substring(i, space));
            String msg = encoded.substring(space + 1, space + 1 + len);
            i = space + 1 + len;
            // Messages starting with J are script for the page to run, not results, so they are
            // skipped.
            if (msg.charAt(0) == 'J') {
                continue;
            }
            // The second character is the keep flag; the digits up to the first space are the
            // index into PluginResult.Status.
            boolean keep = msg.charAt(1) == '1';
            int sp1 = msg.indexOf(' ', 2);
            int sp2 = msg.indexOf(' ', sp1 + 1);
            PluginResult.Status status = PluginResult.Status.values()[Integer.parseInt(msg.substring(2, sp1))];
            String payload = msg.substring(sp2 + 1);
            // An empty payload counts as an empty string. s and n lose their type letter; t, f and
            // N become words. Any other payload, such as JSON, stays as sent.
            char type = payload.isEmpty() ? 's' : payload.charAt(0);
            String message = type == 's' || type == 'n' ? payload.substring(Math.min(1, payload.length()))
                    : type == 't' ? "true" : type == 'f' ? "false" : type == 'N' ? "null" : payload;
            out.add(new Result(msg.substring(sp1 + 1, sp2), status, keep, message));
        }
        return out;
    }
}
