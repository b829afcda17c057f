package com.mivevo.lagumaskmasterwallpaperoffline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content, sets up the action bar and hands the
 * theme's colours to the screen once its views are in place.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Class names of the screens this one can go up to. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's views are set before the action bar is looked up, since the toolbar may
        // come from the layout.
        setContentView();

        // Null when the theme has no action bar; neither the up arrow nor the hiding applies then.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow shows only when the screen reports a reachable parent.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the screen has built its views in onCreate; colour them from the theme now
        onToolbarSwatchReady(ThemeAttributes.resolveColor(this, R.attr.colorPrimary),
                ThemeAttributes.resolveColor(this, R.attr.colorAccent));
    }

    /**
     * Called with the toolbar's colours once the screen's views exist.
     * @param primaryColor      The primary colour, or -1 if the theme has none.
     * @param accentColor       The accent colour, or -1 if the theme has none.
     */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes the options menu a screen has inflated.
     * @param showDefaultItems  Whether the screen wants the base class's own items; it has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        // showDefaultItems is ignored; the platform's own result is returned.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when a banner may be loaded again; screens reload theirs. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only finishes this screen, so the user lands on whatever screen is below it, not
            // on a declared parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent screen in this app that it can go up to. */
    public static class ParentChecker {

        /**
         * @param activity      The screen.
         * @param style         The navigation style the screen uses.
         * @return {@code true} if one of the screen's parent class names is another class of the app.
         */
        public boolean isReachable(Activity activity, String style) {
            // Screens not derived from AndromoActivity have no parent list, so they are never
            // reachable; style is not used.
            if (activity instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    // Empty names and the screen's own class are skipped, so a screen never counts
                    // as its own parent.
                    if (className.length() > 0 && !className.equals(activity.getClass().getName())) {
                        try {
                            // The first parent class that loads makes the screen reachable; names
                            // that don't load are passed over.
                            Class.forName(className);
                            return true;
                        } catch (ClassNotFoundException e) {
                            // not part of this app
                        }
                    }
                }
            }
            return false;
        }
    }
}
