/*
 * Screens extend this class and answer its abstract hooks, which the lifecycle methods consult in
 * a fixed order: content first, then the toolbar in onCreate, then the colour callback in
 * onPostCreate. ParentChecker reads the same parent class names that a screen reports through
 * getParentClassNamesArray, so the up arrow and the parent check rest on one list.
 */
package com.quaravia.fm.radio.Guernsey;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the screen set its content, then makes the layout's
 * toolbar the action bar, with an up button when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether one of a screen's parent screens is part of this app.
     */
    public static class ParentChecker {
        /**
         * The activity must be an AndromoActivity because it is cast to one. The method returns
         * true at the first listed name that loads, is an Activity subclass and is not the
         * activity's own class. For example, {own class, a loadable MainActivity} gives true on
         * the second name.
         */
        public boolean isReachable(Activity activity, String theme) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // Skipping the activity's own class keeps a screen from counting as its own
                    // parent.
                    if (!name.equals(activity.getClass().getName()) && Activity.class.isAssignableFrom(Class.forName(name))) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // Not in this app.
                }
            }
            // An empty list, or a list where no name loads as another Activity, ends here.
            return false;
        }
    }

    /**
     * onCreate calls this before it looks up R.id.toolbar, so it must install the layout that
     * holds the toolbar.
     */
    protected abstract void setContentView();

    /**
     * When this is false, neither onCreate nor onPostCreate touches the toolbar or reports
     * colours.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * This decides whether the up arrow shows; pressing the arrow only finishes the screen, as
     * onOptionsItemSelected shows.
     */
    protected abstract boolean isParentReachable();

    /**
     * ParentChecker reads this list, which may be empty.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the toolbar's colours are known: its background, and -1 for the text colour
     * the screen takes from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run first, since the toolbar lookup just below needs the layout in place.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps whatever action bar the theme gives.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // The action bar here is the toolbar set on the line above, so it is not null.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
            // The -1 default is passed on when the theme has no colorPrimary. The TypedArray is
            // recycled right after the read.
            int primary = a.getColor(0, -1);
            a.recycle();
            onToolbarSwatchReady(primary, -1);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        // When there is no action bar, for example with the toolbar disabled, the activity's own
        // title is set instead.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShare) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen rather than starting a parent, so the user returns to whatever
        // is below it in the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
