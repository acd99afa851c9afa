/*
 * Every hook has an empty body, so a subclass overrides only what it needs and the rest stay
 * no-ops. Per-ad-kind hooks share an Event plus a string map. The picks, networking and QRcmd
 * hooks take flat typed arguments instead.
 */
package com.us.api;

import java.util.Map;

/**
 * Receives the SDK's reports once set with UsSdk.setReportProxy. Each report does nothing unless
 * overridden, so an app overrides the ones it records.
 */
public abstract class ReportProxy {
    public void doNativeReport(Const.Event event, Map<String, String> params) {
    }

    public void doBannerReport(Const.Event event, Map<String, String> params) {
    }

    public void doVideoReport(Const.Event event, Map<String, String> params) {
    }

    public void doBrandSplashReport(Const.Event event, Map<String, String> params) {
    }

    public void doBrandVideoCardReport(Const.Event event, Map<String, String> params) {
    }

    public void doScreenCardReport(Const.Event event, Map<String, String> params) {
    }

    public void doSplashReport(Const.Event event, Map<String, String> params) {
    }

    public void doSplashPreloadReport(Const.Event event, Map<String, String> params) {
    }

    public void doBoxReport(Const.Event event, Map<String, String> params) {
    }

    public void doBoxPreloadReport(Const.Event event, Map<String, String> params) {
    }

    /**
     * posId ties the picks report to a placement. Its outcome is carried as plain numbers rather
     * than as an Event.
     */
    public void doPicksReport(String posId, int isLoad, long sourceType, int errorCode) {
    }

    public void doReportNetWorkingPicks(String posId, int responseCode, long costTime, String exception, int dataCode) {
    }

    public void doNetworkingReport(Map<String, String> params) {
    }

    /**
     * action, error and networkType are passed as bytes, so each must fit in -128..127.
     */
    public void doQRcmdReport(String scene, byte action, byte error, String posid, int numItem, byte networkType) {
    }
}
