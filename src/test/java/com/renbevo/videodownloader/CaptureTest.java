/*
 * Drives MainActivity's WebView client and its "VDAJSInterface" bridge against local servers from
 * TestSupport, then reads the shared MyApplication.mCurrentDownloadFileInfos list, whose index 0
 * is always the newest entry. The first test lets the page-finished hook inject jstool.js(),
 * reports four media items from a background thread as page script would, and checks the dated
 * names and one completed download. The second test feeds page loads through onPageFinished and
 * onPageStarted and checks which URL each site rule lists, what is toasted and what is launched.
 * The third test calls Tool's two page parsers directly.
 */
package com.renbevo.videodownloader;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renbevo.videodownloader.download.entities.FileInfo;
import com.renbevo.videodownloader.extras.jstool;
import com.renbevo.videodownloader.utils.Tool;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import static com.renbevo.videodownloader.MyApplication.mCurrentDownloadFileInfos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The injected script, the bridge, the site rules and the dated file names. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * Set by the tests that start a server so that stop() can shut it after each test; it stays
     * null for dailymotionAndVimeoParsing.
     */
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) {
            // A zero delay closes open exchanges at once rather than waiting for them to finish.
            server.stop(0);
        }
    }

    @Test
    public void pageMediaReportedThroughTheBridgeIsListedAndDownloaded() throws Exception {
        // 300 KB of zeros; only its length is checked, against the finished download's length.
        final byte[] body = new byte[300 * 1024];
        server = TestSupport.serve(body);
        MainActivity activity = TestSupport.launchMain();
        WebView web = TestSupport.web(activity);
        // Calling the client's hook directly, as the WebView would after a load, makes it inject
        // the script, which the shadow then records as the last loaded URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, TestSupport.url(server, "/page.html"));

        String script = shadowOf(web).getLastLoadedUrl();
        assertEquals(jstool.js(), script);
        // Each of the four bridge callbacks invoked below must be referenced by the injected
        // script.
        for (String method : new String[]{"onVideoSrcItercept(", "onVideoSourcesItercept(",
                "onAudioSrcItercept(", "onAudioSourcesItercept("}) {
            assertTrue(method, script.contains(method));
        }

        // as the page's script would, from the bridge's own thread
        final MainActivity bridge = (MainActivity) shadowOf(web).getJavascriptInterface("VDAJSInterface");
        Thread page = new Thread() {
            public void run() {
                bridge.onVideoSrcItercept(TestSupport.url(server, "/a.mp4"), "My clip");
                bridge.onVideoSourcesItercept(TestSupport.url(server, "/movie.3gp"), "");
                bridge.onAudioSrcItercept(TestSupport.url(server, "/c"), "c.mp4");
                bridge.onAudioSourcesItercept(TestSupport.url(server, "/song.mp3"), "Song 1.5");
            }
        };
        page.start();
        // join() makes sure all four calls have returned; idle() then runs whatever they posted to
        // the main looper.
        page.join();
        TestSupport.idle();

        Calendar now = Calendar.getInstance();
        // Calendar months are 0-based, hence the +1, and the parts are joined as plain ints
        // without padding, so for example month 3 adds "3", not "03".
        String day = "_" + now.get(Calendar.YEAR) + (now.get(Calendar.MONTH) + 1)
                + now.get(Calendar.DAY_OF_MONTH);
        // Newest first: the last report is at index 0 and the first at index 3, so "My clip" comes
        // last; the names and extensions listed here are the ones the capture code is expected to
        // produce from each title and URL.
        String[] names = {"Song 1.5", "c", "movie", "My clip"};
        String[] exts = {"mp3", "mp4", "3gp", "mp4"};
        assertEquals(4, mCurrentDownloadFileInfos.size());
        for (int i = 0; i < 4; i++) {
            String name = mCurrentDownloadFileInfos.get(i).getFileName();
            // Pattern.quote keeps the dot and space in "Song 1.5" literal; 3 to 6 digits must then
            // follow the date before the extension.
            assertTrue(name, name.matches(Pattern.quote(names[i] + day) + "\\d{3,6}\\." + exts[i]));
        }

        // Index 3 is the first report, "/a.mp4", which has had the longest time to finish.
        final FileInfo first = mCurrentDownloadFileInfos.get(3);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return first.getFinished() == 100;
            }
        });
        assertEquals(body.length, first.getLength());
    }

    @Test
    public void siteRules() throws Exception {
        // dailymotion: the page's "qualities" give the best mp4; the page itself reports a blob
        String page = "<script>var c={'qualities':{'auto':[{'type':'application/x-mpegURL','url':'URL/m.m3u8'}],"
                + "'720':[{'type':'video/mp4','url':'URL/720.mp4'}],'380':[{'type':'video/mp4','url':"
                + "'URL/380.mp4'}]},'reporting':{}};</script>";
        // Serves the media URLs the page names; base is the server root with no trailing path.
        server = TestSupport.serve(new byte[0]);
        final String base = TestSupport.url(server, "");
        // A second server returns the page, with URL replaced by base and single quotes made
        // double so the snippet is valid JSON; the loaded URL carries a dailymotion video address
        // in its query.
        HttpServer pages = TestSupport.serve(page.replace("URL", base).replace('\'', '"').getBytes("UTF-8"));
        MainActivity activity = TestSupport.launchMain();
        final WebView web = TestSupport.web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, TestSupport.url(pages, "/?http://www.dailymotion.com/video/x1"));
        final MainActivity bridge = (MainActivity) shadowOf(web).getJavascriptInterface("VDAJSInterface");
        // The blob report is repeated on each poll until an entry appears in the list.
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                bridge.onVideoSrcItercept("blob:http://www.dailymotion.com/1", "Dm");
                return !mCurrentDownloadFileInfos.isEmpty();
            }
        });
        pages.stop(0);
        // The 720 mp4 is listed, not the 380 one or the m3u8 "auto" entry.
        assertEquals(base + "/720.mp4", top());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fail_contact_us),
                ShadowToast.getTextOfLatestToast());

        // a direct video page is captured on load
        client.onPageFinished(web, base + "/clip.3gp");
        assertEquals(base + "/clip.3gp", top());
        // A direct video page is only listed; no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // vuclip media is captured when it starts and also opens in the player
        String vuclip = base + "/vuclip.com/v.mp4";
        // The host is the local server, but the path contains "vuclip.com", and the page-started
        // hook alone is enough to list it.
        client.onPageStarted(web, vuclip, null);
        assertEquals(vuclip, top());
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(vuclip, play.getDataString());
        assertEquals("video/mp4", play.getType());

        // on vimeo the page's reports are left to the vimeo rule
        client.onPageFinished(web, "https://vimeo.com/76979871");
        bridge.onVideoSrcItercept(base + "/vimeo.mp4", "V");
        TestSupport.idle();
        // Three entries (dailymotion, clip.3gp, vuclip): the bridge report made on the vimeo page
        // added nothing.
        assertEquals(3, mCurrentDownloadFileInfos.size());
    }

    @Test
    public void dailymotionAndVimeoParsing() {
        assertEquals("", Tool.getDailymotionAddress(""));
        // Input with only an HLS entry yields "" because no mp4 is there to pick.
        assertEquals("", Tool.getDailymotionAddress("{'auto':[{'type':'application/x-mpegURL','url':'http://d/m'}]}"));
        // The 720-high mp4 wins over the 360 one, and the 1080 webm is skipped because of its mime
        // type.
        assertEquals("http://v/hd.mp4", Tool.getVimeoAddress(("[{'width':640,'mime':'video/mp4','url':"
                + "'http://v/sd.mp4','height':360},{'mime':'video/mp4','url':'http://v/hd.mp4','height':720},"
                + "{'mime':'video/webm','url':'http://v/x.webm','height':1080}]").replace('\'', '"')));
        assertEquals("", Tool.getVimeoAddress("[]"));
    }

    private static String top() {
        // Idles first so that additions posted to the main looper have reached the list.
        TestSupport.idle();
        return mCurrentDownloadFileInfos.get(0).getUrl();
    }
}
