package com.mivorio.dev137436.app441988;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that tints through a color filter built from a ColorStateList. The filter is
 * re-resolved when the drawable state changes, and the default mode is SRC_IN.
 */
public class TintableImageView extends ImageView
{

    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    /** The current tint list */
    private ColorStateList tintList;

    public TintableImageView(Context context)
    {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        obtainTintAttributes(context, attrs, 0);
    }

    private void applyTint()
    {
        // The color is picked for the current drawable state, with 0 used when no state in the
        // list matches.
        if (tintList != null)
        {
            // Apply new tint
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);

        }
    }

    /**
     * Reads the tint attribute, preferring a resource reference resolved through
     * AppCompatResources and falling back to an inline color list. A missing resource is swallowed
     * and leaves the view untinted.
     */
    private void obtainTintAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        try
        {
            if (context != null)
            {
                final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView,
                                                                               defStyleAttr, 0);
                // First look for a reference to an external tint list
                final int extTintResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (extTintResId != 0)
                {
                    tintList = AppCompatResources.getColorStateList(context, extTintResId);
                }
                else
                {
                    // Fall back on the array
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }

                a.recycle();

                // Finally, apply the tint
                applyTint();
            }
        }
        catch (Resources.NotFoundException e)
        {
        }
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        obtainTintAttributes(context, attrs, defStyleAttr);
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode mode)
    {
        // A null tint clears the filter, but the mode is still stored for later tints.
        tintList = tint;
        tintMode = mode;

        // Only set the tint if we have one
        if (tintList != null)
        {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        }
        else
        {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        // Only stateful lists need the tint re-applied; a single-color list keeps the filter that
        // was set earlier.
        if (tintList != null && tintList.isStateful())
        {
            // Re-apply the tint
            applyTint();
        }
    }
}
