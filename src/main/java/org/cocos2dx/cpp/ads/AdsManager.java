/*
 * Chooses which interstitial provider shows an ad and how often, using values from Firebase Remote
 * Config. init starts a fetch, and the completion callback copies any positive frequencies and
 * non-empty IDs into the static fields. It then builds the admob, applovin and orion players in
 * adsPlayerMap, and only afterwards adopts the remote adProvider, because that key is checked
 * against the map. The show methods count their calls and forward every Nth one to the player for
 * the current adProvider. A player can change adProvider through changeAdProvider when its load
 * fails.
 */
package org.cocos2dx.cpp.ads;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;

public class AdsManager {

    /**
     * Every Nth call of the matching show method displays an ad. Remote config may replace these
     * values with any positive number, and they must stay nonzero because they are used as a
     * modulus.
     */
    static int showAdsFrequencyGameOver = 3;
    static int showAdsFrequencyChooseGame = 5;

    /**
     * These call counters are not reset by this class. With a frequency of 5, the 5th, 10th and
     * 15th choose-game calls show an ad.
     */
    static int playAdsChooseGameFuncCalledTimes = 0;
    static int playAdsGameOverFuncCalledTimes = 0;

    /**
     * This is the key into adsPlayerMap for the player in use. Remote config can change it, and so
     * can a player's load-failure callback.
     */
    static String adProvider = "applovin";
    static String applovinZoneID = "";
    static String admobUnitID = "";

    static FirebaseRemoteConfig mFirebaseRemoteConfig;

    static AppActivity activity;

    /**
     * initPlayer fills this map. Until the fetch completes it is empty, so show calls made before
     * then find no player and do nothing.
     */
    private static Map<String, AdPlayer> adsPlayerMap = new HashMap<>();

    public static void init(AppActivity theActivity) {
        if(theActivity == null) {
            return;
        }

        AdsManager.activity = theActivity;
        // Get Remote Config instance.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // The argument is the cache expiration in seconds, so a cached config younger than a
        // minute is used without a network request.
        mFirebaseRemoteConfig.fetch(60)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String openedAdProvider = null;
                        // If the fetch fails, every default stays in place, but the players are
                        // still created below.
                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activateFetched();
                            String openedAdsFrequencyGameOverStr = mFirebaseRemoteConfig.getString("showAdsFrequencyGameOver");
                            if(openedAdsFrequencyGameOverStr!=null && !openedAdsFrequencyGameOverStr.equals("")) {
                                // Zero or negative values are ignored so the modulus in the show
                                // methods stays positive. For example, "0" keeps the default of 3.
                                int temp = Integer.valueOf(openedAdsFrequencyGameOverStr);
                                if(temp > 0)
                                    showAdsFrequencyGameOver = temp;
                            }

                            String openedAdsFrequencyChooseGameStr = mFirebaseRemoteConfig.getString("showAdsFrequencyChooseGame");
                            if(openedAdsFrequencyChooseGameStr!=null && !openedAdsFrequencyChooseGameStr.equals("")) {
                                int temp = Integer.valueOf(openedAdsFrequencyChooseGameStr);
                                if(temp > 0)
                                    showAdsFrequencyChooseGame = temp;
                            }

                            openedAdProvider = mFirebaseRemoteConfig.getString("adProvider");

                            String openedApplovinZoneID = mFirebaseRemoteConfig.getString("applovinZoneID");
                            if(openedApplovinZoneID!=null && !openedApplovinZoneID.equals("")) {
                                applovinZoneID = openedApplovinZoneID;
                            }

                            String openedAdmobUnitID = mFirebaseRemoteConfig.getString("admobUnitID");
                            if(openedAdmobUnitID!=null && !openedAdmobUnitID.equals("")) {
                                admobUnitID = openedAdmobUnitID;
                            }

                            showStatInfo();
                        }
                        else {
                            String msg = task.getException().getMessage();
                            Log.e("ylyl", msg);
                        }

                        // Players are created only after the ID fields are set, because their
                        // onCreate methods read admobUnitID and applovinZoneID.
                        initPlayer();

                        // A remote provider is accepted only when a player is registered under
                        // that key.
                        if(openedAdProvider!=null && !openedAdProvider.equals("") && adsPlayerMap.get(openedAdProvider)!=null) {
                            adProvider = openedAdProvider;
                        }
                    }
                });

        Log.i("ylyl", "Admanager init finished.");
    }

    /**
     * Creates and starts one player for each provider key. Each onCreate begins loading its first
     * ad right away, so every provider starts loading whichever one is selected.
     */
    public static void initPlayer() {
        //初始化AdmobAdPlayer;
        AdPlayer admobAdPlayer = new AdmobAdPlayer(activity);
        admobAdPlayer.onCreate();
        adsPlayerMap.put("admob", admobAdPlayer);

        //初始化ApplovinAdPlayer;
        AdPlayer applovinAdPlayer = new ApplovinAdPlayer(activity);
        applovinAdPlayer.onCreate();
        adsPlayerMap.put("applovin", applovinAdPlayer);

        AdPlayer orionAdPlayer = new OrionAdPlayer(activity);
        orionAdPlayer.onCreate();
        adsPlayerMap.put("orion", orionAdPlayer);
    }

    public static void showStatInfo() {
        String statInfo = "\n---showStatInfo---" +
                "\nadmobUnitID: " + admobUnitID +
                "\nnadProvider: " + adProvider +
                "\nshowAdsFrequencyGameOver: " + showAdsFrequencyGameOver +
                "\nshowAdsFrequencyChooseGame: " + showAdsFrequencyChooseGame +
                "\napplovinZoneID: " + applovinZoneID;
        Log.i("ylyl", statInfo);
    }

    /**
     * Players call this when a load fails. The key is not checked against adsPlayerMap, so a key
     * with no player makes the show methods skip ads.
     */
    public static void changeAdProvider(String provider) {
        adProvider = provider;
        Log.i("ylyl", "changeAdProvider.");
        showStatInfo();
    }

    //选关时显示音插屏
    public static void showInsertialAdsChooseGame() {
        ++playAdsChooseGameFuncCalledTimes;

        // For example, with a frequency of 5, calls 1 to 4 do nothing and call 5 shows an ad. A
        // missing player skips the ad, but the count still advances.
        if(playAdsChooseGameFuncCalledTimes % showAdsFrequencyChooseGame == 0) {
            AdPlayer currentAdPlayer = adsPlayerMap.get(adProvider);
            if(currentAdPlayer != null) {
                currentAdPlayer.showInterstitial();
            }
        }
    }

    public static void showInsertialAdsGameOver() {
        ++playAdsGameOverFuncCalledTimes;

        if(playAdsGameOverFuncCalledTimes % showAdsFrequencyGameOver == 0) {
            AdPlayer currentAdPlayer = adsPlayerMap.get(adProvider);
            if(currentAdPlayer != null) {
                currentAdPlayer.showInterstitial();
            }
        }
    }

    public static void showInsertialAdsPause() {

    }
}
