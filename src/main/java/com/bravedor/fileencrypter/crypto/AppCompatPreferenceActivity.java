package com.bravedor.fileencrypter.crypto;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.e;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    public AppCompatPreferenceActivity() {
    }

    private e getDelegate() {
        if(delegate == null) {
            delegate = e.a(this, null);
        }

        return delegate;
    }

    public android.support.v7.app.a getSupportActionBar() {
        return getDelegate().a();
    }

    public void addContentView(View view, ViewGroup.LayoutParams layoutparams) {
        getDelegate().b(view, layoutparams);
    }

    public MenuInflater getMenuInflater() {
        return getDelegate().b();
    }

    public void invalidateOptionsMenu() {
        getDelegate().f();
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getDelegate().a(configuration);
    }

    protected void onCreate(Bundle bundle) {
        getDelegate().h();
        getDelegate().a(bundle);
        super.onCreate(bundle);
    }

    protected void onDestroy() {
        super.onDestroy();
        getDelegate().g();
    }

    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        getDelegate().b(bundle);
    }

    protected void onPostResume() {
        super.onPostResume();
        getDelegate().e();
    }

    protected void onStop() {
        super.onStop();
        getDelegate().d();
    }

    protected void onTitleChanged(CharSequence charsequence, int i) {
        super.onTitleChanged(charsequence, i);
        getDelegate().a(charsequence);
    }

    public void setContentView(int i) {
        getDelegate().b(i);
    }

    public void setContentView(View view) {
        getDelegate().a(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams layoutparams) {
        getDelegate().a(view, layoutparams);
    }

	private e delegate;
}
