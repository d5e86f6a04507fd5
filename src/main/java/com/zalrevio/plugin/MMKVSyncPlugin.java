/*
 * Exposes MMKV key-value stores to the page's JavaScript as synchronous method calls, injected
 * with addJavascriptInterface under the name "MMKVSyncPlugin". Script first opens a store with
 * mmkvWithID and then passes the same ID to the set, get, remove, clear and enumerate calls. close
 * removes the store from the pool. Mutating calls return an int status, 0 for success or a
 * negative code naming the rejected argument. Reads return a string, or null when the ID, key or
 * data is missing.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.utils.GsonInit;
import com.tencent.mmkv.MMKV;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class MMKVSyncPlugin extends BaseCordovaPlugin {

    /**
     * Status codes are returned to JavaScript as plain numbers: 0 for success, a negative value
     * for each kind of rejected argument or failed store operation.
     */
    private static final int SUCCESS = 0;

    private static final int INVALID_KEY = -1001;

    private static final int INVALID_VALUE = -1002;

    private static final int INVALID_KEYS = -1003;

    private static final int INVALID_MMKVID = -1004;

    private static final int EXECUTE_ERR = -1005;

    /**
     * One MMKV instance per ID; every call except mmkvWithID needs the ID opened first, otherwise
     * it gets INVALID_MMKVID or null, as does a null ID (the map takes a null key).
     */
    private Map<String, MMKV> mmkvPool = Collections.synchronizedMap(new HashMap<>());

    /**
     * getView() is typed as a plain View, which lacks addJavascriptInterface, so the method is
     * looked up by reflection on the concrete view class. If that fails, the stack trace is
     * printed and the plugin still initializes, but no JavaScript object is injected.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        try {
            Method m = webView.getView().getClass().getMethod("addJavascriptInterface", Object.class, String.class);
            m.invoke(webView.getView(), this, "MMKVSyncPlugin");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening an ID that is already pooled reuses the existing instance, so repeated calls return
     * SUCCESS without opening a second store.
     */
    @JavascriptInterface
    public int mmkvWithID(String mmapID) {
        if (TextUtils.isEmpty(mmapID)) {
            return INVALID_MMKVID;
        }
        MMKV mmkv = mmkvPool.get(mmapID);
        if (mmkv == null) {
            mmkv = MMKV.mmkvWithID(mmapID);
            mmkvPool.put(mmapID, mmkv);
        }
        return SUCCESS;
    }

    /**
     * The entry is removed before closing, so later calls with this ID get INVALID_MMKVID until
     * mmkvWithID is called again.
     */
    @JavascriptInterface
    public int close(String mmapID) {
        MMKV mmkv = mmkvPool.get(mmapID);
        if (mmkv == null) {
            return INVALID_MMKVID;
        }
        mmkvPool.remove(mmapID);
        mmkv.close();
        return SUCCESS;
    }

    /**
     * Checks run in the order ID, key, value. An empty value is rejected, so an empty string can
     * never be stored, and a false from encode maps to EXECUTE_ERR.
     */
    @JavascriptInterface
    public int setValue(String mmapID, String key, String value) {
        MMKV mmkv = mmkvPool.get(mmapID);
        if (mmkv == null) {
            return INVALID_MMKVID;
        }
        if (TextUtils.isEmpty(key)) {
            return INVALID_KEY;
        }
        if (TextUtils.isEmpty(value)) {
            return INVALID_VALUE;
        }
        boolean suc = mmkv.encode(key, value);
        return suc ? SUCCESS : EXECUTE_ERR;
    }

    /**
     * null covers an unopened ID, an empty key and whatever decodeString returns for the key.
     */
    @JavascriptInterface
    public String getValueForKey(String mmapID, String key) {
        MMKV mmkv = mmkvPool.get(mmapID);
        if (mmkv == null) {
            return null;
        }
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return mmkv.decodeString(key);
    }

    @JavascriptInterface
    public int removeValueForKey(String mmapID, String key) {
        MMKV mmkv = mmkvPool.get(mmapID);
        if (mmkv == null) {
            return INVALID_MMKVID;
        }
        if (TextUtils.isEmpty(key)) {
            return INVALID_KEY;
        }
        mmkv.removeValueForKey(key);
        return SUCCESS;
    }

    /**
     * keys is JSON array text such as ["a","b"], parsed by GsonInit.toList. A parse exception
     * gives EXECUTE_ERR, and an empty or null list gives INVALID_KEYS.
     */
    @JavascriptInterface
    public int removeValuesForKeys(String mmapID, String keys) {
        MMKV mmkv = mmkvPool.get(mmapID);
        if (mmkv == null) {
            return INVALID_MMKVID;
        }
        if (TextUtils.isEmpty(keys)) {
            return INVALID_KEYS;
        }
        try {
            List<String> keysList = GsonInit.toList(keys, String.class);
            if (keysList == null || keysList.isEmpty()) {
                return INVALID_KEYS;
            }
            mmkv.removeValuesForKeys(keysList.toArray(new String[0]));
        } catch (Exception e) {
            e.printStackTrace();
            return EXECUTE_ERR;
        }
        return SUCCESS;
    }

    @JavascriptInterface
    public int clearAll(String mmapID) {
        MMKV mmkv = mmkvPool.get(mmapID);
        if (mmkv == null) {
            return INVALID_MMKVID;
        }
        mmkv.clearAll();
        return SUCCESS;
    }

    /**
     * Returns a JSON object text of key to string value, leaving out keys whose decoded value is
     * null or empty. A store with no keys gives null, while one whose values are all empty gives
     * "{}".
     */
    @JavascriptInterface
    public String enumerateAll(String mmapID) {
        MMKV mmkv = mmkvPool.get(mmapID);
        if (mmkv == null) {
            return null;
        }
        String[] keys = mmkv.allKeys();
        if (keys == null || keys.length == 0) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            for (String key : keys) {
                String value = mmkv.decodeString(key);
                if (!TextUtils.isEmpty(value)) {
                    jsonObject.put(key, value);
                }
            }
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
