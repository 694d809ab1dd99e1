/*
 * An ImageView that tints its image with a color filter taken from a ColorStateList, which is read
 * from styled attributes or set in code. The color for the current drawable state is applied with
 * SRC_IN by default. It is applied again whenever that state changes, if the list is stateful.
 */
package com.zentelix.developer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTintAttributes(context, attrs, defStyle);
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        // A missing resource stops the loading and leaves the view untinted.
        try {
            if (context == null)
                return;
            TintTypedArray tintTypedArray = TintTypedArray.obtainStyledAttributes(
                    context, attrs, ViewAttributes.Styleable.TintableImageView, defStyle, 0);

            // The tint is read first as a resource id, so AppCompatResources can resolve color
            // selector resources; otherwise it is read as a plain color value.
            int tintId = tintTypedArray.getResourceId(0, 0);
            if (tintId != 0) {
                tintList = AppCompatResources.getColorStateList(context, tintId);
            } else {
                tintList = tintTypedArray.getColorStateList(0);
            }
            tintTypedArray.recycle();
            applyTint();
        } catch(Resources.NotFoundException e) {
            //do nothing
        }
    }

    private void applyTint() {
        if(tintList != null) {
            // Picks the list's color for the current drawable state, falling back to 0 when no
            // state matches.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    /**
     * Applies a tint with the given mode to the image drawable,
     * or clears the color filter when the tint is null.
     * @param tintList the tint to apply
     * @param tintMode the mode used to apply the tint
     */
    public final void setImageTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;

        if(tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            // A null tint clears any filter, including one set earlier through setColorFilter.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A stateless list gives the same color in every state, so only a stateful one needs
        // applying again.
        if(tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
