package com.zalrevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start on this machine: Robolectric starts MainActivity as a phone would, then each line
 * "Service action [json args]" of the file named by -Dcalls goes through the page's bridge. Every
 * result is printed, and each activity a call starts is printed and started too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        PageBridge page = new PageBridge();
        System.out.println("STARTED " + page.activity.getClass().getName() + " " + page.webView().getUrl());
        String calls = System.getProperty("calls");
        if (calls == null || calls.isEmpty()) {
            return;
        }
        long wait = Long.getLong("wait", 3000);
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            System.out.println("CALL " + line);
            String id = page.exec(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]");
            long quietUntil = System.currentTimeMillis() + wait;
            while (System.currentTimeMillis() < quietUntil) {
                List<PageBridge.Result> results = page.poll();
                for (PageBridge.Result r : results) {
                    System.out.println("  RESULT " + (r.callbackId.equals(id) ? "" : r.callbackId + " ") + r);
                }
                if (startedActivities(page)) {
                    quietUntil = System.currentTimeMillis() + wait;
                }
                if (!results.isEmpty()) {
                    quietUntil = System.currentTimeMillis() + wait;
                }
                Thread.sleep(50);
            }
        }
    }

    /** Prints each activity started since the last look and starts those of this app. */
    private static boolean startedActivities(PageBridge page) {
        Activity main = page.activity;
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            any = true;
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()) && page.answerPermissions(true)) {
                System.out.println("  PERMISSIONS ALLOWED " + Arrays.toString(intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
                continue;
            }
            ComponentName component = intent.resolveActivity(main.getPackageManager());
            Bundle extras = intent.getExtras();
            System.out.println("  ACTIVITY " + (component == null ? intent.getAction() + " " + intent.getData() : component.getClassName())
                    + " extras=" + (extras == null ? "{}" : extras.toString()));
            if (component != null && component.getClassName().equals(MainActivity.class.getName())) {
                // singleTop: the running MainActivity gets the intent
                page.controller.newIntent(intent);
                System.out.println("  NEW INTENT " + intent.getData());
            } else if (component != null && component.getPackageName().equals(main.getPackageName())) {
                try {
                    ActivityController<? extends Activity> started = Robolectric.buildActivity(
                            Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup();
                    System.out.println("  STARTED " + started.get().getClass().getName());
                } catch (Exception e) {
                    System.out.println("  FAILED TO START " + component.getClassName() + ": " + e);
                }
            }
        }
        return any;
    }
}
