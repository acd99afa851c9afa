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

/**
 * Base for ad controllers. It holds the context, the placement id and the listener given at
 * construction.
 */
public abstract class BaseAdController {
    protected String placementId;
    protected BaseAdController.AdListener2 adListener;
    /**
     * The constructor never sets this field, so it stays null unless a subclass assigns it.
     */
    protected BaseAdController.AdListener2 listener;
    protected Context mContext;

    public BaseAdController(Context context, String placementId, BaseAdController.AdListener2 adListener) {
        this.mContext = context;
        this.placementId = placementId;
        this.adListener = adListener;
    }

    /**
     * One callback type shared by the cache, HTTP, VAST parsing and web view code. onFailed and
     * onComplete are overloaded several times, so an override has to match the exact parameter
     * list that the producer calls. For example, CacheLoader.load reports through onComplete(url,
     * path, useMemoryCache), where path is a local file that BitmapFactory decodes.
     */
    public interface AdListener2 {
        void onLoaded(final View adView);
        void onFailed(AdStatusReporter reporter);
        void onAdLoaded(AdStatusReporter reporter);
        void onAdShown();
        void onAdClick();
        void onFinished();
        void onLoadFailed(int i);
        void onReplay();
        void onTextChanged(String text);
        void onIndexChanged(int index);
        void onMute();
        void onUnmute();
        void setMuted(final boolean isMute);
        boolean isPlaying2();
        void onVisibilityChanged(boolean visible);
        boolean isReady();
        void onVideoComplete();
        void onFailed(InternalAdError error);
        void onViewShow();
        void onStreamReceived(int statusCode, InputStream in, String mimeType, int errorCode);
        void onRequestFailed(int statusCode, InternalAdError reason);
        void onAdStart();
        void onPageLoaded();
        void onAdEnd();
        void parseSuccess(VastModel model);
        void parseFail(VastModel model, InternalAdError reason, int code);
        void onResult(boolean success, HtmlModel model) throws Exception;
        void onUriLoaded(URI uri);
        void onUriLoadedWithFlag(URI uri, boolean e) throws Exception;
        void onException(final Exception e);
        void onVideoStart();
        void onStateChanged(boolean visible, Object rect);
        void onUserPresent(Intent intent);
        void onScreenOff(Intent intent);
        void onCloseSystemDialogs(Intent intent);
        void onVolumeChanged(Intent intent);
        void onVideoPause();
        void onVideoResume();
        void onVideoStop();
        void onAdExpand();
        void onClosed();
        void onLearnMoreClick();
        void onImpresssion();
        void onFailed(int errorCode);
        void onSuccess(HashMap<String, String> trackEvents, VastModel model);
        void onFailed(InternalAdError reason, long timeMs);
        void onWebViewSet(RedirectResolver resolver);
        void onAdSkip();
        void onWebViewAttach(RedirectResolver resolver);
        void onClose();
        void onError2(InternalAdError error);
        void onWebViewReady();
        void onHandleDialogPositive();
        void onViewPrepared(final View adView);
        void onViewPrepareFailed(final int errorCode);
        void onAdPrepared();
        void onAdPrepareFail(final int errorCode);
        void onImageLoadSuccess(Object image);
        void onDataLoadSuccess(AdInfo ad);
        void onFileSaved(File file);
        void onGet(String url, InputStream inputStream);
        void onPut(String url, int size);
        void preloadListener(int ecode);
        void onProgress(int currentTimeMillis, int totalTimeMillis);
        void onComplete(String key, String uri, boolean isMemory);
        void onFailed(String key, InternalAdError reason);
        void onUrlLoaded(String key);
        void onComplete(String key, boolean fromStore, long size);
        void onStringResult(String result);
        void onModelReady(VastModel model);
        void onLoaded(AdInfo ad);
        void onModelReadyWithUrl(VastModel model, String redirectUrl);
        void onClicked();
        void onLoadError2(InternalAdError reason);
        void onTimeUpdate(int time);
        void loadWebView(int index, int type, int width, int height, HtmlLoader.AdViewCallbacks adViewCallbacks, boolean fromStore) throws Exception;
        boolean onJsConfirm(JsResult jsResult);
        Bitmap getBitmap();
        void onUriReady(Uri uri);
        void onViewCreated(View view);
    }

    public abstract void bindAdData(AdInfo ad);

    public abstract boolean canShow();

    public abstract void onDestroy();

    public abstract void onPause();

    public abstract void onResume();

    /**
     * Does nothing by default. Controllers that support muting override it.
     */
    public void setDefaultMute(final boolean isMute) {

    }
}
