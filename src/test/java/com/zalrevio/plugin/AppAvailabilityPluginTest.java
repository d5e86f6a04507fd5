/*
 * Checks AppAvailabilityPlugin through PageBridge. check answers "1" or "0" for a package name or
 * for a URI that some activity can open. openApp starts an app either by URI or by package, with
 * extras. registerCallback hands the page the launch URI and then each new one. Bad arguments come
 * back as errCode 1001 objects rather than as "0".
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.zalrevio.app.PageBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppAvailabilityPluginTest {

    @Test
    public void checkByPackageAndByUri() throws Exception {
        PageBridge page = new PageBridge();
        // The test's own package counts as installed and an unknown one does not. An argument with
        // a scheme is checked as a URI instead, so only the zalrevioapp scheme is answered "1".
        assertEquals("1", page.first("AppAvailabilityPlugin", "check", "[\"com.zalrevio.app\"]").message);
        assertEquals("0", page.first("AppAvailabilityPlugin", "check", "[\"com.not.there\"]").message);
        assertEquals("1", page.first("AppAvailabilityPlugin", "check", "[\"zalrevioapp://x\"]").message);
        assertEquals("0", page.first("AppAvailabilityPlugin", "check", "[\"nobody://x\"]").message);
        // An empty argument array gives an errCode 1001 error instead of an answer.
        assertEquals("{\"errCode\":1001,\"errMsg\":\"params不能为空\"}", page.first("AppAvailabilityPlugin", "check", "[]").message);
    }

    @Test
    public void openAppByUriOrByPackage() throws Exception {
        PageBridge page = new PageBridge();
        assertEquals("OK", page.first("AppAvailabilityPlugin", "openApp", "[\"zalrevioapp://x?a=1\"]").message);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("zalrevioapp://x?a=1"), started.getData());

        // An object argument starts the package's MainActivity, with token put in the "token"
        // extra and extra put in the "mingyuan" extra.
        assertEquals("OK", page.first("AppAvailabilityPlugin", "openApp", "[{\"pkgName\":\"com.zalrevio.app\",\"token\":\"t1\",\"extra\":\"e\"}]").message);
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.zalrevio.app.MainActivity", started.getComponent().getClassName());
        assertEquals("t1", started.getStringExtra("token"));
        assertEquals("e", started.getStringExtra("mingyuan"));

        // A package that is not installed, or an object with no pkgName, is refused with errCode
        // 1001 and nothing is started.
        assertEquals("{\"errCode\":1001,\"errMsg\":\"com.not.there 未安装\"}",
                page.first("AppAvailabilityPlugin", "openApp", "[{\"pkgName\":\"com.not.there\"}]").message);
        assertEquals("{\"errCode\":1001,\"errMsg\":\"pkgName不能为空\"}", page.first("AppAvailabilityPlugin", "openApp", "[{}]").message);
    }

    @Test
    public void registerCallbackGetsLaunchAndNewIntents() throws Exception {
        PageBridge page = new PageBridge(new Intent(Intent.ACTION_VIEW, Uri.parse("zalrevioapp://host/path?x=1")));
        assertEquals("host/path?x=1", page.first("AppAvailabilityPlugin", "registerCallback", "[]").message);

        // A later intent reaches the page through the same callback and is read with poll.
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zalrevioapp://again")));
        assertEquals("again", page.poll().get(0).message);
    }
}
