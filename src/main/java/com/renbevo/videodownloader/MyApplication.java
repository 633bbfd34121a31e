/*
 * Runs once per process and sets up state that the rest of the app reads through static members:
 * three database helpers, an analytics tracker, the current language code and a shared list of
 * downloads in progress. onCreate builds the helpers before seeding because seeding writes
 * bookmarks through the static getter. It applies the saved language before any screen loads its
 * strings. The default bookmarks are written only on the first start, guarded by a flag in shared
 * preferences.
 */
package com.renbevo.videodownloader;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.renbevo.videodownloader.database.BookmarkDB;
import com.renbevo.videodownloader.database.DownloadPathDB;
import com.renbevo.videodownloader.database.WebHistoryDB;
import com.renbevo.videodownloader.download.entities.FileInfo;
import com.renbevo.videodownloader.model.Bookmark;
import com.renbevo.videodownloader.utils.Tool;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds the app-wide state: the language in use, the running downloads, the databases and the
 * analytics tracker.
 */
public class MyApplication extends Application {

    /**
     * Flag in the "app" preferences, set to true once the default bookmarks are stored.
     */
    private static final String KEY_BOOKMARKS_SEEDED = "bookmarks_seeded";

    /**
     * Language code in use; it starts as the system default and applyLanguage replaces it with the
     * saved choice.
     */
    public static String lang = Locale.getDefault().getLanguage();
    /**
     * Process-wide list of the downloads the screens treat as current; being static, it lives as
     * long as the process.
     */
    public static ArrayList<FileInfo> mCurrentDownloadFileInfos = new ArrayList<FileInfo>();

    /**
     * Set in onCreate; the getters below return null until then.
     */
    private static BookmarkDB bookmarkDB;
    private static WebHistoryDB webHistoryDB;
    private static DownloadPathDB downloadPathDB;
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        bookmarkDB = new BookmarkDB(this);
        webHistoryDB = new WebHistoryDB(this);
        downloadPathDB = new DownloadPathDB(this);
        tracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_TRACKING_ID");
        applyLanguage();
        seedBookmarks();
    }

    /**
     * The language chosen in the settings takes effect here, at the start after the choice.
     */
    private void applyLanguage() {
        String language = Tool.getLanguage(this);
        // Empty means no language was chosen, so the system language stays and the configuration
        // is left untouched.
        if (language.isEmpty()) {
            lang = Locale.getDefault().getLanguage();
            return;
        }
        lang = language;
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        // Both the default locale and the resources' configuration change, so getString and
        // locale-aware formatting follow the chosen language.
        configuration.locale = new Locale(language);
        Locale.setDefault(configuration.locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * On the first start, stores the default suggested bookmarks for every country.
     */
    private void seedBookmarks() {
        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
        if (prefs.getBoolean(KEY_BOOKMARKS_SEEDED, false)) {
            return;
        }
        String[] titles = getResources().getStringArray(R.array.default_bookmark_titles);
        String[] urls = getResources().getStringArray(R.array.default_bookmark_urls);
        // Titles and URLs are paired by index, so the titles array needs at least as many entries
        // as the URLs array.
        for (int i = 0; i < urls.length; i++) {
            Bookmark bookmark = new Bookmark(titles[i], urls[i], "", System.currentTimeMillis());
            bookmark.setCountry("all");
            getBookmarkDBWritableDatabase().initInsertBookmark(bookmark);
        }
        // The flag is written after the loop, so an exception while inserting leaves it unset and
        // seeding runs again on the next start.
        prefs.edit().putBoolean(KEY_BOOKMARKS_SEEDED, true).apply();
    }

    public static BookmarkDB getBookmarkDBWritableDatabase() {
        return bookmarkDB;
    }

    public static WebHistoryDB getWebHistoryDBWritableDatabase() {
        return webHistoryDB;
    }

    public static DownloadPathDB getDownloadPathDBWritableDatabase() {
        return downloadPathDB;
    }

    public static Tracker tracker() {
        return tracker;
    }
}
