/*
 * Prepares a trimmed copy of a Cordova web app's runtime files for a WebView, keeping only the
 * plugins a caller asks for. execute parses the settings JSON into a WebConfig and runs three
 * RxJava map steps on it. The first fills in default plugin ids. The second reads
 * cordova_plugins.js from the www directory found by getWwwDir, cuts its plugin list and metadata
 * down to those ids, and collects service names. The third copies the needed files into a private
 * folder and writes the cut text there. A list string kept in default SharedPreferences decides
 * whether the folder from an earlier run can be reused.
 */
package com.zalrevio.plugin.cordova_webview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PrefsHelper;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * All members are static; the class keeps no state of its own beyond the copied folder on disk and
 * the preference key written by execute.
 */
public class CordovaResParser {

    /*
     * @params Activity activity
     * @params JSONObject settings
     * @return Observable<WebConfig>
     */

    final static String RESOURCE_DIR = "cordova_webview_resources";

    /**
     * Resolves the www directory first by reflection on a host utility class, then from app
     * preferences, and returns an empty string rather than null when neither yields a path.
     */
    public static String getWwwDir(Context context) {
        String wwwDir = null;
        try {
            // Any failure here, such as the class or method not being present, is caught and
            // ignored so the preference fallback below takes over.
            Class msuperClass = Class.forName("com.zalrevio.mobileplatform.workbench.util.MSuperAppUtil");
            Object res = msuperClass.getMethod("getProgramPath").invoke(null);
            if (res != null && !TextUtils.isEmpty(String.valueOf(res))) {
                String path = String.valueOf(res);
                // Appends www with exactly one slash: both "/a/b" and "/a/b/" give "/a/b/www".
                wwwDir = path + (path.endsWith("/") ? "" : "/") + "www";
            }
        } catch (Exception e) {

        }
        if (TextUtils.isEmpty(wwwDir)) {
            AppPrefs prefs = PrefsHelper.getPrefs(AppPrefs.class);
            // With no identifier the shared www directory is used as is; otherwise a subfolder
            // named by the identifier, so identifier "x" gives <www>/x.
            if (TextUtils.isEmpty(prefs.getIdentifier())) {
                wwwDir = FileManager.getWwwDir(context);
            } else {
                wwwDir = new File(FileManager.getWwwDir(context), prefs.getIdentifier()).getAbsolutePath();
            }
        }
        return TextUtils.isEmpty(wwwDir) ? "" : wwwDir;
    }

    /**
     * Plugin ids always added to the caller's list, and service names added after the ones taken
     * from clobbers, each only if not already present.
     */
    private static final String[] DEFAULT_PLUGINS = {"com.zalrevio.mcordovawebview", "cordova-plugin-file"};
    private static final String[] DEFAULT_PLUGIN_SERVICES = {"MicCore", "Whitelist", "MCordovaWebView"};

    public static Observable<WebConfig> execute(final Activity activity, final JSONObject settings) {
        // Settings are parsed once, outside the chain, so every step and the emitted value share
        // this one WebConfig object.
        final WebConfig webConfig = GsonInit.fromJson(settings.toString(), WebConfig.class);
        final File wwwDir = new File(getWwwDir(activity));
        final File destDir = new File(activity.getFilesDir(), RESOURCE_DIR);
        // The emitted 1 is never read; it only starts the chain. No scheduler is set here, so the
        // file reads and copies run on the thread the caller subscribes on unless it adds one.
        return Observable.just(1)
                .map(new Function<Integer, WebConfig>() {
                    @Override
                    public WebConfig apply(Integer integer) {
                        // Null lists are replaced so later steps can add to them without null
                        // checks.
                        if (webConfig.getInjectPlugins() == null) {
                            webConfig.setInjectPlugins(new ArrayList<String>());
                        }
                        if (webConfig.getPluginServices() == null) {
                            webConfig.setPluginServices(new ArrayList<String>());
                        }
                        List<String> injectPlugins = webConfig.getInjectPlugins();
                        for (String plugin : DEFAULT_PLUGINS) {
                            if (!injectPlugins.contains(plugin)) {
                                injectPlugins.add(plugin);
                            }
                        }
                        if (injectPlugins.contains("cordova-plugin-network-information")) {
                            webConfig.getPluginServices().add("NetworkStatus");
                        }
                        return webConfig;
                    }
                })
                .map(new Function<WebConfig, String>() {
                    @Override
                    public String apply(WebConfig config) throws Exception {
                        // These are the same list objects held by the shared WebConfig, so
                        // additions made here show up in the emitted config.
                        List<String> injectPlugins = config.getInjectPlugins();
                        List<String> pluginServices = config.getPluginServices();

                        File pluginsFile = new File(wwwDir, "cordova_plugins.js");
                        String pluginsStr = "";
                        BufferedReader reader = null;
                        InputStreamReader inputStreamReader = null;
                        try {
                            // If the file cannot be opened or read, the error is only printed and
                            // pluginsStr stays empty, so neither pattern below matches and an
                            // empty string is passed on.
                            inputStreamReader = new InputStreamReader(new FileInputStream(pluginsFile), StandardCharsets.UTF_8);

                            reader = new BufferedReader(inputStreamReader);
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // Lines are joined with no separator, so the whole file becomes
                                // one line and the patterns below can match across what were line
                                // breaks, since . does not match a newline by default.
                                sb.append(line);
                            }
                            pluginsStr = sb.toString();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            IOUtils.closeQuietly(reader);
                            IOUtils.closeQuietly(inputStreamReader);
                        }

                        // Non-greedy, so the capture ends at the first semicolon after the marker.
                        Pattern p = Pattern.compile("module.exports = (.*?);", Pattern.CASE_INSENSITIVE);
                        Matcher pMatcher = p.matcher(pluginsStr);
                        if (pMatcher.find()) {
                            String jsonStr = pMatcher.group(1);
                            if (!TextUtils.isEmpty(jsonStr)) {
                                JSONArray jsonArray = new JSONArray();
                                JSONArray array = new JSONArray(jsonStr.trim());
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    // getString throws if an entry has no pluginId, which ends the
                                    // chain with an error.
                                    String pluginId = object.getString("pluginId");
                                    // Entries whose pluginId is not requested are left out of the
                                    // rebuilt array.
                                    if (injectPlugins.contains(pluginId)) {
                                        jsonArray.put(object);

                                        JSONArray arr = object.optJSONArray("clobbers");
                                        if (arr != null) {
                                            for (int j = 0; j < arr.length(); j++) {
                                                String clobber = arr.optString(j);
                                                if (clobber == null) continue;
                                                // Keeps the text after the last dot:
                                                // "navigator.connection" gives "connection"; with no
                                                // dot lastIndexOf is -1, so the whole name is kept.
                                                pluginServices.add(clobber.substring(clobber.lastIndexOf(".") + 1));
                                            }
                                        } else {
                                            // Without clobbers, the service name comes from the
                                            // last dot segment of the entry's id instead.
                                            String str = object.optString("id");
                                            if (str != null) {
                                                pluginServices.add(str.substring(str.lastIndexOf(".") + 1));
                                            }
                                        }
                                    }
                                }
                                Timber.d(jsonArray.toString());
                                // Replaces the matched statement with one holding only the kept
                                // entries.
                                pluginsStr = pluginsStr.replaceAll("module.exports = (.*?);", "module.exports = " + jsonArray.toString() + ";");
                            }
                        }
                        p = Pattern.compile("// TOP OF METADATA(.*?);", Pattern.CASE_INSENSITIVE);
                        pMatcher = p.matcher(pluginsStr);
                        if (pMatcher.find()) {
                            String jsonStr = pMatcher.group(1);
                            if (!TextUtils.isEmpty(jsonStr)) {
                                JSONObject jsonObject = new JSONObject();
                                // The captured text after the top marker is parsed as a JSON
                                // object keyed by plugin id.
                                JSONObject object = new JSONObject(jsonStr.trim());
                                Iterator<String> keys = object.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    if (injectPlugins.contains(key)) {
                                        // Values are read as strings; only requested keys survive.
                                        jsonObject.put(key, object.getString(key));
                                    }
                                }
                                Timber.d(jsonObject.toString());
                                // Unlike the search pattern, this replacement spans from the top
                                // marker to the bottom marker, and the whole span becomes the
                                // filtered object followed by a semicolon.
                                pluginsStr = pluginsStr.replaceAll("// TOP OF METADATA(.*?)// BOTTOM OF METADATA", jsonObject.toString() + ";");
                            }
                        }

                        // Defaults are added after the clobber names, so they come last in the
                        // list.
                        for (String service : DEFAULT_PLUGIN_SERVICES) {
                            if (!pluginServices.contains(service)) {
                                pluginServices.add(service);
                            }
                        }

                        return pluginsStr;
                    }
                })
                .map(new Function<String, WebConfig>() {
                    @Override
                    public WebConfig apply(String pluginsStr) {
                        // Text containing this marker clears the service list, so the emitted
                        // config carries null for it even though names were gathered above.
                        if (pluginsStr.contains("// all plugins")) {
                            webConfig.setPluginServices(null);
                        }
                        List<String> injectPlugins = webConfig.getInjectPlugins();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        String injectPluginStr = prefs.getString("injectPlugins", "");
                        // The saved value is the list's toString, such as "[a, b]". A missing key
                        // reads as "", which never equals a list string, and the same ids in a
                        // different order also differ, so either case deletes destDir and forces a
                        // rebuild.
                        if (injectPluginStr != null && !injectPluginStr.equals(injectPlugins.toString())) {
                            if (destDir.exists()) {
                                IOUtils.delFileOrFolder(destDir);
                            }
                        }

                        // A surviving destDir means the saved list matched, so the earlier copy is
                        // reused and the rewritten pluginsStr is not written.
                        if (destDir.exists()) {
                            return webConfig;
                        }

                        // The key is cleared before the copy runs and saved once the copy and the
                        // rewrite are done, so a run that fails partway leaves no key and the next
                        // run builds destDir anew.
                        prefs.edit().remove("injectPlugins").apply();

                        IOUtils.createFolder(destDir);

                        // listFiles returns null when wwwDir is missing or not a directory, which
                        // makes this loop throw and the Observable emit an error before the key is
                        // saved.
                        for (File file : wwwDir.listFiles()) {
                            String fileName = file.getName();
                            // Only these named entries are copied; everything else in wwwDir is
                            // skipped.
                            switch (fileName) {
                                case "cordova-js-src":
                                case "cordova.js":
                                case "cordova_plugins.js":
                                    FileManager.copy(file, new File(destDir, fileName));
                                    break;
                                case "plugins":
                                    File[] plugins = file.listFiles(new FileFilter() {
                                        @Override
                                        public boolean accept(File file) {
                                            return injectPlugins.contains(file.getName());
                                        }
                                    });
                                    // Kept plugin folders go under destDir/plugins with their
                                    // original names.
                                    File dest = new File(destDir, fileName);
                                    // plugins is null if "plugins" is not a directory. Only
                                    // subfolders whose names are in injectPlugins are copied, so
                                    // plugin folders must be named by plugin id.
                                    for (File f : plugins) {
                                        FileManager.copy(f, new File(dest, f.getName()));
                                    }
                                    break;
                            }
                        }

                        // Overwrites the unchanged copy of cordova_plugins.js made in the loop
                        // with the filtered text, so this must stay after the loop.
                        File pluginsFile = new File(destDir, "cordova_plugins.js");
                        FileOutputStream out = null;
                        OutputStreamWriter outputStreamWriter = null;
                        BufferedWriter bw = null;
                        try {
                            out = new FileOutputStream(pluginsFile);
                            outputStreamWriter = new OutputStreamWriter(out, StandardCharsets.UTF_8);
                            bw = new BufferedWriter(outputStreamWriter);
                            bw.write(pluginsStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            IOUtils.closeQuietly(bw);
                            IOUtils.closeQuietly(outputStreamWriter);
                            IOUtils.closeQuietly(out);
                        }
                        // Saving the list here marks destDir as complete for this set of plugins,
                        // so the next call with an equal list takes the early return.
                        prefs.edit().putString("injectPlugins", injectPlugins.toString()).apply();
                        return webConfig;
                    }
                });
    }

}
