/*
 * Drives the SDK's video screens under Robolectric against a local stub server. Each test parses
 * the VAST ad and downloads its video into the cache. It then hands a VastAgent or ad data to an
 * activity through that activity's static setters before building it, and advances the main looper
 * clock to play the video. Results are read from views, from the activities Robolectric recorded
 * as started, and from the tracking paths the stub server received since this test began.
 */
package com.us.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.us.api.BrandVideoCardAd;
import com.us.api.IncentiveVideoAd;
import com.us.api.R;
import com.us.api.UsSdk;
import com.us.imp.cache.DiskCache;
import com.us.imp.cache2.CacheLoader;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.AdConstants;
import com.us.imp.internal.loader.AdInfo;
import com.us.imp.internal.loader.SdkRequestManager;

import org.cocos2dx.cpp.Await;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** The SDK's video screens with the VAST ad of stubs/stubserver/us/vast.xml (a 3 s video). */
@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {
    private Application app;
    /** Requests the stub server saw before this test. */
    private int seen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The stub server's request list keeps growing across tests; remembering its size here
        // lets awaitRequest and count look only at this test's requests.
        seen = StubServer.requests().size();
        // The base URL is set before applicationInit so that requests built from it reach the stub
        // server.
        SdkRequestManager.baseUrl = StubServer.url() + AdConfigStore.getConfigPath();
        UsSdk.applicationInit(app, "test_mid", false, false);
        DiskCache.initialize(app);
        // Robolectric's media player plays any file it is given for 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    static AdInfo ad(String json) throws Exception {
        return AdConstants.parseAd("1001", new JSONObject(json), null);
    }

    /** The VAST file parsed from the ad server stand-in, its video downloaded into the cache. */
    static VastModel loadVast(AdInfo ad) {
        // Both the parse and the download report through callbacks, so each result goes into an
        // AtomicReference that the test thread polls with Await.until.
        AtomicReference<VastModel> model = new AtomicReference<>();
        VastParser parser = new VastParser();
        parser.setAdInfo(ad);
        parser.parseAsync(StubServer.url() + "/stubserver/us/vast.xml", new BaseAdController.AdListener2() {
            @Override
            public void parseSuccess(VastModel m) {
                model.set(m);
            }
        });
        Await.until(() -> model.get() != null);
        // The model returned is the one bound to the ad, and its video file is already in the
        // cache when this returns, so the screens given it need no download.
        model.get().bindAd(ad);
        AtomicReference<String> path = new AtomicReference<>();
        CacheLoader.load(RuntimeEnvironment.getApplication(), model.get().getVideoUrl(RuntimeEnvironment.getApplication()), false,
                new BaseAdController.AdListener2() {
                    @Override
                    public void onComplete(String url, String file, boolean memory) {
                        path.set(file);
                    }
                });
        Await.until(() -> path.get() != null);
        return model.get();
    }

    /** stubs/stubserver/us/vast.xml with its Duration and first MediaFile changed, parsed inline; null if refused. */
    private static VastModel parseVast(String duration, String mediaFile) throws Exception {
        // The path is relative, so the test must run from the directory that holds stubs. replace
        // swaps every 00:00:03 for the new duration and puts mediaFile right after the opening
        // MediaFiles tag, making it the first media file; an empty mediaFile leaves the list as it
        // was.
        String xml = new String(Files.readAllBytes(Paths.get("stubs/stubserver/us/vast.xml")), "UTF-8")
                .replace("00:00:03", duration).replace("<MediaFiles>", "<MediaFiles>" + mediaFile);
        // Holds the model on success or the Integer code on failure; either one ends the wait, and
        // the instanceof check below tells them apart and drops the code.
        AtomicReference<Object> result = new AtomicReference<>();
        VastParser parser = new VastParser();
        parser.setAdInfo(ad("{}"));
        // Here parseAsync is handed the XML text itself, where loadVast hands it a URL.
        parser.parseAsync(xml, new BaseAdController.AdListener2() {
            @Override
            public void parseSuccess(VastModel m) {
                result.set(m);
            }

            @Override
            public void parseFail(VastModel m, com.us.api.InternalAdError reason, int code) {
                result.set(code);
            }
        });
        Await.until(() -> result.get() != null);
        return result.get() instanceof VastModel ? (VastModel) result.get() : null;
    }

    /** A VAST duration may give milliseconds after a dot; a media file of no known kind is passed over. */
    @Test
    public void vastParserReadsDottedDurationsAndSkipsUnknownMediaFiles() throws Exception {
        // The dotted duration 00:00:03.500 must come out as 3500 ms. The inserted clip.mov entry
        // is left out, so the one media file counted is the one already in the stub file.
        VastModel model = parseVast("00:00:03.500", "<MediaFile delivery=\"progressive\">http://stubserver/clip.mov</MediaFile>");
        assertNotNull(model);
        assertEquals(3500, model.getDuration());
        assertEquals(1, model.getMediaFiles().size());
        // A video over one minute is refused.
        assertNull(parseVast("00:01:30.000", ""));
    }

    /** Waits until this test's ad has sent the tracking request. */
    private void awaitRequest(String path) {
        // Only requests from index seen onward are searched, so a path sent by an earlier test
        // does not end the wait.
        Await.until(() -> StubServer.requests().subList(seen, StubServer.requests().size()).contains(path));
    }

    private long count(String path) {
        List<String> requests = StubServer.requests();
        // Counts exact matches only, so the same path with a query string after it would not be
        // counted.
        return requests.subList(seen, requests.size()).stream().filter(path::equals).count();
    }

    private static void play(Duration time) {
        // idleFor moves the paused main looper's clock forward and runs the tasks that fall due in
        // that time, including the media player's scheduled playback events.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Await.until(() -> true);
    }

    @Test
    public void fullScreenVideoPlaysMutesAndCloses() throws Exception {
        VastModel model = loadVast(ad("{\"title\":\"Virus Lab\"}"));
        // The controller is put in a static before the activity is built, so it is already there
        // when setup runs onCreate.
        FullScreenVideoActivity.setAdController(new VastAgent(model));
        ActivityController<FullScreenVideoActivity> controller = Robolectric.buildActivity(FullScreenVideoActivity.class).setup();
        FullScreenVideoActivity activity = controller.get();
        // The test calls the surface-texture callback itself, with a 320 by 180 texture, so that
        // playback can begin.
        activity.onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 180);
        // 1100 ms is past a quarter of the 3000 ms video (750 ms), so the first-quartile event
        // must have gone out.
        play(Duration.ofMillis(1100));
        awaitRequest("/track/firstQuartile");

        // Tapping the volume icon mutes: a mute tracking request goes out and the icon switches to
        // the volume-off drawable.
        activity.findViewById(R.id.vast_img_volume).performClick();
        awaitRequest("/track/mute");
        assertEquals(R.drawable.vast_volume_off, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.vast_img_volume)).getDrawable()).getCreatedFromResId());

        // A tap on the root view closes the ad, which sends the close event and finishes the
        // activity.
        activity.findViewById(R.id.root_view).performClick();
        awaitRequest("/track/close");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenVideoEndsAfterItsVideo() throws Exception {
        VastModel model = loadVast(ad("{\"title\":\"Virus Lab\"}"));
        FullScreenVideoActivity.setAdController(new VastAgent(model));
        FullScreenVideoActivity activity = Robolectric.buildActivity(FullScreenVideoActivity.class).setup().get();
        activity.onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 180);
        // 3100 ms is 100 ms past the 3000 ms end, enough for completion; the activity then
        // finishes on its own, with no tap.
        play(Duration.ofMillis(3100));
        awaitRequest("/track/complete");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenCardVideoEndsWithReplayAndLearnMoreOpensTheDetailPage() throws Exception {
        AdInfo ad = ad("{\"title\":\"Virus Lab\",\"click_url\":\"" + StubServer.url() + "/stubserver/us/landing.html\"}");
        VastAgent agent = new VastAgent(loadVast(ad));
        // The ad, its file map, the agent and a 16/9 ratio are put in statics before the card
        // activity is built.
        BrandScreenCardVideoActivity.setData(ad, new HashMap<String, String>(), agent, false, 16f / 9);
        ActivityController<BrandScreenCardVideoActivity> cardController = Robolectric.buildActivity(BrandScreenCardVideoActivity.class).setup();
        BrandScreenCardVideoActivity activity = cardController.get();
        View replay = activity.findViewById(R.id.brand_replay_layout);
        TextView learnMore = activity.findViewById(R.id.button_learn_more);
        play(Duration.ofMillis(3100));
        awaitRequest("/track/complete");
        assertEquals(View.VISIBLE, replay.getVisibility());
        assertEquals("Play now", learnMore.getText().toString());
        // Progress is told every 250 ms, but a quartile and a progress offset go out once.
        Thread.sleep(300);
        assertEquals(1, count("/track/firstQuartile"));
        assertEquals(1, count("/track/progress1s"));

        // Replay hides the replay layout and clears the agent's completed flag, so a second 3100
        // ms run ends the video again and brings the layout back.
        replay.performClick();
        assertEquals(View.GONE, replay.getVisibility());
        assertFalse(agent.isCompleted());
        play(Duration.ofMillis(3100));
        assertEquals(View.VISIBLE, replay.getVisibility());

        Thread.sleep(210); // taps within 200 ms of the last one are ignored
        // Learn more sends the click event, starts the detail video page and finishes the card.
        learnMore.performClick();
        awaitRequest("/track/click");
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(BrandScreenDetailVideoActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Android pauses the card before the page starts; the page then plays from the start, not its end card.
        cardController.pause();
        // The page is built from the very intent the card started, so it gets whatever the card
        // put in it.
        BrandScreenDetailVideoActivity page = Robolectric.buildActivity(BrandScreenDetailVideoActivity.class, detail).setup().get();
        play(Duration.ofMillis(1000));
        assertEquals(View.GONE, page.findViewById(R.id.brand_replay_layout).getVisibility());
    }

    @Test
    public void screenCardVideoResumesWhereItWasPaused() throws Exception {
        AdInfo ad = ad("{\"title\":\"Virus Lab\"}");
        VastAgent agent = new VastAgent(loadVast(ad));
        BrandScreenCardVideoActivity.setData(ad, new HashMap<String, String>(), agent, true, 0);
        ActivityController<BrandScreenCardVideoActivity> controller = Robolectric.buildActivity(BrandScreenCardVideoActivity.class).setup();
        // Pausing after 1100 ms must send a pause event and leave the agent's position at 1000 ms
        // or more.
        play(Duration.ofMillis(1100));
        controller.pause();
        awaitRequest("/track/pause");
        int position = agent.getPosition();
        assertTrue(position >= 1000);
        // After resume the position must not fall back below where it paused. 1100 + 100 + 2100 =
        // 3300 ms of looper time is past the 3000 ms end, so complete follows.
        controller.resume();
        play(Duration.ofMillis(100));
        awaitRequest("/track/resume");
        assertTrue(agent.getPosition() >= position);
        play(Duration.ofMillis(2100));
        awaitRequest("/track/complete");
    }

    @Test
    public void rewardedVideoWithoutALoadedAdReportsTheFailureAndCloses() {
        List<String> heard = new ArrayList<>();
        // Only onViewShowFail records anything, so the list holds failure reasons alone.
        IncentiveVideoPlayActivity.setIncentiveVideoAdListener(new IncentiveVideoAd.IncentiveBrandVideoAdListener() {
            @Override
            public void onAdShow() {
            }

            @Override
            public void onViewShowFail(String reason) {
                heard.add(reason);
            }

            @Override
            public void onFinished() {
            }
        });
        // The IncentiveVideoAd wraps a fresh BrandVideoCardAd that was never loaded.
        IncentiveVideoPlayActivity.launch(app, new IncentiveVideoAd(new BrandVideoCardAd(app, "1001", null), null), false);
        // launch only records a start intent under Robolectric; the player is built from that
        // intent so it sees the same extras.
        IncentiveVideoPlayActivity player = Robolectric.buildActivity(IncentiveVideoPlayActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Await.until(() -> !heard.isEmpty());
        assertEquals(List.of("no cache ad"), heard);
        assertTrue(player.isFinishing());
    }

    @Test
    public void detailVideoPageShowsTheVideoAndTheLandingPage() throws Exception {
        AdInfo ad = ad("{\"title\":\"Virus Lab\",\"click_url\":\"" + StubServer.url() + "/stubserver/us/landing.html\"}");
        VastAgent agent = new VastAgent(loadVast(ad));
        BrandScreenDetailVideoActivity.setData(ad, new HashMap<String, String>(), agent);
        BrandScreenDetailVideoActivity activity = Robolectric.buildActivity(BrandScreenDetailVideoActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.brand_news_webview);
        // The landing page from click_url is loaded into the page's web view at setup, before any
        // playback.
        assertEquals(StubServer.url() + "/stubserver/us/landing.html", shadowOf(web).getLastLoadedUrl());
        // It starts muted, with the muted icon.
        assertEquals(R.drawable.brand_volume_off, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.button_mute_unmute)).getDrawable()).getCreatedFromResId());
        // Even while muted, the video plays to its end: after 3100 ms the replay layout and the
        // learn-more button are shown, and the replay button has an image.
        play(Duration.ofMillis(3100));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.brand_replay_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_learn_more).getVisibility());
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.brand_replay_button)).getDrawable());
    }

    @Test
    public void detailImagePageShowsTheImageWithTheLandingPage() throws Exception {
        String url = StubServer.url() + "/stubserver/us/image.png";
        AdInfo ad = ad("{\"title\":\"Virus Lab\",\"image_url\":\"" + url + "\",\"click_url\":\"" + StubServer.url() + "/stubserver/us/landing.html\"}");
        AtomicReference<String> path = new AtomicReference<>();
        // The image is downloaded through the same cache loader as the videos, and the screen is
        // then given the local file keyed by the ad's image key.
        CacheLoader.load(app, url, false, new BaseAdController.AdListener2() {
            @Override
            public void onComplete(String key, String local, boolean memory) {
                path.set(local);
            }
        });
        Await.until(() -> path.get() != null);
        HashMap<String, String> files = new HashMap<>();
        files.put(ad.getImageKey(), path.get());
        BrandScreenDetailImageActivity.setData(ad, files);
        BrandScreenDetailImageActivity activity = Robolectric.buildActivity(BrandScreenDetailImageActivity.class).setup().get();
        FrameLayout image = activity.findViewById(R.id.feed_item_image_view);
        assertEquals(1, image.getChildCount());
        assertEquals(StubServer.url() + "/stubserver/us/landing.html", shadowOf((WebView) activity.findViewById(R.id.brand_news_webview)).getLastLoadedUrl());
    }

    /** A card video load with no network fails with 115 to the listener it was given. */
    @Test
    public void cardVideoLoadWithoutANetworkFailsToItsListener() {
        // With the active network info set to null, the app has no connection for the rest of this
        // test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<Integer> codes = new ArrayList<>();
        new BrandVideoCardAd(app, "1001", null).load(new BrandVideoCardAd.BrandVideoCardAdLoadListener() {
            @Override
            public void onLoadSuccess(View view, int adShowType) {
            }

            @Override
            public void onFailed(int errorCode) {
                codes.add(errorCode);
            }
        });
        Await.until(() -> !codes.isEmpty());
        // Exactly one code is expected when the wait ends, so the failure has not been reported
        // twice by then.
        assertEquals(List.of(115), codes);
    }

    /** The video card's shake, started by its impression, stops when the card is destroyed. */
    @Test
    public void videoCardStopsItsShakeOnDestroy() throws Exception {
        VideoCardAdController card = new VideoCardAdController(app, "1001", null);
        // The listener's constructor, which takes the controller, is found by reflection and made
        // accessible so the test can fire an impression without showing a card.
        Constructor<VideoCardAdController.VideoCardListener> listener =
                VideoCardAdController.VideoCardListener.class.getDeclaredConstructor(VideoCardAdController.class);
        listener.setAccessible(true);
        listener.newInstance(card).onImpression();
        // Keeping a reference to the animator lets the test check the same object after onDestroy.
        ValueAnimator shake = card.shakeAnimator;
        assertTrue(shake.isStarted());
        card.onDestroy();
        assertFalse(shake.isStarted());
    }

    /** Shows a loaded rewarded video ad; its listener's calls go to heard. */
    private IncentiveVideoPlayActivity showRewardedVideo(List<String> heard) throws Exception {
        // The html field carries the VAST file's URL in Base64, so this load fetches the same stub
        // VAST file that loadVast uses.
        AdInfo ad = ad("{\"title\":\"Virus Lab\",\"appshowtype\":50012,\"mt_type\":8,\"pkg_url\":\"market://details?id=lab.virus\","
                + "\"html\":\"" + Base64.getEncoder().encodeToString((StubServer.url() + "/stubserver/us/vast.xml").getBytes("UTF-8")) + "\"}");
        BrandVideoCardAd cardAd = new BrandVideoCardAd(app, "1001", null);
        cardAd.setVideoOnlyWifi(false);
        AtomicReference<View> card = new AtomicReference<>();
        // Success hands back the card view, and the wait below needs it before the player can be
        // launched.
        cardAd.loadCommonAd(ad, new BrandVideoCardAd.BrandVideoCardAdLoadListener() {
            @Override
            public void onLoadSuccess(View view, int adShowType) {
                card.set(view);
            }

            @Override
            public void onFailed(int errorCode) {
                throw new AssertionError("load failed: " + errorCode);
            }
        });
        Await.until(() -> card.get() != null);
        // The listener is set in a static before launch, and each callback appends a word, so
        // callers can check which of show, fail, finished and click came and in what order.
        IncentiveVideoPlayActivity.setIncentiveVideoAdListener(new IncentiveVideoAd.IncentiveBrandVideoAdListener() {
            @Override
            public void onAdShow() {
                heard.add("show");
            }

            @Override
            public void onViewShowFail(String reason) {
                heard.add("fail");
            }

            @Override
            public void onFinished() {
                heard.add("finished");
            }
        });
        assertTrue(IncentiveVideoPlayActivity.launch(app, new IncentiveVideoAd(cardAd, () -> heard.add("click")), true));
        // The impression comes when the card's window shows, which Robolectric marks only on request.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        IncentiveVideoPlayActivity player;
        try {
            player = Robolectric.buildActivity(IncentiveVideoPlayActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        } finally {
            // Cleared in finally so later tests get Robolectric's default even if setup throws.
            System.clearProperty("robolectric.areWindowsMarkedVisible");
        }
        assertEquals(View.GONE, cardAd.getSkipView().getVisibility()); // a rewarded video can't be skipped
        return player;
    }

    @Test
    public void rewardedVideoPlaysToItsEndAndTheDetailPageReportsTheRewardOnClose() throws Exception {
        List<String> heard = new ArrayList<>();
        IncentiveVideoPlayActivity player = showRewardedVideo(heard);
        // Once the video ends, the player finishes and only onAdShow has been called; onFinished
        // has not come yet.
        play(Duration.ofMillis(3100));
        awaitRequest("/track/complete");
        assertTrue(player.isFinishing());
        assertEquals(List.of("show"), heard);

        // The next started intent is the detail page the player opened on finishing, and the page
        // is built from it.
        Intent detail = shadowOf(app).getNextStartedActivity();
        VideoAdDetailActivity page = Robolectric.buildActivity(VideoAdDetailActivity.class, detail).setup().get();
        assertEquals("Virus Lab", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Play now", ((TextView) page.findViewById(R.id.btn_calltoaction)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.app_download_info).getVisibility());
        assertNotNull(((android.widget.ImageView) page.findViewById(R.id.iv_close)).getDrawable());
        // Closing the page is what calls onFinished; the wait ends once finished is recorded.
        page.findViewById(R.id.iv_close).performClick();
        Await.until(() -> heard.contains("finished"));
        assertTrue(page.isFinishing());
    }

    /** A detail page whose ad has no VAST model takes taps on its cover, icon and button without closing. */
    @Test
    public void detailPageWithoutAVastModelTakesTaps() {
        // launch accepts a VastAgent with a null model, and the page is built from the recorded
        // intent.
        assertTrue(VideoAdDetailActivity.launch(app, new VastAgent(null)));
        VideoAdDetailActivity page = Robolectric.buildActivity(VideoAdDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        page.findViewById(R.id.iv_cover_image).performClick();
        page.findViewById(R.id.iv_icon).performClick();
        page.findViewById(R.id.btn_calltoaction).performClick();
        assertFalse(page.isFinishing());
    }

    @Test
    public void rewardedVideoThatFailsToPlayStillOpensTheDetailPage() throws Exception {
        // This provider replaces the one from setUp for this test only, since setUp sets it again
        // before each test; playback fails 1500 ms into the 3000 ms video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            info.scheduleErrorAtOffset(1500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        IncentiveVideoPlayActivity player = showRewardedVideo(new ArrayList<>());
        // 1600 ms is past the 1500 ms error, so the player finishes and the detail page is still
        // the next activity started.
        play(Duration.ofMillis(1600));
        assertTrue(player.isFinishing());
        assertEquals(VideoAdDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
