/*
 * Builds and sends the SDK's HTTP requests: fetching remote config, asking the server to delete
 * personalization data, and building ad request URIs. loadConfig runs a ConfigRefreshRunnable on
 * TaskExecutor, which gathers device and consent data from DeviceInfo, sends it as a query on
 * baseUrl and hands the response to AdConfigStore.saveFromJson. It then schedules a
 * ReloadConfigRunnable that calls loadConfig again, so fetches repeat for as long as the process
 * runs. AdRequest2 collects ad parameters in its constructor and chained setters, then turns them
 * into a URI whose scheme depends on stored config.
 */
package com.us.imp.internal.loader;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.us.api.UsSdk;
import com.us.utils.AdUtils;
import com.us.utils.DensityUtils;
import com.us.utils.HttpUtils;
import com.us.utils.NetworkUtils;
import com.us.utils.TaskExecutor;
import com.us.utils.internal.adid.AdIdProvider;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public final class SdkRequestManager {
    private static SdkRequestManager instance = new SdkRequestManager();
    /**
     * Computed once when the class initializes: http in test mode, otherwise https, followed by
     * the config host and path.
     */
    public static String baseUrl = (AdConfigStore.testMode ? "http://" : "https://") + AdConfigStore.getConfigHost() + AdConfigStore.getConfigPath();
    /**
     * An empty value means no test_country parameter; AdRequest2 reads it only when it is
     * constructed.
     */
    public static String testCountry = "";
    /**
     * Created on the first loadConfig call and reused afterwards, so every run sends the mid
     * captured by that first call.
     */
    private Runnable pendingRunnable;

    final class ReloadConfigRunnable implements Runnable {
        private final String mid;

        ReloadConfigRunnable(String mid) {
            this.mid = mid;
        }

        /**
         * Catching Throwable keeps a failed pass from propagating into the executor thread.
         */
        public final void run() {
            try {
                SdkRequestManager.this.loadConfig(this.mid);
            } catch (Throwable th) {
            }
        }
    }

    static final class ConfigRefreshRunnable implements Runnable {
        List<NameValuePair> params = new ArrayList();
        private String mid;

        ConfigRefreshRunnable(String mid) {
            this.mid = mid;
        }

        public final void run() {
            String language = AdUtils.getLanguage(UsSdk.getContext());
            String country = AdUtils.getCountry(UsSdk.getContext());
            Context context = UsSdk.getContext();
            // Each pass builds its query afresh, so the daily reruns send each parameter once.
            this.params.clear();
            addParam("action", "get_config");
            addParam("mid", this.mid);
            // For example, language "en" and country "US" give "en_US".
            addParam("lan", String.format("%s_%s", new Object[]{language, country}));
            addParam("brand", AdUtils.getSystemProperty("ro.product.brand", "unknow"));
            addParam("model", AdUtils.getSystemProperty("ro.product.model", "unknow"));
            addParam("androidid", DeviceInfo.getAndroidId());
            // Without a context these keys are left out entirely rather than sent empty.
            if (context != null) {
                addParam("cver", AdUtils.getAppVersion(context));
                addParam("mcc", AdUtils.getMcc(context));
                addParam("mnc", AdUtils.getMnc(context));
                addParam("spn", AdUtils.getSpn(context));
                addParam("resolution", DensityUtils.getResolution(context));
            }
            addParam("ov", Integer.valueOf(Build.VERSION.SDK_INT));
            addParam("ch", UsSdk.getChannelId());
            addParam("gaid", DeviceInfo.getGaid());
            addParam("lv", "4.3.5.3");
            addParam("per", DeviceInfo.getPersonalized());
            addParam("eu", DeviceInfo.getEu());
            try {
                URI uri = URI.create(SdkRequestManager.baseUrl);
                if (uri != null) {
                    // Keeps the scheme, host, port and path of baseUrl and replaces the query with
                    // the UTF-8 form-encoded parameters, in the order they were added, for example
                    // "action=get_config&mid=...".
                    uri = URIUtils.createURI(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getPath(), URLEncodedUtils.format(this.params, "UTF-8"), null);
                    String response = HttpUtils.getString(uri.toString());
                    // A null response leaves the stored config unchanged.
                    if (response != null) {
                        AdConfigStore.saveFromJson(response);
                    }
                }
            } catch (Throwable th) {
                // Network and parsing failures end this pass without touching the stored config;
                // the next scheduled pass tries again.
                new StringBuilder("ConfigRefreshRunnable: e = ").append(th.getMessage());
            }
        }

        /**
         * A null value is sent as an empty string so the key still appears; an empty key is
         * dropped.
         */
        private void addParam(String key, Object value) {
            if (!TextUtils.isEmpty(key)) {
                this.params.add(new BasicNameValuePair(key, value != null ? String.valueOf(value) : ""));
            }
        }
    }

    static final class DeletePersonalizationDataRunnable implements Runnable {
        List<NameValuePair> params = new ArrayList();
        private String mid;

        DeletePersonalizationDataRunnable(String mid) {
            this.mid = mid;
        }

        public final void run() {
            try {
                // Values are appended as they are, with no URL encoding. The aid comes straight
                // from settings, bypassing the personalization check that getAndroidId applies.
                StringBuilder stringBuilder = new StringBuilder(AdConfigStore.getReportUrl() + "?pgP9ujYkFMFWI-qYXgK-5yIbTZFxuAN_ugw-FhPzm1Yvn1TLn6&ac=200");
                stringBuilder.append("&mid=").append(this.mid);
                stringBuilder.append("&aid=").append(DeviceInfo.readAndroidIdFromSettings());
                stringBuilder.append("&gaid=").append(AdConfigStore.getAdvertisingId());
                stringBuilder.append("&per=").append(DeviceInfo.getPersonalized());
                stringBuilder.append("&eu=").append(DeviceInfo.getEu());
                HttpUtils.createRequest(stringBuilder.toString());
            } catch (Throwable th) {
                new StringBuilder("DeletePersonalizationDataRunnable: e = ").append(th.getMessage());
            }
        }
    }

    /**
     * Request parameters go into the inherited params list, and host, port and path come from
     * BaseRequestParams.
     */
    public static final class AdRequest2 extends BaseRequestParams {
        String httpsScheme = "https";
        String httpScheme = "http";

        public AdRequest2() {
            Context context = UsSdk.getContext();
            String language = AdUtils.getLanguage(context);
            String country = AdUtils.getCountry(context);
            addParam("mid", UsSdk.getMid());
            addParam("sdkt", Integer.valueOf(1));
            addParam("lan", String.format("%s_%s", new Object[]{language, country}));
            addParam("brand", AdUtils.getSystemProperty("ro.product.brand", "unknow"));
            addParam("model", AdUtils.getSystemProperty("ro.product.model", "unknow"));
            addParam("androidid", DeviceInfo.getAndroidId());
            addParam("cver", AdUtils.getAppVersion(context));
            addParam("mcc", AdUtils.getMcc(context));
            addParam("mnc", AdUtils.getMnc(context));
            addParam("spn", AdUtils.getSpn(context));
            addParam("ov", Integer.valueOf(Build.VERSION.SDK_INT));
            // 1 means connected over Wi-Fi; 2 covers every other network state.
            addParam("nt", NetworkUtils.isWifiConnected(context) ? Integer.valueOf(1) : Integer.valueOf(2));
            addParam("ch", UsSdk.getChannelId());
            addParam("resolution", DensityUtils.getResolution(context));
            addParam("gaid", DeviceInfo.getGaid());
            addParam("pl", "2");
            addParam("lv", "4.3.5.3");
            // Pattern "Z" gives the RFC 822 offset of the default zone, for example "+0800" for
            // UTC+8.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("Z", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            addParam("tz", simpleDateFormat.format(new Date()));
            addParam("per", DeviceInfo.getPersonalized());
            addParam("eu", DeviceInfo.getEu());
            if (!TextUtils.isEmpty(SdkRequestManager.testCountry)) {
                addParam("test_country", SdkRequestManager.testCountry);
            }
            if (UsSdk.isTestDataModel()) {
                addParam("test", Integer.valueOf(1));
            }
            // 1 when the user limits ad tracking, otherwise 2; this value is sent regardless of
            // the personalization setting.
            addParam("dnt", Integer.valueOf(AdIdProvider.getInstance().isLimitAdTrackingEnabled() ? 1 : 2));
            // When personalization is on but setLocation was never called, the null result becomes
            // "" in addParam.
            addParam("lat", DeviceInfo.getLatitude());
            addParam("lon", DeviceInfo.getLongitude());
        }

        /**
         * Setters append to a list, so calling one twice sends the key twice.
         */
        public final AdRequest2 setPosId(String posId) {
            addParam("posid", posId);
            return this;
        }

        public final AdRequest2 setAdn(int adn) {
            addParam("adn", Integer.valueOf(adn));
            return this;
        }

        public final AdRequest2 setPg(int pg) {
            addParam("pg", Integer.valueOf(pg));
            return this;
        }

        public final AdRequest2 setTabId(String tabId) {
            addParam("tabid", tabId);
            return this;
        }

        public final AdRequest2 setIabType(int iabType) {
            addParam("iab_type", Integer.valueOf(iabType));
            return this;
        }

        public final AdRequest2 setOffset(int offset) {
            addParam("offset", Integer.valueOf(offset));
            return this;
        }

        public final AdRequest2 setVext(int vext) {
            addParam("vext", Integer.valueOf(vext));
            return this;
        }

        public final AdRequest2 setComver(int comver) {
            addParam("comver", Integer.valueOf(comver));
            return this;
        }

        private void addParam(String key, Object value) {
            if (!TextUtils.isEmpty(key)) {
                this.params.add(new BasicNameValuePair(key, value != null ? String.valueOf(value) : ""));
            }
        }

        /**
         * Entries are added in the map's iteration order; if an exception is thrown, the entries
         * added before it stay in the list.
         */
        public final void addParams(Map<String, String> multiAdRequestParams) {
            try {
                if (multiAdRequestParams != null && multiAdRequestParams.size() > 0) {
                    for (String key : multiAdRequestParams.keySet()) {
                        addParam(key, multiAdRequestParams.get(key));
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * A stored scheme of http or https, in any case, is used unchanged, so "HTTP" stays
         * "HTTP". Anything else, such as "ftp" or null, becomes https, or http in test mode. Any
         * failure yields null, which toString renders as "null".
         */
        public final URI toURI() {
            try {
                String scheme = AdConfigStore.getScheme();
                if (!this.httpScheme.equalsIgnoreCase(scheme)) {
                    if (!this.httpsScheme.equalsIgnoreCase(scheme)) {
                        if (AdConfigStore.testMode) {
                            return URIUtils.createURI(this.httpScheme, host, this.port, path, URLEncodedUtils.format(this.params, "UTF-8"), null);
                        }
                        return URIUtils.createURI(this.httpsScheme, host, this.port, path, URLEncodedUtils.format(this.params, "UTF-8"), null);
                    }
                }
                return URIUtils.createURI(scheme, host, this.port, path, URLEncodedUtils.format(this.params, "UTF-8"), null);
            } catch (Throwable th) {
                return null;
            }
        }

        public final String toString() {
            return String.valueOf(toURI());
        }
    }

    private SdkRequestManager() {
    }

    public static SdkRequestManager getInstance() {
        return instance;
    }

    public final void loadConfig(String mid) {
        if (this.pendingRunnable == null) {
            this.pendingRunnable = new ConfigRefreshRunnable(mid);
        }
        // The immediate run happens first; the follow-up is then queued through schedule.
        TaskExecutor.execute(this.pendingRunnable);
        // queues another loadConfig pass
        TaskExecutor.schedule(new ReloadConfigRunnable(mid));
    }

    /**
     * A null or empty mid sends nothing.
     */
    public static void deletePersonalizationData(String mid) {
        if (!TextUtils.isEmpty(mid)) {
            TaskExecutor.execute(new DeletePersonalizationDataRunnable(mid));
        }
    }
}
