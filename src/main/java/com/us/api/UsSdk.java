/*
 * Static entry point that holds process-wide settings: the context, app id, channel id, test
 * switches, image download listener and report proxy. applicationInit stores the ids and context
 * at once. Then, on a worker thread, it saves the EU and personalization flags, stores the app id
 * if none is saved yet, may request remote config, and registers the VastReceiver. The consent
 * getters and setters adopt an application context if none is held, then read or write
 * AdConfigStore. Most report methods build a map of posid, adTypeName and loadTime, add an error
 * code and extras, and hand it to the report proxy. Nothing is sent when no proxy is set.
 */
package com.us.api;

import android.content.Context;
import android.text.TextUtils;

import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.DeviceInfo;
import com.us.imp.internal.loader.SdkRequestManager;
import com.us.utils.LogConfig;
import com.us.utils.NetworkUtils;
import com.us.utils.TaskExecutor;
import com.us.imp.VastReceiver;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public abstract class UsSdk {
    /**
     * Volatile, so a change made on one thread is seen by others. Defaults to true.
     */
    public static volatile boolean mDelayOpenLandingPage = true;
    /**
     * applicationInit overwrites this with whatever context it gets, even null. The consent
     * methods fill it only while it is null, and then with the application context.
     */
    private static Context mContext;
    private static String mid;
    private static String channelId;
    private static boolean testDataModel;
    /**
     * Maps a real app id to its test app id. Hashtable rejects null keys and values, and
     * setTestAppid's emptiness check keeps those out.
     */
    private static Map<String, String> testAppIds = new Hashtable<>();
    private static ReportProxy reportProxy;
    private static ImageDownloadListener imageDownloadListener;

    /**
     * Reads the app id already saved in AdConfigStore. mContext is assigned before the check, so a
     * call that returns false (null context or no saved id) still replaces it.
     */
    public static boolean applicationInit(Context context, boolean isEUUser, boolean isPersonalizationEnabled) {
        mContext = context;
        String appid = AdConfigStore.getMid();
        if (context == null || TextUtils.isEmpty(appid)) {
            return false;
        }
        UsSdk.applicationInit(context, appid, isEUUser, isPersonalizationEnabled);
        return true;
    }

    /**
     * Delegates with an empty channel id.
     */
    public static void applicationInit(Context context, String appid, final boolean isEUUser, final boolean isPersonalizationEnabled) {
        UsSdk.applicationInit(context, appid, "", isEUUser, isPersonalizationEnabled);
    }

    public static void applicationInit(Context context, final String appid, String channelId, final boolean isEUUser, final boolean isPersonalizationEnabled) {
        // Only the app id is checked. A null context is stored as given, and then the worker's
        // consent setters find no context and save nothing.
        if (TextUtils.isEmpty(appid)) {
            throw new IllegalArgumentException("PublisherID cannot be null or empty");
        }
        UsSdk.mContext = context;
        UsSdk.mid = appid;
        UsSdk.channelId = channelId;
        // Storage, config loading and receiver registration run off the caller's thread. Any
        // Throwable there is caught and dropped, so the caller never sees a failure.
        TaskExecutor.execute(new Runnable(){

            @Override
            public final void run() {
                try {
                    UsSdk.setIsEUUser(mContext, isEUUser);
                    UsSdk.setPersonalizationEnabled(mContext, isPersonalizationEnabled);
                    // A saved id is never overwritten. The first id given is written once, and the
                    // two-argument applicationInit reads it back on later starts.
                    if (!TextUtils.isEmpty(appid) && TextUtils.isEmpty(AdConfigStore.getMid())) {
                        AdConfigStore.setMid(appid);
                    }
                    // AdConfigStore.checkAndMarkDaily decides, by the config_last_save_time key,
                    // whether this start requests config. getMid then returns the appid just
                    // stored.
                    if (AdConfigStore.checkAndMarkDaily("config_last_save_time")) {
                        SdkRequestManager.getInstance().loadConfig(UsSdk.getMid());
                    }
                    VastReceiver.register(mContext);
                }
                catch (Throwable throwable) {
                }
            }
        });
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * The setters and getters below share one pattern: adopt context.getApplicationContext() only
     * while no context is held, then touch AdConfigStore only when a context exists.
     */
    public static void setPersonalizationEnabled(Context context, boolean isEnabled) {
        if (context != null && mContext == null) {
            mContext = context.getApplicationContext();
        }
        if (mContext != null) {
            AdConfigStore.setPersonalizationEnabled(isEnabled);
        }
    }

    public static boolean isPersonalizationEnabled(Context context, boolean isEnabledDefault) {
        if (context != null && mContext == null) {
            mContext = context.getApplicationContext();
        }
        if (mContext != null) {
            return AdConfigStore.isPersonalizationEnabled(isEnabledDefault);
        }
        // With no context at all, this returns true whatever isEnabledDefault says. isEUUser
        // returns false in the same case.
        return true;
    }

    public static void deletePersonalizationData(Context context) {
        if (context != null && mContext == null) {
            mContext = context.getApplicationContext();
        }
        if (mContext != null) {
            // Uses the stored mid, which stays null until an applicationInit overload reaches its
            // assignment.
            SdkRequestManager.getInstance().deletePersonalizationData(mid);
        }
    }

    public static void setIsEUUser(Context context, boolean isEUUser) {
        if (context != null && mContext == null) {
            mContext = context.getApplicationContext();
        }
        if (mContext != null) {
            AdConfigStore.setEuUser(isEUUser);
        }
    }

    public static boolean isEUUser(Context context, boolean isEUUserDefault) {
        if (context != null && mContext == null) {
            mContext = context.getApplicationContext();
        }
        if (mContext != null) {
            return AdConfigStore.isEuUser(isEUUserDefault);
        }
        return false;
    }

    public static String getMid() {
        return mid;
    }

    public static String getChannelId() {
        return channelId;
    }

    public static void enableLog() {
        LogConfig.logEnabled = true;
    }

    public static void setTestEnv() {
        UsSdk.setTestEnvWithReportUrl(null);
    }

    public static void setTestDataModel(boolean istest) {
        UsSdk.testDataModel = istest;
    }

    public static boolean isTestDataModel() {
        return testDataModel;
    }

    /**
     * Turns on logging and sets AdConfigStore.testMode.
     */
    public static void setTestEnvWithReportUrl(String reportUrl) {
        UsSdk.enableLog();
        AdConfigStore.testMode = true;
    }

    public static void setTestAppid(String appid, String test_appid) {
        // Empty ids are ignored. Calling again with the same appid replaces the earlier test id.
        if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(test_appid)) {
            return;
        }
        testAppIds.put(appid, test_appid);
    }

    public static String getTestAppId(String appid) {
        return testAppIds.get(appid);
    }

    public static void setDelayOpenLandingPage(boolean delay) {
        UsSdk.mDelayOpenLandingPage = delay;
    }

    public static boolean getDelayOpenLandingPage() {
        return UsSdk.mDelayOpenLandingPage;
    }

    public static void setLocation(String longitude, String latitude) {
        DeviceInfo.setLocation(longitude, latitude);
    }

    /**
     * When set, UsNativeBannerView.loadImage routes image downloads through this listener instead
     * of a BitmapLoadTask.
     */
    public static void setImageDownloadListener(ImageDownloadListener listener) {
        imageDownloadListener = listener;
    }

    public static ImageDownloadListener getImageDownloadListener() {
        return imageDownloadListener;
    }

    public static void setReportProxy(ReportProxy proxy) {
        reportProxy = proxy;
    }

    /**
     * errorcode is always put, even when null, because HashMap allows null values. Extras are
     * copied last, so an extra with a base key such as posid overrides it. Example: posid p1,
     * source s, time 1200, code 3 and no extras gives {posid=p1, adTypeName=s, loadTime=1200,
     * errorcode=3}.
     */
    public static void doNativeReport(Const.Event event, String posId, String source, long startLoadTime, String errorcode, Map<String, String> map) {
        if (reportProxy != null) {
            Map<String, String> reportMap = UsSdk.buildBaseParams(posId, source, startLoadTime);
            reportMap.put("errorcode", errorcode);
            if (map != null && map.size() > 0) {
                reportMap.putAll(map);
            }
            reportProxy.doNativeReport(event, reportMap);
        }
    }

    /**
     * Same map as doNativeReport but with no extras. errorcode is put even when null.
     */
    public static void doBannerReport(Const.Event event, String posid, String source, long startLoadTime, String errorCode) {
        if (reportProxy != null) {
            Map<String, String> reportMap = UsSdk.buildBaseParams(posid, source, startLoadTime);
            reportMap.put("errorcode", errorCode);
            reportProxy.doBannerReport(event, reportMap);
        }
    }

    /**
     * errorcode and error_message are added only when an InternalAdError is given, and the code is
     * turned into its decimal string. Extras may then override any key.
     */
    public static void doVideoReport(Const.Event event, String posId, String adTypeName, long loadTime, InternalAdError error, Map<String, String> extra) {
        if (reportProxy != null) {
            Map<String, String> reportMap = UsSdk.buildBaseParams(posId, adTypeName, loadTime);
            if (error != null) {
                reportMap.put("errorcode", String.valueOf(error.getErrorCode()));
                reportMap.put("error_message", error.getErrorMessage());
            }
            if (extra != null) {
                reportMap.putAll(extra);
            }
            reportProxy.doVideoReport(event, reportMap);
        }
    }

    public static void doBrandSplashReport(Const.Event event, String posId, String adTypeName, long loadTime, String errorCode, Map<String, String> extra) {
        if (reportProxy != null) {
            // buildReportParams leaves out errorcode when the code is null or empty. Extras are
            // then merged over the result.
            Map<String, String> reportMap = UsSdk.buildReportParams(posId, adTypeName, loadTime, errorCode);
            if (extra != null) {
                reportMap.putAll(extra);
            }
            reportProxy.doBrandSplashReport(event, reportMap);
        }
    }

    public static void doBrandVideoCardReport(Const.Event event, String posId, String adTypeName, long loadTime, String errorCode, Map<String, String> extra) {
        if (reportProxy != null) {
            Map<String, String> reportMap = UsSdk.buildReportParams(posId, adTypeName, loadTime, errorCode);
            if (extra != null) {
                reportMap.putAll(extra);
            }
            reportProxy.doBrandVideoCardReport(event, reportMap);
        }
    }

    /**
     * Builds the same map as doVideoReport and sends it to the proxy's screen-card method.
     */
    public static void doScreenCardReport(Const.Event event, String posId, String adTypeName, long loadTime, InternalAdError error, Map<String, String> extra) {
        if (reportProxy != null) {
            Map<String, String> reportMap = UsSdk.buildBaseParams(posId, adTypeName, loadTime);
            if (error != null) {
                reportMap.put("errorcode", String.valueOf(error.getErrorCode()));
                reportMap.put("error_message", error.getErrorMessage());
            }
            if (extra != null) {
                reportMap.putAll(extra);
            }
            reportProxy.doScreenCardReport(event, reportMap);
        }
    }

    public static void doDownloadApkReport(Const.Event event, String posId, String adTypeName, long loadTime, InternalAdError error, Map<String, String> extra) {
    }

    /**
     * The splash, splash preload, box and box preload reports all use buildReportParams and take
     * no extras.
     */
    public static void doSplashReport(Const.Event event, String posid, String source, long startLoadTime, String errorCode) {
        if (reportProxy != null) {
            reportProxy.doSplashReport(event, UsSdk.buildReportParams(posid, source, startLoadTime, errorCode));
        }
    }

    public static void doSplashPreloadReport(Const.Event event, String posid, String source, long startLoadTime, String errorCode) {
        if (reportProxy != null) {
            reportProxy.doSplashPreloadReport(event, UsSdk.buildReportParams(posid, source, startLoadTime, errorCode));
        }
    }

    public static void doBoxReport(Const.Event event, String posid, String source, long startLoadTime, String errorCode) {
        if (reportProxy != null) {
            reportProxy.doBoxReport(event, UsSdk.buildReportParams(posid, source, startLoadTime, errorCode));
        }
    }

    public static void doBoxPreloadReport(Const.Event event, String posid, String source, long startLoadTime, String errorCode) {
        if (reportProxy != null) {
            reportProxy.doBoxPreloadReport(event, UsSdk.buildReportParams(posid, source, startLoadTime, errorCode));
        }
    }

    /**
     * Example: a null or empty errorCode gives only the three base keys, while "5" adds
     * errorcode=5.
     */
    private static Map<String, String> buildReportParams(String posId, String adTypeName, long loadTime, String errorCode) {
        Map<String, String> reportMap = UsSdk.buildBaseParams(posId, adTypeName, loadTime);
        if (!TextUtils.isEmpty(errorCode)) {
            reportMap.put("errorcode", errorCode);
        }
        return reportMap;
    }

    /**
     * Makes a new HashMap on each call, so callers can add keys without touching other reports.
     * loadTime is stored as its decimal string, so 350 becomes "350".
     */
    private static Map<String, String> buildBaseParams(String posId, String adTypeName, long loadTime) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("posid", posId);
        params.put("adTypeName", adTypeName);
        params.put("loadTime", String.valueOf(loadTime));
        return params;
    }

    /**
     * An empty posId returns before the proxy is checked. The proxy gets the four raw arguments
     * and no map is built.
     */
    public static void doReportPicks(String posId, int isLoad, long sourceType, int errorCode) {
        if (TextUtils.isEmpty(posId)) {
            return;
        }
        if (reportProxy != null) {
            StringBuilder sb = new StringBuilder("posid is :");
            sb.append(posId);
            sb.append("errorCode is ");
            sb.append(isLoad);
            sb.append(" isNet:");
            sb.append(errorCode);
            reportProxy.doPicksReport(posId, isLoad, sourceType, errorCode);
        }
    }

    /**
     * An empty posId returns early. All five arguments go to the proxy unchanged.
     */
    public static void doReportNetWorkingPicks(String posId, int responseCode, long costTime, String exception, int dataCode) {
        if (TextUtils.isEmpty(posId)) {
            return;
        }
        if (reportProxy != null) {
            StringBuilder sb = new StringBuilder("posid is :");
            sb.append(posId);
            sb.append(" responseCode is ");
            sb.append(responseCode);
            sb.append(" costTime:");
            sb.append(costTime);
            sb.append(" exception: ");
            sb.append(exception);
            sb.append(" dataCode:");
            sb.append(dataCode);
            reportProxy.doReportNetWorkingPicks(posId, responseCode, costTime, exception, dataCode);
        }
    }

    /**
     * Uses its own keys (pos, source, error) instead of the base params. The map is built on every
     * call but only sent when a proxy is set.
     */
    public static void doNetworkingReport(String posId, String source, String errorCode) {
        HashMap<String, String> reportMap = new HashMap<String, String>();
        reportMap.put("pos", posId);
        reportMap.put("source", source);
        reportMap.put("error", errorCode);
        if (reportProxy != null) {
            reportProxy.doNetworkingReport(reportMap);
        }
    }

    public static void doQRcmdReport(String scene, byte action, byte error, String posid, int num_item) {
        if (reportProxy != null) {
            // The network type for the stored context is cast to a byte and passed along with the
            // other arguments.
            reportProxy.doQRcmdReport(scene, action, error, posid, num_item, (byte)NetworkUtils.getNetworkType(mContext));
        }
    }
}
