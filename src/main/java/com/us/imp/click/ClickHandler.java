package com.us.imp.click;

import android.app.KeyguardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.us.imp.BaseAdController.AdListener2;
import com.us.imp.PicksLoadingActivity;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.ClickContext;
import com.us.imp.internal.loader.AdInfo;
import com.us.imp.webview.MarketAppWebActivity;
import com.us.imp.webview.RedirectResolver;
import com.us.utils.AdUtils;
import com.us.utils.internal.RedirectLoader;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public final class ClickHandler {

    /**
     * Maps an original click URL to its resolved Play details URL. It is written only after a
     * successful redirect, so later clicks on the same URL skip resolution.
     */
    static HashMap<String, String> redirectCache = new HashMap<String, String>();

    public static void handleClick(Context context, String reason, AdInfo ad, String impTrack) {
        handleClickWithCallback(context, reason, ad, impTrack, null, null);
    }

    /**
     * The target is opened before the click is reported, and the callback, if any, is invoked
     * last.
     */
    public static void handleClickWithCallback(Context context, String reason, AdInfo ad,
            String impTrack, Map<String, String> urlTrack, AdListener2 callback) {
        openTarget(context, reason, ad);
        AdStatusReporter.report("click", ad, reason, impTrack, urlTrack);
        if (callback != null) {
            callback.onHandleDialogPositive();
        }
    }

    /**
     * mtType 8 goes to Play, 256 to the browser, and 512 to the deep link if the package is
     * installed, otherwise to Play. Any other value opens the web activity, titled with the ad's
     * title or, if that is empty, its description. A null context does nothing and sends no
     * report.
     */
    public static void openTarget(Context context, String reason, AdInfo ad) {
        if (context == null) {
            return;
        }
        ClickContext cc = new ClickContext(context);
        if (ad.getMtType() == 8) {
            openGooglePlay(cc, ad.getPkgUrl(), ad, reason);
        } else if (ad.getMtType() == 256) {
            AdUtils.openInBrowser(cc, ad.getPkgUrl());
        } else if (ad.getMtType() == 512) {
            // open the deep link if possible, otherwise go to Google Play
            if (AdUtils.isAppInstalled(cc, ad.getPkg())) {
                AdUtils.openDeepLink(cc, ad.getPkg(), ad.getDeepLink());
            } else {
                openGooglePlay(cc, ad.getPkgUrl(), ad, reason);
            }
        } else {
            String title = ad.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = ad.getDes();
            }
            MarketAppWebActivity.start(cc, ad.getPkgUrl(), title);
        }
    }

    private static void openGooglePlay(final Context context, final String url, final AdInfo info,
            final String reason) {
        // An empty URL opens nothing and sends no report.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (AdUtils.isGooglePlayUrl(url)) {
            // A Play URL that does not point at this ad's details page is reported with error code
            // 10 and replaced by a details URL built from the package.
            if (isDetailsUrl(url, info)) {
                AdUtils.openStoreUrl(url, context, info);
                AdStatusReporter.report("url_redirected", info, reason, "", null);
            } else {
                reportFailure(10, url, 0, info, reason);
                AdUtils.openStoreUrl("market://details?id=" + info.getPkg(), context, info);
            }
            return;
        }

        final String resolvedUrl = redirectCache.get(url);

        if (AdUtils.isGooglePlayUrl(resolvedUrl)) {
            // previously resolved redirect target
            AdUtils.openStoreUrl(resolvedUrl, context, info);
            AdStatusReporter.report("url_redirected", info, reason, "", null);
            return;
        }
        RedirectLoader mLoader = null;
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The loading screen is shown only when the keyguard is absent or not restricting input;
        // hideLoadingIfUnlocked applies the same test.
        if (km == null || !km.inKeyguardRestrictedInputMode()) {
            PicksLoadingActivity.showLoading(context);
        }
        // The start time gives the "rt" value, the resolution time in milliseconds, sent with both
        // success and failure reports.
        final long startTime = System.currentTimeMillis();
        mLoader = new RedirectLoader(url, new AdListener2() {
            @Override
            public void onWebViewSet(RedirectResolver result) {
                if (result == null) {
                    return;
                }
                new StringBuilder("onGetGooglePlayUrl: url = ").append(result.url);
                new StringBuilder("onGetGooglePlayUrl: error = ").append(result.errorCode);
                String clickUrl = result.url;
                ClickHandler.hideLoadingIfUnlocked(context);
                long elapsed = System.currentTimeMillis() - startTime;
                // A non-Play result is reported with the resolver's own error code, and a Play URL
                // for the wrong page is reported with code 10. Both fall back to the package's
                // details URL. Only a correct details URL is cached and reported as
                // url_redirected.
                if (!AdUtils.isGooglePlayUrl(clickUrl)) {
                    ClickHandler.reportFailure(result.errorCode, clickUrl, elapsed, info, reason);
                    clickUrl = "market://details?id=" + info.getPkg();
                } else if (!ClickHandler.isDetailsUrl(clickUrl, info)) {
                    ClickHandler.reportFailure(10, clickUrl, elapsed, info, reason);
                    clickUrl = "market://details?id=" + info.getPkg();
                } else {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("rt", String.valueOf(elapsed));
                    AdStatusReporter.report("url_redirected", info, reason, "", params);
                    ClickHandler.redirectCache.put(url, clickUrl);
                }
                AdUtils.openStoreUrl(clickUrl, context, info);
            }
        });
        mLoader.start();
    }

    /**
     * Sends "rt" and "re", plus "ru": the URL Base64-encoded from UTF-8 without line wrapping,
     * then URL-encoded. An empty URL, or an encoding exception, leaves out "ru", but the report is
     * still sent.
     */
    private static void reportFailure(int error, String clickUrl, long elapsed, AdInfo info,
            String reason) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("rt", String.valueOf(elapsed));
        params.put("re", String.valueOf(error));
        try {
            if (!TextUtils.isEmpty(clickUrl)) {
                clickUrl = Base64.encodeToString(clickUrl.getBytes("UTF-8"), Base64.NO_WRAP);
                params.put("ru", URLEncoder.encode(clickUrl, "UTF-8"));
            }
        } catch (Exception exp) {
            new StringBuilder("onGetGooglePlayUrl: e = ").append(exp.getMessage());
        }
        AdStatusReporter.report("click_failed", info, reason, "", params);
    }

    private static boolean isDetailsUrl(String clickUrl, AdInfo info) {
        if (TextUtils.isEmpty(clickUrl)) {
            return false;
        } else if (info == null) {
            return false;
        } else {
            return clickUrl.contains("details?id=" + info.getPkg());
        }
    }

    /**
     * 
     * @param context
     * @return false while the keyguard is locked, otherwise hides the loading
     *         activity and returns its flag
     */
    public static boolean hideLoadingIfUnlocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null && km.inKeyguardRestrictedInputMode()) {
            return false;
        }
        PicksLoadingActivity.hideLoading(context);
        return PicksLoadingActivity.shown;
    }

}
