package com.mivorio.dev483435.app943993;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content view and its title on the action bar,
 * offers Up to a parent screen when one of this app's activities is named as parent, hands the
 * toolbar colours to the screen and loads its ads once it is created.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /** Finds the first class named by getParentClassNamesArray() that is an activity of this app. */
    public static class ParentChecker
    {
        /**
         * The style is not consulted; reachability depends only on a declared parent.
         */
        public boolean isReachable(MivorioActivity activity, String style)
        {
            return findParent(activity) != null;
        }

        static ComponentName findParent(MivorioActivity activity)
        {
            for (String className : activity.getParentClassNamesArray())
            {
                ComponentName parent = new ComponentName(activity, className);

                try
                {
                    // This throws NameNotFoundException for a class that is not an activity of
                    // this app, so the loop tries the next name. An empty array gives null.
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return parent;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // not part of this program
                }
            }

            return null;
        }
    }

    /** Sets the screen's layout; called from onCreate, after which the screen finds its views. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** False: the base keeps the theme's window colours. */
    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            // With the toolbar enabled, Up shows only when a parent is reachable; otherwise the
            // bar is hidden.
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
    }

    /** Runs after the screen's onCreate: the toolbar colour is the swatch, the text keeps the theme's. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        // Posting runs the ad load after the current main-thread work, so it does not hold up
        // creating the screen.
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(@StringRes int titleResId)
    {
        setTitle(titleResId);
    }

    /** The screens inflate their own menu first; the base adds none of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        // The inflater and addBaseItems are not used; the platform's default result is returned.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called once the screen is created, so it can fill its ad container. */
    public void onDelayedAdLoad()
    {
    }

    /** A swatch or text colour of -1 means none. */
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextRgb)
    {
    }

    /** Leaving a screen shows the interstitial that has loaded, if any. */
    @Override
    public void onBackPressed()
    {
        // The ad is shown before the screen finishes, while this activity can still host it.
        AdHelper.showInterstitial(this);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // When no parent is found, Up just closes the screen.
            ComponentName parent = isParentReachable() ? ParentChecker.findParent(this) : null;

            // CLEAR_TOP brings back a parent instance that already exists and closes the screens
            // above it, instead of stacking a new copy.
            if (parent != null)
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
