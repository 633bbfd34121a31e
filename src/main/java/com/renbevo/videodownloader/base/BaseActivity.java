package com.renbevo.videodownloader.base;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.renbevo.videodownloader.R;

/**
 * Base of the app's screens: each one shows its layout's Toolbar as the action bar.
 */
public class BaseActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Sets the toolbar as the action bar with the button that opens the navigation drawer.
     */
    protected void initToolbarDrawerBar(String title, boolean showTitle) {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(toolbar, title);
        getSupportActionBar().setDisplayShowTitleEnabled(showTitle);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
    }

    protected void setToolbarTitle(Toolbar toolbar, String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        } else {
            toolbar.setTitle(title);
        }
    }
}
