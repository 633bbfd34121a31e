/*
 * Tests the settings screen reached from the home screen's drawer: stored checkbox values, the
 * download-folder picker, the language list and the about page. openSettings() launches
 * MainActivity, clicks the settings item and builds SettingActivity from the intent it started, so
 * every test goes through the real navigation. The folder test runs the file picker library's
 * activity and hands its result back to the settings screen by hand, with awaitRow waiting for the
 * picker's list to update. The language test stops the app's exit with NavigationTest.exitCalled,
 * then reruns MyApplication.onCreate to see the stored language applied.
 */
package com.renbevo.videodownloader;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.renbevo.videodownloader.utils.Tool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, opened from the navigation drawer of the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SettingActivity openSettings() {
        MainActivity main = TestSupport.launchMain();
        main.findViewById(R.id.nav_settings).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Fails here if the settings item starts any other activity.
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, next).setup().get();
    }

    private static boolean checked(Activity activity, int id) {
        // Throws ClassCastException if the id is not a CheckBox.
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    @Test
    public void checkBoxesShowTheStoredValuesAndStoreTheNewOnes() {
        // Stored before the screen opens, so the boxes' states come from storage; the rename
        // option keeps its unchecked default.
        Tool.setSettingWifi(app, true);
        Tool.setSettingShowDownloadNotify(app, false);
        SettingActivity settings = openSettings();
        assertTrue(checked(settings, R.id.cb_wifi));
        assertFalse(checked(settings, R.id.cb_changename));
        assertFalse(checked(settings, R.id.cb_show_notify));

        // Each click flips a box and stores its new value at once.
        settings.findViewById(R.id.cb_wifi).performClick();
        settings.findViewById(R.id.cb_changename).performClick();
        settings.findViewById(R.id.cb_show_notify).performClick();
        assertFalse(Tool.getSettingWifi(app));
        assertTrue(Tool.getSettingChangeVideoNameWhenDownload(app));
        assertTrue(Tool.getSettingShowDownloadNotify(app));
        // The latest broadcast carries the wifi-changed action.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(SettingActivity.SETTING_WIFT_CHANGED, sent.getAction());
    }

    @Test
    public void pickedFolderBecomesTheDownloadFolderAndCancelKeepsIt() {
        // Granted up front so the screen has the storage permission when it opens the picker.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String current = Tool.getDownloadDir(app);
        final File movies = new File(current, "Movies");
        // mkdirs returns false if the folder already exists, so the test starts from a new Movies
        // folder.
        assertTrue(movies.mkdirs());
        SettingActivity settings = openSettings();
        TextView label = (TextView) settings.findViewById(R.id.tv_downpath);
        assertEquals("Current: " + current, label.getText().toString());

        // Single folder: the real picker, in folder mode at the current folder; open "Movies", OK.
        settings.findViewById(R.id.tv_downpath).performClick();
        // Started for a result, so the picker's answer can be handed back with receiveResult.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(FilePickerActivity.MODE_DIR, pick.getIntExtra(FilePickerActivity.EXTRA_MODE, -1));
        assertEquals(current, pick.getStringExtra(FilePickerActivity.EXTRA_START_PATH));
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        RecyclerView list = (RecyclerView) picker.findViewById(android.R.id.list);
        // Clicking the row opens Movies, and the list then shows its empty contents.
        awaitRow(list, "Movies", true).performClick();
        // The Movies row disappearing shows the picker moved into it, so OK selects Movies.
        awaitRow(list, "Movies", false);
        picker.findViewById(R.id.nnf_button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result code and intent are delivered to settings as a return from the pick
        // would deliver them.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(movies.getPath(), Tool.getDownloadDir(app));
        assertEquals("Current: " + movies.getPath(), label.getText().toString());
        // The chosen folder is also recorded in the download-path database the video screens scan.
        assertTrue(MyApplication.getDownloadPathDBWritableDatabase().getAllDownloadPath().contains(movies.getPath()));

        // None: the picker cancelled leaves the folder as it is.
        settings.findViewById(R.id.tv_downpath).performClick();
        pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        FilePickerActivity cancelled = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        cancelled.findViewById(R.id.nnf_button_cancel).performClick();
        // Whatever the cancelled picker set is passed on, and the folder stays Movies.
        shadowOf(settings).receiveResult(pick, shadowOf(cancelled).getResultCode(), shadowOf(cancelled).getResultIntent());
        assertEquals(movies.getPath(), Tool.getDownloadDir(app));
    }

    /** Waits for the picker's list to show (or drop) the row named name. */
    private static View awaitRow(final RecyclerView list, final String name, final boolean shown) {
        // A one-slot array, because the anonymous Callable cannot assign a local variable.
        final View[] row = new View[1];
        TestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Cleared on each check, so a row that has gone is not reported.
                row[0] = null;
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView text = (TextView) list.getChildAt(i).findViewById(android.R.id.text1);
                    if (text != null && name.equals(text.getText().toString())) {
                        // If several children match, the last one wins.
                        row[0] = list.getChildAt(i);
                    }
                }
                // Done when presence matches shown; a wait for absence returns null.
                return (row[0] != null) == shown;
            }
        });
        return row[0];
    }

    @Test
    public void languageListsTheLanguagesAndTheStoredOneAppliesAtTheNextStart() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.choose_language).performClick();
        final ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String[] languages = app.getResources().getStringArray(R.array.languages);
        // One list item for each entry of R.array.languages, in the same order.
        assertEquals(languages.length, items.getAdapter().getCount());
        for (int i = 0; i < languages.length; i++) {
            assertEquals(languages[i], items.getAdapter().getItem(i).toString());
        }

        // Deutsch: stored, MainActivity scheduled, then System.exit (stopped, see exitCalled).
        assertTrue(NavigationTest.exitCalled(new Runnable() {
            @Override
            public void run() {
                // Position 6 is the German entry; the item's view is passed, as a real tap would
                // pass it.
                items.performItemClick(items.getAdapter().getView(6, null, items), 6, 6);
            }
        }));
        assertEquals("de", Tool.getLanguage(app));
        assertEquals("Changed", ShadowToast.getTextOfLatestToast());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The pending alarm's intent restarts MainActivity.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // The next start of the app applies it.
        Locale before = Locale.getDefault();
        // The default locale is restored afterwards in case onCreate changed it, so later tests
        // keep their own.
        try {
            ((MyApplication) app).onCreate();
            // Rerunning onCreate plays the next app start, which reads the stored language.
            assertEquals("de", MyApplication.lang);
            assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aboutShowsNameAndVersion() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.tv_about).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        // The about page's first content child is the TextView holding the name and version.
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Video Downloader\nVersion 1.1.3", text.getText().toString());
    }
}
