/*
 * Robolectric tests for AdsManager and its AdMob, AppLovin and Orion players. Results are read
 * from counted log lines and from StubServer requests. AdsManager keeps its settings, call
 * counters and player map in static fields, so resetState restores them before every test.
 * resetStandIns clears the failure and settings fields the tests set on FirebaseRemoteConfig,
 * InterstitialAd and AppLovinAdService. startGame builds AppActivity, whose creation starts
 * AdsManager, and idles the main looper so that posted results such as remote settings are applied
 * before any assert. The counts checked follow from the frequencies: a show happens on every Nth
 * call of a trigger.
 */
package org.cocos2dx.cpp.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.applovin.sdk.AppLovinAdService;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.us.imp.PicksInterstitialActivity;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.SdkRequestManager;

import java.lang.reflect.Field;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Await;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {

    @Before
    public void resetState() throws Exception {
        // Sends the Orion SDK's config requests to the local StubServer.
        SdkRequestManager.baseUrl = StubServer.url() + AdConfigStore.getConfigPath();
        AdsManager.showAdsFrequencyGameOver = 3;
        AdsManager.showAdsFrequencyChooseGame = 5;
        AdsManager.playAdsChooseGameFuncCalledTimes = 0;
        AdsManager.playAdsGameOverFuncCalledTimes = 0;
        AdsManager.adProvider = "applovin";
        AdsManager.applovinZoneID = "";
        AdsManager.admobUnitID = "";
        // adsPlayerMap is private, so it is reached by reflection and cleared, which keeps one
        // test's players from being reused in the next.
        Field players = AdsManager.class.getDeclaredField("adsPlayerMap");
        players.setAccessible(true);
        ((Map<?, ?>) players.get(null)).clear();
    }

    @After
    public void resetStandIns() {
        // These are static, so a failure set in one test would otherwise leak into the following
        // ones.
        FirebaseRemoteConfig.SETTINGS.clear();
        FirebaseRemoteConfig.fetchError = null;
        InterstitialAd.loadErrorCode = null;
        AppLovinAdService.loadErrorCode = null;
    }

    private static AppActivity startGame() {
        // setup runs create, start and resume, and idle then runs what those steps posted.
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle();
        return game;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts exact message matches only, so messages that merely contain msg are not counted.
     */
    private static int logged(String tag, String msg) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            n += item.msg.equals(msg) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void remoteSettingsAppliedThenPlayersCreated() {
        FirebaseRemoteConfig.SETTINGS.put("showAdsFrequencyGameOver", "2");
        FirebaseRemoteConfig.SETTINGS.put("showAdsFrequencyChooseGame", "0");
        FirebaseRemoteConfig.SETTINGS.put("adProvider", "admob");
        FirebaseRemoteConfig.SETTINGS.put("applovinZoneID", "zone7");
        FirebaseRemoteConfig.SETTINGS.put("admobUnitID", "unit9");
        AppActivity game = startGame();
        assertEquals(2, AdsManager.showAdsFrequencyGameOver);
        // The "0" setting is not applied, so the choose-game frequency stays at its default of 5.
        assertEquals(5, AdsManager.showAdsFrequencyChooseGame);
        assertEquals("admob", AdsManager.adProvider);
        assertEquals("unit9", AdsManager.admobUnitID);
        // Switches to the AppLovin player while keeping the applied settings.
        AdsManager.changeAdProvider("applovin");
        AdsManager.showInsertialAdsGameOver();
        AdsManager.showInsertialAdsGameOver();
        // With frequency 2, the second call shows once, and it logs zone7, the applovinZoneID from
        // the remote settings.
        assertEquals(1, logged("AppLovinSdk", "showing ad of zone zone7"));

        // No player is registered under this name.
        FirebaseRemoteConfig.SETTINGS.put("adProvider", "unknown");
        AdsManager.init(game);
        idle();
        // An unknown provider name leaves AdsManager on applovin.
        assertEquals("applovin", AdsManager.adProvider);
    }

    @Test
    public void failedFetchKeepsDefaultsAndCreatesPlayers() {
        FirebaseRemoteConfig.SETTINGS.put("showAdsFrequencyGameOver", "1");
        FirebaseRemoteConfig.fetchError = new Exception("offline");
        startGame();
        // A failed fetch applies none of the settings, so the game-over frequency stays at the
        // default of 3 from resetState.
        assertEquals(3, AdsManager.showAdsFrequencyGameOver);
        // The fetch exception's message is logged under "ylyl".
        assertEquals(1, logged("ylyl", "offline"));
        for (int i = 0; i < 3; i++) {
            AdsManager.showInsertialAdsGameOver();
        }
        // Three calls at frequency 3 give one show, logged by size because applovinZoneID is
        // empty.
        assertEquals(1, logged("AppLovinSdk", "showing ad of size INTER"));
    }

    @Test
    public void triggersShowOnEveryNthCallAndPauseNever() {
        startGame();
        for (int i = 0; i < 10; i++) {
            AdsManager.showInsertialAdsChooseGame();
            idle();
        }
        // Ten choose-game calls at frequency 5 show on calls 5 and 10, which makes 2 shows.
        assertEquals(2, logged("AppLovinSdk", "showing ad of size INTER"));
        for (int i = 0; i < 6; i++) {
            AdsManager.showInsertialAdsGameOver();
            AdsManager.showInsertialAdsPause();
            idle();
        }
        // Six game overs at frequency 3 add shows on calls 3 and 6, which makes 4; the six pause
        // calls add none.
        assertEquals(4, logged("AppLovinSdk", "showing ad of size INTER"));
    }

    @Test
    public void loadFailuresSwitchProvider() {
        AdsManager.adProvider = "admob";
        InterstitialAd.loadErrorCode = 3;
        startGame();
        // AdMob failing to load with code 3 moves the provider to applovin while the game starts.
        assertEquals("applovin", AdsManager.adProvider);

        InterstitialAd.loadErrorCode = null;
        AppLovinAdService.loadErrorCode = 204;
        AdsManager.showInsertialAdsGameOver();
        AdsManager.showInsertialAdsGameOver();
        AdsManager.showInsertialAdsGameOver();
        idle();
        // With AppLovin loads failing, the third game over is a show at frequency 3, and after
        // idling the provider has moved to admob.
        assertEquals("admob", AdsManager.adProvider);

        AdsManager.changeAdProvider("orion");
        // changeAdProvider accepts orion directly.
        assertEquals("orion", AdsManager.adProvider);
    }

    @Test
    public void admobPlayerShowsWhenLoadedAndLoadsAgain() {
        AdmobAdPlayer player = new AdmobAdPlayer(startGame());
        player.onCreate();
        idle();
        // This is the baseline, since loads made by the game's own players are already logged.
        int loads = logged("ylyl", "onAdLoaded");
        player.showInterstitial();
        idle();
        assertEquals(1, logged("ylyl", "onAdOpened"));
        // Closed at once by the stand-in: the player loads the next ad.
        assertEquals(loads + 1, logged("ylyl", "onAdLoaded"));

        // The reload after this close fails: the next show finds no ad and loads again.
        InterstitialAd.loadErrorCode = 3;
        player.showInterstitial();
        idle();
        // The first show used the ad loaded before the error; this one finds none, so opened stays
        // at 2 while failed loads reach at least 2.
        player.showInterstitial();
        idle();
        assertEquals(2, logged("ylyl", "onAdOpened"));
        assertTrue(logged("ylyl", "onAdFailedToLoad(errorCode: 3") >= 2);
    }

    /** Through the game's calls: loads at create, shows when loaded (else loads), loads again after dismiss. */
    @Test
    public void orionPlayerShowsTheSdkInterstitialAndLoadsAgainAfterDismiss() throws Exception {
        FirebaseRemoteConfig.SETTINGS.put("adProvider", "orion");
        // Runs init again after startGame so that the orion setting is applied.
        AdsManager.init(startGame());
        idle();
        assertEquals("orion", AdsManager.adProvider);
        Intent shown = null;
        // Orion loads from the StubServer on other threads, so game overs are repeated for up to
        // 100 rounds of 100 ms until an activity is started.
        for (int i = 0; i < 100 && shown == null; i++) {
            AdsManager.showInsertialAdsGameOver();
            shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(100);
            idle();
        }
        assertEquals(PicksInterstitialActivity.class.getName(), shown.getComponent().getClassName());
        // This is the baseline of Orion ad requests before dismissing, matched by the posid query
        // parameter.
        long requests = StubServer.requests().stream().filter(r -> r.contains("&posid=YOUR_ORION_AD_ID&")).count();
        // Running the interstitial through destroy is what dismisses it.
        Robolectric.buildActivity(PicksInterstitialActivity.class, shown).setup().pause().stop().destroy();
        assertEquals(1, logged("ylyl", "onAdDismissed"));
        // After the dismiss, a new Orion request is expected.
        Await.until(() -> StubServer.requests().stream().filter(r -> r.contains("&posid=YOUR_ORION_AD_ID&")).count() > requests);
    }

    @Test
    public void orionPlayerLoadsWhenItsShownAdIsGone() {
        OrionAdPlayer player = new OrionAdPlayer(startGame());
        player.onCreate();
        // Loaded: the game's AdMob player (twice), its Orion player, and this one.
        Await.until(() -> logged("ylyl", "onAdLoaded") == 4);
        player.showInterstitial();
        // The first show starts the SDK's interstitial activity.
        assertEquals(PicksInterstitialActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        long requests = StubServer.requests().stream().filter(r -> r.contains("&posid=YOUR_ORION_AD_ID&")).count();
        // The ad shown above is gone, so this show sends a new ad request instead of opening
        // anything.
        player.showInterstitial();
        Await.until(() -> StubServer.requests().stream().filter(r -> r.contains("&posid=YOUR_ORION_AD_ID&")).count() > requests);
    }

    @Test
    public void applovinPlayerShowsTheLastReceivedAdThenLoadsTheNext() {
        AdsManager.applovinZoneID = "zone7";
        ApplovinAdPlayer player = new ApplovinAdPlayer(startGame());
        player.onCreate();
        // Called before any ad has been received; the player does not pass a null ad to the
        // dialog.
        player.showInterstitial();
        assertEquals(0, logged("AppLovinSdk", "no ad to show"));
        // Idling delivers the received ad, which the next show uses.
        idle();
        player.showInterstitial();
        // Shown once: the next show waits for the next ad.
        player.showInterstitial();
        assertEquals(1, logged("AppLovinSdk", "showing ad of zone zone7"));
        idle();
        // The count includes ads received by the game's own AppLovin player and the reloads that
        // follow each show.
        assertTrue(logged("ylyl", "adReceived") >= 3);
    }
}
