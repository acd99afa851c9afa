/*
 * Robolectric tests of UsNativeAdsManager against the stub server. The load helper blocks until
 * the listener answers and returns either the String "loaded" or the Integer failure code. The
 * tests then take ads from the manager, register one ad's view for impressions, or turn on the
 * download filter.
 */
package com.us.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.SdkRequestManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.cocos2dx.cpp.Await;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UsNativeAdsManagerTest {

    @Before
    public void init() {
        SdkRequestManager.baseUrl = StubServer.url() + AdConfigStore.getConfigPath();
        UsSdk.applicationInit(RuntimeEnvironment.getApplication(), "mid1", "", false, true);
    }

    /** Loads posId's ads; answers "loaded" or the failure code. */
    private static Object load(UsNativeAdsManager manager) {
        // An AtomicReference, because the callback and the polling test thread can differ. null
        // means no answer yet.
        AtomicReference<Object> result = new AtomicReference<>();
        manager.setListener(new UsNativeAdsManager.NativeAdsListener() {
            @Override
            public void onAdLoaded() {
                result.set("loaded");
            }

            @Override
            public void onFailed(int errorCode) {
                // The code is boxed as an Integer, so assertEquals(102, ...) compares two
                // Integers.
                result.set(errorCode);
            }
        });
        manager.load();
        Await.until(() -> result.get() != null);
        return result.get();
    }

    /** The server's two ads are handed out one by one, then into a list's placeholder. */
    @Test
    public void loadsAndHandsOutAds() {
        UsNativeAdsManager manager = new UsNativeAdsManager("2001");
        assertEquals("loaded", load(manager));
        // nextNativeAd hands out the server's first ad.
        assertEquals("Virus Lab", manager.nextNativeAd().getTitle());
        // mergeDataList keeps "a" in place and puts the second ad where the PlaceHolder was.
        ArrayList<Object> merged = manager.mergeDataList(new ArrayList<Object>(Arrays.asList("a", new UsNativeAdsManager.PlaceHolder())));
        assertEquals("a", merged.get(0));
        assertEquals("Cell Match", ((UsNativeAd) merged.get(1)).getTitle());
        // Once both ads have been handed out, getUsNativeAds returns null.
        assertNull(manager.getUsNativeAds());
    }

    /** A shown ad's impression is logged by a visibility poll, which then leaves no timer thread behind. */
    @Test
    public void impressionEndsTheVisibilityPolling() {
        UsNativeAdsManager manager = new UsNativeAdsManager("2001");
        assertEquals("loaded", load(manager));
        UsNativeAd ad = manager.nextNativeAd();
        List<String> heard = new ArrayList<>();
        ad.setImpressionListener(new UsNativeAd.UsImpressionListener() {
            @Override
            public void onAdImpression() {
                heard.add("impression");
            }

            @Override
            public void onAdClick() {
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        // The main looper is idled so the content view is attached before it is registered.
        shadowOf(Looper.getMainLooper()).idle();
        // With delayed checking, the impression comes from the visibility poll and not at
        // registration.
        ad.setDelayCheckVisibility(true);
        ad.registerViewForInteraction(view);
        // The wait also needs every thread whose name starts with "Timer-", the default name of
        // java.util.Timer threads, to be gone. So the poll must stop its timer once the impression
        // is logged.
        Await.until(() -> !heard.isEmpty() && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-")));
    }

    /** No ads from the server gives its code; ads that are not app downloads are filtered out (114). */
    @Test
    public void failureCodes() {
        // With no ads, the code is the server's 102.
        assertEquals(102, load(new UsNativeAdsManager("noads")));
        UsNativeAdsManager downloadsOnly = new UsNativeAdsManager("2002");
        // The ads for 2002 load, but the download-only filter leaves none of them, which gives
        // 114.
        downloadsOnly.setOnlyDownloadType(true);
        assertEquals(114, load(downloadsOnly));
    }
}
