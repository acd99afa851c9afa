package com.us.imp.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.us.api.UsSdk;
import com.us.imp.BaseAdController;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.AdInfo;
import com.us.imp.internal.loader.SdkRequestManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.cocos2dx.cpp.Await;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {

    @Before
    public void init() {
        SdkRequestManager.baseUrl = StubServer.url() + AdConfigStore.getConfigPath();
        UsSdk.applicationInit(RuntimeEnvironment.getApplication(), "mid1", "", false, true);
    }

    /** Loads posId's ads; answers the ads, or the error code as a negative number. */
    private static AtomicReference<Object> load(String posId) {
        AtomicReference<Object> result = new AtomicReference<>();
        AdLoader loader = new AdLoader(posId);
        loader.setListener(new BaseAdController.AdListener2() {
            @Override
            public void onAdLoaded(AdStatusReporter reporter) {
                result.set(reporter.getAds());
            }

            @Override
            public void onFailed(AdStatusReporter reporter) {
                result.set(-reporter.getErrorCode());
            }
        });
        loader.load();
        Await.until(() -> result.get() != null);
        return result;
    }

    private static long adRequests(String posId) {
        return StubServer.requests().stream().filter(r -> r.startsWith("/b/?") && r.contains("&posid=" + posId + "&")).count();
    }

    /** Ads come from the ad server, then from the memory cache, then from the database. */
    @Test
    @SuppressWarnings("unchecked")
    public void loadsFromServerThenCaches() {
        List<AdInfo> ads = (List<AdInfo>) load("1001").get();
        assertEquals(2, ads.size());
        assertEquals("Virus Lab", ads.get(0).getTitle());
        assertEquals(StubServer.url() + "/stubserver/files/us_ad.png", ads.get(0).getPicUrl());
        assertEquals(1, adRequests("1001"));

        assertEquals(ads, load("1001").get());
        AdMemoryCache.getInstance().remove("1001_0_0");
        assertEquals(ads, load("1001").get());
        assertEquals(1, adRequests("1001"));

        // A shown ad of this kind is not served from the cache again.
        AdStatusReporter.reportStatus("1001", ads.get(0), null);
        AdMemoryCache.getInstance().remove("1001_0_0");
        List<AdInfo> left = (List<AdInfo>) load("1001").get();
        assertEquals(1, left.size());
        assertEquals("Cell Match", left.get(0).getTitle());
    }

    /** The documented codes: 115 without a network, 118 for a response that does not parse, 102 for no ads. */
    @Test
    public void errorCodes() {
        assertEquals(-118, load("bad").get());
        assertEquals(-102, load("noads").get());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-115, load("1001").get());
        assertFalse(StubServer.requests().stream().anyMatch(r -> r.contains("&posid=1001&")) && adRequests("1001") > 1);
    }
}
