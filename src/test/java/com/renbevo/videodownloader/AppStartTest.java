/*
 * Checks the app's start under Robolectric: the application object must be MyApplication, and the
 * package's launch intent must name MainActivity. The test then builds MainActivity from that
 * intent and asserts that the bookmark pane shows while the web pane is gone. The private print
 * walks the window's view tree depth-first and writes each shown text view's text to standard
 * output, or its hint in brackets when the text is empty. Nothing asserts on that printed output.
 */
package com.renbevo.videodownloader;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android creates MyApplication, then the manifest's launcher activity. Prints what
 * the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensMainActivityOnTheHomePage() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        // The permission is granted before the activity is built, so its setup already sees it as
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // The launch intent resolves from the manifest's launcher activity, so the next assertion
        // checks that manifest entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_bookmark).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_web).getVisibility());
        System.out.println("Home screen of " + activity.getTitle() + ":");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // isShown is false when this view or any ancestor is not visible, so this return prunes
        // whole hidden subtrees; for example, the gone rl_web pane prints nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets instead, so an empty address bar still
            // appears in the output.
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent is passed on unchanged, so every printed line shares the same indent
                // whatever its depth.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
