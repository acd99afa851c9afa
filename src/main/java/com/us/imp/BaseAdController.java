/*
 * Declares the abstract base that ad controllers extend: it keeps the context, placement id and
 * callback passed to its constructor, and leaves binding ad data, the readiness check and the
 * pause, resume and destroy steps to subclasses. It also defines AdListener2, one callback
 * interface with a default body for every method. The other code in this document passes it to
 * producers such as the HTTP helper and the cache loader, and overrides only the events it
 * handles.
 */
package com.us.imp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;

import com.us.api.InternalAdError;
import com.us.imp.html.core.HtmlLoader;
import com.us.imp.html.core.HtmlModel;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdInfo;
import com.us.imp.webview.RedirectResolver;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;

public abstract class BaseAdController {
    protected String placementId;
    protected BaseAdController.AdListener2 adListener;
    /**
     * Second listener slot of the same type; the constructor sets only adListener, so this one
     * starts out null unless a subclass assigns it.
     */
    protected BaseAdController.AdListener2 listener;
    protected Context mContext;

    /**
     * Stores its arguments as given, with no null checks, so a null context or listener only
     * surfaces where a subclass uses it.
     */
    public BaseAdController(Context context, String placementId, BaseAdController.AdListener2 adListener) {
        this.mContext = context;
        this.placementId = placementId;
        this.adListener = adListener;
    }

    /**
     * One callback type shared by the cache, HTTP, VAST parsing and web view code. Every method
     * does nothing by default, so a user overrides only what it hears. onFailed and
     * onComplete are overloaded several times, so an override has to match the exact parameter
     * list that the producer calls. For example, CacheLoader.load reports through onComplete(url,
     * path, useMemoryCache), where path is a local file that BitmapFactory decodes.
     */
    public interface AdListener2 {
        default void onLoaded(final View adView) { }
        default void onFailed(AdStatusReporter reporter) { }
        default void onAdLoaded(AdStatusReporter reporter) { }
        default void onAdShown() { }
        default void onAdClick() { }
        default void onFinished() { }
        default void onLoadFailed(int errorCode) { }
        default void onReplay() { }
        default void onTextChanged(String text) { }
        default void onPlayerStateChanged(int state) { }
        default void onMute() { }
        default void onUnmute() { }
        default void setMuted(final boolean isMute) { }
        /**
         * Query-style members such as isPlaying2 and isReady answer false unless overridden, so a
         * caller asking a plain listener always sees a not-playing, not-ready state.
         */
        default boolean isPlaying2() { return false; }
        default void onVisibilityChanged(boolean visible) { }
        default boolean isReady() { return false; }
        default void onVideoComplete() { }
        default void onFailed(InternalAdError error) { }
        default void onViewShow() { }
        /**
         * HttpUtils.getAsync delivers responses here; KeywordConfigManager treats any status other
         * than 200 as a miss and passes the third argument on to HttpUtils.readString together
         * with the stream.
         */
        default void onStreamReceived(int statusCode, InputStream in, String mimeType, int errorCode) { }
        /**
         * Failure path paired with onStreamReceived for the same HTTP requests; the default
         * ignores the reason.
         */
        default void onRequestFailed(int statusCode, InternalAdError reason) { }
        default void onAdStart() { }
        default void onPageLoaded() { }
        default void onHtmlClick() { }
        default void parseSuccess(VastModel model) { }
        default void parseFail(VastModel model, InternalAdError reason, int code) { }
        default void onResult(boolean success, HtmlModel model) throws Exception { }
        default void onUriLoaded(URI uri) { }
        default void onUriLoadedWithFlag(URI uri, boolean e) throws Exception { }
        default void onException(final Exception e) { }
        default void onVideoStart() { }
        default void onStateChanged(boolean visible, Object rect) { }
        default void onUserPresent(Intent intent) { }
        default void onScreenOff(Intent intent) { }
        default void onCloseSystemDialogs(Intent intent) { }
        default void onVolumeChanged(Intent intent) { }
        default void onVideoPause() { }
        default void onVideoResume() { }
        default void onVideoStop() { }
        default void onAdExpand() { }
        default void onClosed() { }
        default void onLearnMoreClick() { }
        default void onImpresssion() { }
        default void onFailed(int errorCode) { }
        default void onSuccess(HashMap<String, String> trackEvents, VastModel model) { }
        default void onFailed(InternalAdError reason, long timeMs) { }
        default void onWebViewSet(RedirectResolver resolver) { }
        default void onAdSkip() { }
        default void onWebViewAttach(RedirectResolver resolver) { }
        default void onClose() { }
        default void onError2(InternalAdError error) { }
        default void onWebViewReady() { }
        default void onHandleDialogPositive() { }
        default void onViewPrepared(final View adView) { }
        default void onViewPrepareFailed(final int errorCode) { }
        default void onAdPrepared() { }
        default void onAdPrepareFail(final int errorCode) { }
        default void onImageLoadSuccess(Object image) { }
        default void onDataLoadSuccess(AdInfo ad) { }
        default void onFileSaved(File file) { }
        default void onGet(String url, InputStream inputStream) { }
        default void onPut(String url, int size) { }
        default void preloadListener(int ecode) { }
        default void onProgress(int duration, int position) { }
        default void onComplete(String key, String uri, boolean isMemory) { }
        /**
         * Failure partner of the three-argument onComplete used by cache loads; an override must
         * take (String, InternalAdError) to be reached, because the other onFailed overloads are
         * separate methods.
         */
        default void onFailed(String key, InternalAdError reason) { }
        default void onUrlLoaded(String key) { }
        default void onComplete(String key, boolean fromStore, long size) { }
        default void onStringResult(String result) { }
        default void onModelReady(VastModel model) { }
        default void onLoaded(AdInfo ad) { }
        default void onModelReadyWithUrl(VastModel model, String redirectUrl) { }
        default void onClicked() { }
        default void onLoadError2(InternalAdError reason) { }
        default void onHtmlError(int errorCode) { }
        default void loadWebView(int index, int type, int width, int height, HtmlLoader.AdViewCallbacks adViewCallbacks, boolean fromStore) throws Exception { }
        /**
         * onJsConfirm answers false and getBitmap answers null unless overridden, so callers that
         * rely on these must check for those defaults.
         */
        default boolean onJsConfirm(JsResult jsResult) { return false; }
        default Bitmap getBitmap() { return null; }
        default void onUriReady(Uri uri) { }
        default void onViewCreated(View view) { }
        default void onViewAttached(View view) { }
        default void onUriOpen(Uri uri) { }
    }

    /**
     * Abstract lifecycle that each concrete controller supplies: bindAdData receives the loaded
     * AdInfo, canShow reports readiness, and onPause, onResume and onDestroy are left entirely to
     * subclasses.
     */
    public abstract void bindAdData(AdInfo ad);

    public abstract boolean canShow();

    public abstract void onDestroy();

    public abstract void onPause();

    public abstract void onResume();

    /**
     * No-op by default; a subclass that supports muting overrides it to apply the initial mute
     * state.
     */
    public void setDefaultMute(final boolean isMute) {

    }
}
