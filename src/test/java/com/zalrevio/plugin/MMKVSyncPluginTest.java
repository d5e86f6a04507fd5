/*
 * Checks the MMKVSyncPlugin, which the page calls synchronously through a JavaScript interface:
 * writes return an int code and reads return a string or null. A store ID must be opened with
 * mmkvWithID before calls on it succeed; until then, and after close, they answer -1004. The test
 * writes into two IDs, then restarts the application and builds a new page, showing that stored
 * values outlive the restart while the set of open IDs does not.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.zalrevio.app.PageBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MMKVSyncPluginTest {

    /** window.MMKVSyncPlugin as the page sees it: the object the plugin put on the WebView at start. */
    private static MMKVSyncPlugin pageObject(PageBridge page) throws Exception {
        // The plugin manager's instance must be the very object registered on the WebView under
        // the same name, so calling its methods here reaches what the page's calls reach.
        Object plugin = page.webView().getPluginManager().getPlugin("MMKVSyncPlugin");
        assertSame(plugin, shadowOf((WebView) page.webView().getView()).getJavascriptInterface("MMKVSyncPlugin"));
        return (MMKVSyncPlugin) plugin;
    }

    @Test
    public void valuesAreKeptPerIdAndReadBackAfterANewStart() throws Exception {
        MMKVSyncPlugin kv = pageObject(new PageBridge());
        // Before the ID is opened, a write fails with -1004 and a read gives null.
        assertEquals(-1004, kv.setValue("user", "k", "v"));
        assertNull(kv.getValueForKey("user", "k"));
        // An empty ID is refused with -1004 as well, never opened.
        assertEquals(-1004, kv.mmkvWithID(""));
        // the page passes no ID: the bridge hands null
        assertEquals(-1004, kv.close(null));
        assertEquals(-1004, kv.setValue(null, "k", "v"));
        assertEquals(0, kv.mmkvWithID("user"));
        assertEquals(0, kv.mmkvWithID("other"));
        // Argument codes: -1001 for an empty key, -1002 for an empty value.
        assertEquals(-1001, kv.setValue("user", "", "v"));
        assertEquals(-1002, kv.setValue("user", "k", ""));
        assertEquals(0, kv.setValue("user", "name", "张三"));
        assertEquals(0, kv.setValue("user", "age", "30"));
        assertEquals(0, kv.setValue("user", "city", "深圳"));
        assertEquals(0, kv.setValue("other", "name", "other"));
        assertEquals("张三", kv.getValueForKey("user", "name"));

        assertEquals(-1001, kv.removeValueForKey("user", ""));
        assertEquals(0, kv.removeValueForKey("user", "city"));
        // An empty key array answers -1003 and text that is not a JSON array -1005.
        assertEquals(-1003, kv.removeValuesForKeys("user", "[]"));
        assertEquals(-1005, kv.removeValuesForKeys("user", "not json"));
        assertEquals(0, kv.clearAll("other"));
        // An ID with no keys left enumerates as null, not as an empty object.
        assertNull(kv.enumerateAll("other"));
        assertEquals(0, kv.close("other"));
        // Closing an ID twice fails the second time, as it is no longer open.
        assertEquals(-1004, kv.close("other"));

        // a new start of the app and its page: the values come back from the files
        RuntimeEnvironment.getApplication().onCreate();
        kv = pageObject(new PageBridge());
        // Open IDs are not carried over the restart: user reads null until it is opened again.
        assertNull(kv.getValueForKey("user", "name"));
        assertEquals(0, kv.mmkvWithID("user"));
        JSONObject all = new JSONObject(kv.enumerateAll("user"));
        // Two keys remain because city was removed before the restart.
        assertEquals(2, all.length());
        assertEquals("张三", all.getString("name"));
        assertEquals("30", all.getString("age"));
        assertEquals(0, kv.removeValuesForKeys("user", "[\"name\",\"age\"]"));
        assertNull(kv.enumerateAll("user"));
    }
}
