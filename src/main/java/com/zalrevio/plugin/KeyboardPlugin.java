/*
 * Tracks whether the soft keyboard is open and lets JavaScript show or hide it. The "init" action
 * gives a kept callback to a layout listener on the activity's root view; on each layout pass the
 * listener turns the gap between the root height and the visible frame into dp and sends
 * "S<height>" when the keyboard appears or "H" when it goes away. onPause sends "H" and resets
 * that state if the keyboard was open, and onDestroy detaches the listener. "show" and "hide" go
 * through an InputMethodManager that is fetched once and cached.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.StrUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class KeyboardPlugin extends BaseCordovaPlugin {
    /**
     * Null until the first show or hide call; requireInputManager fills it in and then reuses it.
     */
    private InputMethodManager manager;
    /**
     * Created by the first "init" call only; a later "init" keeps this listener and only replaces
     * its callback.
     */
    private OnGlobalLayoutListenerImpl layoutListener;

    @Override
    protected boolean onExecute(String action, JSONArray params, CallbackWrapper callback) throws JSONException {
        // Every action returns true, so an unknown action is reported through defError on its
        // callback.
        switch (action) {
            case "init":
                init(callback);
                break;
            case "show":
                show(callback);
                break;
            case "hide":
                hide(callback);
                break;
            default:
                callback.defError("not support " + action);
        }
        return true;
    }

    @Override public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        if (null != layoutListener) {
            // Sends "H" and resets the listener so its state matches a hidden keyboard. With
            // previousHeightDiff at 0, a keyboard still open after resume gives a gap above 100 on
            // the next layout, and "S" is sent again.
            if (layoutListener.isShow) {
                if (layoutListener.callback != null) {
                    layoutListener.callback.keep(true).success("H");
                }
                layoutListener.previousHeightDiff = 0;
                layoutListener.isShow = false;
            }
        }
    }

    private void init(CallbackWrapper callback) {
        if (layoutListener == null) {
            if (cordova.getActivity() != null) {
                layoutListener = new OnGlobalLayoutListenerImpl(cordova.getActivity());
            }
        }
        layoutListener.setCallback(callback);
        // keep(true) leaves this callback open, so the later "S"/"H" events from onGlobalLayout
        // reach the same JavaScript callback.
        callback.keep(true).success();
    }

    private void show(CallbackWrapper callback) {
        try {
            // showSoftInput only shows, so a keyboard already visible stays shown.
            requireInputManager().showSoftInput(webView.getView(), 0);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(StrUtils.transformThrowable(e));
        }
    }

    private void hide(CallbackWrapper callback) {
        // The window token comes from the focused view, so hiding needs a focused view; without
        // one the call fails with "No current focus".
        if (cordova.getActivity() != null && cordova.getActivity().getCurrentFocus() != null) {
            try {
                // With HIDE_NOT_ALWAYS, Android does not hide a keyboard that was opened with
                // SHOW_FORCED.
                requireInputManager().hideSoftInputFromWindow(cordova.getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                callback.success();
            } catch (Exception e) {
                e.printStackTrace();
                callback.defError(StrUtils.transformThrowable(e));
            }
        } else {
            callback.defError("No current focus");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != layoutListener) {
            layoutListener.destroy();
        }
    }

    /**
     * Throws a RuntimeException when the service cannot be obtained; show and hide catch it and
     * send it back through defError.
     */
    private InputMethodManager requireInputManager() {
        if (null == manager) {
            manager = (InputMethodManager) cordova.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (null == manager) {
            throw new RuntimeException("Get InputMethodManager Fail");
        }
        return manager;
    }

    private static class OnGlobalLayoutListenerImpl implements ViewTreeObserver.OnGlobalLayoutListener {
        private ViewTreeObserver treeObserver;
        private View rootView;
        /**
         * Pixels per dp. The height gap is divided by this value so the 100 threshold is measured
         * in dp.
         */
        private float density;
        /**
         * The gap in dp from the last layout pass. Changes are measured against it to tell an
         * opening keyboard from a closing one.
         */
        private int previousHeightDiff = 0;
        private CallbackWrapper callback;
        /**
         * Set by onGlobalLayout and read by onPause to decide whether a final "H" must be sent.
         */
        private boolean isShow;

        OnGlobalLayoutListenerImpl(Activity activity) {
            DisplayMetrics metrics = new DisplayMetrics();
            if (activity.getWindowManager() != null && activity.getWindowManager().getDefaultDisplay() != null) {
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                this.density = metrics.density;
            }
            if (null != activity.getWindow()) {
                View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                if (null != content) {
                    rootView = content.getRootView();
                    if (null != rootView) {
                        treeObserver = rootView.getViewTreeObserver();
                        if (null != treeObserver) {
                            // Removing before adding means this instance is registered once on the
                            // observer.
                            treeObserver.removeOnGlobalLayoutListener(this);
                            treeObserver.addOnGlobalLayoutListener(this);
                        }
                    }
                }
            }
        }

        void setCallback(CallbackWrapper callback) {
            this.callback = callback;
        }

        void destroy() {
            if (null != treeObserver) {
                treeObserver.removeOnGlobalLayoutListener(this);
            }
        }

        @Override
        public void onGlobalLayout() {
            // Layout passes before "init" has set a callback are ignored and do not update
            // previousHeightDiff.
            if (null == rootView || null == treeObserver || callback == null) return;

            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);

            // Example: a root height of 2400 px, a visible bottom of 1500 and a density of 3 give
            // (2400 - 1500) / 3 = 300 dp of hidden height.
            int heightDiff = (int) ((rootView.getRootView().getHeight() - r.bottom) / this.density);

            if (heightDiff != previousHeightDiff) {
                // Any new gap above 100 dp counts as shown. A keyboard that resizes from 300 to
                // 320 sends "S320" again.
                if (heightDiff > 100) {
                    isShow = true;
                    callback.keep(true).success("S" + heightDiff);
                } else if ((previousHeightDiff - heightDiff) > 100) {
                    isShow = false;
                    callback.keep(true).success("H");
                }
            }
            // Updated on every pass, even when no event is sent, so the next pass compares against
            // the latest gap.
            previousHeightDiff = heightDiff;
        }
    }
}
