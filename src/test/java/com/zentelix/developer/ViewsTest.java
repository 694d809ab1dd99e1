/*
 * Checks TintableImageView's tinting and SelectiveDividerItemDecoration's offsets and drawing
 * under Robolectric. list builds a RecyclerView with one plain row among Selectable rows, then
 * measures and lays it out at 2000 by 2000 so the rows exist. offsets asks the decoration for one
 * row's gap, and the divider tests compare results with the theme's listDivider size and the
 * material_padding dimension read in setUp.
 */
package com.zentelix.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    private Activity activity;
    private int padding;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme supplies the accent color and the divider drawable that the tests read.
        activity.setTheme(R.style.AppTheme);
        padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
    }

    private static PorterDuffColorFilter filterOf(int color) {
        // PorterDuffColorFilter equality compares color and mode, so assertEquals can check a
        // tint.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void tintFromAttributeFollowsTheStateOfAStatefulTint() {
        // The state icon of a track row takes its tint from a layout attribute.
        TintableImageView icon = (TintableImageView) LayoutInflater.from(activity)
                .inflate(R.layout.audio_track_row, null).findViewById(R.id.state);
        // Not activated, it shows grey 0xFF757575; once activated it switches to the accent color.
        assertEquals(filterOf(0xFF757575), icon.getColorFilter());
        icon.setActivated(true);
        assertEquals(filterOf(activity.getColor(R.color.accent)), icon.getColorFilter());
    }

    @Test
    public void setImageTintAppliesAndClearsAndAPlainTintIsNotReapplied() {
        TintableImageView icon = new TintableImageView(activity, null);
        icon.setImageTint(ColorStateList.valueOf(Color.RED), PorterDuff.Mode.MULTIPLY);
        // The given mode is kept, here MULTIPLY.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY), icon.getColorFilter());
        icon.setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
        // A filter set directly with a single color is not replaced when the state changes.
        icon.setActivated(true);
        assertEquals(filterOf(Color.BLUE), icon.getColorFilter());
        // A null tint clears the filter.
        icon.setImageTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(icon.getColorFilter());
    }

    /** A list of count rows, the one at plainPosition with a holder that is not Selectable. */
    private RecyclerView list(int orientation, final int count, final int plainPosition) {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(activity);
                // Rows are 100 by 100, so 20 fit in the 2000 pixel frame and a 30-row list can
                // scroll.
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                // viewType 1 marks the plain row, whose holder does not implement Selectable.
                if (viewType == 1) {
                    return new RecyclerView.ViewHolder(row) { };
                }
                return new SelectableHolder(row);
            }

            @Override
            public int getItemViewType(int position) {
                return position == plainPosition ? 1 : 0;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return count;
            }
        });
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recycler, new FrameLayout.LayoutParams(2000, 2000));
        activity.setContentView(frame);
        // Measured and laid out by hand, so the rows are attached and findViewByPosition finds
        // them.
        frame.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 2000, 2000);
        return recycler;
    }

    /**
     * Asks for a divider on each row it holds.
     */
    static class SelectableHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        SelectableHolder(View view) {
            super(view);
        }

        @Override
        public boolean isDividerEnabled() {
            return true;
        }
    }

    private Rect offsets(SelectiveDividerItemDecoration decoration, RecyclerView recycler, int position) {
        Rect rect = new Rect();
        // The decoration need not be added to the list to compute offsets.
        decoration.getItemOffsets(rect, recycler.getLayoutManager().findViewByPosition(position), recycler, new RecyclerView.State());
        return rect;
    }

    @Test
    public void offsetsInBothOrientations() {
        // The divider's height, taken from the theme's listDivider drawable.
        int divider = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider}).getDrawable(0).getIntrinsicHeight();
        RecyclerView vertical = list(LinearLayoutManager.VERTICAL, 4, 2);
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        // Vertical with the plain row at 2: row 0 gets nothing; row 1 follows a Selectable row and
        // gets 2*padding + divider on top; plain row 2 gets nothing; row 3, last and after the
        // plain row, gets padding + divider on top and padding below.
        assertEquals(new Rect(0, 0, 0, 0), offsets(decoration, vertical, 0));
        assertEquals(new Rect(0, 2 * padding + divider, 0, 0), offsets(decoration, vertical, 1));
        assertEquals(new Rect(0, 0, 0, 0), offsets(decoration, vertical, 2));
        assertEquals(new Rect(0, padding + divider, 0, padding), offsets(decoration, vertical, 3));

        RecyclerView horizontal = list(LinearLayoutManager.HORIZONTAL, 4, 2);
        decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.HORIZONTAL);
        int width = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider}).getDrawable(0).getIntrinsicWidth();
        // Horizontal uses the drawable's width and moves the same gaps to the left and right.
        assertEquals(new Rect(2 * padding + width, 0, 0, 0), offsets(decoration, horizontal, 1));
        assertEquals(new Rect(padding + width, 0, padding, 0), offsets(decoration, horizontal, 3));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesABadOrientation() {
        // 7 is neither HORIZONTAL nor VERTICAL.
        new SelectiveDividerItemDecoration(activity, null, 7);
    }

    @Test
    public void drawsADividerInTheGapBeforeEachSelectableRowButTheFirst() {
        RecyclerView recycler = list(LinearLayoutManager.VERTICAL, 30, 2);
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        // Adding the decoration changes row offsets, so the list is measured and laid out again
        // before drawing.
        recycler.addItemDecoration(decoration);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 2000, 2000);
        Bitmap bitmap = Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888);
        decoration.onDraw(new Canvas(bitmap), recycler, new RecyclerView.State());
        // Only the decoration draws into the bitmap: the pixel just above row 1 is its divider,
        // the row's own top stays clear, and nothing is drawn above plain row 2.
        assertTrue(Color.alpha(bitmap.getPixel(10, recycler.getChildAt(1).getTop() - 1)) > 0);
        assertEquals(0, Color.alpha(bitmap.getPixel(10, recycler.getChildAt(1).getTop())));
        assertEquals(0, Color.alpha(bitmap.getPixel(10, recycler.getChildAt(2).getTop() - 1)));

        // Scrolled so that the first row on show is row 3, whole with its gap.
        recycler.scrollBy(0, recycler.getLayoutManager().getDecoratedTop(recycler.getChildAt(3)));
        // getDecoratedTop of row 3 includes its gap, so scrolling by it leaves row 3 first on
        // screen with its gap still showing.
        assertEquals(3, recycler.getChildLayoutPosition(recycler.getChildAt(0)));
        // Cleared, so pixels from the first draw do not count.
        bitmap.eraseColor(Color.TRANSPARENT);
        decoration.onDraw(new Canvas(bitmap), recycler, new RecyclerView.State());
        // The divider is still drawn above the first visible row when that row is not the list's
        // first.
        assertTrue(Color.alpha(bitmap.getPixel(10, recycler.getChildAt(0).getTop() - 1)) > 0);

        // A horizontal list of 3 with the plain row at 2 and the decoration not added: onDraw
        // still puts the divider just left of row 1 and none left of plain row 2.
        recycler = list(LinearLayoutManager.HORIZONTAL, 3, 2);
        decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.HORIZONTAL);
        bitmap.eraseColor(Color.TRANSPARENT);
        decoration.onDraw(new Canvas(bitmap), recycler, new RecyclerView.State());
        assertTrue(Color.alpha(bitmap.getPixel(recycler.getChildAt(1).getLeft() - 1, 10)) > 0);
        assertEquals(0, Color.alpha(bitmap.getPixel(recycler.getChildAt(1).getLeft(), 10)));
        assertEquals(0, Color.alpha(bitmap.getPixel(recycler.getChildAt(2).getLeft() - 1, 10)));
    }
}
