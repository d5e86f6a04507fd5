/*
 * Radio button that reads a shape and a button drawable resource from its XML attributes once, at
 * construction, and shows that drawable as its button.
 */
package me.alnerix.imaging.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatRadioButton;

import me.alnerix.imaging.R;
import me.alnerix.imaging.core.shape.IMGShape;

/**
 * Radio button carrying a shape and its button drawable.
 */
public class IMGShapeRadio extends AppCompatRadioButton {

    private @DrawableRes int buttonDrawable;
    private IMGShape shape = IMGShape.RECT;

    public IMGShapeRadio(Context context) {
        this(context, null);
    }

    public IMGShapeRadio(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public IMGShapeRadio(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.IMGShapeRadio);

        // 0 means the attributes gave no drawable.
        buttonDrawable = array.getResourceId(
                R.styleable.IMGShapeRadio_image_button_drawable, 0);

        // The attribute holds an enum ordinal. It defaults to RECT's ordinal, and a value that
        // matches no IMGShape also leaves shape as RECT.
        int ordinal = array.getInt(
                R.styleable.IMGShapeRadio_image_shape_shape, shape.ordinal());
        for (IMGShape shape : IMGShape.values()) {
            if (ordinal == shape.ordinal()) {
                this.shape = shape;
                break;
            }
        }

        // Both values are copied out before the typed array is recycled, so the array is never
        // read after this point.
        array.recycle();
        setButtonDrawable(buttonDrawable);
    }

    @DrawableRes
    public int getButtonDrawableResId() {
        return buttonDrawable;
    }

    public IMGShape getShape() {
        return shape;
    }
}
