/*
 * Robolectric tests of the ad flow in MainActivity, read mostly through Tool's stored ad count and
 * last show time. They check that launching creates the trackers and that the banner shows only on
 * the guide page. Interstitials from the gift button and the page bridge leave the count alone,
 * the back-press exit sequence counts one ad, and the cap is tested with backdated show times.
 * Saving a bookmark or a download counts an ad, and FacebookAdActivity's views start empty. Every
 * test launches a fresh activity through TestSupport and shares the application's preference file
 * with Tool.
 */
package com.renbevo.videodownloader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbevo.videodownloader.extras.JavaScriptinterface;
import com.renbevo.videodownloader.utils.Tool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Banners, trackers, interstitials within Tool's cap, FacebookAdActivity. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * This is the application context, whose preferences are the ones Tool reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsBannersAndStartsTrackers() {
        // Clearing the static tracker first proves that the launch is what creates it.
        MainActivity.kTracker = null;
        MainActivity activity = TestSupport.launchMain();
        assertNotNull(MainActivity.kTracker);
        assertNotNull(MyApplication.tracker());
        assertTrue(activity.findViewById(R.id.adView).isShown());

        WebView web = TestSupport.web(activity);
        shadowOf(web).getWebViewClient().onPageStarted(web,
                "http://vda.videosite.example/avd/youtube/note.html?lan=" + MyApplication.lang, null);
        // The guide note page keeps the banner visible.
        assertEquals(View.VISIBLE, activity.mAdViews.getVisibility());
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1/page.html", null);
        // Any other page hides it; INVISIBLE still keeps its space in the layout.
        assertEquals(View.INVISIBLE, activity.mAdViews.getVisibility());
    }

    @Test
    public void giftAndPageBridgeShowInterstitialsOutsideTheCap() throws Exception {
        MainActivity activity = TestSupport.launchMain();
        assertTrue(activity.findViewById(R.id.gift).performClick());

        // Gets the object that page scripts reach as "android".
        JavaScriptinterface bridge = (JavaScriptinterface) shadowOf(TestSupport.web(activity))
                .getJavascriptInterface("android");
        bridge.showAd();
        // The message reaches the handler in real time, so the loop sleeps up to 5 seconds for it;
        // idle then runs it.
        long end = System.currentTimeMillis() + 5000;
        while (!activity.mHandler.hasMessages(MainActivity.MSG_AD_ONE) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(activity.mHandler.hasMessages(MainActivity.MSG_AD_ONE));
        TestSupport.idle();
        assertFalse(activity.mHandler.hasMessages(MainActivity.MSG_AD_ONE));
        // Neither the gift button nor the bridge adds to the stored count.
        assertEquals(0, Tool.getAdNumber(app));
    }

    @Test
    public void exitSequenceShowsAnAdThenExits() {
        MainActivity activity = TestSupport.launchMain();
        // The first back press shows the "press again" toast, counts one ad and stores the current
        // time.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Tool.getAdNumber(app));
        // The stored time must be under 2 seconds old; getInterval's precision is whole seconds.
        assertTrue(Tool.getInterval(Tool.getCurrentDate(), Tool.getCurrent(app)) < 2000);
        assertFalse(activity.isFinishing());
        // A second press inside the window finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void capNeedsTwoMinutesAndRefusesTheThirdShow() {
        MainActivity activity = TestSupport.launchMain();
        backAfterTwoSeconds(activity);
        assertEquals(1, Tool.getAdNumber(app));

        // The last show was just now, so no ad is counted.
        backAfterTwoSeconds(activity); // last show just now
        assertEquals(1, Tool.getAdNumber(app));

        // With the last show backdated exactly two minutes, an ad counts, so two minutes is
        // enough.
        Tool.setCurrent(app, minutesAgo(2));
        backAfterTwoSeconds(activity);
        assertEquals(2, Tool.getAdNumber(app));

        Tool.setCurrent(app, minutesAgo(3));
        backAfterTwoSeconds(activity);
        assertEquals(3, Tool.getAdNumber(app));

        // After three counted shows, even a ten-minute gap adds nothing, and the stored time stays
        // unchanged.
        String third = minutesAgo(10);
        Tool.setCurrent(app, third);
        backAfterTwoSeconds(activity);
        assertEquals(3, Tool.getAdNumber(app));
        assertEquals(third, Tool.getCurrent(app));
    }

    @Test
    public void savingABookmarkShowsAnAd() {
        MainActivity activity = TestSupport.launchMain();
        String url = "http://127.0.0.1/page.html";
        TestSupport.web(activity).loadUrl(url);
        activity.findViewById(R.id.add_bookmark).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("Page");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(MyApplication.getBookmarkDBWritableDatabase().isExist(url));
        assertEquals(1, Tool.getAdNumber(app));
        assertNotNull(Tool.getCurrent(app));
    }

    @Test
    public void savingADownloadShowsAnAd() {
        MainActivity activity = TestSupport.launchMain();
        // Feeds a captured video source as the page script would, which puts an item in the
        // downloading list.
        activity.onVideoSrcItercept("http://127.0.0.1:9/clip.mp4", "clip");
        TestSupport.idle();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.downloading_list);
        View save = list.getChildAt(0).findViewById(R.id.task_download);
        // No show time exists before the save click.
        assertNull(Tool.getCurrent(app));
        assertTrue(save.performClick());
        assertEquals(1, Tool.getAdNumber(app));
        assertNotNull(Tool.getCurrent(app));
        // After the save, the captured item's isShow flag is false.
        assertFalse(MyApplication.mCurrentDownloadFileInfos.get(0).getIsShow());
    }

    @Test
    public void facebookAdActivityFillsItsViewsFromTheNativeAd() {
        Intent intent = new Intent(app, FacebookAdActivity.class);
        // Resolving the intent shows the activity is declared.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        FacebookAdActivity activity = Robolectric.buildActivity(FacebookAdActivity.class, intent).setup().get();
        LinearLayout main = (LinearLayout) activity.findViewById(R.id.MainContainer);
        assertEquals(6, main.getChildCount());
        // With no ad loaded, the title and the fifth child of the container are empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.nativeAdTitle)).getText().toString());
        assertEquals("", ((TextView) main.getChildAt(4)).getText().toString());
    }

    /** Back on the home page once the exit sequence's two seconds have passed. */
    private static void backAfterTwoSeconds(MainActivity activity) {
        // Idling the main looper for 3 seconds lets the exit window lapse, so the next back press
        // starts a new sequence instead of exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    private static String minutesAgo(int minutes) {
        // Uses the same form as Tool's DATE_FORMAT so that getInterval can parse the value; 60000L
        // keeps the product a long.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    /**
     * Searches depth first and returns the first view of the type, or null when there is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
