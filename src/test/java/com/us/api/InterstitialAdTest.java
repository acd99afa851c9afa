package com.us.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.us.imp.IABInterstitialActivity;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.SdkRequestManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.cpp.Await;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InterstitialAdTest.PageWebView.class)
public class InterstitialAdTest {

    /** Keeps the web view that last got a page: Robolectric runs no page script, the test acts for it. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * The field is static and so shared across tests. init resets it to null, so a wait cannot
         * pass on a view left by an earlier test.
         */
        static WebView last;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // realView is the WebView this shadow belongs to. It is recorded before the call is
            // passed on, so the default shadow still keeps the page data for
            // getLastLoadDataWithBaseURL.
            last = (WebView) realView;
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, because the test thread polls it in Await.until while the callbacks add
     * to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void init() {
        PageWebView.last = null;
        // The base URL is set before applicationInit, so every request from init onward reaches
        // the stub server.
        SdkRequestManager.baseUrl = StubServer.url() + AdConfigStore.getConfigPath();
        UsSdk.applicationInit(app, "mid1", "", false, true);
    }

    private InterstitialAd load(String posId) {
        // Each callback adds its own name, and a failure adds its code. load only starts the work,
        // so callers wait on events for the result.
        InterstitialAd ad = new InterstitialAd(app, posId);
        ad.setAdListener(new InterstitialAd.InterstitialAdListener() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdPrepared() { events.add("prepared"); }
            public void onAdPrepareFailed() { events.add("prepareFailed"); }
            public void onAdLoadFailed(int errCode) { events.add("failed " + errCode); }
            public void onAdClicked() { events.add("clicked"); }
            public void onAdDisplayed() { events.add("displayed"); }
            public void onAdDismissed() { events.add("dismissed"); }
        });
        ad.load();
        return ad;
    }

    private static void tap(WebView view) {
        // A down and an up at the same point 50 ms apart make a tap. The test needs this before a
        // link counts as user-initiated.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The HTML ad of stubs/stubserver/us/ads_6001.json loads, shows with its countdown, counts a click and closes. */
    @Test
    public void loadsShowsClicksAndCloses() {
        InterstitialAd ad = load("6001");
        // A five-second countdown. The seconds view must then read between 1s and 5s, and 0s at
        // the end.
        ad.setDisplayTime(5);
        // The wait needs both the load callback and the captured page, since either can arrive
        // first.
        Await.until(() -> events.contains("loaded") && PageWebView.last != null);
        WebView page = PageWebView.last;
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Germ Wars: defend your cells."));
        // prepareWebView runs before the finishLoad signal here. loadAgainPreparesTheNewAd shows
        // that the signal alone also makes the ad showable.
        ad.prepareWebView();
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The test acts for the page: it is this URL that moves the ad to prepared.
        client.shouldOverrideUrlLoading(page, "us://finishLoad");
        Await.until(() -> events.contains("prepared"));

        ad.showAd();
        // Robolectric records the intent from showAd instead of starting the activity, so the test
        // builds IABInterstitialActivity from that intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        IABInterstitialActivity activity = Robolectric.buildActivity(IABInterstitialActivity.class, intent).setup().get();
        // The captured WebView itself is placed first in the activity's container, not a new view.
        assertSame(page, ((ViewGroup) activity.findViewById(R.id.ac_container)).getChildAt(0));
        TextView seconds = activity.findViewById(R.id.seconds_view);
        assertTrue(seconds.isShown() && seconds.getText().toString().matches("[1-5]s"));
        // The view report must reach the server with this posId in its query.
        Await.until(() -> events.contains("displayed") && StubServer.requests().stream().anyMatch(r -> r.startsWith("/rp/?ac=view&posid=6001")));

        // A link the page follows by itself opens nothing; after a tap it opens and counts as the click.
        String link = "market://details?id=com.example.germwars";
        // With no touch before it, following the link starts nothing.
        client.shouldOverrideUrlLoading(page, link);
        assertNull(shadowOf(app).getNextStartedActivity());
        // After a tap, the same link starts an activity whose data is the link.
        tap(page);
        client.shouldOverrideUrlLoading(page, link);
        assertEquals(link, shadowOf(app).getNextStartedActivity().getDataString());
        Await.until(() -> events.contains("clicked") && StubServer.requests().contains("/track/click?ad=germwars"));

        // Nothing in the test closes the activity, so the dismissal follows the countdown running
        // down to 0s.
        Await.until(() -> events.contains("dismissed"));
        assertTrue(activity.isFinishing());
        assertEquals("0s", seconds.getText().toString());
        // Every callback fires once, in this order. prepareFailed and any failure never appear.
        assertEquals(List.of("loaded", "prepared", "displayed", "clicked", "dismissed"), events);
    }

    /** A screen that Android destroys before any close still tells the listener the ad was dismissed. */
    @Test
    public void destroyedScreenReportsTheDismissal() {
        InterstitialAd ad = load("6001");
        Await.until(() -> events.contains("loaded") && PageWebView.last != null);
        ad.prepareWebView();
        shadowOf(PageWebView.last).getWebViewClient().shouldOverrideUrlLoading(PageWebView.last, "us://finishLoad");
        Await.until(() -> events.contains("prepared"));
        ad.showAd();
        // The screen is paused, stopped and destroyed right after setup, with no close in between.
        Robolectric.buildActivity(IABInterstitialActivity.class, shadowOf(app).getNextStartedActivity()).setup().pause().stop().destroy();
        Await.until(() -> events.contains("dismissed"));
    }

    /** A second load drops the prepared ad: it cannot show until its own page has prepared. */
    @Test
    public void loadAgainPreparesTheNewAd() {
        // The first load gets no prepareWebView call. The finishLoad signal alone makes canShow
        // true.
        InterstitialAd ad = load("6001");
        Await.until(() -> events.contains("loaded") && PageWebView.last != null);
        shadowOf(PageWebView.last).getWebViewClient().shouldOverrideUrlLoading(PageWebView.last, "us://finishLoad");
        Await.until(() -> ad.canShow());
        events.clear();
        // Reset, so the wait below can only pass on the second load's page.
        PageWebView.last = null;
        ad.load();
        Await.until(() -> events.contains("loaded") && PageWebView.last != null);
        // As soon as the reload's page arrives, the earlier prepared ad is gone: there is nothing
        // to show and no view.
        assertFalse(ad.canShow());
        assertNull(ad.getAdView());
        WebView page = PageWebView.last;
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "us://finishLoad");
        Await.until(() -> ad.canShow());
        // The ad view is now the second page.
        assertSame(page, ad.getAdView());
    }

    /** Ads that are no HTML banners are abandoned and the load fails with 125; no posId fails with 138, no ads with 102, and a later load runs again. */
    @Test
    public void loadFailuresReportTheirCodes() {
        // The ads for 6002 are not HTML banners. The load fails with 125, and an abandon report
        // for this posId reaches the server.
        load("6002");
        Await.until(() -> events.contains("failed 125"));
        Await.until(() -> StubServer.requests().stream().anyMatch(r -> r.startsWith("/rp/?ac=abandon&posid=6002")));
        events.clear();
        // An empty posId fails with 138.
        load("");
        Await.until(() -> events.contains("failed 138"));
        // A failed load does not block the next one.
        InterstitialAd ad = load("noads");
        Await.until(() -> events.contains("failed 102"));
        events.clear();
        // The same instance that failed with 102 loads again and reports 102 again.
        ad.load();
        Await.until(() -> events.contains("failed 102"));
    }
}
