/*
 * Base for the browser's pages. A page's arguments come from toBundle, and onCreate reads the same
 * three keys back. onCreateView inflates layoutId(), then calls bindView on the root and then
 * init, in that order. On attach the listener is taken from the parent fragment first, else from
 * the activity, and it is cleared on detach, so callbacks reach the host only while the page is
 * attached. The long-press sheet hands the save to the subclass's onSave.
 */
package com.zalrevio.media_browser.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.zalrevio.media_browser.bean.MediaBrowserConfig;
import com.zalrevio.media_browser.bean.MediaBrowserSource;

/**
 * One page of the media browser. The source, config (a default one when none is handed in) and
 * index come from the arguments before the view is built; the browser that holds the page hears
 * taps and saves through OnFragmentInteractionListener.
 */
public abstract class BaseFragment extends Fragment {
    private static final String EXTRA_SOURCE = "extra_source";
    private static final String EXTRA_CONFIG = "extra_config";
    private static final String EXTRA_INDEX = "extra_index";

    protected OnFragmentInteractionListener mListener;
    /**
     * Null until the page is created.
     */
    public MediaBrowserSource browserSource;
    protected MediaBrowserConfig browserConfig;
    protected int index;

    /**
     * Packs the values under the keys onCreate reads. The result must become the fragment's
     * arguments, since requireArguments in onCreate throws when there are none.
     */
    protected static Bundle toBundle(MediaBrowserSource browserSource, MediaBrowserConfig browserConfig, int index) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_SOURCE, browserSource);
        bundle.putParcelable(EXTRA_CONFIG, browserConfig);
        bundle.putInt(EXTRA_INDEX, index);
        return bundle;
    }

    protected abstract int layoutId();

    protected abstract void bindView(View rootView);

    protected abstract void init();

    public abstract void onSave();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The parent fragment wins over the activity. When neither implements the interface,
        // mListener stays null.
        if (getParentFragment() instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) getParentFragment();
        } else if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached page holds no reference to its former host.
        mListener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        browserSource = args.getParcelable(EXTRA_SOURCE);
        browserConfig = args.getParcelable(EXTRA_CONFIG);
        // A missing config becomes an all-default one, so subclasses can read browserConfig
        // without a null check. browserSource gets no such fallback.
        if (browserConfig == null) {
            browserConfig = new MediaBrowserConfig();
        }
        // getInt gives 0 when the key is absent.
        index = args.getInt(EXTRA_INDEX);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(layoutId(), container, false);
        // bindView runs before init, so init can use the views bindView looked up.
        bindView(rootView);
        init();
        return rootView;
    }

    public Activity getLifecycleActivity() {
        return getActivity();
    }

    /**
     * The long-press menu: its one item saves the page.
     */
    protected void showBottomDialog() {
        // No sheet is built when the page has no activity, since the builder needs one.
        if (getLifecycleActivity() == null) {
            return;
        }
        new QMUIBottomSheet.BottomListSheetBuilder(getLifecycleActivity())
                .addItem("保存")
                .setOnSheetItemClickListener((dialog, itemView, position, tag) -> {
                    // The sheet is dismissed before onSave runs. With a single item, any click
                    // means save.
                    dialog.dismiss();
                    onSave();
                })
                .build()
                .show();
    }

    public interface OnFragmentInteractionListener {
        void onImageSingleTapConfirmed();

        void onVideoControllerChange();

        void onSaveBegin(int index);

        void onSaveEnd(int index);
    }
}
