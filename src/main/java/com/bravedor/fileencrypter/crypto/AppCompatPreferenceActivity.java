/*
 * Lets a preference screen use the support action bar by handing its action bar, menu inflater,
 * content view, title and lifecycle calls to one AppCompatDelegate that it creates on first use.
 * In onCreate the delegate is set up before the platform activity. In the other lifecycle hooks
 * the platform activity runs first, then the delegate. Subclasses should set content through these
 * setContentView overloads so the layout is placed under the delegate's decor.
 */
package com.bravedor.fileencrypter.crypto;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    public AppCompatPreferenceActivity() {
    }

    /**
     * Built on first call and reused after that, so any override may be the one that creates it;
     * the null argument means no AppCompatCallback is registered.
     */
    private AppCompatDelegate getDelegate() {
        if(delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }

        return delegate;
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    public void addContentView(View view, ViewGroup.LayoutParams layoutparams) {
        getDelegate().addContentView(view, layoutparams);
    }

    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getDelegate().onConfigurationChanged(configuration);
    }

    protected void onCreate(Bundle bundle) {
        // The view factory has to be installed before super.onCreate inflates anything, or views
        // would not get AppCompat inflation.
        getDelegate().installViewFactory();
        getDelegate().onCreate(bundle);
        super.onCreate(bundle);
    }

    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        getDelegate().onPostCreate(bundle);
    }

    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Copies each title change into the delegate so the support action bar shows the same
        // title.
        getDelegate().setTitle(title);
    }

    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams layoutparams) {
        getDelegate().setContentView(view, layoutparams);
    }

	private AppCompatDelegate delegate;
}
