/*
 * An ImageView that tints its drawable with a color filter, taking the color from a color state
 * list for the current drawable state. The constructors read the tint attribute once.
 * drawableStateChanged then reapplies the filter on each state change when the list is stateful,
 * and setTint replaces both the list and the mode at runtime.
 */
package com.ellavo.topnadaderingnokia;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView
        extends ImageView {

    /**
     * SRC_IN keeps the drawable's alpha and replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tintList != null && tintList.isStateful())
            applyTint();
    }

    public final void setTint(ColorStateList list, PorterDuff.Mode mode) {
        this.tintList = list;
        this.tintMode = mode;
        if (this.tintList != null) {
            // A state the list does not cover falls back to 0, which is fully transparent and,
            // under SRC_IN, makes the image invisible.
            super.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
            invalidate();
        } else {
            // A null list removes the filter instead of keeping the last tint.
            super.clearColorFilter();
        }
    }

    private void applyTint() {
        if (tintList != null) {
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    /**
     * The third argument goes to obtainStyledAttributes as the default style attribute.
     */
    private void loadTintAttributes(Context context, AttributeSet attrs, int themeResId) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, themeResId, 0);
                int image_tint = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource reference is resolved through AppCompatResources. A literal color
                // value takes the else branch, which may yield null when the attribute is absent.
                if (image_tint != 0) {
                    tintList = AppCompatResources.getColorStateList(context, image_tint);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }
                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) { }
    }
}
