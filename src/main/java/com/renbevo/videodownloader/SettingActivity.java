/*
 * Lets the user view and change download and app settings. Each checkbox and label is filled from
 * the values stored through Tool, and clicks write the new state back. Toggling Wi-Fi also
 * broadcasts SETTING_WIFT_CHANGED. The download path is picked with the file picker in directory
 * mode: its reply comes back to onActivityResult under FILE_CODE, and onSelected stores the path
 * and updates the label. Choosing a language maps the list index to a short code, stores it,
 * schedules MainActivity to start again and ends the process.
 */
package com.renbevo.videodownloader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;
import com.renbevo.videodownloader.base.BaseActivity;
import com.renbevo.videodownloader.utils.LogUtil;
import com.renbevo.videodownloader.utils.Tool;

import java.util.ArrayList;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LogUtil.makeLogTag(SettingActivity.class);

    private CheckBox cb_wifi, cb_changeName, cb_show_notify;
    private TextView tv_downpath, tv_language;
    /**
     * Action of the broadcast sent each time the Wi-Fi setting is toggled, so other components can
     * react to the new value.
     */
    public static final String SETTING_WIFT_CHANGED = "SETTING_WIFT_CHANGED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(toolbar, getString(R.string.nav_settings));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        cb_wifi = (CheckBox) findViewById(R.id.cb_wifi);
        cb_changeName = (CheckBox) findViewById(R.id.cb_changename);
        tv_downpath = (TextView) findViewById(R.id.tv_downpath);
        tv_language = (TextView) findViewById(R.id.tv_language);
        cb_show_notify = (CheckBox) findViewById(R.id.cb_show_notify);

        cb_wifi.setOnClickListener(this);
        // Each control starts from the stored value, so the screen opens showing the current
        // settings.
        cb_wifi.setChecked(Tool.getSettingWifi(this));
        tv_downpath.setOnClickListener(this);
        videoSavePath = Tool.getDownloadDir(this);
        tv_downpath.setText(getString(R.string.current, videoSavePath));
        cb_changeName.setOnClickListener(this);
        cb_changeName.setChecked(Tool.getSettingChangeVideoNameWhenDownload(this));
        tv_language.setOnClickListener(this);
        // This label shows the configuration locale as text, whereas setLocale later writes only
        // the chosen short code.
        tv_language.setText(getString(R.string.current, getResources().getConfiguration().locale));
        cb_show_notify.setOnClickListener(this);
        cb_show_notify.setChecked(Tool.getSettingShowDownloadNotify(this));

        findViewById(R.id.tv_about).setOnClickListener(this);
        findViewById(R.id.choose_language).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cb_wifi:
                MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("SettingActivity").setAction("change wifi").build());
                // A CheckBox has already toggled when its click listener runs, so isChecked is the
                // new value to store.
                Tool.setSettingWifi(this, cb_wifi.isChecked());
                Intent intent = new Intent(SETTING_WIFT_CHANGED);
                sendBroadcast(intent);
                break;
            case R.id.cb_changename:
                MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("SettingActivity").setAction("change videoName when download").build());
                Tool.setSettingChangeVideoNameWhenDownload(this, cb_changeName.isChecked());
                break;
            case R.id.cb_show_notify:
                MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("SettingActivity").setAction("change show notify").build());
                Tool.setSettingShowDownloadNotify(this, cb_show_notify.isChecked());
                break;
            case R.id.tv_downpath:
                // The event records the path in effect before the picker opens, not the one the
                // user will choose.
                MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("SettingActivity").setAction("change download path:" + videoSavePath).build());
                Intent i = new Intent(this, FilePickerActivity.class);
                i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
                // The picker allows a single directory, lets the user create folders and starts
                // from the current path. Its reply returns to onActivityResult with FILE_CODE.
                i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
                i.putExtra(FilePickerActivity.EXTRA_START_PATH, videoSavePath);
                startActivityForResult(i, FILE_CODE);
                break;
            case R.id.choose_language:
                changeLanguage();
                break;
            case R.id.tv_about:
                startActivity(new Intent(SettingActivity.this, AboutActivity.class));
                break;
        }
    }

    private void changeLanguage() {
        final String[] stringArray = getResources().getStringArray(R.array.languages);
        // The codes must follow the order of the languages array: entry i of that array maps to
        // langShort[i].
        final String[] langShort = {"en", "es", "pt", "ru", "tr", "zh", "de", "pl", "fr"};
        new AlertDialog.Builder(this)
                .setTitle(R.string.language_choice)
                .setItems(stringArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Indexes 0 to 8 pick the matching code, so 3 gives ru. Any later entry in
                        // the array falls back to en, both for the event and for the locale.
                        MyApplication.tracker().send(new HitBuilders.EventBuilder().setCategory("SettingActivity").setAction("change language:" + (which <= 8 ? langShort[which] : "en")).build());
                        if (which <= 8)
                            setLocale(langShort[which]);
                        else
                            setLocale("en");
                    }
                }).show();
    }

    private void setLocale(String lang) {
        tv_language.setText(lang);
        Tool.setLanguage(this, lang);
        Toast.makeText(this, getResources().getString(R.string.change_success), Toast.LENGTH_LONG).show();
        Intent mStartActivity = new Intent(this, MainActivity.class);
        int mPendingIntentId = 123456;
        // Restart sequence: the alarm fires this PendingIntent for MainActivity 100 ms from now,
        // and the process is then ended, so the app comes back up in a new process after the
        // language has been stored.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        // Nothing after this call runs, so the language must already be stored and the alarm set
        // before it.
        System.exit(0);
    }

    /**
     * Request code that onActivityResult matches to recognise the folder picker's reply.
     */
    private final int FILE_CODE = 1;
    /**
     * Set to empty at construction and then loaded from Tool in onCreate, before any click can
     * read it.
     */
    private String videoSavePath = "";

    private void onSelected(Uri uri) {
        // The picker returns a URI, and Utils.getFileForUri turns it into a File whose path is
        // what gets stored.
        videoSavePath = Utils.getFileForUri(uri).getPath();
        LogUtil.LOGI(TAG, "Select Path:" + videoSavePath);

        Tool.setDownloadDir(this, videoSavePath);
        // Besides becoming the current download directory, every chosen path is also added to the
        // download path database.
        MyApplication.getDownloadPathDBWritableDatabase().addDownloadPath(videoSavePath);
        tv_downpath.setText(getString(R.string.current, videoSavePath));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // After going back, execution still falls through to the superclass, and its result is
            // returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results for other request codes are ignored.
        if (requestCode == FILE_CODE && resultCode == Activity.RESULT_OK) {
            // The picker was started with multiple selection off, so the usual path is the single
            // URI in getData. If the result reports multiple selection, each item passes through
            // onSelected in turn, and the last one becomes the saved path.
            if (data.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false)) {
                // For JellyBean and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ClipData clip = data.getClipData();

                    if (clip != null) {
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            Uri uri = clip.getItemAt(i).getUri();
                            onSelected(uri);
                        }
                    }
                    // For older versions
                } else {
                    // Before Jelly Bean there is no ClipData, so the picker's paths arrive as a
                    // string list, and each is parsed into a URI.
                    ArrayList<String> paths = data.getStringArrayListExtra(FilePickerActivity.EXTRA_PATHS);

                    if (paths != null) {
                        for (String path : paths) {
                            Uri uri = Uri.parse(path);
                            onSelected(uri);
                        }
                    }
                }

            } else {
                Uri uri = data.getData();
                onSelected(uri);
            }
        }
    }
}
