/*
 * Starts the page from a view intent with a zalreviolink URI, then checks that registerCallback
 * answers with that URI's query and keeps its callback, and that later intents reach the page only
 * when their scheme matches.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.zalrevio.app.PageBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MDeepLinkTest {

    @Test
    public void registerCallbackDeliversTheQueryOfLaunchAndNewIntents() throws Exception {
        PageBridge page = new PageBridge(new Intent(Intent.ACTION_VIEW, Uri.parse("zalreviolink://open?id=7")));
        PageBridge.Result launch = page.first("MDeepLink", "registerCallback", "[]");
        assertEquals("id=7", launch.message);
        assertTrue(launch.keep);

        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("other://open?id=8")));
        // An intent with another scheme produces no result at all, so poll returns an empty list.
        assertTrue(page.poll().isEmpty());
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zalreviolink://open?id=9")));
        assertEquals("id=9", page.poll().get(0).message);
    }
}
