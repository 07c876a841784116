/*
 * A LinearLayout that prepares a fade animation from layout attributes and hides itself once that
 * animation finishes. The constructor reads the fade duration, loads the animation resource and
 * attaches the end listener, so the animation is ready before anything starts it. SavedState
 * carries a visibility value through a Parcel.
 */
package com.ellavo.topnadaderingnokia;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean animating = false;

    private Animation fadeAnimation = null;
    /**
     * Only the end callback acts: it sets the panel to GONE, so a finished fade leaves the view
     * taking no layout space instead of staying in the layout fully faded.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }
    };

    @SuppressWarnings("unused")
    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
                R.styleable.SlidingPanel, 0, 0);
        // The duration falls back to 300, matching the field default.
        this.duration = typedArray.getInt(R.styleable.SlidingPanel_fadeDuration, 300);
        // Recycling hands the TypedArray back, so it must come after the last attribute read.
        typedArray.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // The attribute value replaces any duration the animation resource declares; for example,
        // fadeDuration set to 500 gives a 500 ms fade.
        this.fadeAnimation.setDuration(duration);
        this.fadeAnimation.setAnimationListener(animationListener);
    }

    /**
     * Parcel order is fixed: the superclass state goes first, then visibility, and the private
     * constructor reads them back in that same order.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public final SavedState createFromParcel(Parcel parcel) {
                        // Goes through the package-visible constructor, whose byte argument is
                        // ignored and only selects that overload.
                        return new SavedState(parcel, (byte) 0);
                    }

                    @Override
                    public final SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        int visibility;

        @SuppressWarnings("unused")
        private SavedState(Parcel parcel) {
            super(parcel);
            this.visibility = parcel.readInt();
        }

        @SuppressWarnings({"JavaDoc", "unused"})
        SavedState(Parcel parcel, byte marker) {
            this(parcel);
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(visibility);
        }
    }
}
