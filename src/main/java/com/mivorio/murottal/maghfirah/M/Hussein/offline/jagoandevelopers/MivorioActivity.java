/*
 * Base of the app's screens: onCreate lets the screen set its layout through the setContentView()
 * hook, then takes the layout's toolbar as the action bar, with an Up arrow when a parent screen
 * can be reached (the first class of getParentClassNamesArray() that the app declares). Once the
 * screen is created, onToolbarSwatchReady hands it the toolbar's colour and title text colour from
 * the theme. onCreateOptionsMenu(MenuInflater, Menu, boolean) adds the items every screen shares:
 * Preferences (PodcastPreferences) and the store page (Market239283).
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent screen can be navigated to.
     */
    public static class ParentResolver {
        /**
         * True when one of the activity's parent class names is a screen of this app. The kind
         * names the parent screen asked for; this app's screens share one kind of parent.
         */
        public boolean isReachable(MivorioActivity activity, String kind) {
            return activity.getParentClassName() != null;
        }
    }

    protected Toolbar toolbar;

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the screen exists, with the toolbar colour and its title text colour (-1 when
     * the theme has none).
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int titleTextColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The colours go out after the screen's own onCreate, whose views (such as inflated stubs)
     * they colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        int titleColor = (toolbarTheme != Resources.ID_NULL) ? ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme)) : -1;
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), titleColor);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        }
    }

    /**
     * Adds the shared items below the screen's own; hideBaseItems leaves them out.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideBaseItems) {
        if (!hideBaseItems) {
            menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
            menu.add(Menu.NONE, R.id.store_page, Menu.CATEGORY_SECONDARY, R.string.options_menu_store_page);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
        } else if (id == R.id.store_page) {
            new Market239283().runIntent(this);
        } else if (id == android.R.id.home && getParentClassName() != null) {
            startActivity(new Intent().setClassName(this, getParentClassName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The first parent class name that is a screen of this app, or null.
     */
    String getParentClassName() {
        for (String name : getParentClassNamesArray()) {
            if (getPackageManager().resolveActivity(new Intent().setClassName(this, name), 0) != null) {
                return name;
            }
        }
        return null;
    }
}
