/*
 * A LinearLayout that reads a duration attribute (300 when absent) and loads a fade animation when
 * it is built. It also holds a listener that hides the panel once an animation ends. A SavedState
 * type carries one int through a Parcel on top of the superclass state.
 */
package com.mivorio.dev137436.app441988;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * LinearLayout whose duration comes from its duration attribute, defaulting to 300 when that
 * attribute is not set.
 */
public class SlidingPanel extends LinearLayout
{

//region Fields

    private int duration = 300;

    @SuppressWarnings("FieldCanBeLocal")
    private boolean animating = false;

    private Animation fadeAnimation = null;

//endregion

//region Construction

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Reads only this view's own styleable, with no default style attribute or resource.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();
        // The fade animation is loaded once per instance and kept in a field.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

//endregion

//region Implementation

    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationStart(Animation a)
        {
        }

        @Override
        public final void onAnimationRepeat(Animation a)
        {
        }

        @Override
        public final void onAnimationEnd(Animation a)
        {
            // GONE rather than INVISIBLE, so the panel also gives up its layout space when the
            // animation finishes.
            setVisibility(View.GONE);
        }
    };

//endregion

//region Sub Types

    static class SavedState extends BaseSavedState
    {
        int value;

        /**
         * The read order must mirror writeToParcel: the superclass state first, then the int.
         */
        private SavedState(Parcel in)
        {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        /**
         * The Parcelable contract looks up this static CREATOR to rebuild SavedState from a
         * parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }

//endregion
}
