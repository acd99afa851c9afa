/*
 * Robolectric tests of UsSdk's static entry points: init against the stub server, and the report
 * proxy. Config requests are counted from the server's request log. The first test runs two inits
 * in a row to show what the second changes and what it keeps.
 */
package com.us.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.SdkRequestManager;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.cpp.Await;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UsSdkTest {

    private static long configRequests() {
        // The match is on "&ch=ch1&", with an ampersand on both sides, so only this test's channel
        // counts and ch10 or similar never would.
        return StubServer.requests().stream().filter(r -> r.startsWith("/b/?action=get_config") && r.contains("&ch=ch1&")).count();
    }

    /** Init keeps mid, channel and flags, saves the mid once, loads the config from the ad server once a day, registers receivers; deleting personalization data goes to the config's report URL. */
    @Test
    public void applicationInit() {
        SdkRequestManager.baseUrl = StubServer.url() + AdConfigStore.getConfigPath();
        Application app = RuntimeEnvironment.getApplication();
        UsSdk.applicationInit(app, "mid1", "ch1", true, false);
        assertEquals("mid1", UsSdk.getMid());
        assertEquals("ch1", UsSdk.getChannelId());
        // The wait needs exactly one config request, and the config's report URL saved and
        // pointing at the server's /rp/.
        Await.until(() -> configRequests() == 1 && AdConfigStore.getString("https_report_url", "").equals(StubServer.url() + "/rp/"));
        Await.until(() -> shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        // The saved mid is the first one. The second init below leaves it at mid1, while getMid
        // returns mid2.
        assertEquals("mid1", AdConfigStore.getMid());
        // With flags true then false, the user counts as EU and personalization is off.
        assertTrue(UsSdk.isEUUser(app, false));
        assertFalse(UsSdk.isPersonalizationEnabled(app, true));

        UsSdk.applicationInit(app, "mid2", "ch1", false, true);
        assertEquals("mid2", UsSdk.getMid());
        // The new personalization flag applies only after a wait.
        Await.until(() -> UsSdk.isPersonalizationEnabled(app, false));
        assertEquals("mid1", AdConfigStore.getMid());
        // Still one: the second init does not request the config again.
        assertEquals(1, configRequests());
        UsSdk.deletePersonalizationData(app);
        // The delete request goes to the saved report URL with ac=200 and the current mid, mid2.
        Await.until(() -> StubServer.requests().stream().anyMatch(r -> r.startsWith("/rp/?") && r.contains("&ac=200&mid=mid2&")));
        // An empty mid is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> UsSdk.applicationInit(app, "", "", false, true));
    }

    /** A report reaches the set ReportProxy with the documented keys. */
    @Test
    public void reportsReachTheProxy() {
        Map<String, String> seen = new HashMap<>();
        UsSdk.setReportProxy(new ReportProxy() {
            @Override
            public void doVideoReport(Const.Event event, Map<String, String> params) {
                seen.putAll(params);
                seen.put("event", event.name());
            }
        });
        // The proxy receives the arguments as a map: posid, adTypeName, loadTime as a string, and
        // the error's code and message. The event is passed apart from the map.
        UsSdk.doVideoReport(Const.Event.PARSE_FAIL, "1001", "video", 1500, InternalAdError.NO_MEDIA_URL_ERROR, null);
        assertEquals("PARSE_FAIL", seen.get("event"));
        assertEquals("1001", seen.get("posid"));
        assertEquals("video", seen.get("adTypeName"));
        assertEquals("1500", seen.get("loadTime"));
        assertEquals(String.valueOf(InternalAdError.NO_MEDIA_URL_ERROR.getErrorCode()), seen.get("errorcode"));
        assertEquals(InternalAdError.NO_MEDIA_URL_ERROR.getErrorMessage(), seen.get("error_message"));
        // The proxy is cleared, so later reports do not land in this test's map.
        UsSdk.setReportProxy(null);
    }
}
