/*
 * Tests bookmarking through the UI. The star on MainActivity opens a dialog whose title and URL
 * fields and buttons the helpers find in the latest dialog. BookmarkActivity is reached by
 * clicking the bookmark button and building the activity the click started. BookmarkAdapter is
 * driven inside GridHost, whose listener methods record events in fields. The state shared across
 * steps is the BookmarkDB from MyApplication, which each test queries after UI actions. Results
 * that arrive later are waited for by polling with TestSupport.await, and the looper is idled
 * before views, toasts or rows are read.
 */
package com.renbevo.videodownloader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.*;

import com.renbevo.videodownloader.adapter.BookmarkAdapter;
import com.renbevo.videodownloader.adapter.BookmarkPageAdapter;
import com.renbevo.videodownloader.database.BookmarkDB;
import com.renbevo.videodownloader.dialog.BookmarkDialog;
import com.renbevo.videodownloader.model.Bookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The star and the Bookmarks screen from the app's start, and BookmarkAdapter on a grid.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    /**
     * PAGE is not among the bookmarks present after launch, so the star starts unlit on it; the
     * second test awaits exactly that icon.
     */
    private static final String PAGE = "http://example.com/a";

    @Test
    public void starSavesThePageAndShowsItIsBookmarkedUntilRemovedOnTheBookmarksScreen() {
        ActivityController<MainActivity> controller = TestSupport.startMain();
        MainActivity main = controller.get();
        ImageView star = (ImageView) main.findViewById(R.id.add_bookmark);
        // open marks the network as connected, submits the URL from the address bar and fires the
        // page callbacks, so the star then reflects this URL.
        open(main, PAGE);

        star.performClick();
        // The fields come back in view-tree order: index 0 is the title and index 1 is the URL.
        List<EditText> fields = fields();
        // The host's WebView reports the page URL as its title too.
        assertEquals(PAGE, fields.get(0).getText().toString());
        assertEquals(PAGE, fields.get(1).getText().toString());
        fields.get(0).setText("Example A");
        click(AlertDialog.BUTTON_POSITIVE);

        assertEquals("Bookmark added", toast());
        // get(0) holds the newest bookmark, since getBookmarks lists the latest first, as the
        // Bookmarks screen order below also shows.
        Bookmark saved = MyApplication.getBookmarkDBWritableDatabase().getBookmarks().get(0);
        assertEquals("Example A " + PAGE, saved.getTitle() + " " + saved.getUrl());
        awaitIcon(star, R.mipmap.icon_to_bookmark_hover);

        // main is stopped while the Bookmarks screen removes the entry; after restart and resume
        // the star must return to the unlit icon.
        controller.pause().stop();
        // Row 0 is the newest bookmark, "Example A", and option 1 removes it.
        option((ListView) openBookmarks(main).findViewById(R.id.listview), 0, 1);
        controller.restart().resume();
        awaitIcon(star, R.mipmap.icon_to_bookmark);
    }

    @Test
    public void starRulesDuplicateEmptyFieldsCancelAndIcon() {
        MainActivity main = TestSupport.launchMain();
        ImageView star = (ImageView) main.findViewById(R.id.add_bookmark);
        BookmarkDB db = MyApplication.getBookmarkDBWritableDatabase();
        // seeded counts the bookmarks present after launch; a duplicate or rejected save must
        // leave this count unchanged.
        int seeded = db.getBookmarks().size();

        open(main, "https://vimeo.com"); // seeded at the first start
        awaitIcon(star, R.mipmap.icon_to_bookmark_hover);
        star.performClick();
        // The prefilled fields hold an already stored URL, so Positive only shows a toast and
        // nothing is inserted.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("This bookmark already exists", toast());
        assertEquals(seeded, db.getBookmarks().size());

        open(main, PAGE);
        awaitIcon(star, R.mipmap.icon_to_bookmark);
        star.performClick();
        // Each empty field is rejected with its own toast, and PAGE is never stored.
        fields().get(0).setText("");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Title can't be empty", toast());
        star.performClick();
        fields().get(1).setText("");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("URL can't be empty", toast());
        assertFalse(db.isExist(PAGE));
        assertEquals(seeded, db.getBookmarks().size());

        // Cancel on a bookmarked page removes its bookmark and clears the star.
        star.performClick();
        // Positive with the prefilled fields saves PAGE, so the following Cancel has a bookmark to
        // remove.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(db.isExist(PAGE));
        star.performClick();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Deleted", toast());
        assertFalse(db.isExist(PAGE));
        awaitIcon(star, R.mipmap.icon_to_bookmark);
    }

    @Test
    public void bookmarksScreenListsOpensEditsAndRemoves() {
        MainActivity main = TestSupport.launchMain();
        BookmarkDB db = MyApplication.getBookmarkDBWritableDatabase();
        db.insertBookmark(new Bookmark("First", "http://first.example/", "", 1L));
        db.insertBookmark(new Bookmark("Second", "http://second.example/", "", 2L));
        db.insertBookmark(new Bookmark("", "http://untitled.example/", "", 3L));
        BookmarkActivity screen = openBookmarks(main);
        ListView list = (ListView) screen.findViewById(R.id.listview);
        // Newest first: Second (time 2) precedes First (time 1), then the seeded entries. The
        // untitled bookmark (time 3) is stored but does not appear in the list, so the adapter
        // holds six rows.
        assertEquals(Arrays.asList("Second", "First", "BBC News", "TED", "Vimeo", "Dailymotion"),
                shown(list));

        // A tapped title opens in the browser.
        list.getChildAt(1).findViewById(R.id.lblListItem).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The started intent is built into a real activity to check that the tapped URL reaches
        // the WebView and that the web pane shows.
        MainActivity browser = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals("http://first.example/", shadowOf(TestSupport.web(browser)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.rl_web).getVisibility());

        // Edit: the URL is locked, the new title is stored under the same URL.
        option(list, 1, 0);
        assertFalse(fields().get(1).isEnabled());
        fields().get(0).setText("First renamed");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Bookmark updated", toast());
        // In getBookmarks the untitled entry comes first and Second second, so First sits at index
        // 2, while it is row 1 on the screen.
        assertEquals("First renamed", db.getBookmarks().get(2).getTitle());
        assertEquals("First renamed", shown(list).get(1));

        // Remove.
        option(list, 0, 1);
        assertFalse(db.isExist("http://second.example/"));
        assertEquals(Arrays.asList("First renamed", "BBC News", "TED", "Vimeo", "Dailymotion"),
                shown(list));

        // An edit dialog without the list's adapter stores the title in BookmarkDB itself.
        new BookmarkDialog(screen, "First renamed", "http://first.example/", false).createDialog().show();
        fields().get(0).setText("First again");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Bookmark updated", toast());
        // With Second removed, the stored order is the untitled entry, then First, so First is now
        // index 1.
        assertEquals("First again", db.getBookmarks().get(1).getTitle());
    }

    @Test
    public void bookmarksScreenClearsAllAndRefreshesOnSwipe() throws Exception {
        final BookmarkActivity screen = openBookmarks(TestSupport.launchMain());
        final ListView list = (ListView) screen.findViewById(R.id.listview);
        BookmarkDB db = MyApplication.getBookmarkDBWritableDatabase();

        // The menu's delete asks for confirmation; Positive empties both the database and the
        // adapter.
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, db.getBookmarks().size());
        assertEquals(0, list.getAdapter().getCount());
        // With nothing stored, delete only shows a toast, so no dialog click follows.
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        assertEquals("Nothing to delete", toast());
        ((BookmarkPageAdapter) list.getAdapter()).addBookmark("Added", "http://added.example/");
        assertEquals(Arrays.asList("Added"), shown(list));

        // This row goes straight into the database, so the list lacks it until the swipe reloads;
        // Later (time 4) then leads, ahead of Added.
        db.insertBookmark(new Bookmark("Later", "http://later.example/", "", 4L));
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container);
        swipeDown(swipe);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return !swipe.isRefreshing();
            }
        });
        assertEquals(Arrays.asList("Later", "Added"), shown(list));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the letter tile is drawn on a Canvas
    public void bookmarkGridTilesAddDeleteAndEditMode() {
        TestSupport.launchMain();
        BookmarkDB db = MyApplication.getBookmarkDBWritableDatabase();
        // After this clear and one insert the grid holds only vimeo plus the trailing Add tile.
        db.deleteBookmarks(0);
        db.insertBookmark(new Bookmark("vimeo", "https://vimeo.com", "", 1L));
        GridHost host = Robolectric.buildActivity(GridHost.class).setup().get();
        RecyclerView grid = host.grid;
        BookmarkAdapter adapter = new BookmarkAdapter(host);
        grid.setAdapter(adapter);
        layout();
        assertEquals(Arrays.asList("vimeo", "Add"), tiles(grid));

        // A letter tile in a palette colour, kept across binds; the Add tile shows its mipmap.
        int colour = pixel(at(grid, 0, R.id.iv_icon));
        List<Integer> palette = new ArrayList<>();
        // Each palette value is passed through a 1x1 RGB_565 bitmap, so it is rounded the same way
        // as the tile's pixels; raw ARGB values would not compare equal after that rounding.
        Bitmap rgb565 = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565); // as the tile is drawn
        for (int c : new int[] {0xFF4285F4, 0xFFEA4335, 0xFFFBBC05, 0xFF34A853}) {
            rgb565.eraseColor(c);
            palette.add(rgb565.getPixel(0, 0));
        }
        assertTrue(palette.contains(colour));
        assertNotNull(((ImageView) at(grid, 1, R.id.iv_icon)).getDrawable());
        // The rebind must draw the same colour, so the colour is kept per tile rather than picked
        // again on each bind.
        adapter.notifyDataSetChanged();
        layout();
        assertEquals(colour, pixel(at(grid, 0, R.id.iv_icon)));

        at(grid, 0, R.id.iv_icon).performClick();
        assertEquals("https://vimeo.com", host.clicked);

        adapter.addBookmark("TED", "https://www.ted.com");
        assertEquals("Bookmark added", toast());
        // A second add with the same URL is refused even under a different title.
        adapter.addBookmark("TED again", "https://www.ted.com");
        assertEquals("This bookmark already exists", toast());
        layout();
        assertEquals(Arrays.asList("vimeo", "TED", "Add"), tiles(grid));

        // Long press: delete marks on every tile but Add; taps do nothing meanwhile.
        at(grid, 0, R.id.iv_icon).performLongClick();
        layout();
        assertTrue(host.longClicked);
        assertEquals(View.VISIBLE, at(grid, 1, R.id.task_delete).getVisibility());
        assertEquals(View.GONE, at(grid, 2, R.id.task_delete).getVisibility());
        host.clicked = null;
        // While delete marks show, a tap reaches no listener, so clicked stays null.
        at(grid, 1, R.id.iv_icon).performClick();
        assertNull(host.clicked);

        at(grid, 1, R.id.task_delete).performClick();
        layout();
        assertFalse(db.isExist("https://www.ted.com"));
        assertEquals(Arrays.asList("vimeo", "Add"), tiles(grid));
        // BookmarkItemDeleteAll is expected only once the last real bookmark is gone, leaving just
        // the Add tile.
        assertFalse(host.allDeleted);
        at(grid, 0, R.id.task_delete).performClick();
        layout();
        assertEquals(Arrays.asList("Add"), tiles(grid));
        assertTrue(host.allDeleted);
    }

    /** A caller of BookmarkAdapter: a grid in an activity that takes its events. */
    public static class GridHost extends Activity implements BookmarkAdapter.BookmarkItemClickListener {
        RecyclerView grid;
        String clicked;
        boolean longClicked, allDeleted;

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            grid = new RecyclerView(this);
            grid.setLayoutManager(new GridLayoutManager(this, 4));
            setContentView(grid);
        }
        /**
         * Only the URL is kept; the icon and title arguments are ignored.
         */
        public void BookmarkItemClick(String icon, String url, String title) {
            clicked = url;
        }
        public void BookmarkItemLongClick() {
            longClicked = true;
        }
        public void BookmarkItemDeleteAll() {
            allDeleted = true;
        }
    }

    /** Types url into the address bar, then the page starts and finishes loading. */
    private static void open(MainActivity main, String url) {
        // The active network is reported as connected Wi-Fi before the address bar is used.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Activity.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TextView address = (TextView) main.findViewById(R.id.toolbar_title);
        address.setText(url);
        // The search action on the address bar triggers the load, and the next assertion requires
        // the URL to load unchanged.
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        WebView web = TestSupport.web(main);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The WebView in tests loads nothing, so the client's start and finish callbacks are
        // called by hand.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        // The host's WebView takes the injected script for the page; a device keeps the page.
        shadowOf(web).pushEntryToHistory(url);
        // Lets the work posted by those callbacks run before the caller asserts.
        TestSupport.idle();
    }

    /** A finger drags down over the list and lets go. */
    private static void swipeDown(SwipeRefreshLayout view) throws ReflectiveOperationException {
        // All four events share one timestamp. The drag runs from y 20 to y 400 at x 50, which is
        // far enough that the layout starts refreshing, as the assertion checks.
        long t = android.os.SystemClock.uptimeMillis();
        int[][] steps = {{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 400},
                {MotionEvent.ACTION_UP, 400}};
        for (int[] step : steps) {
            // The arguments are downTime, eventTime, action, x, y and meta state.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 50, step[1], 0));
        }
        assertTrue(view.isRefreshing());
        // The layout tells its listener once the spinner's animation ends; the host draws no
        // frames, so hand the registered listener that call.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
    }

    /**
     * Compares the resource id the star's current drawable was created from, waiting until it
     * becomes the expected icon.
     */
    private static void awaitIcon(final ImageView star, final int id) {
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(star.getDrawable()).getCreatedFromResId() == id;
            }
        });
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestSupport.idle();
    }

    /** The title and URL fields of the latest dialog. */
    private static List<EditText> fields() {
        // Searches the dialog window's whole decor view, so the fields are found wherever the
        // layout nests them.
        return collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<EditText>());
    }

    private static List<EditText> collect(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        }
        // The ViewGroup test sits in the loop condition, so a leaf view ends the loop before any
        // child is read.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static BookmarkActivity openBookmarks(MainActivity main) {
        // The intent is checked and then built into the screen; the wait covers the list adapter,
        // which the screen sets only after setup.
        main.findViewById(R.id.bookmark).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BookmarkActivity.class.getName(), intent.getComponent().getClassName());
        final BookmarkActivity screen = Robolectric.buildActivity(BookmarkActivity.class, intent).setup().get();
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) screen.findViewById(R.id.listview)).getAdapter() != null;
            }
        });
        return screen;
    }

    private static List<String> shown(ListView list) {
        // Rows are read from child views, so layout runs first; each adapter row must have a child
        // at the same index, which means every row must be on screen.
        layout();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.lblListItem)).getText().toString());
        }
        return shown;
    }

    /** Opens the row's options popup and picks one option (0 edit, 1 remove). */
    private static void option(ListView list, int position, int option) {
        list.getChildAt(position).findViewById(R.id.expand_more).performClick();
        // The popup is read from the adapter's popupWindow field after the row's expand button
        // opened it.
        PopupWindow popup = ((BookmarkPageAdapter) list.getAdapter()).popupWindow;
        assertTrue(popup.isShowing());
        ((ListView) popup.getContentView()).performItemClick(null, option, option);
        TestSupport.idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void layout() {
        // Moves the main looper's clock 100 ms ahead, running the posted and delayed tasks that
        // fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View at(RecyclerView grid, int position, int id) {
        // The view holder exists only for a bound position, so callers run layout() first.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static List<String> tiles(RecyclerView grid) {
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            tiles.add(((TextView) at(grid, i, R.id.tv_url)).getText().toString());
        }
        return tiles;
    }

    private static int pixel(View icon) {
        // Assumes the tile's drawable is a BitmapDrawable and reads the same pixel as the colour
        // check.
        return ((BitmapDrawable) ((ImageView) icon).getDrawable()).getBitmap().getPixel(1, 1);
    }
}
