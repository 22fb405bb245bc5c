package com.eltaRix.kicauburungparkit;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the screen's layout and its Toolbar as the action bar, and
 * hands the toolbar's colours to the screen once it is set up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen in this app to go up to.
     */
    static class ParentChecker {

        /**
         * A parent is reachable when one of the screen's parent class names is another class of
         * the app; style names the look the check is made for.
         */
        boolean isReachable(final AndromoActivity activity, final String style) {
            // The screen's own class name is skipped, so a screen never counts as its own parent.
            // The first other name that loads as a class ends the search.
            for (final String className : activity.getParentClassNamesArray()) {
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        // Loading the class only tests that it exists; no object is created from
                        // it.
                        Class.forName(className);
                        return true;
                    } catch (final ClassNotFoundException e) {
                        // Not a class of this app.
                    }
                }
            }

            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * Called with the toolbar's background and text colours once the screen is created.
     */
    protected void onToolbarSwatchReady(final int background, final int text) {
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before the toolbar is looked up by id, or findViewById finds
        // nothing.
        setContentView();

        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The up arrow shows only when a parent screen can be reached.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(final Bundle bundle) {
        super.onPostCreate(bundle);

        if (isToolbarEnabled()) {
            // Colours are read here, after onCreate has set up the toolbar. The text colour comes
            // from the toolbar's own theme, the background from the screen's colorPrimary.
            final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                    ThemeUtils.readColor(ThemeUtils.resolveTheme(this, themeId)));
        }
    }

    protected void setToolbarTitle(final int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }
}
