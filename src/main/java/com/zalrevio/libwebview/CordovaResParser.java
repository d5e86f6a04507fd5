/*
 * Builds a trimmed copy of the Cordova www directory holding only the requested plugins, and
 * reports the service names those plugins expose. process reads cordova_plugins.js and rewrites it
 * so its plugin array and metadata object keep only the listed plugin ids. Along the way it
 * collects service names, then adds two default names. The copy lives in a subdirectory of the www
 * directory. It is rebuilt only when that subdirectory is missing or the plugin list differs from
 * the one saved in default SharedPreferences under "injectPlugins".
 */
package com.zalrevio.libwebview;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zalrevio.core.utils.FileManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CordovaResParser {
    /**
     * Name of the subdirectory under the www directory that receives the trimmed copy.
     */
    final static String RESOURCE_DIR = "cordova_webview_resources";
    /**
     * Returns null when cordova_plugins.js cannot be read; otherwise returns the service list. The
     * list is computed on every call, even when the directory is left as it is.
     */
    static List<String> process(Context context, List<String> pluginNameList){
        File wwwDir = new File(WebUtils.getWwwDir(context));
        File cordovaResDir =  new File(wwwDir, RESOURCE_DIR);
        File cordovaPluginsFile = new File(wwwDir, "cordova_plugins.js");
        String oldCordovaPluginsContent = readCordovaPluginJs(cordovaPluginsFile);
        if (oldCordovaPluginsContent == null) return null;
        List<String> serviceList = new ArrayList<>();
        // The rewritten content is null if the markers or JSON are not found; the copied
        // cordova_plugins.js is then kept as it is.
        String newCordovaPluginsContent = analyzeCordovaPluginContent(pluginNameList, serviceList, oldCordovaPluginsContent);
        // Defaults go after the parsed names and are skipped if already present, e.g. parsed
        // [Camera] gives [Camera, MicCore, Whitelist]; duplicates among parsed names are kept.
        for (String service: DEFAULT_PLUGIN_SERVICES) {
            if (!serviceList.contains(service))
                serviceList.add(service);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The cache key is List.toString, e.g. "[a, b]", so the same plugins in another order,
        // "[b, a]", count as a change and force a rebuild.
        String cachedPlugins = prefs.getString("injectPlugins", "");
        if (!pluginNameList.toString().equals(cachedPlugins) && cordovaResDir.exists())
            WebUtils.deleteFile(cordovaResDir);
        // The plugin files are copied before the rewritten cordova_plugins.js is written, so the
        // rewrite overwrites the copied original.
        if (!cordovaResDir.exists()){
            WebUtils.createDirectory(cordovaResDir);
            copySrcToDst(pluginNameList, wwwDir, cordovaResDir);
            File newCordovaPluginsFile = new File(cordovaResDir, "cordova_plugins.js");
            if (newCordovaPluginsContent != null)
                writeCordovaPluginJs(newCordovaPluginsFile, newCordovaPluginsContent);
            // The list is saved only after a rebuild; apply writes asynchronously.
            prefs.edit().putString("injectPlugins", pluginNameList.toString()).apply();
        }
        return serviceList;
    }

    /**
     * Reads with the platform default charset and joins lines with "\n", adding one after the last
     * line; returns null on any IOException.
     */
    private static String readCordovaPluginJs(File srcFile){
       try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile)))) {
            String line;
            StringBuilder sb = new StringBuilder();
            do {
                line = br.readLine();
                if (line != null) {
                    sb.append(line).append("\n");
                }
            } while (line != null);
            return sb.toString();
        } catch (IOException e) {
           e.printStackTrace();
        }
       return null;
    }

    /**
     * Services that are always reported, whatever plugins are selected.
     */
    private final static String[] DEFAULT_PLUGIN_SERVICES ={"MicCore", "Whitelist"};

    /**
     * Finds both sections by text search; the +1 skips the single character after each marker. The
     * array spans from the first '[' after "module.exports" to the last ']' in the rest of the
     * content. The metadata spans from the first '{' to the first '}', so it must be a flat
     * object.
     */
    private static String analyzeCordovaPluginContent(List<String> pluginNameList, List<String> services, String content){
        int pos1 = content.indexOf("module.exports");
        int pos2 = content.indexOf("module.exports.metadata");
        if (pos1 < 0 || pos2 < 0) return null;
        String content1 = content.substring(pos1 + "module.exports".length() + 1);
        int start = content1.indexOf("[");
        int end = content1.lastIndexOf("]") + 1;
        String subStr = content1.substring(start, end);

        String content2 = content.substring(pos2 + "module.exports.metadata".length() + 1);
        int start2 = content2.indexOf("{");
        int end2 = content2.indexOf("}") + 1;
        String subStr2 = content2.substring(start2, end2);

        try {
            JSONArray jsonArray = new JSONArray(subStr.trim());
            JSONArray useArray = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String pluginId = jsonObject.getString("pluginId");
                // Only entries whose pluginId is in the requested list are kept, and only they add
                // services.
                if (pluginNameList.contains(pluginId)){
                    useArray.put(jsonObject);
                    // 兼容cordova插件的定义方法：有clobbers时取其最后一段作为服务名，否则取id的最后一段
                    JSONArray clobbersArray = jsonObject.optJSONArray("clobbers");
                    if (clobbersArray != null) {
                        for (int j = 0; j < clobbersArray.length(); j++) {
                            // Worked example: clobbers "navigator.camera" gives "camera"; a name
                            // with no dot has idx -1 and is added whole. An empty clobbers array
                            // adds nothing and does not fall back to id.
                            String clobbers = clobbersArray.optString(j);
                            if (clobbers != null) {
                                int idx = clobbers.lastIndexOf(".");
                                services.add(clobbers.substring(idx + 1));
                            }
                        }
                    } else {
                        // Example: id "cordova-plugin-device.device" gives "device"; a missing or
                        // empty id adds no service.
                        String id = jsonObject.optString("id");
                        if (!TextUtils.isEmpty(id)){
                            int idx = id.lastIndexOf(".");
                            services.add(id.substring(idx + 1));
                        }
                   }
                }
            }

            JSONObject jsonObject2 = new JSONObject(subStr2.trim());
            JSONObject useObject = new JSONObject();
            Iterator<String> keys = jsonObject2.keys();
            while (keys.hasNext()) {
                String pluginId = keys.next();
                // Metadata keeps only the keys whose plugin id is requested, with their values
                // read as strings.
                if (pluginNameList.contains(pluginId)){
                    useObject.put(pluginId, jsonObject2.getString(pluginId));
                }
            }


            // JSONArray.toString escapes '/' as "\/", so every backslash is stripped to restore
            // plain paths. Each replace swaps every literal occurrence of the original span.
            return content.replace(subStr, useArray.toString().replaceAll("\\\\", ""))
                    .replace(subStr2, useObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies only cordova.js, cordova-js-src, cordova_plugins.js and the plugin directories whose
     * names are in the list; every other entry of srcDir is ignored.
     */
    private static void copySrcToDst(List<String> pluginNameList, File srcDir, File dstDir) {
        File[] files = srcDir.listFiles();
        if (files != null){
            for (File file : files) {
                String name = file.getName();
                switch (name) {
                    case "cordova.js":
                    case "cordova-js-src":
                    case "cordova_plugins.js":
                        FileManager.copy(file, new File(dstDir, name));
                        break;
                    case "plugins":
                        // The filter matches each plugin directory's name against the requested
                        // ids.
                        File[] plugins = file.listFiles(pluginFile -> pluginNameList.contains(pluginFile.getName()));
                        File parentDir = new File(dstDir, name);
                        if (plugins != null){
                            for (File plugin : plugins) {
                                FileManager.copy(plugin, new File(parentDir, plugin.getName()));
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Overwrites dstFile using the default charset; write errors are printed and swallowed.
     */
    private static void writeCordovaPluginJs(File dstFile, String content){
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dstFile)))) {
            bw.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
