/*
 * Tests the home screen's navigation drawer items and the rating prompt shown on the third start.
 * ShadowTracker replaces the analytics tracker's send, so each hit's event action is kept in a
 * static list that tests clear and read. exitCalled lets code that calls System.exit run inside a
 * test: a temporary SecurityManager turns the exit into an exception, and the previous manager is
 * put back afterwards. SettingsTest reuses exitCalled for the language change.
 */
package com.renbevo.videodownloader;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.renbevo.videodownloader.utils.Tool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The navigation drawer of the home screen, and the comment prompt on the home page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NavigationTest.ShadowTracker.class, instrumentedPackages = "com.google.android.gms.analytics.Tracker")
public class NavigationTest {

    /** Keeps the event actions the app sends to the analytics tracker. */
    @Implements(Tracker.class)
    public static class ShadowTracker {
        /**
         * Static, so it outlives each test's application; tests clear it before use.
         */
        static final List<String> actions = new ArrayList<String>();

        @Implementation
        protected void send(Map<String, String> hit) {
            // "&ea" is the hit's event-action parameter; the other fields are dropped.
            actions.add(hit.get("&ea"));
        }

        static String last() {
            // Throws IndexOutOfBoundsException if nothing was sent since the last clear.
            return actions.get(actions.size() - 1);
        }
    }

    /** Runs click with System.exit turned into a SecurityException; true when the code called it. */
    static boolean exitCalled(Runnable click) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
                // An exit checks a permission whose name starts with "exitVM", so the prefix
                // catches every status code.
                if (perm.getName().startsWith("exitVM")) {
                    throw new SecurityException(perm.getName());
                }
            }

            // The context form allows everything, so only the single-argument exit check stops
            // code.
            @Override
            public void checkPermission(Permission perm, Object context) {
            }
        });
        try {
            click.run();
            return false;
        } catch (SecurityException e) {
            // Any SecurityException from the click counts, not only one raised by an exit.
            return true;
        } finally {
            // Restored even when the click throws something else, so later tests run under the
            // previous manager.
            System.setSecurityManager(before);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        TestSupport.idle();
        // null when the click started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void drawerItemsDoWhatTheySay() {
        final MainActivity main = TestSupport.launchMain();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        // The browser item starts no activity; it closes the drawer.
        assertNull(click(main, R.id.nav_browser));
        // Up to 60 frames of 16 ms, about one second, for the close animation to finish.
        for (int frame = 0; frame < 60 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll(); // the frame's draw pass, which the host does not run
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        Intent recommend = click(main, R.id.nav_recommend);
        assertEquals(RecommendActivity.class.getName(), recommend.getComponent().getClassName());
        RecommendActivity page = Robolectric.buildActivity(RecommendActivity.class, recommend).setup().get();
        // RecommendActivity's first content child is a WebView, and the page it last loaded is
        // checked.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://vda.videosite.example/avd/recommend/index.html", shadowOf(web).getLastLoadedUrl());

        assertEquals(MyVideo2Activity.class.getName(), click(main, R.id.nav_my_video).getComponent().getClassName());

        TextView address = (TextView) main.findViewById(R.id.toolbar_title);
        address.setText("example.com");
        // A search action on the address field opens the web view.
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_web).getVisibility());
        // Home goes back to the bookmarks and hides the web view.
        click(main, R.id.nav_home);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_bookmark).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_web).getVisibility());

        Intent share = click(main, R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I use this app to download videos, try it: "
                + "https://play.google.com/store/apps/details?id=com.renbevo.videodownloader",
                send.getStringExtra(Intent.EXTRA_TEXT));

        Intent feedback = click(main, R.id.nav_feedback);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:feedback@renbevo.example", feedback.getDataString());

        // Quit: home screen, finish, kill the process, exit (stopped here, see exitCalled).
        assertTrue(exitCalled(new Runnable() {
            @Override
            public void run() {
                main.findViewById(R.id.nav_quit).performClick();
            }
        }));
        // The home intent, the finish and the process kill all happened before System.exit was
        // stopped.
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static TextView prompt(MainActivity main) {
        return (TextView) main.findViewById(R.id.tvCommentTitle);
    }

    @Test
    public void promptAtTheThirdStartEnjoyYesRatesInTheStore() {
        // The static list may still hold actions from another test.
        ShadowTracker.actions.clear();
        // On the first two launches the prompt view is absent, so findViewById returns null.
        assertNull(prompt(TestSupport.launchMain()));
        assertNull(prompt(TestSupport.launchMain()));
        MainActivity main = TestSupport.launchMain();
        assertEquals("Do you enjoy this app?", prompt(main).getText().toString());
        // The ads stay hidden while the prompt shows.
        assertEquals(View.GONE, main.findViewById(R.id.ads).getVisibility());

        main.findViewById(R.id.btnCommentYes).performClick();
        assertEquals("Would you rate us 5 stars in the store?", prompt(main).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.star).getVisibility());
        main.findViewById(R.id.btnCommentYes).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.renbevo.videodownloader", store.getDataString());
        // The second yes opens the store, hides the prompt and brings the ads back.
        assertFalse(prompt(main).isShown());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ads).getVisibility());
        // One action records both answers.
        assertEquals("userReview:enjoy;rate with five stars;", ShadowTracker.last());
        // After rating, the prompt is not due again.
        assertFalse(Tool.isShowComment(app));

        // No store app: the store page opens in the browser.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes a start fail when no activity matches, and only this web
        // page resolves, so the store intent cannot start and rateOrReview falls back to the page.
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=x"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(page, new ResolveInfo());
        Tool.rateOrReview(main, "x");
        assertEquals(page.getDataString(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void enjoyNoAsksForFeedbackWhoseYesOpensTheEmail() {
        ShadowTracker.actions.clear();
        // Two calls take the place of the first two launches, so the next launch is the third and
        // shows the prompt.
        Tool.isShowComment(app);
        Tool.isShowComment(app);
        MainActivity main = TestSupport.launchMain();
        // No to the enjoy question switches the prompt to asking for feedback.
        main.findViewById(R.id.btnCommentNo).performClick();
        assertEquals("Would you give us some feedback?", prompt(main).getText().toString());
        main.findViewById(R.id.btnCommentYes).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@renbevo.example", mail.getDataString());
        assertFalse(prompt(main).isShown());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ads).getVisibility());
        assertEquals("userReview:not enjoy;give feedback;", ShadowTracker.last());
    }
}
