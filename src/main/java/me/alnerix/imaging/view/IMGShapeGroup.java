/*
 * Radio group whose checked IMGShapeRadio child supplies the selected shape and that child's
 * button drawable.
 */
package me.alnerix.imaging.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import androidx.annotation.DrawableRes;

import me.alnerix.imaging.core.shape.IMGShape;

/**
 * Shape options collection view.
 */
public class IMGShapeGroup extends RadioGroup {

    public IMGShapeGroup(Context context) {
        super(context);
    }

    public IMGShapeGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IMGShape getCheckedShape() {
        // With nothing checked, the id is View.NO_ID and the lookup finds no view. The shape then
        // falls back to RECT and the drawable to 0.
        IMGShapeRadio radio = findViewById(getCheckedRadioButtonId());
        if (radio != null) {
            return radio.getShape();
        }
        return IMGShape.RECT;
    }

    @DrawableRes
    public int getCheckedButtonDrawableResId() {
        IMGShapeRadio radio = findViewById(getCheckedRadioButtonId());
        if (radio != null) {
            return radio.getButtonDrawableResId();
        }
        return 0;
    }
}
