/*
 * Drives a page's file input through three chrome clients: the one on MainActivity's web view, one
 * on a bare WebView reached through the HookOnShowFileChooserMethod aspect, and the one on a
 * CordovaWebActivity screen. A capture request asks for the camera permission, starts image or
 * video capture into a FileProvider URI, and hands that URI to the page's callback. A refused or
 * interrupted permission request ends in a dialog whose cancel answers null. Without capture, the
 * page's own chooser intent starts instead. Helpers stand in for the WebView's chooser parameters,
 * the system's permission answer and an aspect join point, and the shared callback records and
 * counts every answer.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zalrevio.app.PageBridge;
import com.zalrevio.core.base.SystemWebChromeClientExt;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.plugin.cordova_webview.CordovaWebActivity;
import com.zalrevio.plugin.webviewplus.HookOnShowFileChooserMethod;
import com.zalrevio.plugin.webviewplus.PermissionRequester;

import org.aspectj.lang.ProceedingJoinPoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;

/** The page's <input type="file"> in MainActivity's and an opened screen's web view, through HookOnShowFileChooserMethod. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserCameraTest {
    /**
     * The last answer the page received; it is null after a cancel or a refusal.
     */
    private Uri[] chosen;
    /**
     * Counts the answers, so a test can tell a null answer apart from no answer at all.
     */
    private int answers;
    private final ValueCallback<Uri[]> callback = value -> {
        chosen = value;
        answers++;
    };

    /** What the WebView hands over for <input type="file" accept=ACCEPT [capture]>. */
    private static WebChromeClient.FileChooserParams input(String accept, boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                // The accept types put an empty entry before the real one, so the type has to be
                // found past the blank first entry.
                return new String[]{"", accept};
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
                // createIntent builds the plain GET_CONTENT chooser that the non-capture case is
                // expected to start.
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(accept);
            }
        };
    }

    /** The user's answer to the camera permission dialog, handed back as the system does. */
    private static void answerCamera(Activity activity, int grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The camera must be the only permission asked for, or the helper fails here.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        if (grant == PackageManager.PERMISSION_GRANTED) {
            // On a grant, the permission is also set on the application, so later permission
            // checks agree with the answer.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant});
        // The answer is delivered the way the platform does it, under the who string for
        // permission results and with the request's own code, and then pending main-thread work is
        // run.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
        PageBridge.idle();
    }

    /** Whether the camera is among the activity's starts so far (they are read out). */
    private static boolean cameraStarted(Activity activity) {
        // Reading the queue empties it, so starts read here are gone for any later check.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void captureOpensTheCameraAndHandsThePhotoBack() throws Exception {
        PageBridge page = new PageBridge();
        WebView view = (WebView) page.webView().getView();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // MainActivity's web view carries SystemWebChromeClientExt, which takes the chooser call
        // and returns true.
        assertTrue(chrome instanceof SystemWebChromeClientExt);

        assertTrue(chrome.onShowFileChooser(view, callback, input("image/*", true)));
        answerCamera(page.activity, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult camera = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to its EXTRA_OUTPUT URI, a FileProvider URI for a .jpg file.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zalrevio.app.FileProvider", photo.getAuthority());
        assertTrue(photo.getPath().endsWith(".jpg"));
        // The result carries no data intent, so the photo URI handed back has to come from the
        // output URI the camera was given.
        shadowOf(page.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, chosen);

        // video capture records into an .mp4; a cancelled recording answers null
        chrome.onShowFileChooser(view, callback, input("video/mp4", true));
        answerCamera(page.activity, PackageManager.PERMISSION_GRANTED);
        camera = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        assertTrue(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath().endsWith(".mp4"));
        // A cancelled recording answers null, and answers is now 2, one for each request.
        shadowOf(page.activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen);
        assertEquals(2, answers);

        // camera refused: the dialog's 取消 answers null
        chrome.onShowFileChooser(view, callback, input("image/*", true));
        answerCamera(page.activity, PackageManager.PERMISSION_DENIED);
        AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // After a refusal, the negative button of the latest dialog answers null and counts as the
        // third answer.
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PageBridge.idle();
        assertEquals(3, answers);
        assertNull(chosen);

        // the permission dialog interrupted (no answers in the arrays) is no grant either: no camera
        chrome.onShowFileChooser(view, callback, input("image/*", true));
        // RESULT_CANCELED with no data carries no names and no results, which counts as no grant.
        shadowOf(page.activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(page.activity).getLastRequestedPermission().requestCode, Activity.RESULT_CANCELED, null);
        PageBridge.idle();
        assertFalse(cameraStarted(page.activity));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PageBridge.idle();
        assertEquals(4, answers);

        // without capture the page's own chooser opens
        chrome.onShowFileChooser(view, callback, input("image/*", false));
        // Without capture, no permission is asked, and the started intent is the page's
        // GET_CONTENT chooser.
        Intent chooser = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
    }

    /** A call of XWebView's chrome client as the aspect gets it: its arguments, the client (its callback field) and its own handler. */
    private boolean proceeded;

    static class XClient {
        /**
         * The join point's target; it declares just the uploadMessageAboveL field.
         */
        ValueCallback<Uri[]> uploadMessageAboveL;
    }

    private ProceedingJoinPoint call(Object... args) {
        XClient client = new XClient();
        // getArgs gives the chrome-client arguments and getTarget gives a fresh XClient per call.
        // proceed sets proceeded and returns true, and every other method answers null.
        return (ProceedingJoinPoint) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ProceedingJoinPoint.class},
                (proxy, method, a) -> method.getName().equals("getArgs") ? args : method.getName().equals("getTarget") ? client
                        : method.getName().equals("proceed") ? proceeded = true : null);
    }

    @Test
    public void anXWebViewCaptureNeedsAnActivityAndAGrant() throws Throwable {
        PageBridge page = new PageBridge();
        HookOnShowFileChooserMethod hook = HookOnShowFileChooserMethod.aspectOf();
        // a web view on a wrapped context: the client's own handler takes the input
        assertTrue(hook.onWebViewShowFileChooser(call(new WebView(new ContextWrapper(page.activity)), callback, input("image/*", true))));
        assertTrue(proceeded);

        // in an Activity, the permission dialog interrupted (empty arrays): no camera, the refusal dialog answers null
        hook.onWebViewShowFileChooser(call(new WebView(page.activity), callback, input("image/*", true)));
        PageBridge.idle();
        // The fragment gets empty arrays and request code 0, as an interrupted dialog would give.
        page.activity.getFragmentManager().getFragments().stream().filter(f -> f instanceof PermissionRequester.PermissionRequestFragment)
                .findFirst().get().onRequestPermissionsResult(0, new String[0], new int[0]);
        PageBridge.idle();
        assertFalse(cameraStarted(page.activity));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PageBridge.idle();
        assertEquals(1, answers);
        assertNull(chosen);
    }

    @Test
    public void theOpenedScreensCaptureGoesThroughTheWovenCordovaClient() throws Exception {
        PageBridge page = new PageBridge();
        CordovaWebViewPluginTest.writeWww(page.activity);
        CordovaWebActivity web = CordovaWebViewPluginTest.show(page, "[\"page.html\"]");
        WebView view = (WebView) ((ViewGroup) ResFinder.findViewById(web, "web_view_container")).getChildAt(0);
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();

        assertTrue(chrome.onShowFileChooser(view, callback, input("image/*", true)));
        answerCamera(web, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult camera = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The screen starts the camera itself, with request code 7000, and the photo comes back
        // through the same FileProvider.
        assertEquals(7000, camera.requestCode);
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zalrevio.app.FileProvider", photo.getAuthority());
        shadowOf(web).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, chosen);
    }
}
