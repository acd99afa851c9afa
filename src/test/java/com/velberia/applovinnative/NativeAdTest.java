/*
 * Robolectric tests for the AppLovin native ad, which is reached two ways: through MainActivity's
 * load button and through the ApplovinNative overlay returned by getInstance. Both paths end in
 * assertAdShown, which checks the one ad from the stub server's native_ads.json against the
 * inflated views. It then waits for the impression to appear in the StubServer request log. Ads
 * and icons are fetched on background threads and answered through posts to the main looper, so
 * every wait goes through Await.until, which idles that looper between checks. Request counts are
 * compared against a value taken before the test acts, because the log is only read here.
 */
package com.velberia.applovinnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.cocos2dx.cpp.Await;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    /** The ad of stubs/stubserver/applovin/native_ads.json fills the view, its impression is posted, and icon and CTA open its target. */
    private static void assertAdShown(Activity activity, View ad) {
        assertEquals("Germ Garden", ((TextView) ad.findViewById(R.id.appTitleTextView)).getText().toString());
        assertEquals("Grow a garden of friendly microbes.", ((TextView) ad.findViewById(R.id.appDescriptionTextView)).getText().toString());
        assertEquals("Install", ((Button) ad.findViewById(R.id.appDownloadButton)).getText().toString());
        // The star drawable is looked up by name at run time; if no drawable has that name,
        // getIdentifier returns 0 and the assert below fails.
        int star = activity.getResources().getIdentifier("applovin_star_sprite_4_5", "drawable", activity.getPackageName());
        // The shadow records which resource id the rating image's drawable was created from, so
        // the rating is checked by resource rather than by pixels.
        assertEquals(star, shadowOf(((ImageView) ad.findViewById(R.id.appRating)).getDrawable()).getCreatedFromResId());
        ImageView icon = ad.findViewById(R.id.appIcon);
        // The icon is downloaded asynchronously, so the test waits until a bitmap has actually
        // been set on the view.
        Await.until(() -> icon.getDrawable() instanceof BitmapDrawable);
        // The impression is proven by the request reaching the server, not by any callback.
        Await.until(() -> StubServer.requests().contains("/applovin/impression?ad=1"));
        for (int id : new int[] {R.id.appIcon, R.id.appDownloadButton}) {
            ad.findViewById(id).performClick();
            // getNextStartedActivity removes the intent it returns, so each of the two clicks is
            // checked against its own intent.
            Intent click = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(StubServer.url() + "/applovin/click?ad=1", click.getDataString());
        }
    }

    @Test
    public void loadButtonShowsOneNativeAd() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pressed twice before the first ad shows: both loads end on the second press's view.
        long icons = StubServer.requests().stream().filter(r -> r.endsWith("applovin_icon.png")).count();
        activity.findViewById(R.id.load_ad_button).performClick();
        activity.findViewById(R.id.load_ad_button).performClick();
        // Each load fetches the icon to precache it, and its shown view once more.
        Await.until(() -> StubServer.requests().stream().filter(r -> r.endsWith("applovin_icon.png")).count() == icons + 4);
        // The root view of the title holds the whole ad layout that assertAdShown searches.
        assertAdShown(activity, activity.findViewById(R.id.appTitleTextView).getRootView());
    }

    @Test
    public void overlayShowsTheAdAndCloseEmptiesIt() {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        // This creates the instance for an activity that is then left behind.
        ApplovinNative.getInstance(first, first);
        // The activity is recreated (as on rotation): the overlay goes to the new one.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ApplovinNative overlay = ApplovinNative.getInstance(host, host);
        overlay.initNativeAds();
        overlay.loadNativeAds(1);
        // The ad is attached asynchronously, so the test waits until the title view is in the new
        // host's hierarchy.
        Await.until(() -> host.findViewById(R.id.appTitleTextView) != null);
        View ad = host.findViewById(R.id.appTitleTextView).getRootView();
        assertAdShown(host, ad);
        // The close button's grandparent is the container that holds the ad.
        ViewGroup container = (ViewGroup) host.findViewById(R.id.ad_close).getParent().getParent();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().height);
        host.findViewById(R.id.ad_close).performClick();
        // Closing removes the ad's views but keeps the container itself attached to the window.
        assertEquals(0, container.getChildCount());
        assertNotNull(container.getParent());
        assertTrue(host.findViewById(R.id.appTitleTextView) == null);
    }
}
