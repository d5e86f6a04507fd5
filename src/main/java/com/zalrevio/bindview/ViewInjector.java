/*
 * Binds a host object's fields by loading a class named after the host's class plus "$$Injector",
 * creating it once per host class and passing it the host, a root object and a Finder that
 * resolves resource names. The overloads only choose the Finder and root: a Context or Activity is
 * its own root, while a View, or an explicit View root, uses view lookup.
 */
package com.zalrevio.bindview;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zalrevio.bindview.finder.ActivityFinder;
import com.zalrevio.bindview.finder.ContextFinder;
import com.zalrevio.bindview.finder.Finder;
import com.zalrevio.bindview.finder.ViewFinder;

import java.util.HashMap;
import java.util.Map;

public class ViewInjector {

    private static final ActivityFinder ACTIVITY_FINDER = new ActivityFinder();
    private static final ViewFinder VIEW_FINDER = new ViewFinder();
    private static final ContextFinder CONTEXT_FINDER = new ContextFinder();
    /**
     * Keyed by the fully qualified host class name, so each host class loads and instantiates its
     * injector only once and later calls reuse it.
     */
    private static final Map<String, Injector> INJECTOR_MAP = new HashMap<>();

    public ViewInjector() {
    }

    public static void inject(Context context) {
        inject(context, context, CONTEXT_FINDER);
    }

    public static void inject(Activity activity) {
        inject(activity, activity, ACTIVITY_FINDER);
    }

    public static void inject(View view) {
        inject(view, view);
    }

    public static void inject(Object host, View view) {
        inject(host, view, VIEW_FINDER);
    }

    public static void inject(Object host, Object root, Finder finder) {
        String className = host.getClass().getName();

        try {
            // Generated injectors are named "<host class>$$Injector" and cached per host class.
            Injector injector = INJECTOR_MAP.get(className);
            if (injector == null) {
                injector = (Injector)Class.forName(className + "$$Injector").newInstance();
                INJECTOR_MAP.put(className, injector);
            }

            injector.inject(host, root, finder);
        } catch (Exception e) {
            // Any failure, such as a missing generated class or a failed cast to Injector, is
            // rethrown unchecked with the host class name attached.
            throw new RuntimeException("Unable to inject for " + className, e);
        }
    }
}
