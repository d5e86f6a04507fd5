package com.zalrevio.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page's <input type="file"> in MainActivity's and an opened screen's web view, through HookOnShowFileChooserMethod. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserCameraTest {
    private Uri[] chosen;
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
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(accept);
            }
        };
    }

    /** The user's answer to the camera permission dialog, handed back as the system does. */
    private static void answerCamera(Activity activity, int grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        if (grant == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
        PageBridge.idle();
    }

    @Test
    public void captureOpensTheCameraAndHandsThePhotoBack() throws Exception {
        PageBridge page = new PageBridge();
        WebView view = (WebView) page.webView().getView();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        assertTrue(chrome instanceof SystemWebChromeClientExt);

        assertTrue(chrome.onShowFileChooser(view, callback, input("image/*", true)));
        answerCamera(page.activity, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult camera = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zalrevio.app.FileProvider", photo.getAuthority());
        assertTrue(photo.getPath().endsWith(".jpg"));
        shadowOf(page.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, chosen);

        // video capture records into an .mp4; a cancelled recording answers null
        chrome.onShowFileChooser(view, callback, input("video/mp4", true));
        answerCamera(page.activity, PackageManager.PERMISSION_GRANTED);
        camera = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        assertTrue(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath().endsWith(".mp4"));
        shadowOf(page.activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen);
        assertEquals(2, answers);

        // camera refused: the dialog's 取消 answers null
        chrome.onShowFileChooser(view, callback, input("image/*", true));
        answerCamera(page.activity, PackageManager.PERMISSION_DENIED);
        AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PageBridge.idle();
        assertEquals(3, answers);
        assertNull(chosen);

        // without capture the page's own chooser opens
        chrome.onShowFileChooser(view, callback, input("image/*", false));
        Intent chooser = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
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
        assertEquals(7000, camera.requestCode);
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zalrevio.app.FileProvider", photo.getAuthority());
        shadowOf(web).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, chosen);
    }
}
