/*
 * Drives the downloads drawer's list of finished videos through MainActivity under Robolectric,
 * with a temporary folder set as the download folder. start() writes six dated files, launches the
 * home screen and waits until the list adapter reports five rows, and each test then works on
 * those rows. Row actions go through option(), which taps a row's options button and picks a popup
 * entry by position. Confirmation and rename dialogs are answered with the static helpers ok() and
 * rename(), which MyVideosTest reuses.
 */
package com.renbevo.videodownloader;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renbevo.videodownloader.adapter.DownloadedAdapter;
import com.renbevo.videodownloader.dialog.VLockerGuideDialog;
import com.renbevo.videodownloader.utils.Tool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The downloads drawer's downloaded list, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedListTest {

    /**
     * A new folder for each test, removed afterwards, so files written by one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private ListView list;

    /** Six files, v0 (newest, 1000 bytes) to v5 (oldest), a day apart, then the start. */
    private File start() throws Exception {
        File dir = tmp.newFolder("downloads");
        for (int i = 0; i < 6; i++) {
            // Size and time come from the index: v0 is 1000 bytes at the base timestamp and v5 is
            // 6000 bytes five days (5 * 86400000 ms) earlier, so name order matches newest-first
            // order.
            file(dir, "v" + i + ".mp4", 1000 * (i + 1), 1700000000000L - i * 86400000L);
        }
        // Set before launchMain, so the screen scans this folder from its first load.
        Tool.setDownloadDir(app, dir.getPath());
        main = TestSupport.launchMain();
        list = (ListView) main.findViewById(R.id.downloaded_list);
        // Advances the main looper's clock by 1.2 seconds so that work the launch posted with a
        // delay runs before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                // Five of the six files: v5, the oldest, is expected to stay off the list.
                return list.getAdapter().getCount() == 5;
            }
        });
        return dir;
    }

    static File file(File dir, String name, int size, long time) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        // Set after the stream is closed, because writing would move the modification time again.
        f.setLastModified(time);
        return f;
    }

    private View row(int i) {
        // Builds a new row view from the adapter with nothing to reuse, so each call shows the
        // adapter's current data, while a view fetched earlier keeps its old text.
        return list.getAdapter().getView(i, null, list);
    }

    /** Taps the row's options button, then the option in the popup. */
    private void option(int row, int option) {
        row(row).findViewById(R.id.iv_option).performClick();
        DownloadedAdapter adapter = (DownloadedAdapter) list.getAdapter();
        // The adapter's popup must be showing, or the tap on the options button did nothing.
        // Position and id are both the option index: here 1 renames, 2 hides, 3 shares and 4
        // deletes.
        assertTrue(adapter.popupWindow.isShowing());
        ((ListView) adapter.popupWindow.getContentView()).performItemClick(null, option, option);
        TestSupport.idle();
    }

    static String day(long time) {
        // Uses the default locale and the host time zone, so the expected text matches what a
        // device with the same settings would show.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(time);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        // Cast to the support AlertDialog, so a latest dialog of another class fails with
        // ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The latest dialog's positive button; its handler runs on the main looper. */
    static void ok() {
        // The button click only posts its handler, so the idle is what runs it before the caller
        // checks the result.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    static void rename(String name) {
        ((EditText) dialog().findViewById(R.id.videoName)).setText(name);
        ok();
    }

    /** The ACTION_SEND(_MULTIPLE) intent of the chooser activity started last. */
    static Intent sent(Activity a) {
        // Consumes the next started activity, so each call checks a different start.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        return send;
    }

    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void drawerListsNewestFiveAndItsOptionsWork() throws Exception {
        File dir = start();
        View first = row(0);
        assertEquals("v0.mp4", text(first, R.id.tv_title));
        assertEquals(day(1700000000000L), text(first, R.id.tv_time));
        assertEquals("1000 B", text(first, R.id.tv_size));
        assertEquals("v4.mp4", text(row(4), R.id.tv_title));

        // Tapping the row body plays the file; the options button is a separate target.
        first.findViewById(R.id.rlContainer).performClick();
        Intent play = next();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(new File(dir, "v0.mp4")), play.getData());
        assertEquals("video/mp4", play.getType());

        option(1, 1); // rename v1.mp4: ".mp4" is added
        rename("holiday");
        assertTrue(new File(dir, "holiday.mp4").exists());
        assertFalse(new File(dir, "v1.mp4").exists());
        assertEquals("holiday.mp4", text(row(1), R.id.tv_title));

        option(2, 3); // share
        // EXTRA_STREAM carries the file's own URI.
        assertEquals(Uri.fromFile(new File(dir, "v2.mp4")), sent(main).getParcelableExtra(Intent.EXTRA_STREAM));

        option(3, 4); // delete, confirmed
        ok();
        assertFalse(new File(dir, "v3.mp4").exists());
        // The list drops to four rather than taking in v5, and v4 moves up to position 3.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("v4.mp4", text(row(3), R.id.tv_title));

        main.findViewById(R.id.more).performClick();
        assertEquals(MyVideo2Activity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void hideUsesVLockerOrExplainsIt() throws Exception {
        File dir = start();
        // No VLocker package is installed yet, so hide shows the guide dialog instead.
        option(0, 2);
        assertTrue(ShadowDialog.getLatestDialog() instanceof VLockerGuideDialog);
        ok();
        // OK on the guide opens the store page for the package named in R.string.vlocker_package.
        assertEquals("market://details?id=" + app.getString(R.string.vlocker_package),
                next().getDataString());

        PackageInfo vlocker = new PackageInfo();
        vlocker.packageName = app.getString(R.string.vlocker_package);
        // Registering the package with the shadow package manager makes it count as installed, so
        // the same option now hands the file to it.
        shadowOf(app.getPackageManager()).installPackage(vlocker);
        option(0, 2);
        Intent hide = next();
        assertEquals("com.simpleapp.intent.action.send_video", hide.getAction());
        assertEquals(Uri.fromFile(new File(dir, "v0.mp4")), hide.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void renameOfAVanishedFileShowsItsToast() throws Exception {
        File dir = start();
        option(0, 1);
        // Deleted after the rename dialog opened but before it is confirmed, so the rename itself
        // fails.
        new File(dir, "v0.mp4").delete();
        rename("gone.mp4");
        assertEquals(app.getString(R.string.change_failed), ShadowToast.getTextOfLatestToast());
        // The failed rename leaves the row's title unchanged.
        assertEquals("v0.mp4", text(row(0), R.id.tv_title));
    }
}
