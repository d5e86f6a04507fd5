/*
 * Shows a modal message screen built from intent extras and reports which button was tapped.
 * Builder.show stores the caller's listener in a static field, then starts the activity with the
 * title, message and labels as extras. onCreate rebuilds the views from those extras, and each
 * button hands its index to the static listener and closes the screen. Because the listener is
 * static, only the most recent show is answered, and one tap consumes it.
 */
package com.zalrevio.plugin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrevio.core.utils.ResFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An alert shown as a dialog screen: a title, a message and one button per action. A tap
 * answers with the index of the button and closes the screen.
 */
public class MessageDialogActivity extends Activity {
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_ACTIONS = "actions";

    /**
     * Set by Builder.show and taken and cleared by the button handlers; it travels outside the
     * intent.
     */
    private static OnConfirmClickListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResFinder.layoutId(this, "activity_message_dialog"));
        // A tap outside is ignored, so the screen answers only through one of its buttons.
        setFinishOnTouchOutside(false);
        Intent intent = getIntent();
        TextView title = (TextView) ResFinder.findViewById(this, "tv_title");
        TextView message = (TextView) ResFinder.findViewById(this, "tv_message");
        String titleText = intent.getStringExtra(EXTRA_TITLE);
        title.setText(titleText);
        // A null or empty title hides the title view instead of leaving a blank line.
        title.setVisibility(TextUtils.isEmpty(titleText) ? View.GONE : View.VISIBLE);
        message.setText(intent.getStringExtra(EXTRA_MESSAGE));
        LinearLayout buttons = (LinearLayout) ResFinder.findViewById(this, "ll_actions");
        List<String> actions = intent.getStringArrayListExtra(EXTRA_ACTIONS);
        if (actions == null || actions.isEmpty()) {
            // With no labels passed, one default button is shown so the screen can still be
            // closed.
            actions = Collections.singletonList("确定");
        }
        for (int i = 0; i < actions.size(); i++) {
            final int index = i;
            Button button = new Button(this);
            button.setText(actions.get(i));
            button.setOnClickListener(v -> {
                // The listener is read and cleared before it is called, so a second tap or a later
                // screen cannot fire the same listener again.
                OnConfirmClickListener l = listener;
                listener = null;
                if (l != null) {
                    l.onClick(index);
                }
                finish();
            });
            // Width 0 with weight 1 gives every button an equal share of the row.
            buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public interface OnConfirmClickListener {
        void onClick(int index);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private List<String> actions;
        private OnConfirmClickListener onConfirmClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setonConfirmClickListener(List<String> actions, OnConfirmClickListener listener) {
            this.actions = actions;
            this.onConfirmClickListener = listener;
            return this;
        }

        public void show() {
            // Overwrites any listener from an earlier show that has not been answered yet.
            listener = onConfirmClickListener;
            Intent intent = new Intent(context, MessageDialogActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_MESSAGE, message);
            if (actions != null) {
                // The labels are copied into an ArrayList because the extra needs that type; a
                // null list adds no extra, and the screen falls back to the default button.
                intent.putStringArrayListExtra(EXTRA_ACTIONS, new ArrayList<>(actions));
            }
            if (!(context instanceof Activity)) {
                // Starting an activity from a context that is not an Activity needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
