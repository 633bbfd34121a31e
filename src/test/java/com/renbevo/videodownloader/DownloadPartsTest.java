/*
 * Exercises DownloadDialog inside a launched MainActivity through its three list items (0
 * downloads, 1 plays, 2 copies), using choose() to show the dialog and tap an item. The download
 * item either starts DownloadService at once, which fetches a local server's body, or first asks
 * for a name when the rename setting is on. The play item opens PlayerActivity, which is built
 * from the same intent to check that it plays the URL. DownloadtaskAdapter is checked on its own
 * RecyclerView for binding, progress updates, removal and the delete button's service intent.
 */
package com.renbevo.videodownloader;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.renbevo.videodownloader.adapter.DownloadtaskAdapter;
import com.renbevo.videodownloader.dialog.DownloadDialog;
import com.renbevo.videodownloader.download.entities.FileInfo;
import com.renbevo.videodownloader.utils.Tool;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** DownloadDialog with PlayerActivity, and DownloadtaskAdapter, each in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DownloadPartsTest {

    /**
     * Used only by tests that check names, intents and the clipboard, so nothing ever fetches it.
     */
    private static final String URL = "http://127.0.0.1:9/videos/clip.mp4";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadStartsTheServiceWithTheNameFromTheUrl() throws Exception {
        // There is no @After in this class, so the finally block stops the server even when an
        // assertion fails.
        HttpServer server = TestSupport.serve(new byte[50000]);
        try {
            MainActivity activity = TestSupport.launchMain();
            choose(activity, TestSupport.url(server, "/videos/clip.mp4"), 0);
            // The name is the URL's last path segment; the dialog's "a clip" title is not used for
            // it.
            final FileInfo fileInfo = MyApplication.mCurrentDownloadFileInfos.get(0);
            assertEquals("clip.mp4", fileInfo.getFileName());
            TestSupport.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return fileInfo.getFinished() == 100;
                }
            });
            assertEquals(50000, fileInfo.getLength());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadAsksForANameWhenTheSettingIsOn() {
        MainActivity activity = TestSupport.launchMain();
        // With the setting on, tapping download shows a rename dialog instead of starting the
        // service.
        Tool.setSettingChangeVideoNameWhenDownload(app, true);
        choose(activity, URL, 0);
        assertNull(shadowOf(app).getNextStartedService());
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) rename.findViewById(R.id.videoName);
        // The field is prefilled with the name taken from the URL.
        assertEquals("clip.mp4", name.getText().toString());
        name.setText("holiday");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_START", start.getAction());
        // "holiday" is typed without an extension, and the saved name gets ".mp4" back.
        assertEquals("holiday.mp4", ((FileInfo) start.getSerializableExtra("fileInfo")).getFileName());
    }

    @Test
    public void playOpensPlayerActivityWhichPlaysTheUrl() {
        MainActivity activity = TestSupport.launchMain();
        choose(activity, URL, 1);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(URL, play.getStringExtra("videoUrl"));
        assertEquals("Streaming Started", ShadowToast.getTextOfLatestToast());

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        // The player's content view holds the VideoView as its first child.
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(URL, shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void copyPutsTheUrlOnTheClipboard() {
        MainActivity activity = TestSupport.launchMain();
        choose(activity, URL, 2);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(URL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadtaskAdapterBindsUpdatesRemovesAndDeletes() {
        MainActivity activity = TestSupport.launchMain();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Without an item animator, changes and removals are laid out on the next idle, so the
        // child count is exact straight away.
        list.setItemAnimator(null);
        // The second row's 1572864 bytes show as 1.50 MB, and its 20 shows as 20%, which makes
        // 0.30 MB done; id 2 is what the delete intent carries later.
        DownloadtaskAdapter adapter = new DownloadtaskAdapter(activity, new ArrayList<FileInfo>(Arrays.asList(
                new FileInfo("a.mp4", 0, 1, 0, URL), new FileInfo("b.mp4", 1572864, 2, 20, URL))));
        list.setAdapter(adapter);
        activity.addContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TestSupport.idle();
        assertRow(list, 0, "a.mp4", 0, "0.00 MB / 0.00 MB (0%)");
        assertRow(list, 1, "b.mp4", 20, "0.30 MB / 1.50 MB (20%)");

        // The first argument selects a.mp4, the row with id 1 at position 0, not position 1;
        // 3145728 bytes is 3.00 MB, and half of that is 1.50 MB.
        adapter.updateProgress(1, 50, 3145728);
        TestSupport.idle();
        assertRow(list, 0, "a.mp4", 50, "1.50 MB / 3.00 MB (50%)");

        // Again id 1 is removed, leaving b.mp4 alone at position 0.
        adapter.remove(1);
        TestSupport.idle();
        assertEquals(1, list.getChildCount());
        assertRow(list, 0, "b.mp4", 20, "0.30 MB / 1.50 MB (20%)");

        list.getChildAt(0).findViewById(R.id.task_delete).performClick();
        // Deleting does not touch the list itself; it asks DownloadService to remove the task,
        // passing that row's FileInfo.
        Intent remove = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_REMOVE", remove.getAction());
        assertEquals(2, ((FileInfo) remove.getSerializableExtra("fileInfo")).getId());
    }

    /** Shows the dialog for url over activity and taps item which. */
    private static void choose(MainActivity activity, String url, int which) {
        // Idling after show() and again after the click lets the dialog lay out its list and then
        // run any work the click posted.
        AlertDialog dialog = (AlertDialog) new DownloadDialog(activity, url, "a clip").createDialog();
        dialog.show();
        TestSupport.idle();
        // A null view is enough, since only the position and id (both which) reach the dialog's
        // listener.
        dialog.getListView().performItemClick(null, which, which);
        TestSupport.idle();
    }

    private static void assertRow(RecyclerView list, int position, String name, int progress, String info) {
        // Needs a completed layout; every caller idles before asserting, so the holder exists.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(name, ((TextView) row.findViewById(R.id.task_name)).getText().toString());
        assertEquals(progress, ((ProgressBar) row.findViewById(R.id.task_icon)).getProgress());
        assertEquals(info, ((TextView) row.findViewById(R.id.task_info)).getText().toString());
    }
}
