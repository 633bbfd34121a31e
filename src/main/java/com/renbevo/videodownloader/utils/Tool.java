/*
 * Holds static helpers built around one private preferences file. That file stores the download
 * settings and folders, a start counter for the comment prompt, and the interstitial count with
 * the time of the last show; callers compare that time using getCurrentDate and getInterval. The
 * other helpers do not touch it: url checks for the web view, page fetching, quality parsing for
 * dailymotion and vimeo data, download ids and size text, and intents for the store, sharing,
 * feedback and the keyboard. The only mutable field is lastFileId; every other value lives in the
 * preferences.
 */
package com.renbevo.videodownloader.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;

import com.renbevo.videodownloader.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stored settings and counters, url rules of the browser and the intents the app sends out.
 */
public class Tool {

    /**
     * The tag is the simple class name, "Tool".
     */
    private static final String TAG = LogUtil.makeLogTag(Tool.class);

    /**
     * Every getter and setter below reads and writes this one file, so renaming a key makes the
     * old value unreachable and the getter falls back to its default.
     */
    private static final String PREFS = "setting";
    private static final String KEY_WIFI = "wifi_only";
    private static final String KEY_CHANGE_NAME = "change_name";
    private static final String KEY_SHOW_NOTIFY = "show_notify";
    private static final String KEY_DOWNLOAD_DIR = "download_dir";
    private static final String KEY_DISPLAY_DIR = "display_dir";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_YOUTUBE_GUIDE = "youtube_guide";
    /**
     * Counts the calls to isShowComment.
     */
    private static final String KEY_STARTS = "starts";
    /**
     * Holds a running total that setAdNumber adds to, never a value that is replaced.
     */
    private static final String KEY_AD_NUMBER = "ad_number";
    /**
     * Holds a time string in DATE_FORMAT, as getCurrentDate produces it.
     */
    private static final String KEY_AD_CURRENT = "ad_current";

    /** The comment prompt shows once, at this start of the app. */
    private static final int COMMENT_AT_START = 3;
    /**
     * getCurrentDate and getInterval share this format. Locale.US keeps the digits ASCII, so a
     * string written under any device locale parses back.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * rateOrReview falls back to this prefix, and the app share text appends the package name to
     * it.
     */
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Holds the last id handed out by getFileId; that method's class lock guards it.
     */
    private static int lastFileId = 0;

    /**
     * MODE_PRIVATE keeps the file readable by this app only.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean getSettingWifi(Context context) {
        return prefs(context).getBoolean(KEY_WIFI, false);
    }

    public static void setSettingWifi(Context context, boolean wifiOnly) {
        // apply writes in the background, so the setters here return before the value reaches
        // disk.
        prefs(context).edit().putBoolean(KEY_WIFI, wifiOnly).apply();
    }

    public static boolean getSettingChangeVideoNameWhenDownload(Context context) {
        return prefs(context).getBoolean(KEY_CHANGE_NAME, false);
    }

    public static void setSettingChangeVideoNameWhenDownload(Context context, boolean changeName) {
        prefs(context).edit().putBoolean(KEY_CHANGE_NAME, changeName).apply();
    }

    public static boolean getSettingShowDownloadNotify(Context context) {
        // Notifications are on by default.
        return prefs(context).getBoolean(KEY_SHOW_NOTIFY, true);
    }

    public static void setSettingShowDownloadNotify(Context context, boolean showNotify) {
        prefs(context).edit().putBoolean(KEY_SHOW_NOTIFY, showNotify).apply();
    }

    /**
     * The chosen download folder, by default "VideoDownloader" on the external storage; the
     * folder is created when missing.
     */
    public static String getDownloadDir(Context context) {
        // The default folder sits directly under the external storage root.
        String defaultDir = new File(Environment.getExternalStorageDirectory(), "VideoDownloader").getPath();
        String dir = prefs(context).getString(KEY_DOWNLOAD_DIR, defaultDir);
        File folder = new File(dir);
        // mkdirs runs only when the folder is missing. If it fails, the failure is only logged and
        // the path is still returned, so the caller can get a folder that does not exist.
        if (!folder.exists() && !folder.mkdirs()) {
            LogUtil.LOGE(TAG, "can't create " + dir);
        }
        return dir;
    }

    public static void setDownloadDir(Context context, String dir) {
        prefs(context).edit().putString(KEY_DOWNLOAD_DIR, dir).apply();
    }

    /**
     * The folder My videos shows; "" for all of them.
     */
    public static String getDisplayDir(Context context) {
        // The default "" means no folder was chosen.
        return prefs(context).getString(KEY_DISPLAY_DIR, "");
    }

    public static void setDisplayDir(Context context, String dir) {
        prefs(context).edit().putString(KEY_DISPLAY_DIR, dir).apply();
    }

    /**
     * The language code chosen in the settings, "" while none was chosen.
     */
    public static String getLanguage(Context context) {
        return prefs(context).getString(KEY_LANGUAGE, "");
    }

    public static void setLanguage(Context context, String language) {
        // Unlike the other setters, this one uses commit, which writes to disk before returning.
        prefs(context).edit().putString(KEY_LANGUAGE, language).commit();
    }

    public static boolean isShowYoutubeGuide(Context context) {
        // The default is true, so the guide shows until setIsShowYoutubeGuide runs; that setter
        // takes no value and can only turn the guide off.
        return prefs(context).getBoolean(KEY_YOUTUBE_GUIDE, true);
    }

    public static void setIsShowYoutubeGuide(Context context) {
        prefs(context).edit().putBoolean(KEY_YOUTUBE_GUIDE, false).apply();
    }

    /**
     * Counts this start of the home page; true once, at the third start.
     */
    public static boolean isShowComment(Context context) {
        // Reads, adds one and stores the count. The first call stores 1, the second 2, and the
        // third stores 3 and returns true. From the fourth call on it returns false unless the
        // preferences are cleared.
        int starts = prefs(context).getInt(KEY_STARTS, 0) + 1;
        prefs(context).edit().putInt(KEY_STARTS, starts).apply();
        return starts == COMMENT_AT_START;
    }

    /**
     * How many interstitials were shown.
     */
    public static int getAdNumber(Context context) {
        return prefs(context).getInt(KEY_AD_NUMBER, 0);
    }

    /**
     * Adds shown to the number of interstitials shown.
     */
    public static void setAdNumber(Context context, int shown) {
        // Adds to the stored total rather than replacing it: with 2 stored, a call with shown 1
        // stores 3.
        prefs(context).edit().putInt(KEY_AD_NUMBER, getAdNumber(context) + shown).apply();
    }

    /**
     * When the last interstitial was shown (getCurrentDate's form), null before the first.
     */
    public static String getCurrent(Context context) {
        // The null default lets callers tell "never shown" apart from any stored time.
        return prefs(context).getString(KEY_AD_CURRENT, null);
    }

    public static void setCurrent(Context context, String date) {
        prefs(context).edit().putString(KEY_AD_CURRENT, date).apply();
    }

    public static String getCurrentDate() {
        // A fresh formatter per call means no formatter instance is shared between threads.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    /**
     * Milliseconds from earlier to later, both in getCurrentDate's form; 0 when one can't be read.
     */
    public static long getInterval(String later, String earlier) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        try {
            // Times 10:02:00 and 10:00:00 on the same day give 120000. The result is negative when
            // later is actually earlier, and its precision is whole seconds because the format has
            // no milliseconds.
            return format.parse(later).getTime() - format.parse(earlier).getTime();
        } catch (ParseException e) {
            LogUtil.LOGE(TAG, "getInterval", e);
            // An unreadable time counts as no time passed.
            return 0;
        }
    }

    /**
     * An id no other download of this run has.
     */
    public static synchronized int getFileId() {
        // Keeps the low 31 bits of the current milliseconds, so the id is never negative.
        int id = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
        // Two calls in the same millisecond, or a clock that goes back, would repeat an id.
        // Bumping the id keeps ids strictly increasing within the run: with lastFileId 500 and a
        // clock value of 500, the call returns 501.
        if (id <= lastFileId) {
            id = lastFileId + 1;
        }
        lastFileId = id;
        return id;
    }

    /**
     * 1536 gives "1.50 KB", with the decimal separator of the default locale. The byte limits are
     * int products, and 1024*1024*1024 still fits in an int.
     */
    public static String getFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.2f KB", size / 1024f);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.2f MB", size / 1024f / 1024f);
        }
        return String.format(Locale.getDefault(), "%.2f GB", size / 1024f / 1024f / 1024f);
    }

    /**
     * True for a web address such as "example.com" or "http://example.com/a"; false for words.
     */
    public static boolean isValidUrl(String url) {
        // matches needs the whole string to be an address, so "go to example.com" is false.
        return Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * True when the page before the current one is a real page, not the blank page an error
     * leaves behind.
     */
    public static boolean isPrevUrlAvailable(WebBackForwardList list) {
        // An index below 1 means the current page is the first entry, or the list is empty and the
        // index is -1.
        int index = list.getCurrentIndex();
        if (index < 1) {
            return false;
        }
        WebHistoryItem previous = list.getItemAtIndex(index - 1);
        // An "about:blank" entry counts as no previous page.
        return previous != null && previous.getUrl() != null && !previous.getUrl().equals("about:blank");
    }

    /**
     * True for a vuclip media file, which is played as well as downloaded.
     */
    public static boolean isOpenInPlayer(String url) {
        // Both tests are plain substring checks anywhere in the url, query included.
        return url.contains("vuclip.com") && (url.contains(".mp4") || url.contains(".3gp"));
    }

    /**
     * The page at url as text, "" when it can't be read.
     */
    public static String getContentFromUrl(String url) {
        StringBuilder content = new StringBuilder();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 10 seconds, so a stalled server ends in the catch below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The body is read as UTF-8 whatever charset the server declares.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets a '\n', so the result ends with a newline even when the page
                    // did not.
                    content.append(line).append('\n');
                }
            } finally {
                // The finally block closes the reader and the connection even when reading fails.
                // The catch below then returns "", dropping any partial text.
                reader.close();
                connection.disconnect();
            }
        } catch (Exception e) {
            LogUtil.LOGE(TAG, "getContentFromUrl " + url, e);
            // Any failure, such as a bad url, an error status or a timeout, gives "".
            return "";
        }
        return content.toString();
    }

    /**
     * From a dailymotion "qualities" object ({"240":[{"type":"video/mp4","url":...}], ...}) the
     * mp4 url of the highest quality, "" when there is none.
     */
    public static String getDailymotionAddress(String qualities) {
        String address = "";
        int best = -1;
        try {
            JSONObject json = new JSONObject(qualities);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Non-numeric keys such as "auto" are skipped, and so are keys no higher than the
                // best found so far, which makes key order irrelevant. For keys "240", "1080" and
                // "720", 240 is taken first, 1080 replaces it, and 720 is skipped.
                if (!key.matches("\\d+") || Integer.parseInt(key) <= best) {
                    continue;
                }
                JSONArray sources = json.optJSONArray(key);
                // Within one quality, the first mp4 source with a non-empty url wins and ends the
                // loop. A quality with no such source leaves best unchanged.
                for (int i = 0; sources != null && i < sources.length(); i++) {
                    JSONObject source = sources.getJSONObject(i);
                    if ("video/mp4".equals(source.optString("type")) && !source.optString("url").isEmpty()) {
                        address = source.getString("url");
                        best = Integer.parseInt(key);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            // Whatever address was found before the error is still returned.
            LogUtil.LOGE(TAG, "getDailymotionAddress", e);
        }
        return address;
    }

    /**
     * From vimeo's "progressive" list of files ({"mime":"video/mp4","url":...,"height":720}, ...)
     * the mp4 url of the greatest height, "" when there is none.
     */
    public static String getVimeoAddress(String progressive) {
        String address = "";
        int best = -1;
        // Matches each brace pair with no braces inside, so every file object is parsed alone
        // without parsing the list around it.
        Matcher matcher = Pattern.compile("\\{[^{}]*\\}").matcher(progressive);
        while (matcher.find()) {
            try {
                JSONObject file = new JSONObject(matcher.group());
                String url = file.optString("url");
                // A file counts as mp4 either by its mime type or by ".mp4" in its url.
                boolean mp4 = "video/mp4".equals(file.optString("mime")) || url.contains(".mp4");
                // The height must be strictly greater, so on a tie the first file found stays. A
                // missing height reads as 0, which still beats the starting -1.
                if (mp4 && !url.isEmpty() && file.optInt("height") > best) {
                    address = url;
                    best = file.optInt("height");
                }
            } catch (JSONException e) {
                // A bad fragment is only logged, and the scan moves on to the next one.
                LogUtil.LOGE(TAG, "getVimeoAddress", e);
            }
        }
        return address;
    }

    public static boolean checkApkExist(Context context, String packageName) {
        try {
            // Whether the package is installed is read from whether this call throws
            // NameNotFoundException.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openApp(Context context, String packageName) {
        // This is null when the package is absent or has no launcher activity, and then nothing is
        // started.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Opens the store page of packageName in the store app, or in the browser without one.
     */
    public static void rateOrReview(Context context, String packageName) {
        try {
            // The market: scheme goes to a store app. Without one, ActivityNotFoundException
            // switches to the web page, and that second start is not guarded.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + packageName)));
        }
    }

    /**
     * Shares the app: its share text with its store link.
     */
    public static void share(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The share text runs straight into the link with no separator, so any spacing has to come
        // from the end of share_app_text.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text) + STORE_URL + context.getPackageName());
        intent.setType("text/plain");
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.chose_share_client)));
    }

    /**
     * Hands the video file at path to the app that answers action.
     */
    public static void share(Context context, String path, String action) {
        Intent intent = new Intent(action);
        // The file is passed as a file: uri built directly from the path.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        intent.setType("video/*");
        try {
            // Only a missing receiving app is caught, and it is just logged.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.LOGE(TAG, "share " + action, e);
        }
    }

    /**
     * Opens an e-mail draft to the feedback address.
     */
    public static void feedback(Context context) {
        // ACTION_SENDTO with a mailto: uri lets only mail apps answer.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.LOGE(TAG, "feedback", e);
        }
    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles the keyboard: a hidden keyboard is shown forced, while a shown one is
        // hidden only if it was shown implicitly.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token, so nothing is hidden.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * The view's rectangle on the screen, null without a view.
     */
    public static Rect locateView(View view) {
        if (view == null) {
            return null;
        }
        int[] location = new int[2];
        // getLocationOnScreen fills the top-left corner, and the view's width and height give the
        // other corner.
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * The bitmap with rounded corners of radius roundPx and text centred on it in white.
     */
    public static Bitmap getRoundedCornerTextBitmap(Bitmap bitmap, int roundPx, String text, int textSize) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The opaque rounded shape is drawn first. SRC_IN then keeps the bitmap only where that
        // shape is, which leaves the corners transparent.
        canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so this shifts the baseline to centre the glyphs: with ascent -30,
        // descent 8 and centerY 50, y = 50 - (-22)/2 = 61.
        float y = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, rect.centerX(), y, textPaint);
        return output;
    }
}
