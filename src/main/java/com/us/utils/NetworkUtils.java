/*
 * Reads connectivity state from ConnectivityManager and WifiManager: whether Wi-Fi holds an
 * address, a coarse network type code, and whether a network is usable. Each method catches every
 * exception and falls back to false or 0, so a missing service or permission yields that result
 * instead of a crash.
 */
package com.us.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public final class NetworkUtils {

    public static int bufferSize = 1024;

    /**
     * Wi-Fi counts as connected only when the radio is on and holds a nonzero address; missing
     * connection info leaves the address at 0 and so gives false.
     */
    public static boolean isWifiConnected(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = 0;
            if (wifiInfo != null) {
                ipAddress = wifiInfo.getIpAddress();
            }
            return wifiManager.isWifiEnabled() && ipAddress != 0;

        } catch (Exception e) {

        }
        return false;
    }

    /**
     * E.g. an active mobile network with subtype LTE gives 5, HSPA gives 2 and EDGE gives 1, while
     * an unlisted subtype gives 4. A null ConnectivityManager throws inside the try and leaves 0.
     */
    public static int getNetworkType(Context context) {
        if (context == null) {
            return 0;
        }

        int result = 0; // 0: no context or error; 1: 2G; 2: 3G; 3: wifi; 4: no network or unknown; 5: 4G

        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // No active network, or one that is not yet connected, counts as no network.
            if (ni == null || !ni.isConnected()) {
                result = 4;// 无网络
            } else {
                if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    // Checks again with WifiManager, so a Wi-Fi network without an address reads
                    // as 4.
                    if (isWifiConnected(context)) {
                        result = 3;// wifi
                    } else {
                        result = 4;// 无网络
                    }
                } else {
                    // Any type other than Wi-Fi falls through to these mobile subtype checks.
                    int subType = ni.getSubtype();
                    boolean is2G = subType == TelephonyManager.NETWORK_TYPE_1xRTT
                            || subType == TelephonyManager.NETWORK_TYPE_CDMA
                            || subType == TelephonyManager.NETWORK_TYPE_EDGE
                            || subType == TelephonyManager.NETWORK_TYPE_GPRS
                            || subType == TelephonyManager.NETWORK_TYPE_IDEN;
                    if (is2G) {
                        result = 1;// 2g网络
                        return result;
                    }

                    boolean is3G = subType == TelephonyManager.NETWORK_TYPE_EVDO_A
                            || subType == TelephonyManager.NETWORK_TYPE_EVDO_0
                            || subType == TelephonyManager.NETWORK_TYPE_HSDPA
                            || subType == TelephonyManager.NETWORK_TYPE_HSPA
                            || subType == TelephonyManager.NETWORK_TYPE_HSUPA
                            || subType == TelephonyManager.NETWORK_TYPE_UMTS
                            || subType == TelephonyManager.NETWORK_TYPE_EVDO_B
                            || subType == TelephonyManager.NETWORK_TYPE_EHRPD
                            || subType == TelephonyManager.NETWORK_TYPE_HSPAP;
                    if (is3G) {
                        result = 2;// 3g网络
                        return result;
                    }
                    boolean is4G = false;
                    // NETWORK_TYPE_LTE exists from API 11, hence the version check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        is4G = subType == TelephonyManager.NETWORK_TYPE_LTE;
                    }
                    if (is4G) {
                        result = 5;// 4g网络
                        return result;
                    }

                    result = 4;// 未识别网络
                }

            }

        } catch (Exception e) {

        }
        return result;
    }


    /**
     * True only when the active network is both available and connected; a null context throws
     * inside the try and gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
                if (netWorkInfo != null && netWorkInfo.isAvailable() && netWorkInfo.isConnected()) {
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

}
