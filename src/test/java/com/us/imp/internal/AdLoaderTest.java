/*
 * Checks AdLoader against the stub server: where ads come from on repeated loads, the error codes
 * it reports, and how MarketResponse filters parsed ads by time range and CPT rules. load waits on
 * the loader's callback and returns one reference holding either the ads or the negated error
 * code. adRequests counts the ad requests the stub server saw for a position, which shows whether
 * a load went to the network.
 */
package com.us.imp.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.us.api.Const;
import com.us.api.ReportProxy;
import com.us.api.UsSdk;
import com.us.imp.BaseAdController;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.AdInfo;
import com.us.imp.internal.loader.ErrorHolder;
import com.us.imp.internal.loader.MarketResponse;
import com.us.imp.internal.loader.SdkRequestManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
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
                // Negating the code keeps it apart from the ad list in the one reference; the
                // tests compare against -115 and -118.
                result.set(-reporter.getErrorCode());
            }
        });
        loader.load();
        Await.until(() -> result.get() != null);
        return result;
    }

    private static long adRequests(String posId) {
        // The ampersands on both sides stop one position id from matching a longer id that starts
        // with it, but they also require posid to be neither the first nor the last query
        // parameter.
        return StubServer.requests().stream().filter(r -> r.startsWith("/b/?") && r.contains("&posid=" + posId + "&")).count();
    }

    /** Ads come from the ad server, then from the memory cache, then from the database. */
    @Test
    @SuppressWarnings("unchecked")
    public void loadsFromServerThenCaches() {
        Map<String, String> netReports = new ConcurrentHashMap<>();
        // The proxy stores each report's errorcode under the event's name.
        UsSdk.setReportProxy(new ReportProxy() {
            @Override
            public void doBrandVideoCardReport(Const.Event event, Map<String, String> params) {
                netReports.put(event.name(), params.get("errorcode"));
            }
        });
        List<AdInfo> ads = (List<AdInfo>) load("1001").get();
        assertEquals("0", netReports.get("LOAD_PICKS_NET_SUCCESS"));
        // The proxy is removed so later loads and tests do not report into this map.
        UsSdk.setReportProxy(null);
        assertEquals(2, ads.size());
        assertEquals("Virus Lab", ads.get(0).getTitle());
        assertEquals(StubServer.url() + "/stubserver/files/us_ad.png", ads.get(0).getPicUrl());
        assertEquals(1, adRequests("1001"));

        // The second load returns equal ads from the memory cache. Removing the 1001_0_0 entry
        // sends the third load to the database, and the request count still being one shows
        // neither load reached the server.
        assertEquals(ads, load("1001").get());
        AdMemoryCache.getInstance().remove("1001_0_0");
        assertEquals(ads, load("1001").get());
        assertEquals(1, adRequests("1001"));

        // A shown ad of this kind is not served from the cache again.
        AdStatusReporter.reportStatus("1001", ads.get(0), null);
        // With the first ad reported as shown, a load that bypasses the memory cache returns only
        // the second ad.
        AdMemoryCache.getInstance().remove("1001_0_0");
        List<AdInfo> left = (List<AdInfo>) load("1001").get();
        assertEquals(1, left.size());
        assertEquals("Cell Match", left.get(0).getTitle());
    }

    /** The documented codes: 115 without a network, 118 for a response that does not parse. */
    @Test
    public void errorCodes() {
        // This check runs first because the no-network state set below lasts for the rest of the
        // test.
        assertEquals(-118, load("bad").get());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-115, load("1001").get());
    }

    private static String ad(String title, long start, long end) {
        // st and et are in seconds, matching now, which is currentTimeMillis divided by 1000.
        return "{\"title\":\"" + title + "\",\"ad_type\":5,\"mt_type\":1,\"pkg_url\":\"u\",\"extension\":{\"st\":" + start + ",\"et\":" + end + "}}";
    }

    /** An ad with a time range is dropped once it ended; only a preload keeps one not yet started. */
    @Test
    public void timeRange() {
        long now = System.currentTimeMillis() / 1000;
        // Ranges relative to now: ended ran from 100 s ago to 10 s ago, running runs from 10 s ago
        // to 100 s ahead, and later runs from 100 s to 200 s ahead.
        String json = "{\"code\":0,\"ads\":[" + ad("ended", now - 100, now - 10) + "," + ad("running", now - 10, now + 100)
                + "," + ad("later", now + 100, now + 200) + "]}";
        List<AdInfo> page = MarketResponse.parseResponse("p", "0", json, new ErrorHolder()).getAds();
        // The copy is filtered for showing, so page stays whole for the preload filter below.
        List<AdInfo> shown = new ArrayList<>(page);
        MarketResponse.filterAds(shown, false, 15);
        assertEquals(List.of("running"), shown.stream().map(AdInfo::getTitle).collect(Collectors.toList()));
        MarketResponse.filterAds(page, true, 15);
        assertEquals(List.of("running", "later"), page.stream().map(AdInfo::getTitle).collect(Collectors.toList()));
    }

    /** Of the CPT ads one is kept at random, never one dropped for having no target. */
    @Test
    public void oneAvailableCptAdIsKept() {
        long now = System.currentTimeMillis() / 1000;
        String range = ",\"extension\":{\"st\":" + (now - 10) + ",\"et\":" + (now + 100) + "}}";
        // The first ad has no pkg_url; both ads are ad_type 1 with a running range, and range
        // closes both the extension object and the ad object.
        String json = "{\"code\":0,\"ads\":[{\"title\":\"no target\",\"ad_type\":1,\"mt_type\":1" + range
                + ",{\"title\":\"open\",\"ad_type\":1,\"mt_type\":1,\"pkg_url\":\"u\"" + range + "]}";
        // The pick is random, so ten runs make it likely that a filter keeping the untargeted ad
        // would be caught in at least one.
        for (int i = 0; i < 10; i++) {
            List<AdInfo> ads = MarketResponse.parseResponse("p", "0", json, new ErrorHolder()).getAds();
            MarketResponse.filterAds(ads, false, 15);
            assertEquals(List.of("open"), ads.stream().map(AdInfo::getTitle).collect(Collectors.toList()));
        }
    }
}
