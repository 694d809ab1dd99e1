/*
 * Draws list dividers in a RecyclerView under a LinearLayoutManager, but only before items whose
 * view holder opts in. getItemOffsets reserves space above or left of each such item: the
 * divider's intrinsic size plus padding. onDraw paints the theme's list divider into that gap,
 * using the same position and isItemSelectable checks, so the two methods must agree. Extra edge
 * padding goes before the first padded item and after the last item.
 */
package com.zentelix.developer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by view holders that decide, item by item, whether a divider and its padding go
     * in front of them.
     */
    public interface Selectable {
        boolean isDividerEnabled();
    }

    private Drawable divider;
    private int orientation;
    /**
     * Answer used for holders that do not implement Selectable; nothing in this class assigns it,
     * so it stays false.
     */
    private boolean defaultSelectable;
    /**
     * When true, the leading edge padding goes to position 1 instead of position 0.
     */
    private boolean firstItemHasDivider;
    private int edgePadding;
    private int defaultPadding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final int[] ATTRS = new int[] {
                android.R.attr.listDivider
        };
        // Reads the drawable from the theme's android:listDivider attribute; the TypedArray is
        // recycled right after use.
        final TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        divider = a.getDrawable(0);
        a.recycle();

        if(orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        firstItemHasDivider = true;
        defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = defaultPadding;
    }

    private boolean isItemSelectable(View child, RecyclerView parent) {
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        if (holder instanceof Selectable) {
            return ((Selectable) holder).isDividerEnabled();
        }
        return defaultSelectable;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example, vertical, flag true, five items, divider height 2, both paddings P: selectable
        // position 1 gets top 2P+2, position 4 gets top P+2 and bottom P, and position 0 gets
        // nothing.
        int position = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();
        int bottomPadding = 0;
        int topPadding = 0;

        // Because of the else-if, an item that is both the padded first and the last, such as
        // position 1 of two items, gets only the leading padding.
        if (position == (firstItemHasDivider ? 1 : 0)) {
            topPadding = edgePadding;
        } else if (position == (parent.getAdapter().getItemCount() - 1)) {
            bottomPadding = edgePadding;
        }

        // Position 0 never gets a divider, whatever its holder reports.
        if(position > 0 && isItemSelectable(view, parent)) {
            topPadding += defaultPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, topPadding + divider.getIntrinsicHeight(), 0, bottomPadding);
            } else {    //horizontal
                // In horizontal mode the same top and bottom values become the left and right
                // offsets.
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(topPadding + divider.getIntrinsicWidth(), 0, bottomPadding, 0);
            }
        } else {    //item is not selectable
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, topPadding, 0, bottomPadding);
            } else {    //horizontal
                outRect.set(topPadding, 0, bottomPadding, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {      //vertical
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            int height = divider.getIntrinsicHeight();
            // Only adapter position 0 is skipped, as in getItemOffsets: after scrolling the first
            // attached child can be a later item that has its divider.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                // Same test as getItemOffsets, so a divider is drawn only where space was reserved
                // for it.
                if (parent.getChildLayoutPosition(child) > 0 && isItemSelectable(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider ends where the child begins, in the gap reserved above it.
                    // Adding 0.5 before the int cast rounds positive translations to the nearest
                    // pixel, so the divider follows an animating item.
                    int y = child.getTop() - params.topMargin - height + (int)(child.getTranslationY() + 0.5f);
                    divider.setBounds(left, y, right, y + height);
                    divider.draw(c);
                }
            }
        } else {    //horizontal
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            int childCount = parent.getChildCount();
            // The width is the drawable's intrinsic width, the same that getItemOffsets reserves.
            int width = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && isItemSelectable(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Mirrors the vertical case: the divider's right edge meets the child's left
                    // margin, shifted by the rounded horizontal translation.
                    int x = child.getLeft() - params.leftMargin - width + (int)(child.getTranslationX() + 0.5f);
                    divider.setBounds(x, top, x + width, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
