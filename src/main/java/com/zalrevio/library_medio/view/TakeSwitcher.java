/*
 * Shows a horizontal row of text tabs and keeps the selected one centered by moving an inner
 * LinearLayout along x inside this FrameLayout. addTab appends a Tab and wires its click. A click
 * on a different tab first asks the caller's listener, which can refuse by returning false. It
 * then animates the row to the new offset and, once the animation ends, updates every tab's
 * highlight. A tab added as selected is centered without animation once layout has given the tabs
 * widths. tabIndex is shared by both paths.
 */
package com.zalrevio.library_medio.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zalrevio.library_medio.util.DimenConvert;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 切换器
 */
public class TakeSwitcher extends FrameLayout {

    /**
     * Kept in the same order as the container's children, so a tab's list index is also its
     * position in the row.
     */
    private List<Tab> tabs;
    private LinearLayout container;
    /**
     * Index of the current tab; it starts at 0, so a click on the first tab is ignored until this
     * changes.
     */
    private int tabIndex;

    public TakeSwitcher(Context context) {
        this(context, null);
    }

    public TakeSwitcher(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TakeSwitcher(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        // WRAP_CONTENT lets the row be wider than the switcher, which is what lets it be shifted
        // to center any tab.
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tabs = new ArrayList<>();
    }

    /**
     * Returns this so that several addTab calls can be chained.
     */
    public TakeSwitcher addTab(CharSequence text, boolean selected, OnTabClickListener listener) {
        Tab tab = new Tab(getContext());
        container.addView(tab);
        tabs.add(tab);
        tab._setText(text);
        tab._setSelected(selected);
        tab._setOnTabClickListener(new Tab.OnTabClickListener() {

            @Override
            public void onTabClick(Tab view) {
                // tabIndex is the clicked tab's position and shadows the field of the same name
                // inside this callback.
                int tabIndex = tabs.indexOf(view);
                // A click on the tab that is already current does nothing and does not reach the
                // caller's listener.
                if (tabIndex == TakeSwitcher.this.tabIndex) {
                    return;
                }
                // A listener returning false refuses the switch: the index, the position and the
                // highlights all stay as they were.
                if (listener != null && !listener.onTabClick()) {
                    return;
                }
                TakeSwitcher.this.tabIndex = tabIndex;
                // scrollX is the clicked tab's center within the row; for widths 80, 100 and 60,
                // clicking the third gives 30 + 80 + 100 = 210, and in a 400px switcher the row
                // moves to 200 − 210 = −10.
                float scrollX = view.getWidth() >> 1;
                for (int i = 0; i < tabIndex; i++) {
                    Tab tab = tabs.get(i);
                    scrollX += tab.getWidth();
                }
                float centerAreaX = getMeasuredWidth() >> 1;
                float distance = centerAreaX - scrollX;
                // Starting from the row's current x lets a new click continue smoothly from
                // wherever an earlier animation left the row.
                ValueAnimator animator = ValueAnimator.ofFloat(container.getX(), distance);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        container.setX((Float) animation.getAnimatedValue());
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Highlights change only after the move ends, and they use the index
                        // captured for this click.
                        for (int i = 0; i < tabs.size(); i++) {
                            Tab tab = tabs.get(i);
                            tab._setSelected(tabIndex == i);
                        }
                    }
                });
                animator.setDuration(200);
                animator.start();
            }
        });
        // The code is posted so that it runs after layout, when tab widths are known, because the
        // offset is computed from them.
        if (selected) {
            post(new Runnable() {
                @Override
                public void run() {
                    float scrollX = 0;
                    for (int i = 0; i < tabs.size(); i++) {
                        Tab tab = tabs.get(i);
                        // The first tab marked selected wins; the caller's listener is told, but
                        // its return value is ignored here.
                        if (tab.selected) {
                            scrollX += tab.getWidth() >> 1;
                            tabIndex = i;
                            if (listener != null) {
                                listener.onTabClick();
                            }
                            break;
                        }
                        scrollX += tab.getWidth();
                    }
                    float centerAreaX = getMeasuredWidth() >> 1;
                    float distance = centerAreaX - scrollX;
                    // The initial position is applied at once, with no animation.
                    container.setX(distance);
                }
            });
        }
        return this;
    }

    /**
     * One tab: a label above a TakeIndicator dot, padded 10dp, whose click is passed to the
     * switcher's handler together with this tab.
     */
    static class Tab extends LinearLayout {

        private TextView textView;
        private TakeIndicator indicator;
        private OnTabClickListener onTabClickListener;

        private boolean selected;

        Tab(Context context) {
            super(context);

            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER);
            int padding = DimenConvert.dp2px(10);
            setPadding(padding, padding, padding, padding);

            textView = new TextView(context);
            textView.setTextSize(14);
            textView.setPadding(0, 0, 0, DimenConvert.dp2px(5));
            addView(textView);
            indicator = new TakeIndicator(context);
            // INVISIBLE rather than GONE keeps the dot's space, so a tab's height stays the same
            // when its selection changes.
            indicator.setVisibility(INVISIBLE);
            addView(indicator);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTabClickListener != null) {
                        onTabClickListener.onTabClick(Tab.this);
                    }
                }
            });
        }

        void _setText(CharSequence text) {
            textView.setText(text);
        }

        /**
         * Selection only recolors the label and shows or hides the dot; the dot's blink is not
         * started.
         */
        void _setSelected(boolean selected) {
            this.selected = selected;
            if (selected) {
                textView.setTextColor(0xffffcc00);
                indicator.setVisibility(VISIBLE);
            } else {
                textView.setTextColor(Color.WHITE);
                indicator.setVisibility(INVISIBLE);
            }
        }

        void _setOnTabClickListener(OnTabClickListener listener) {
            this.onTabClickListener = listener;
        }

        public interface OnTabClickListener {

            void onTabClick(Tab tab);
        }
    }

    /**
     * Lets the caller approve a tab switch: return true to allow it, false to keep the current
     * tab.
     */
    public interface OnTabClickListener {

        boolean onTabClick();
    }
}
