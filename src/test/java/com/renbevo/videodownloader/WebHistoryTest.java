/*
 * Drives the app's browser and History screen under Robolectric and checks what the web history
 * database holds. The first test hands page-finished callbacks straight to the WebView's client
 * and waits, through TestSupport.await, for the saves to reach WebHistoryDB. The second seeds that
 * database with history(), opens WebHistoryActivity from the home page through openHistory(), then
 * works its expandable list and each entry's options popup reached through options(). Both tests
 * read and write the one database returned by MyApplication.getWebHistoryDBWritableDatabase().
 */
package com.renbevo.videodownloader;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.renbevo.videodownloader.database.WebHistoryDB;
import com.renbevo.videodownloader.model.WebHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static com.renbevo.videodownloader.TestSupport.await;
import static com.renbevo.videodownloader.TestSupport.launchMain;
import static com.renbevo.videodownloader.TestSupport.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finished pages are recorded; the History screen groups, opens, deletes, shares, clears. */
@RunWith(RobolectricTestRunner.class)
public class WebHistoryTest {

    @Test
    public void finishedPageIsSavedOnceButNotYoutubeOrBlank() {
        MainActivity main = launchMain();
        WebView view = web(main);
        WebViewClient client = shadowOf(view).getWebViewClient();
        main.ev_address.setText("example.com");
        main.ev_address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        client.onPageFinished(view, "http://example.com/");
        // The repeated URL checks that a page already recorded is not stored again; with the three
        // URLs below that must be skipped, only two rows may result.
        client.onPageFinished(view, "http://example.com/");
        client.onPageFinished(view, "about:blank");
        client.onPageFinished(view, "https://m.youtube.com/watch?v=1");
        client.onPageFinished(view, "http://vda.videosite.example/avd/youtube/note.html?lan=" + MyApplication.lang);
        // The favicon is set just before example.org finishes, so only that entry carries a real
        // icon; example.com finished while there was none and must get the placeholder.
        shadowOf(view).setFavicon(Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888));
        client.onPageFinished(view, "http://example.org/");
        final WebHistoryDB db = MyApplication.getWebHistoryDBWritableDatabase();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return db.getWebHistory().size() >= 2; // saves run one after another
            }
        });

        List<WebHistory> saved = db.getWebHistory();
        // Exactly two, because the await only waited for at least two, so a late extra save would
        // show here.
        assertEquals(2, saved.size());
        assertEquals("http://example.com/", saved.get(0).getUrl());
        assertEquals("http://example.com", saved.get(0).getTitle()); // the host titles a page by its URL
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date()), saved.get(0).getTime());
        Bitmap placeholder = BitmapFactory.decodeResource(main.getResources(), R.mipmap.pic_web1);
        // Widths are compared because icon() decodes the stored bytes into a new Bitmap, never the
        // same object as the decoded placeholder.
        assertEquals(placeholder.getWidth(), icon(saved.get(0)).getWidth());
        assertEquals("http://example.org/", saved.get(1).getUrl());
        assertEquals(7, icon(saved.get(1)).getWidth());
    }

    @Test
    public void historyScreenGroupsByDayOpensDeletesSharesAndClears() {
        // Rows go in out of order: days must list newest first, and within 2024/01/02 the row with
        // second "2000" must come before "1000".
        history("2024/01/02", "1000", "http://a.example/");
        history("2024/01/03", "3000", "http://c.example/");
        history("2024/01/02", "2000", "http://b.example/");
        history("2023/12/31", "500", "http://z.example/");
        WebHistoryActivity screen = openHistory();
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.lvExp);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        assertEquals(3, groups.getGroupCount());
        assertEquals(Arrays.asList("2024/01/03", "2024/01/02", "2023/12/31"),
                Arrays.asList(groups.getGroup(0), groups.getGroup(1), groups.getGroup(2)));
        // Child 0 of group 1 is b.example since its second value 2000 outranks a.example's 1000.
        assertEquals("http://b.example/", ((WebHistory) groups.getChild(1, 0)).getUrl());
        assertEquals("http://a.example/", ((WebHistory) groups.getChild(1, 1)).getUrl());
        // The clicks below depend on this group being open, so that its first entry is the list's
        // child view at index 1.
        assertTrue(list.isGroupExpanded(0));

        // tap the entry: MainActivity shows it
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        // The started intent is replayed into a fresh MainActivity, as a launch would, to check
        // which page it loads and shows.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals("http://c.example/", shadowOf(web(main)).getLastLoadedUrl());
        assertEquals("http://c.example/", main.ev_address.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_web).getVisibility());

        // its options: share, then delete
        options(list).performItemClick(null, 1, 1);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The URL appears twice because history() stores it as both title and URL, followed by the
        // app's share text and its store link.
        assertEquals("http://c.example/\nhttp://c.example/\n" + screen.getString(R.string.share_to_friends_text)
                + "https://play.google.com/store/apps/details?id=" + screen.getPackageName(),
                send.getStringExtra(Intent.EXTRA_TEXT));
        // Item 0 of the same popup deletes; the entry leaves the database and group 0, whose only
        // child it was.
        options(list).performItemClick(null, 0, 0);
        assertFalse(MyApplication.getWebHistoryDBWritableDatabase().isExist("http://c.example/"));
        assertEquals(0, groups.getChildrenCount(0));

        // clear all after the confirmation, then the empty list only toasts
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the main-looper work posted after the positive button, so the database and
        // adapter are read only after the clear.
        TestSupport.idle();
        assertEquals(0, MyApplication.getWebHistoryDBWritableDatabase().getWebHistory().size());
        assertEquals(0, groups.getGroupCount());
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        assertEquals(screen.getString(R.string.no_web_history), ShadowToast.getTextOfLatestToast());
    }

    /** From the home page's History button, once its list is loaded and laid out. */
    private static WebHistoryActivity openHistory() {
        MainActivity main = launchMain();
        main.findViewById(R.id.history).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        WebHistoryActivity screen = Robolectric.buildActivity(WebHistoryActivity.class, intent).setup().get();
        final ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.lvExp);
        // The list's adapter is set only once the history is loaded, so the test polls for it
        // while await keeps the main looper and started services running.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getExpandableListAdapter() != null;
            }
        });
        // Advancing the clock by 100 ms runs main-looper tasks posted with that delay or less,
        // which the callers need before they reach child views by index.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen;
    }

    /** The options popup of the first entry. */
    private static ListView options(ExpandableListView list) {
        // Index 0 is the header of the first, expanded group, so index 1 is its first entry row.
        list.getChildAt(1).findViewById(R.id.expand_more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ListView) popup.getContentView();
    }

    private static Bitmap icon(WebHistory entry) {
        // Used only on rows the app saved itself; history() stores an empty array, which would
        // decode to no bitmap.
        return BitmapFactory.decodeByteArray(entry.getIcon(), 0, entry.getIcon().length);
    }

    /**
     * Seeds one row straight into the database, bypassing the browser, with the URL doubling as
     * title; day and second drive the grouping and order.
     */
    static void history(String day, String second, String url) {
        WebHistory entry = new WebHistory();
        entry.setTitle(url);
        entry.setUrl(url);
        entry.setIcon(new byte[0]);
        entry.setTime(day);
        entry.setSecond(second);
        MyApplication.getWebHistoryDBWritableDatabase().insertWebHistory(entry);
    }
}
