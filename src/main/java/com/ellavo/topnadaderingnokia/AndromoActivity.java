/*
 * Gives the app's screens a common onCreate that lets the subclass set its content view first and
 * then turns on the action bar's Up arrow from isParentReachable(). An Up tap resolves the parent
 * at tap time through parentOf(), which walks getParentClassNamesArray() in order and keeps the
 * first name the package manager knows. That activity is then started with CLEAR_TOP and this one
 * finishes.
 */
package com.ellavo.topnadaderingnokia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: it sets their content view and title, and shows the Up arrow that leads to
 * the parent screen (the launcher) when that screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent, named by getParentClassNamesArray(), is an activity of this app. */
    public static class ReachabilityChecker {

        public boolean isReachable(Activity activity, String themeName) {
            // The theme name is not consulted, and the cast throws ClassCastException for any
            // activity that is not an AndromoActivity.
            return parentOf((AndromoActivity) activity) != null;
        }
    }

    /** The first parent class name that is a declared activity of the app, or null. */
    static String parentOf(AndromoActivity activity) {
        for (String className : activity.getParentClassNamesArray()) {
            try {
                // Throws NameNotFoundException unless the class is declared as an activity of this
                // package, which moves the loop on to the next name; an empty array gives null.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                return className;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's setContentView() runs first, so whatever action bar it sets up is in
        // place before getSupportActionBar() is read below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract void onToolbarSwatchReady(int color, int textColor);

    protected void setToolbarTitle(int title) {
        setTitle(title);
    }

    /** The screens' options menu is complete once they have filled it, so it is always shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parent;
        if (item.getItemId() == android.R.id.home && (parent = parentOf(this)) != null) {
            // CLEAR_TOP brings back an existing parent instance and drops the screens above it
            // instead of stacking a new copy; a home tap with no reachable parent falls through to
            // the superclass.
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
