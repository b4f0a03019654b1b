package com.valterio.laguhits2019.offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets the content view and the action bar, and calls the hooks
 * the screens override. Up leads to the first parent screen that can be loaded.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether one of the activity's parent screens can be opened; style is unused. */
    public static class ParentChecker {
        public boolean isParentReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }
    }

    static Class<?> findParent(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
        }
        return null;
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette is taken from artwork: -1 keeps the background and the theme's text colour.
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParent(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }
}
