/*
 * Tints an ImageView's drawable by applying a color filter picked from a ColorStateList for the
 * view's current drawable state. The list comes from the tint styleable attribute at construction,
 * or from setTintList, which also replaces the blend mode. drawableStateChanged applies the filter
 * again when a stateful list may map the new state to a different color.
 */
package com.velsaza.hussainalhassmi;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView
    extends ImageView
{
    private PorterDuff.Mode tintMode;
    private ColorStateList tintList;

    {
        // SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint color.
        this.tintMode = PorterDuff.Mode.SRC_IN;
    }

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttrs)
    {
        super(context, attrs, defStyleAttrs);

        loadAttributes(context, attrs, defStyleAttrs);
    }

    private void applyTint()
    {
        if (tintList != null)
        {
            int[] drawableState = getDrawableState();
            int defaultColor = Color.TRANSPARENT;
            // A state with no matching entry in the list resolves to transparent.
            final int color = tintList.getColorForState(drawableState, defaultColor);

            setColorFilter(color, tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttrs)
    {
        if (context == null)
        {
            return;
        }

        try
        {
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttrs, 0);

            // A resource reference goes through AppCompatResources so selector files resolve the
            // same way on older APIs. Otherwise a literal color is read, and an unset attribute
            // leaves tintList null, so no filter is applied.
            int resId = a.getResourceId(R.styleable.TintableImageView_tint, 0);

            if (resId != 0)
            {
                tintList = AppCompatResources.getColorStateList(context, resId);
            }
            else
            {
                tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
            }

            a.recycle();

            applyTint();
        }
        catch (Resources.NotFoundException ignored)
        {

        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        // Lists that are not stateful give the same color in every state, so the filter is applied
        // again only for stateful lists.
        if (tintList != null && tintList.isStateful())
        {
            applyTint();
        }
    }

    public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode)
    {
        tintList = tint;
        this.tintMode = tintMode;

        // A null list clears the filter. Otherwise the color for the current state is applied and
        // the view is redrawn.
        if (tintList != null)
        {
            int[] drawableState = getDrawableState();
            int defaultColor = Color.TRANSPARENT;
            final int color = tintList.getColorForState(drawableState, defaultColor);

            super.setColorFilter(color, tintMode);

            invalidate();
        }
        else
        {
            super.clearColorFilter();
        }
    }
}
