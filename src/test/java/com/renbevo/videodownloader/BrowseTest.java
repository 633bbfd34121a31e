/*
 * Drives MainActivity's address bar, ev_address, and the WebView from TestSupport.web, checking
 * loads through the shadow's last loaded URL and its reload and go-back counts. The WebView in
 * tests loads nothing, so page finish and error callbacks are called on its client by hand, and
 * history entries are pushed to stand for navigation. The suggestion tests add history rows and
 * rely on the bookmarks present after launch. They wait with await until the address bar holds a
 * new adapter of the expected size.
 */
package com.renbevo.videodownloader;

import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static com.renbevo.videodownloader.TestSupport.await;
import static com.renbevo.videodownloader.TestSupport.launchMain;
import static com.renbevo.videodownloader.TestSupport.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home page, browsing and suggestions, from the address bar of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * A YouTube address loads this note page, with MyApplication.lang appended.
     */
    private static final String NOTE = "http://vda.videosite.example/avd/youtube/note.html?lan=";

    @Test
    public void homePageLoadsHelpAndGuideStaysGoneOnceConfirmed() {
        MainActivity main = launchMain();
        assertEquals("http://vda.videosite.example/help/index.html?lan=" + MyApplication.lang,
                shadowOf((WebView) main.findViewById(R.id.wvHelp)).getLastLoadedUrl());
        assertTrue(main.findViewById(R.id.no_youtube_guide).isShown());
        main.findViewById(R.id.ok_i_got).performClick();
        assertFalse(main.findViewById(R.id.no_youtube_guide).isShown());
        assertFalse(main.findViewById(R.id.ok_i_got).isShown());

        // On a second launch the guide stays hidden, so the confirmation outlived the first
        // activity, and the ads view shows instead.
        MainActivity again = launchMain();
        assertFalse(again.findViewById(R.id.no_youtube_guide).isShown());
        assertTrue(again.findViewById(R.id.ads).isShown());
    }

    @Test
    public void addressBarLoadsUrlSearchOrYoutubeNote() {
        MainActivity main = launchMain();
        ShadowWebView web = shadowOf(web(main));
        enter(main, "example.com");
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_web).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_bookmark).getVisibility());
        assertEquals("http://example.com", web.getLastLoadedUrl());
        assertEquals("http://example.com", main.ev_address.getText().toString());

        main.ev_address.setText("funny cats");
        main.ev_address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Text that is not an address becomes a Google search, with the space encoded as %20.
        assertEquals("http://www.google.com/search?q=funny%20cats", web.getLastLoadedUrl());

        // Blank input loads nothing, so the last URL is still the search.
        enter(main, "   ");
        assertEquals("http://www.google.com/search?q=funny%20cats", web.getLastLoadedUrl());

        // A YouTube address loads the note page, and the bar is emptied.
        enter(main, "m.youtube.com/watch?v=abc");
        assertEquals(NOTE + MyApplication.lang, web.getLastLoadedUrl());
        assertEquals("", main.ev_address.getText().toString());
    }

    @Test
    public void refreshErrorReloadBackHomeAndExit() {
        MainActivity main = launchMain();
        WebView view = web(main);
        ShadowWebView web = shadowOf(view);
        enter(main, "example.com");
        // The shadow keeps no history by itself, so the entry is pushed before the page is
        // finished and refreshed; the refresh must reload exactly once.
        web.pushEntryToHistory("http://example.com/");
        web.getWebViewClient().onPageFinished(view, "http://example.com/");
        main.findViewById(R.id.refresh).performClick();
        assertEquals(1, web.getReloadInvocations());

        enter(main, "example.org");
        web.pushEntryToHistory("http://example.org/");
        // With two entries, back goes back in the WebView, and getUrl returns the earlier entry.
        main.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals("http://example.com/", view.getUrl());

        enter(main, "example.net");
        failLoad(view, "http://example.net/");
        // A failed load shows the error view and loads about:blank in its place; reload hides the
        // error, loads the failed URL again and puts it back in the bar.
        assertEquals(View.VISIBLE, main.findViewById(R.id.error).getVisibility());
        assertEquals("about:blank", web.getLastLoadedUrl());
        main.findViewById(R.id.reload).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.error).getVisibility());
        assertEquals("http://example.net/", web.getLastLoadedUrl());
        assertEquals("http://example.net/", main.ev_address.getText().toString());

        // after the error the blank page is the previous one: back leads home
        web.pushEntryToHistory("about:blank");
        web.pushEntryToHistory("http://example.net/");
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_bookmark).getVisibility());
        assertEquals("", main.ev_address.getText().toString());

        // At home the first back only shows a toast; the second one finishes the activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void typingSuggestsHistoryThenBookmarksAndChoosingLoads() {
        MainActivity main = launchMain();
        WebView view = web(main);
        enter(main, "vimeo.com/42");
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://vimeo.com/42");
        // The history row is written after onPageFinished, off the test's call, so the test polls
        // the database until it appears.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return MyApplication.getWebHistoryDBWritableDatabase().isExist("http://vimeo.com/42");
            }
        });

        showWindow(main);
        main.ev_address.requestFocus();
        main.ev_address.setText("vim");
        // The history hit comes first, followed by the matching bookmark.
        List<String> shown = awaitSuggestions(main, 2);
        assertEquals(Arrays.asList("http://vimeo.com/42", "https://vimeo.com"), shown);
        ListPopupWindow popup = shadowOf(main.getApplication()).getLatestListPopupWindow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView rows = popup.getListView();
        assertTrue(popup.isShowing());
        assertEquals("https://vimeo.com", rows.getItemAtPosition(1));
        // Choosing row 1 loads that suggestion in the WebView.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals("https://vimeo.com", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void suggestionsFillUpToFiveHistoryFirst() {
        MainActivity main = launchMain();
        for (int i = 0; i < 3; i++) {
            // Three history rows, each with its own clips URL.
            WebHistoryTest.history("2024/05/01", "" + i, "http://clips" + i + ".example/");
        }
        main.ev_address.setText("http");
        List<String> shown = awaitSuggestions(main, 5);
        // Only the three history entries are sorted, since the test fixes no order among them; two
        // bookmarks fill the remaining slots (3 + 2 = 5).
        Collections.sort(shown.subList(0, 3));
        assertEquals(Arrays.asList("http://clips0.example/", "http://clips1.example/",
                "http://clips2.example/", "http://www.dailymotion.com", "https://vimeo.com"), shown);

        for (int i = 3; i < 7; i++) {
            WebHistoryTest.history("2024/05/01", "" + i, "http://clips" + i + ".example/");
        }
        // With seven history matches, the five slots are all taken by history.
        main.ev_address.setText("http"); // five history hits leave no room for bookmarks
        for (String url : awaitSuggestions(main, 5)) {
            assertTrue(url, url.startsWith("http://clips"));
        }
    }

    /** A device shows the window and gives it focus; the host does neither (the dropdown needs both). */
    private static void showWindow(MainActivity main) {
        // The dropdown needs a visible, focused window, so both are dispatched on the view root
        // before the looper runs.
        ViewRootImpl root = main.getWindow().getDecorView().getViewRootImpl();
        root.dispatchAppVisibility(true);
        root.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The dropdown's items once the lookup for the typed text has set an adapter of count. */
    private static List<String> awaitSuggestions(final MainActivity main, final int count) {
        // The adapter from before the typing is kept, so a stale adapter that happens to have the
        // same count cannot satisfy the wait.
        final ListAdapter before = main.ev_address.getAdapter();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return main.ev_address.getAdapter() != before
                        && main.ev_address.getAdapter().getCount() == count;
            }
        });
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            items.add((String) main.ev_address.getAdapter().getItem(i));
        }
        return items;
    }

    private static void enter(MainActivity main, String text) {
        main.ev_address.setText(text);
        // Only a key-down is sent; the loads asserted after each enter show that the bar acts on
        // it.
        main.ev_address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** What the WebView reports when the host of url can't be found. */
    private static void failLoad(WebView view, final String url) {
        // The proxy answers getUrl with the given URL; any other call gets null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(BrowseTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getUrl") ? Uri.parse(url) : null;
                    }
                });
        shadowOf(view).getWebViewClient().onReceivedError(view, request, new WebResourceError() {
            public int getErrorCode() {
                // Reports a host-lookup failure with the matching network error text.
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
    }
}
