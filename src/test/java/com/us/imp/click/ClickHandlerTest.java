/*
 * Each click is read back as the next activity Robolectric recorded as started. So the clicks run
 * one after another, and each check takes one recorded start off the queue.
 */
package com.us.imp.click;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.us.api.UsSdk;
import com.us.imp.PicksLoadingActivity;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.AdConstants;
import com.us.imp.internal.loader.AdInfo;
import com.us.imp.internal.loader.SdkRequestManager;

import org.cocos2dx.cpp.Await;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ClickHandlerTest {

    /**
     * All ads share the package com.example.viruslab, and the market link awaited below is built
     * from it.
     */
    private static AdInfo ad(int mtType, String url) throws Exception {
        return AdConstants.parseAd("3001", new JSONObject().put("pkg", "com.example.viruslab")
                .put("mt_type", mtType).put("pkg_url", url).put("title", "Virus Lab"), "0");
    }

    /**
     * Takes the next recorded start off the queue, so each call moves on to the activity of the
     * following click.
     */
    private static Intent opened() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Browser for type 256, the store for a Play link (type 8), the store's package page when a link's redirects do not end on Play. */
    @Test
    public void targetsByMaterialType() throws Exception {
        SdkRequestManager.baseUrl = StubServer.url() + AdConfigStore.getConfigPath();
        Application app = RuntimeEnvironment.getApplication();
        UsSdk.applicationInit(app, "mid1", "", false, true);

        String page = StubServer.url() + "/landing/viruslab.html";
        ClickHandler.handleClick(app, "3001", ad(256, page), "");
        assertEquals(page, opened().getDataString());

        String play = "https://play.google.com/store/apps/details?id=com.example.viruslab";
        ClickHandler.handleClick(app, "3001", ad(8, play), "");
        assertEquals(play, opened().getDataString());

        ClickHandler.handleClick(app, "3001", ad(8, page), "");
        assertEquals(PicksLoadingActivity.class.getName(), opened().getComponent().getClassName());
        // The market intent comes later than the loading screen, so the test peeks, which leaves
        // the queue untouched, until an intent for the package's market page shows up.
        Await.until(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && "market://details?id=com.example.viruslab".equals(next.getDataString());
        });
        // The landing page request is matched by prefix, so a query string after the path still
        // counts.
        assertTrue(StubServer.requests().stream().anyMatch(r -> r.startsWith("/landing/viruslab.html")));
        // The click_failed report is awaited on its own, since nothing above waits for it.
        Await.until(() -> StubServer.requests().stream().anyMatch(r -> r.contains("ac=click_failed")));
    }
}
