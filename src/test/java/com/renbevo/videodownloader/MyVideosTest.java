/*
 * Tests the two "my videos" screens, MyVideo2Activity and MyvideoActivity, which gather video
 * files from every folder recorded in the app's download-path database. folder() writes dated
 * files into a temporary folder and records it. Each test then builds a screen, waits with shows()
 * until a scan has filled the grid's adapter, and drives single-video options, batch selection,
 * folder filtering, refresh and recreation. tile() binds views straight from the adapter, so
 * assertions see bound data without a layout pass. A stub media provider is registered before each
 * test because the screens delete a video's media row as well as its file.
 */
package com.renbevo.videodownloader;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.renbevo.videodownloader.dialog.VLockerGuideDialog;
import com.renbevo.videodownloader.utils.ColumnInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.renbevo.videodownloader.DownloadedListTest.file;
import static com.renbevo.videodownloader.DownloadedListTest.day;
import static com.renbevo.videodownloader.DownloadedListTest.dialog;
import static com.renbevo.videodownloader.DownloadedListTest.ok;
import static com.renbevo.videodownloader.DownloadedListTest.rename;
import static com.renbevo.videodownloader.DownloadedListTest.sent;
import static com.renbevo.videodownloader.DownloadedListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MyVideo2Activity and MyvideoActivity: the videos of the recorded folders. */
@RunWith(RobolectricTestRunner.class)
public class MyVideosTest {

    /**
     * Holds every folder a test records, and is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Base modification time; folder() counts back from it one minute per file.
     */
    private static final long T = 1700000000000L;

    /** A device's media provider, which the host lacks: the screens delete a video's row there. */
    public static class Media extends ContentProvider {
        /**
         * onCreate returns true so the provider counts as started; every other call returns null
         * or 0, so a screen deleting a media row is told no rows matched.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void media() {
        // Registered under MediaStore.AUTHORITY before each test so the screens' MediaStore calls
        // resolve to Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /** A recorded folder holding names[0] (newest, 1000 bytes) to the oldest, a minute apart. */
    private File folder(String name, String... names) throws Exception {
        File dir = tmp.newFolder(name);
        for (int i = 0; i < names.length; i++) {
            // Example: folder("a", "a0.mp4", "a1.mp4") gives a0.mp4 of 1000 bytes at T and a1.mp4
            // of 2000 bytes at T - 60000.
            file(dir, names[i], 1000 * (i + 1), T - i * 60000L);
        }
        // Recording the path is what puts this folder in the screens' scan, and the order of
        // folder() calls is the order of the recorded folders.
        MyApplication.getDownloadPathDBWritableDatabase().addDownloadPath(dir.getPath());
        return dir;
    }

    private static RecyclerView grid(Activity a) {
        return (RecyclerView) a.findViewById(R.id.gridView_downloadedlist);
    }

    /** Waits until the grid's adapter holds n videos: a scan's list is attached on the main looper. */
    private static void shows(Activity a, int n) throws InterruptedException {
        // A ten-second limit on the whole wait, in wall-clock time, because the scan runs on
        // another thread.
        long end = System.currentTimeMillis() + 10000;
        TestSupport.idle();
        // The adapter is null until the first scan result is attached, so the null is checked
        // before the count.
        while (grid(a).getAdapter() == null || grid(a).getAdapter().getItemCount() != n) {
            // Fails with "timed out" once the deadline passes without the count reaching n.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives the scanning thread real time, and the idle after it runs whatever
            // it posted to the main looper.
            Thread.sleep(20);
            TestSupport.idle();
        }
    }

    /** Tile i as the grid creates and binds it. */
    @SuppressWarnings("unchecked")
    private static View tile(Activity a, int i) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = grid(a).getAdapter();
        // Creates a holder of the item's view type and binds it as the RecyclerView would, without
        // attaching it. Views from earlier calls keep their old data, so tests fetch a tile again
        // after a change.
        RecyclerView.ViewHolder holder = ad.createViewHolder(grid(a), ad.getItemViewType(i));
        ad.bindViewHolder(holder, i);
        return holder.itemView;
    }

    /** Tile i's kind, bound into a holder that showed tile 0 first, as a scrolled grid reuses it. */
    @SuppressWarnings("unchecked")
    private static String reusedKind(Activity a, int i) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = grid(a).getAdapter();
        RecyclerView.ViewHolder holder = ad.createViewHolder(grid(a), ad.getItemViewType(0));
        // Binding tile 0 first leaves its kind text, such as ".mp4", in the holder.
        ad.bindViewHolder(holder, 0);
        // The result then shows whether binding tile i replaces that leftover text.
        ad.bindViewHolder(holder, i);
        return text(holder.itemView, R.id.tv_video_kind);
    }

    private static String title(AppCompatActivity a) {
        // In batch mode this title shows the selection count; otherwise it is
        // R.string.nav_my_video.
        return a.getSupportActionBar().getTitle().toString();
    }

    private static void option2(MyVideo2Activity a, int tile, int option) {
        tile(a, tile).findViewById(R.id.iv_video_more_layout).performClick();
        // MyVideo2Activity shows options in its popupWindow field, where MyvideoActivity uses a
        // dialog. Positions as used here: 1 rename, 2 hide, 3 share, 4 delete, 5 select into batch
        // mode.
        assertTrue(a.popupWindow.isShowing());
        ((ListView) a.popupWindow.getContentView()).performItemClick(null, option, option);
        TestSupport.idle();
    }

    /** MyvideoActivity's options: a dialog from the row's more button (a grid tile's more area). */
    private static void option(MyvideoActivity a, int tile, int option) {
        // Grid tiles have iv_video_more_layout; list rows lack it, so the lookup falls back to
        // iv_video_more.
        View view = tile(a, tile), more = view.findViewById(R.id.iv_video_more_layout);
        (more != null ? more : view.findViewById(R.id.iv_video_more)).performClick();
        // The options are the latest AlertDialog's list, clicked by position.
        dialog().getListView().performItemClick(null, option, option);
        TestSupport.idle();
    }

    @Test
    public void myVideosFromTheDrawerListsFoldersAndItsOptionsWork() throws Exception {
        File a = folder("a", "a0.mp4", "a1.mp4");
        File b = folder("b", "temp_b.mp4", "b0.mp4"); // "temp" paths are skipped
        MainActivity main = TestSupport.launchMain();
        main.findViewById(R.id.nav_my_video).performClick();
        // The intent the drawer started is used to build the screen, so its extras reach
        // MyVideo2Activity as they would in the app.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<MyVideo2Activity> controller =
                Robolectric.buildActivity(MyVideo2Activity.class, intent).setup();
        MyVideo2Activity v = controller.get();
        shows(v, 3); // each folder newest first, in the order recorded
        View first = tile(v, 0);
        // The name shows without its extension, which goes to tv_video_kind.
        assertEquals("a0", text(first, R.id.tv_video_name));
        assertEquals(".mp4", text(first, R.id.tv_video_kind));
        // tv_video_length holds the modification day in the format of day().
        assertEquals(day(T), text(first, R.id.tv_video_length));
        assertEquals("1000 B", text(first, R.id.tv_video_size));
        assertEquals("a1", text(tile(v, 1), R.id.tv_video_name));
        assertEquals("b0", text(tile(v, 2), R.id.tv_video_name));

        // Tapping the tile body plays the video through an ACTION_VIEW intent of type video/mp4.
        first.performClick();
        Intent play = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(new File(a, "a0.mp4")), play.getData());
        assertEquals("video/mp4", play.getType());

        // Renaming tile 1 (a1.mp4) to "trip" adds .mp4 back.
        option2(v, 1, 1);
        rename("trip");
        assertTrue(new File(a, "trip.mp4").exists());
        assertEquals("trip", text(tile(v, 1), R.id.tv_video_name));
        // With no VLocker package installed, hide shows the guide dialog.
        option2(v, 1, 2);
        assertTrue(ShadowDialog.getLatestDialog() instanceof VLockerGuideDialog);
        option2(v, 2, 3);
        assertEquals(Uri.fromFile(new File(b, "b0.mp4")), sent(v).getParcelableExtra(Intent.EXTRA_STREAM));
        // Deleting a0.mp4 needs the confirmation from ok(); the grid then rescans down to two
        // tiles.
        option2(v, 0, 4);
        ok();
        assertFalse(new File(a, "a0.mp4").exists());
        shows(v, 2);
        // Option 5 enters batch mode with tile 1 already selected, so the title counts one.
        option2(v, 1, 5);
        assertEquals(app.getString(R.string.select_videos, 1), title(v));

        // the folder popup: "All videos", then the recorded folders
        v.findViewById(R.id.iv_directory).performClick();
        // The folder list is the latest popup window the application shadow saw.
        ListView folders = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(app.getString(R.string.all_videos), folders.getAdapter().getItem(0));
        folders.performItemClick(null, 2, 2); // folder b, leaving batch mode
        // Folder b shows one video, since temp_b.mp4 is skipped.
        shows(v, 1);
        assertEquals(app.getString(R.string.nav_my_video), title(v));
        // Newer than b0.mp4, so after the refresh it comes first.
        file(b, "new.mp4", 10, T + 1000);
        v.onRefresh(); // pull to refresh
        shows(v, 2);
        assertEquals("new", text(tile(v, 0), R.id.tv_video_name));

        file(b, "newer.mp4", 10, T + 2000);
        controller.recreate(); // the list is kept, not rescanned
        // Two tiles rather than three show that newer.mp4 was not picked up by a rescan.
        shows(controller.get(), 2);
        assertEquals("new", text(tile(controller.get(), 0), R.id.tv_video_name));
    }

    @Test
    public void batchModeTogglesSharesAndDeletesTheSelection() throws Exception {
        // Four videos, v0 (newest) at tile 0 to v3 (oldest) at tile 3.
        File a = folder("a", "v0.mp4", "v1.mp4", "v2.mp4", "v3.mp4");
        MyVideo2Activity v = Robolectric.buildActivity(MyVideo2Activity.class,
                new Intent(app, MyVideo2Activity.class)).setup().get();
        shows(v, 4);
        // A long click enters batch mode with tile 0 selected and shows the delete button.
        tile(v, 0).performLongClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.iv_delete).getVisibility());
        // In batch mode a click toggles a tile: two selected here, one after the next click, then
        // two again (tiles 0 and 2).
        tile(v, 2).performClick();
        assertEquals(app.getString(R.string.select_videos, 2), title(v));
        tile(v, 2).performClick();
        assertEquals(app.getString(R.string.select_videos, 1), title(v));
        tile(v, 2).performClick();
        v.findViewById(R.id.iv_share).performClick();
        Intent send = sent(v);
        // More than one selected file goes out as ACTION_SEND_MULTIPLE, the URIs in grid order.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(new File(a, "v0.mp4")), Uri.fromFile(new File(a, "v2.mp4"))),
                send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // Sharing ends batch mode.
        assertEquals(app.getString(R.string.nav_my_video), title(v));

        // deleting positions 1 and 3: the second index shifts down after the first removal; a
        // download that finished meanwhile is not in the grid the selection was made on
        tile(v, 1).performLongClick();
        tile(v, 3).performClick();
        file(a, "new.mp4", 10, T + 1000);
        // The batch delete runs with no confirmation answered here.
        v.findViewById(R.id.iv_delete).performClick();
        String[] left = a.list();
        Arrays.sort(left);
        assertEquals(Arrays.asList("new.mp4", "v0.mp4", "v2.mp4"), Arrays.asList(left));
        shows(v, 3);
        // After the rescan, new.mp4 leads as the newest, so v2 is tile 2.
        assertEquals("v2", text(tile(v, 2), R.id.tv_video_name));

        tile(v, 0).performLongClick();
        v.onBackPressed(); // Back leaves batch mode, not the screen
        assertFalse(v.isFinishing());
        assertEquals(app.getString(R.string.nav_my_video), title(v));
        // The delete button hides again once batch mode ends.
        assertEquals(View.GONE, v.findViewById(R.id.iv_delete).getVisibility());
    }

    @Test
    public void gridColumnsFitAWidthOfZeroOrUnderOneColumn() {
        // A width of zero still gives one column, not none.
        assertEquals(1, new ColumnInfo().calculateColumnWidthAndCountInRow(0, 200, 10).countInRow);
        ColumnInfo narrow = new ColumnInfo().calculateColumnWidthAndCountInRow(50, 200, 10);
        // A width of 50 is below the second argument of 200, yet one column is kept.
        assertEquals(1, narrow.countInRow);
        assertEquals(30, narrow.width); // 50 less the spacing on both sides
    }

    @Test
    public void aVideoWithoutExtensionShowsNoKindAndRenamesOnBothScreens() throws Exception {
        // Sizes 1000, 2000 and 3000 bytes; sunset_beach.mp4 is newest and note is oldest.
        File a = folder("a", "sunset_beach.mp4", "voice_memo", "note");
        MyVideo2Activity v2 = Robolectric.buildActivity(MyVideo2Activity.class,
                new Intent(app, MyVideo2Activity.class)).setup().get();
        shows(v2, 3);
        // voice_memo has no extension, so its kind is empty even in a holder that showed ".mp4".
        assertEquals("", reusedKind(v2, 1));
        option2(v2, 1, 1);
        // .mp4 is added to the name typed for an extensionless file.
        rename("memo");
        assertTrue(new File(a, "memo.mp4").exists());

        // The second screen over the same recorded folder, which now holds memo.mp4.
        MyvideoActivity v = Robolectric.buildActivity(MyvideoActivity.class,
                new Intent(app, MyvideoActivity.class)).setup().get();
        shows(v, 3);
        // Tile 2 is note, the oldest, still without an extension.
        assertEquals("", reusedKind(v, 2));
        option(v, 2, 1);
        rename("note2");
        assertTrue(new File(a, "note2.mp4").exists());
    }

    @Test
    public void myvideoSwitchesListAndGridAndKeepsTheModeAcrossRotation() throws Exception {
        File a = folder("a", "v0.mp4", "v1.mp4");
        // Folder b adds w0.mp4, so the grid holds v0 and v1 from a, then w0.
        folder("b", "w0.mp4");
        ActivityController<MyvideoActivity> controller = Robolectric.buildActivity(
                MyvideoActivity.class, new Intent(app, MyvideoActivity.class)).setup();
        MyvideoActivity v = controller.get();
        shows(v, 3);
        // Grid tiles have no time view; list rows do.
        assertNull(tile(v, 0).findViewById(R.id.tv_video_time)); // grid tiles
        v.findViewById(R.id.iv_fab).performClick();
        // The test waits for the fab's switch to move the layout from two columns to one.
        final GridLayoutManager layout = (GridLayoutManager) grid(v).getLayoutManager();
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return layout.getSpanCount() == 1; // from 2 columns
            }
        });
        View row = tile(v, 0); // list rows with time and size
        // List rows wrap the day and the size in the R.string.video_list_createtime and
        // video_list_size templates.
        assertEquals(app.getString(R.string.video_list_createtime, day(T)), text(row, R.id.tv_video_time));
        assertEquals(app.getString(R.string.video_list_size, "1000 B"), text(row, R.id.tv_video_size));

        option(v, 0, 1);
        rename("clip.avi"); // a video extension stays as typed
        assertTrue(new File(a, "clip.avi").exists());
        option(v, 0, 2);
        assertTrue(ShadowDialog.getLatestDialog() instanceof VLockerGuideDialog);
        // Tile 1 is still v1.mp4, behind clip.avi at tile 0.
        option(v, 1, 3);
        assertEquals(Uri.fromFile(new File(a, "v1.mp4")), sent(v).getParcelableExtra(Intent.EXTRA_STREAM));
        // After v1.mp4 is deleted, clip.avi and w0.mp4 remain.
        option(v, 1, 4);
        ok();
        assertFalse(new File(a, "v1.mp4").exists());
        shows(v, 2);

        tile(v, 1).performLongClick(); // w0, then a download lands in folder a
        file(a, "new.mp4", 10, T + 1000);
        // Only the selected w0.mp4 is deleted; new.mp4, written after the selection, survives.
        v.findViewById(R.id.iv_delete).performClick();
        assertFalse(new File(tmp.getRoot(), "b/w0.mp4").exists());
        assertTrue(new File(a, "new.mp4").exists());
        // Two again: w0.mp4 gone, new.mp4 added.
        shows(v, 2);

        tile(v, 0).performLongClick();
        assertEquals(app.getString(R.string.select_videos, 1), title(v));
        v.findViewById(R.id.iv_directory).performClick(); // folder a, leaving batch mode
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
        assertEquals(app.getString(R.string.nav_my_video), title(v));
        // Folder a holds new.mp4 and clip.avi.
        shows(v, 2);

        controller.recreate();
        v = controller.get();
        shows(v, 2);
        // clip is tile 1, behind the newer new.mp4.
        assertEquals("clip", text(tile(v, 1), R.id.tv_video_name));
        assertTrue(tile(v, 0).findViewById(R.id.tv_video_time) != null); // still a list
        // The fab icon is still the list-mode resource after recreation.
        assertEquals(R.mipmap.icon_list02,
                shadowOf(((ImageView) v.findViewById(R.id.iv_fab)).getDrawable()).getCreatedFromResId());
        tile(v, 1).performClick();
        assertEquals(Uri.fromFile(new File(a, "clip.avi")), shadowOf(v).getNextStartedActivity().getData());

        // a pull to refresh hands the rescanned list to the grid on the main thread only
        file(a, "later.mp4", 10, T - 600000);
        // later.mp4 is older than every other file and is written before the refresh starts.
        v.onRefresh();
        // The sleep lets the scan finish while nothing posted to the main looper runs, so the
        // adapter still holds two.
        Thread.sleep(500);
        assertEquals(2, grid(v).getAdapter().getItemCount());
        // Once shows() idles the main looper, the rescanned list of three arrives.
        shows(v, 3);
    }
}
