package com.zalrevio.bindview;

import com.zalrevio.bindview.finder.Finder;

/**
 * Implemented by the generated "<host class>$$Injector" classes that ViewInjector loads.
 */
public interface Injector<T> {

    /**
     * host receives the bindings; source and finder resolve views and resources for it.
     */
    void inject(T host, Object source, Finder finder);
}
