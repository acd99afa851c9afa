/*
 * Robolectric tests of UsInterstitialAd, and of the UsCommonAdView under it, against the stub
 * server, with a plain Activity as host. Listener callbacks are recorded as strings, and the tests
 * check their exact order. The load helper blocks until the first event, so each test begins with
 * a load result already in. Activities the SDK starts are taken from the application's
 * started-activity queue and built from their intents.
 */
package com.us.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.us.imp.PicksInterstitialActivity;
import com.us.imp.internal.loader.AdInfo;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.SdkRequestManager;
import com.us.imp.webview.MarketAppWebActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.cpp.Await;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UsInterstitialAdTest {
    /**
     * A thread-safe list, because callbacks add to it while the test thread polls it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Activity host;

    @Before
    public void init() {
        SdkRequestManager.baseUrl = StubServer.url() + AdConfigStore.getConfigPath();
        UsSdk.applicationInit(RuntimeEnvironment.getApplication(), "mid1", "", false, true);
        // The ad and the view both take an Activity, so each test builds a fresh one through
        // setup.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private UsInterstitialAd load(String posId) {
        UsInterstitialAd ad = new UsInterstitialAd(host, posId);
        ad.setInterstitialAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoadFailed(int errorCode) {
                events.add("failed " + errorCode);
            }

            @Override
            public void onAdLoaded() {
                events.add("loaded");
            }

            @Override
            public void onAdClicked() {
                events.add("clicked");
            }

            @Override
            public void onAdDisplayed() {
                events.add("displayed");
            }

            @Override
            public void onAdDismissed() {
                events.add("dismissed");
            }
        });
        ad.loadAd();
        // Only the first event is awaited, loaded or failed. Displayed, clicked and dismissed
        // arrive later, while the test runs.
        Await.until(() -> !events.isEmpty());
        return ad;
    }

    /** The ad server's first ad shows with its image, title, button and countdown; a click opens its web target, which shows the ad's title and loads its page. */
    @Test
    public void loadShowClickDismiss() {
        UsInterstitialAd ad = load("2001");
        // The first event must be loaded, so a failure shows up here and not in a later wait.
        assertEquals("loaded", events.get(0));
        assertTrue(ad.isReady());

        ad.showAd();
        // isReady turns false as soon as showAd is called, so one load shows once.
        assertFalse(ad.isReady());
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PicksInterstitialActivity.class.getName(), shown.getComponent().getClassName());
        // setup and visible take the activity to resumed with its window attached before any view
        // is checked.
        ActivityController<PicksInterstitialActivity> screen = Robolectric.buildActivity(PicksInterstitialActivity.class, shown).setup().visible();
        PicksInterstitialActivity activity = screen.get();
        assertEquals("Virus Lab", ((TextView) activity.findViewById(R.id.native_title)).getText().toString());
        assertEquals("Install", ((TextView) activity.findViewById(R.id.native_cta)).getText().toString());
        // The countdown starts at 5s with the close button gone.
        assertEquals("5s", ((TextView) activity.findViewById(R.id.seconds_view)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_close).getVisibility());
        ImageView image = activity.findViewById(R.id.native_main_image);
        // The main image is set later, so the test waits until a bitmap is in place.
        Await.until(() -> image.getDrawable() instanceof BitmapDrawable);
        Await.until(() -> events.contains("displayed"));

        // A click on the call-to-action reports clicked. It starts MarketAppWebActivity with the
        // landing URL in the app_web_url extra.
        activity.findViewById(R.id.native_cta).performClick();
        Await.until(() -> events.contains("clicked"));
        Intent target = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MarketAppWebActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(StubServer.url() + "/landing/viruslab.html", target.getStringExtra("app_web_url"));
        // The web screen titles itself with the ad's title and loads the landing URL into its
        // WebView.
        MarketAppWebActivity web = Robolectric.buildActivity(MarketAppWebActivity.class, target).setup().get();
        assertEquals("Virus Lab", ((TextView) web.findViewById(R.id.webview_title)).getText().toString());
        assertEquals(StubServer.url() + "/landing/viruslab.html", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

        // Back from the target after the click: the interstitial closes.
        screen.pause().resume();
        assertTrue(activity.isFinishing());
        // dismissed comes last and only once, after clicked. The pause and resume above trigger it
        // only because a click came first.
        assertEquals(List.of("loaded", "displayed", "clicked", "dismissed"), events);
    }

    @Test
    public void loadFailureReportsTheCode() {
        // With no ads, the only event is the server's code 102, and no ad is ready.
        UsInterstitialAd ad = load("noads");
        assertEquals(List.of("failed 102"), events);
        assertFalse(ad.isReady());
    }

    /** A load of an ad with a show type the SDK cannot show fails, and neither that ad nor the one loaded before it is shown. */
    @Test
    public void unsupportedAdAfterALoadCannotShow() {
        // A supported ad is loaded first, so the view holds a showable ad before the unsupported
        // one arrives.
        UsCommonAdView view = commonAdView("2001");
        view.loadAd();
        Await.until(() -> events.contains("loaded"));
        assertTrue(view.canShow());

        // The replacement ad is built from only a package name and a page URL. The view cannot
        // show its show type, so the load fails with 146.
        AdInfo other = AdInfo.createFromPkg("com.example.other");
        other.setPkgUrl(StubServer.url() + "/landing/other.html");
        view.loadAdFromList(new ArrayList<>(List.of(other)));
        Await.until(() -> events.contains("failed 146"));
        // Runs pending main-thread work, so any late loaded callback would already be in events
        // before the exact check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("loaded", "failed 146"), events);
        // The failed load also drops the ad that loaded before it.
        assertFalse(view.canShow());
    }

    /** The view under the interstitial loads again once a load has failed. */
    @Test
    public void commonAdViewLoadsAgainAfterAFailure() {
        UsCommonAdView view = commonAdView("noads");
        view.loadAd();
        // The waits use the count of events rather than a code, since the two loads fail with
        // different codes.
        Await.until(() -> events.size() == 1);
        view.loadAd();
        Await.until(() -> events.size() == 2);
        // The second is answered from the ad cache, now empty (112), and not refused as busy (120).
        assertEquals(List.of("failed 102", "failed 112"), events);
    }

    /** The view under the interstitial, its results recorded in events. */
    private UsCommonAdView commonAdView(String posId) {
        // Only load results are recorded. The impression and click callbacks are left empty.
        UsCommonAdView view = new UsCommonAdView(host);
        view.setPosId(posId);
        view.setCommonAdLoadListener(new UsCommonAdView.CommonLoadListener() {
            @Override
            public void onAdLoaded(UsCommonAdView adView) {
                events.add("loaded");
            }

            @Override
            public void onAdFailed(UsCommonAdView adView, int errorCode) {
                events.add("failed " + errorCode);
            }

            @Override
            public void onAdImpression() {
            }

            @Override
            public void onAdClicked() {
            }
        });
        return view;
    }
}
