package com.us.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.us.api.R;
import com.us.api.UsSdk;
import com.us.imp.cache.DiskCache;
import com.us.imp.cache2.CacheLoader;
import com.us.imp.internal.loader.AdConstants;
import com.us.imp.internal.loader.AdInfo;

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

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** The SDK's video screens with the VAST ad of stubs/stubserver/us/vast.xml (a 3 s video). */
@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        UsSdk.applicationInit(app, "test_mid", false, false);
        DiskCache.initialize(app);
        // Robolectric's media player plays any file it is given for 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    static AdInfo ad(String json) throws Exception {
        return AdConstants.parseAd("1001", new JSONObject(json), null);
    }

    /** The VAST file parsed from the ad server stand-in, its video downloaded into the cache. */
    static VastModel loadVast(AdInfo ad) {
        AtomicReference<VastModel> model = new AtomicReference<>();
        VastParser parser = new VastParser();
        parser.setAdInfo(ad);
        parser.parseAsync(StubServer.url() + "/us/vast.xml", new BaseAdController.AdListener2() {
            @Override
            public void parseSuccess(VastModel m) {
                model.set(m);
            }
        });
        Await.until(() -> model.get() != null);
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

    private static void awaitRequest(String path) {
        Await.until(() -> StubServer.requests().contains(path));
    }

    private static void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Await.until(() -> true);
    }

    @Test
    public void fullScreenVideoPlaysMutesAndCloses() throws Exception {
        VastModel model = loadVast(ad("{\"title\":\"Virus Lab\"}"));
        FullScreenVideoActivity.setAdController(new VastAgent(model));
        ActivityController<FullScreenVideoActivity> controller = Robolectric.buildActivity(FullScreenVideoActivity.class).setup();
        FullScreenVideoActivity activity = controller.get();
        activity.onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 180);
        play(Duration.ofMillis(1100));
        awaitRequest("/track/firstQuartile");

        activity.findViewById(R.id.vast_img_volume).performClick();
        awaitRequest("/track/mute");
        assertEquals(R.drawable.vast_volume_off, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.vast_img_volume)).getDrawable()).getCreatedFromResId());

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
        play(Duration.ofMillis(3100));
        awaitRequest("/track/complete");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenCardVideoEndsWithReplayAndLearnMoreOpensTheDetailPage() throws Exception {
        AdInfo ad = ad("{\"title\":\"Virus Lab\",\"click_url\":\"" + StubServer.url() + "/us/landing.html\"}");
        VastAgent agent = new VastAgent(loadVast(ad));
        BrandScreenCardVideoActivity.setData(ad, new HashMap<String, String>(), agent, false, 16f / 9);
        BrandScreenCardVideoActivity activity = Robolectric.buildActivity(BrandScreenCardVideoActivity.class).setup().get();
        View replay = activity.findViewById(R.id.brand_replay_layout);
        TextView learnMore = activity.findViewById(R.id.button_learn_more);
        play(Duration.ofMillis(3100));
        awaitRequest("/track/complete");
        assertEquals(View.VISIBLE, replay.getVisibility());
        assertEquals("Play now", learnMore.getText().toString());

        replay.performClick();
        assertEquals(View.GONE, replay.getVisibility());
        assertFalse(agent.isCompleted());
        play(Duration.ofMillis(3100));
        assertEquals(View.VISIBLE, replay.getVisibility());

        learnMore.performClick();
        awaitRequest("/track/click");
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(BrandScreenDetailVideoActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailVideoPageShowsTheVideoAndTheLandingPage() throws Exception {
        AdInfo ad = ad("{\"title\":\"Virus Lab\",\"click_url\":\"" + StubServer.url() + "/us/landing.html\"}");
        VastAgent agent = new VastAgent(loadVast(ad));
        BrandScreenDetailVideoActivity.setData(ad, new HashMap<String, String>(), agent);
        BrandScreenDetailVideoActivity activity = Robolectric.buildActivity(BrandScreenDetailVideoActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.brand_news_webview);
        assertEquals(StubServer.url() + "/us/landing.html", shadowOf(web).getLastLoadedUrl());
        play(Duration.ofMillis(3100));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.brand_replay_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_learn_more).getVisibility());
    }

    @Test
    public void detailImagePageShowsAGifOrAnImageWithTheLandingPage() throws Exception {
        for (String file : new String[] {"anim.gif", "image.png"}) {
            String url = StubServer.url() + "/us/" + file;
            AdInfo ad = ad("{\"title\":\"Virus Lab\",\"image_url\":\"" + url + "\",\"click_url\":\"" + StubServer.url() + "/us/landing.html\"}");
            AtomicReference<String> path = new AtomicReference<>();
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
            assertEquals(file.endsWith(".gif"), image.getChildAt(0) instanceof GifMovieView);
            assertEquals(StubServer.url() + "/us/landing.html", shadowOf((WebView) activity.findViewById(R.id.brand_news_webview)).getLastLoadedUrl());
        }
    }
}
