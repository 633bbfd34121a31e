/*
 * Builds the About screen in code with no layout file: one centred TextView that shows the app
 * name and, on a second line, the version taken from BuildConfig.
 */
package com.renbevo.videodownloader;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = new TextView(this);
        about.setGravity(Gravity.CENTER);
        about.setTextSize(18);
        about.setText(getString(R.string.app_name) + "\n" + getString(R.string.about_version, BuildConfig.VERSION_NAME));
        setContentView(about);
    }
}
