/*
 * Gives every screen the same startup order. onCreate sets the content through the subclass and
 * then either installs the layout's toolbar as the action bar or hides it. When the toolbar is
 * installed, the up arrow shows only if the screen can reach a parent. onPostCreate then reports
 * the theme's primary color to onToolbarSwatchReady. Subclasses answer the abstract questions that
 * steer this, and can override the empty hooks.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content, makes the layout's toolbar the action bar and
 * hands its color to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go up to a parent.
     */
    public static class ParentChecker {
        /**
         * The style argument is ignored. A screen counts as reachable whenever NavUtils finds a
         * parent activity name for it.
         */
        public boolean isReachable(Activity activity, String style) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout, which holds the toolbar with the id toolbar.
     */
    protected abstract void setContentView();

    /**
     * Called once the toolbar's colors are known; -1 means a color is not known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before findViewById, because the toolbar only exists once the layout is
        // set.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A layout without a toolbar view is left as it is. A toolbar is only hidden when the
        // screen disables it; it is never removed.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        } else if (toolbar != null) {
            toolbar.setVisibility(Toolbar.GONE);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // This runs after onCreate, so the toolbar is already in place. The text color is
            // passed as -1 because it is not known here.
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }
}
