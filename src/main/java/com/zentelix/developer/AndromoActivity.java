package com.zentelix.developer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The base of the app's screens: the screen gives its layout and says whether it has a toolbar
 * (R.id.toolbar, made the action bar) and a parent screen that Up opens.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether a screen has a parent screen to go Up to.
     */
    public static class NavHelper {
        public boolean isReachable(Activity activity, String style) {
            // Only this class's screens can have a parent; any other activity counts as having
            // none.
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the screens this one is reached from, nearest first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar is set up, with the colour of its background (the swatch) and the
     * accent colour, -1 for the toolbar theme's own.
     */
    protected abstract void onToolbarSwatchReady(int swatch, int color);

    /**
     * Called once the screen is shown, for content that is loaded late. The base has none.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before R.id.toolbar can be found in it.
        setContentView();
        if (isToolbarEnabled()) {
            // A screen that enables the toolbar but has no R.id.toolbar keeps whatever action bar
            // its theme gives.
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // Up is shown only when there is an action bar to show it on and a parent to go to.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The primary colour is the swatch; -1 keeps the toolbar theme's own accent.
        onToolbarSwatchReady(ThemeUtils.colorAttr(this, R.attr.colorPrimary), -1);
        // Posted to the main thread so it runs after onCreate, onStart and onPostCreate return; a
        // screen already finishing by then loads nothing late.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The options menu the screen has inflated; the base adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                // Up starts the nearest parent and finishes this screen instead of going back
                // through the stack; a parent class that is not found leaves the item unhandled.
                startActivity(new Intent(this, Class.forName(getParentClassNamesArray()[0])));
                finish();
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
