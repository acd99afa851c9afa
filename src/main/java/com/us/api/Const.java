/*
 * Static holder for the banner show types and for the Event names that every ReportProxy hook
 * taking an event receives. Nothing here has behaviour.
 */
package com.us.api;

/**
 * SDK constants: the show types a banner can lay out, and the events reported through
 * {@link ReportProxy} and the SDK's own event reports.
 */
public final class Const {
    /**
     * Show types of HTML banner ads, each with its own size in BannerController.
     */
    public static final int[] BANNER_ARRAY = {70005, 70006, 70007, 70009, 70010};

    /**
     * The private constructor means Const is never instantiated, only read.
     */
    private Const() {
    }

    /**
     * Names prefixed with a class and method mark steps of banner loading. The upper-case names
     * pair a start with its success and failure outcomes.
     */
    public enum Event {
        AppLoader_doTransport,
        HtmlBanner_loadBanner,
        UsBannerViewController_loadAd,
        UsBannerViewController_loadBannerFromAd,
        UsBannerViewController_onAdLoaded,
        UsBannerViewController_onFailed,
        UsBannerViewController_parseHtmlData,
        BANNER_WEB_VIEW_PREPARED,
        LOAD_PICKS_CACHE_SUCCESS,
        LOAD_PICKS_CACHE_FAIL,
        LOAD_PICKS_NET_SUCCESS,
        LOAD_PICKS_NET_FAIL,
        LOAD_PICKS_AD_START,
        LOAD_PICKS_AD_SUCCESS,
        LOAD_PICKS_AD_FAIL,
        PARSE_START,
        PARSE_SUCCESS,
        PARSE_FAIL,
        DOWNLOAD_START,
        DOWNLOAD_SUCCESS,
        DOWNLOAD_FAIL,
        GET_VIEW,
        CLICKED,
        REPORT_CLICK,
        MEDIA_PLAYBACK_ERROR,
        /**
         * The BS_ group covers load, preload and playback events.
         */
        BS_LOAD,
        BS_LOAD_SUCCESS,
        BS_LOAD_FAIL,
        BS_PRELOAD,
        BS_PRELOAD_SUCCESS,
        BS_PRELOAD_FAIL,
        BS_IMPRESSION,
        BS_LEARN_MORE,
        BS_FINISHED,
        BS_REPLAY,
        BS_SKIP,
        BS_PLAYBACK_ERROR
    }
}
