/*
 * Image view that acts as a two-state checkbox by showing one of two drawables. The starting state
 * and both icons are read from the watermarkcamera_IconCheckBox styleable attributes; setChecked
 * and toggle change the flag and swap the shown drawable at once, and no listener is notified.
 */
package com.zalrevio.watermarkcamera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalrevio.watermarkcamera.R;

public class IconCheckBox extends ImageView {
    private boolean isChecked;
    private Drawable checkedIcon;
    private Drawable normalIcon;

    public IconCheckBox(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public IconCheckBox(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context, attributeSet);
    }

    private void init(Context context, AttributeSet attributeSet) {
        // An icon attribute left unset reads as null, so the view shows no image in that state;
        // the typed array is recycled right after reading.
        TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.watermarkcamera_IconCheckBox);
        isChecked = array.getBoolean(R.styleable.watermarkcamera_IconCheckBox_watermarkcamera_checkbox_checked_state, false);
        checkedIcon = array.getDrawable(R.styleable.watermarkcamera_IconCheckBox_watermarkcamera_checkbox_checked_icon);
        normalIcon = array.getDrawable(R.styleable.watermarkcamera_IconCheckBox_watermarkcamera_checkbox_normal_icon);
        array.recycle();
        updateCheckedState();
    }

    private void updateCheckedState() {
        setImageDrawable(isChecked ? checkedIcon : normalIcon);
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
        updateCheckedState();
    }

    public void toggle() {
        isChecked = !isChecked;
        updateCheckedState();
    }
}
