/*
 * Serves a 300 KB random body from its own HttpServer, honouring "bytes=N-" ranges with 206, and
 * throttles "/slow" paths to the byte count in allowed while logging their Range headers. Each
 * test reports a video through the activity's "VDAJSInterface" bridge, runs the started services,
 * then taps buttons on rows of the drawer's downloading list. It then checks the temp file
 * "temp/<id>.tmp", the stored progress in ThreadDAOImpl, the saved file and the downloaded list.
 * assertResumedFrom checks from the Range log that pause, resume, refresh and Wi-Fi changes
 * continue from the byte that was reached. Network changes are simulated by setting the shadow
 * ConnectivityManager's active network and sending a broadcast.
 */
package com.renbevo.videodownloader;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renbevo.videodownloader.download.db.ThreadDAOImpl;
import com.renbevo.videodownloader.download.entities.FileInfo;
import com.renbevo.videodownloader.model.VideoInfo;
import com.renbevo.videodownloader.utils.Tool;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static com.renbevo.videodownloader.MyApplication.mCurrentDownloadFileInfos;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The downloading list and DownloadService, and Wi-Fi only. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Markers for await(): FINISHED cannot be a byte count, and GONE means no temp file and no
     * stored progress.
     */
    private static final long FINISHED = -1, GONE = 0;
    /**
     * 300 * 1024 = 307200 bytes, which the list shows as "300.00 KB".
     */
    private final byte[] body = new byte[300 * 1024];
    /** "/slow" sends bytes up to here, then waits for more; ranges has its Range headers. */
    private final AtomicInteger allowed = new AtomicInteger();
    /**
     * Handler threads append while the test thread reads, hence a thread-safe list.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // A fixed seed gives the same non-zero content every run, so assertArrayEquals shows that
        // the bytes arrived in order.
        new Random(5).nextBytes(body);
        // TestSupport.serve's way, with a thread per request for "/slow"
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per request keeps a "/slow" response that waits for allowed from blocking other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
                String range = exchange.getRequestHeaders().getFirst("Range");
                // For example "bytes=100000-" becomes 100000 once the non-digits are stripped;
                // with no header the response starts at 0.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                try {
                    if (slow) {
                        // String.valueOf turns the missing header of the first request into
                        // "null", which assertResumedFrom expects first.
                        ranges.add(String.valueOf(range));
                    }
                    // The declared length is the bytes left from the offset, so a resumed response
                    // ends exactly at the body's end.
                    exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                    OutputStream out = exchange.getResponseBody();
                    while (from < body.length) {
                        // A "/slow" response writes only up to allowed, then polls every 10 ms
                        // until it is raised.
                        int end = slow ? Math.min(allowed.get(), body.length) : body.length;
                        if (end > from) {
                            out.write(body, from, end - from);
                            out.flush();
                            from = end;
                        } else {
                            Thread.sleep(10);
                        }
                    }
                    out.close();
                } catch (Exception stopped) {
                    exchange.close();
                }
            }
        });
        server.start();
        activity = TestSupport.launchMain();
    }

    @After
    public void stop() {
        // Raising allowed lets handlers that are still waiting leave their loops before the server
        // stops.
        allowed.set(Integer.MAX_VALUE);
        server.stop(0);
    }

    @Test
    public void savedDownloadLandsInTheFolderAndTheDownloadedList() throws Exception {
        // The toolbar icon reflects how many downloads are in progress: icon_down_1 with none,
        // icon_down_1s1 with one.
        assertCount(R.mipmap.icon_down_1);
        FileInfo f = capture(server, "/clip.mp4");
        assertCount(R.mipmap.icon_down_1s1);
        await(f, FINISHED);
        shadowOf(activity).clickMenuItem(R.id.action_download);
        assertEquals("100%", text(R.id.task_ratio));
        assertEquals("300.00 KB", text(R.id.task_info));

        // Tapping the row container flips it to its back view; a finished row has no pause panel
        // there.
        click(R.id.rlContainer);
        assertTrue(shown(R.id.backView) && !shown(R.id.pause_rel));
        click(R.id.task_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(f.getUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());

        // Saving a finished row copies it into the download folder, removes its row, adds it to
        // the downloaded list, records the folder and posts one notification.
        click(R.id.task_download);
        String folder = Tool.getDownloadDir(app);
        File saved = new File(folder, f.getFileName());
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        assertTrue(mCurrentDownloadFileInfos.isEmpty());
        assertEquals(saved.getPath(), downloaded().getUrl());
        assertCount(R.mipmap.icon_down_1);
        assertTrue(MyApplication.getDownloadPathDBWritableDatabase().getAllDownloadPath().contains(folder));
        NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notes).size());

        // the notification setting off: saved without one
        Tool.setSettingShowDownloadNotify(app, false);
        FileInfo g = capture(server, "/other.mp4");
        await(g, FINISHED);
        click(R.id.task_download);
        assertEquals(g.getFileName(), downloaded().getTitle());
        // Still one notification: the second save posted none.
        assertEquals(1, shadowOf(notes).size());

        // an empty download: "invalid file", nothing saved
        HttpServer empty = TestSupport.serve(new byte[0]);
        FileInfo e = capture(empty, "/empty.mp4");
        await(e, FINISHED);
        empty.stop(0);
        click(R.id.task_download);
        assertEquals(app.getString(R.string.unvalid_file), ShadowToast.getTextOfLatestToast());
        assertTrue(mCurrentDownloadFileInfos.isEmpty());
        assertEquals(g.getFileName(), downloaded().getTitle());
        assertFalse(new File(folder, e.getFileName()).exists());
    }

    @Test
    public void twoVideosSavedUnderOneNameKeepBothFiles() throws Exception {
        HttpServer other = TestSupport.serve(new byte[123457]);
        // Waits until the first half of a second so that both captures get the same timestamp in
        // their names.
        while (System.currentTimeMillis() % 1000 > 500) {
            Thread.sleep(10); // both dated in the same second
        }
        MainActivity bridge = (MainActivity) shadowOf(TestSupport.web(activity)).getJavascriptInterface("VDAJSInterface");
        bridge.onVideoSrcItercept(TestSupport.url(server, "/tides.mp4"), "Week 1: Tides / Currents");
        // Same title, different servers: the two file names must come out identical.
        bridge.onVideoSrcItercept(TestSupport.url(other, "/currents.mp4"), "Week 1: Tides / Currents");
        TestSupport.runServices();
        // Index 0 is the newer capture, so first is tides.mp4 from server.
        FileInfo first = mCurrentDownloadFileInfos.get(1), second = mCurrentDownloadFileInfos.get(0);
        String name = first.getFileName();
        assertEquals(name, second.getFileName());
        await(first, FINISHED);
        await(second, FINISHED);
        other.stop(0);
        click(R.id.task_download);
        // The first save stores currents.mp4 (row 0) under the name; the second finds the name
        // taken and stores tides.mp4 as " (1)".
        click(R.id.task_download);

        String folder = Tool.getDownloadDir(app), renamed = name.replace(".mp4", " (1).mp4");
        assertEquals(123457, new File(folder, name).length());
        assertEquals(body.length, new File(folder, renamed).length());
        ListView list = (ListView) activity.findViewById(R.id.downloaded_list);
        // The downloaded list is newest first, so the renamed file leads.
        assertEquals(renamed, ((VideoInfo) list.getAdapter().getItem(0)).getTitle());
        assertEquals(name, ((VideoInfo) list.getAdapter().getItem(1)).getTitle());
    }

    @Test
    public void pauseResumeAndRefreshContinueFromTheByteReachedThenSaveAtTheEnd() throws Exception {
        allowed.set(100000);
        FileInfo f = capture(server, "/slow/clip.mp4");
        click(R.id.task_download);
        // While downloading, the row swaps its download button for the progress icon.
        assertTrue(!shown(R.id.task_download) && shown(R.id.task_icon));
        await(f, 100000);

        click(R.id.rlContainer);
        assertTrue(shown(R.id.pause_rel));
        long start = System.currentTimeMillis();
        click(R.id.task_pause);
        // Pausing must not block the main thread on the stalled connection, so it must return well
        // within 5 s.
        assertTrue("the main thread waited for the network", System.currentTimeMillis() - start < 5000);
        allowed.set(200000);
        click(R.id.task_replay);
        await(f, 200000);
        // the resumed download reports where it started from
        int percent = Integer.parseInt(text(R.id.task_ratio).replace("%", ""));
        assertTrue(percent >= 32 && percent <= 65);
        assertTrue(text(R.id.task_info).endsWith(" / 300.00 KB"));

        click(R.id.rlContainer);
        // Refresh restarts the transfer, and assertResumedFrom shows it continued from about
        // 200000 rather than from 0.
        click(R.id.task_refresh);
        allowed.set(Integer.MAX_VALUE);
        // GONE with an empty list means the finished download was saved and its temp data cleared
        // on its own.
        await(f, GONE);
        assertTrue(mCurrentDownloadFileInfos.isEmpty());
        assertResumedFrom(100000, 200000);
        assertArrayEquals(body, Files.readAllBytes(new File(downloaded().getUrl()).toPath()));
    }

    @Test
    public void aPausedRowKeepsItsPlayButtonAndResumesItsOwnDownload() throws Exception {
        allowed.set(100000);
        FileInfo a = capture(server, "/slow/a.mp4");
        await(a, 100000);
        click(R.id.rlContainer);
        click(R.id.task_pause);
        // The newest row is drawn first, moving the paused a.mp4 to row 1, where the replay button
        // must still show.
        FileInfo b = capture(server, "/slow/b.mp4"); // b's row takes the first view
        await(b, 100000);
        assertTrue(shown(R.id.task_ratio) && !shown(R.id.task_replay));
        assertTrue(!shown(1, R.id.task_ratio) && shown(1, R.id.task_replay));

        click(R.id.rlContainer); // b's back view, then a's play button
        view(1, R.id.task_replay).performClick();
        allowed.set(200000);
        await(a, 200000);
    }

    @Test
    public void deleteAndQuitStopDownloadsAndDropTheirPartialFiles() throws Exception {
        allowed.set(100000);
        FileInfo f = capture(server, "/slow/a.mp4");
        await(f, 100000);
        click(R.id.rlContainer);
        // Deleting removes the row at once; raising allowed afterwards checks that no more bytes
        // are written and that the partial file is removed.
        click(R.id.task_delete);
        assertTrue(mCurrentDownloadFileInfos.isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty_downloading).getVisibility());
        allowed.set(150000);
        await(f, GONE);

        FileInfo g = capture(server, "/slow/b.mp4");
        await(g, 150000);
        // Destroying the activity must stop the running download and drop its temp file too.
        activity.onDestroy(); // as Android ends the activity
        TestSupport.runServices();
        allowed.set(200000);
        await(g, GONE);
    }

    @Test
    public void wifiOnlyPausesOnMobileDataAndResumesOnWifiOrWhenTurnedOff() throws Exception {
        // Starting from no network and then Wi-Fi gives the receiver a known state before the
        // setting is turned on.
        network(null);
        network(ConnectivityManager.TYPE_WIFI);
        Tool.setSettingWifi(app, true);
        allowed.set(100000);
        FileInfo f = capture(server, "/slow/clip.mp4");
        await(f, 100000);

        // Moving to mobile data with the Wi-Fi-only setting on pauses the download and shows the
        // toast_download_onlywifi message in a dialog.
        network(ConnectivityManager.TYPE_MOBILE);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.toast_download_onlywifi), message.getText().toString());
        // a video captured now is listed but held back
        FileInfo g = capture(server, "/held.mp4");
        assertEquals(2, mCurrentDownloadFileInfos.size());
        allowed.set(200000);
        network(ConnectivityManager.TYPE_WIFI);
        await(f, 200000);
        await(g, FINISHED);

        // the settings screen's broadcast: on mobile data with the setting on, then off
        network(ConnectivityManager.TYPE_MOBILE, "SETTING_WIFT_CHANGED");
        allowed.set(Integer.MAX_VALUE);
        Tool.setSettingWifi(app, false);
        network(ConnectivityManager.TYPE_MOBILE, "SETTING_WIFT_CHANGED");
        await(f, FINISHED);
        // Two resumes: from 100000 when Wi-Fi returned, and from 200000 when the setting was
        // turned off.
        assertResumedFrom(100000, 200000);
    }

    /**
     * "/slow" was asked from the start, then from each byte reached (a read waiting when the
     * download stopped may still take in one 8 KB buffer once more bytes come).
     */
    private void assertResumedFrom(long... reached) {
        // One request with no Range header, then exactly one ranged request per resume.
        assertEquals(reached.length + 1, ranges.size());
        assertEquals("null", ranges.get(0));
        for (int i = 0; i < reached.length; i++) {
            long from = Long.parseLong(ranges.get(i + 1).replaceAll("\\D", ""));
            // Each offset may exceed the byte reached by at most one 8192-byte buffer.
            assertTrue(ranges.toString(), from >= reached[i] && from <= reached[i] + 8192);
        }
    }

    /** The page's script reports a video without a title: it is listed and its download starts. */
    private FileInfo capture(HttpServer from, String path) {
        MainActivity bridge = (MainActivity) shadowOf(TestSupport.web(activity)).getJavascriptInterface("VDAJSInterface");
        // An empty title leaves the name to come from the path; runServices then starts the
        // download the report requested.
        bridge.onVideoSrcItercept(TestSupport.url(from, path), "");
        TestSupport.runServices();
        // Index 0 is the entry that was just reported.
        return mCurrentDownloadFileInfos.get(0);
    }

    /** A view of the downloading list's first row, as the drawer lays it out. */
    private View view(int id) {
        return view(0, id);
    }

    private View view(int row, int id) {
        // Idles first so the ListView has laid out its rows after the last change.
        TestSupport.idle();
        return ((ListView) activity.findViewById(R.id.downloading_list)).getChildAt(row).findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Row buttons send intents to DownloadService, which runServices then runs.
        TestSupport.runServices();
    }

    private boolean shown(int id) {
        return shown(0, id);
    }

    private boolean shown(int row, int id) {
        return view(row, id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void assertCount(int icon) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The drawable's source resource identifies which count icon is shown.
        assertEquals(icon, shadowOf(toolbar.getMenu().findItem(R.id.action_download).getIcon()).getCreatedFromResId());
    }

    private VideoInfo downloaded() {
        // Item 0 is the most recently saved video.
        return (VideoInfo) ((ListView) activity.findViewById(R.id.downloaded_list)).getAdapter().getItem(0);
    }

    /** Waits until f's temp file holds bytes, or until f is FINISHED, or its file and row are GONE. */
    private void await(final FileInfo f, final long bytes) {
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                File temp = new File(Tool.getDownloadDir(app), "temp/" + f.getId() + ".tmp");
                // For GONE, both the temp file and the stored progress for this id and URL must be
                // gone; any other value waits for the temp file to reach exactly that length.
                return bytes == FINISHED ? f.getFinished() == 100 : bytes == GONE ? !temp.exists()
                        && new ThreadDAOImpl(app).getFinished(f.getId(), f.getUrl()) == 0 : temp.length() == bytes;
            }
        });
    }

    /**
     * A null type means no active network; without an action the usual connectivity broadcast is
     * sent.
     */
    private void network(Integer type, String... action) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(action.length > 0 ? action[0] : ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs the receivers, and runServices then runs whatever service intents they sent.
        TestSupport.idle();
        TestSupport.runServices();
    }
}
