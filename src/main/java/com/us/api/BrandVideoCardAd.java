/*
 * Loads one brand video card ad for a placement and wraps the resulting view. load() and preload()
 * check network, platform level and parameters, then startLoad asks AdLoader for candidates, two
 * filters drop unusable ones, and tryLoadAd walks the rest one ad at a time through
 * BrandVideoCardMaterialLoader until a card view is prepared or the list runs out. loadMode picks
 * which listener and which report events a result goes to, and loadState blocks a second start on
 * the same instance. Results are posted to the UI thread, where the listener field is checked
 * again so that destroy() silences pending callbacks.
 */
package com.us.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.us.api.Const.Event;
import com.us.imp.BaseAdController;
import com.us.imp.AdStateHolder;
import com.us.imp.HorizontalVideoCardView;
import com.us.imp.BrandVideoCardMaterialLoader;
import com.us.imp.StatusCodes;
import com.us.imp.VastAgent;
import com.us.imp.VastModel;
import com.us.imp.VastVideoView;
import com.us.imp.VerticalVideoCardView;
import com.us.imp.WindowUtils;
import com.us.imp.cache.DiskCache;
import com.us.imp.internal.AdLoader;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.MainThread;
import com.us.utils.NetworkUtils;
import com.us.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The wrapper class for Brand VideoCard Ad object.
 */

public class BrandVideoCardAd {

  static final String TAG = BrandVideoCardAd.class.getSimpleName();

  /**
   * The numeric values give the states an order: isLoading and startLoad compare mValue instead of
   * the enum constants, so any new state must keep its number in the right place between IDLE and
   * READY.
   */
  enum LoadState {
    IDLE(0),
    LOADING_AD(1),
    AD_LOADED(2),
    LOADING_MATERIAL(3),
    MATERIAL_LOADED(4),
    READY(5),
    ERROR(6);

    private int mValue;

    LoadState(int value) {
      mValue = value;
    }
  }

  /**
   * Chosen by the most recent load(), preload() or loadCommonAd() call, and read by notifyError
   * and the material callbacks to pick the listener, the report events and whether a success ends
   * in a view or in a count.
   */
  enum LoadMode {
    /**
     * #load()调用时的模式
     */
    LOAD,
    /**
     * #preload()调用时的模式
     */
    PRELOAD,
  }


  /**
   * 事件处理接口
   */
  public static interface BrandVideoCardAdListener {
    /**
     * 广告浮层展现
     */
    void onImpression();


    /**
     * 用户点击了广告行为按钮
     */
    void onLearnMore(String url);

    /**
     * 广告结束
     */
    void onFinished();

    /**
     * 广告结束点击重放
     */
    void onReplay();

    /**
     * 广告结束点击跳过
     */
    void onSkip();

  }

  /**
   * The Interface for listening to ad failure event.
   */
  public static interface ErrorCallback {
    /**
     * Called when the ad failed to load.
     *
     * @param errorCode the error code
     */
    public void onFailed(int errorCode);
  }

  /**
   * adShowType is the show type of the ad whose view was prepared (50012 for the vertical card,
   * 50013 for the horizontal one).
   */
  public static interface BrandVideoCardAdLoadListener extends ErrorCallback {
    void onLoadSuccess(View view, int adShowType);
  }

  /**
   * successCount is the number of ads whose material loaded before preloading stopped.
   */
  public static interface BrandVideoCardAdPreloadListener extends ErrorCallback {
    void onLoadSuccess(int successCount);
  }

  /**
   * Replaced by the ad's own posid when loadCommonAd is used.
   */
  private String posId;
  private Context mContext;

  /**
   * Set only once a card view has been prepared, or directly by loadCommonAd; until then getters
   * and doReport see null.
   */
  private AdInfo adModel;
  /**
   * When non-empty, filterAdListByAppLockPkgName keeps only ads whose extension allows this
   * package; it is also handed to the card view's prepare.
   */
  private String appLockPkg;

  BrandVideoCardAdListener adListener;

  BrandVideoCardAdPreloadListener preloadListener;


  BrandVideoCardAdLoadListener loadListener;

  private long loadStartTime;
  private long adRequestStartTime;

  private long preloadStartTime;


  /**
   * Counts successful material loads in the current preload and is compared with preloadCount to
   * decide when to stop.
   */
  int successCount = 0;
  /**
   * Number of successful material loads after which preloading stops; 0 is accepted and ends it
   * after the first success.
   */
  private int preloadCount = 1;

  /**
   * Overwritten on every LOAD material success, with null when prepare fails, so the view getters
   * only return a view after a complete load.
   */
  private VastVideoView adView;
  private VastModel vastModel;

  private int adShowTime = 5;

  private boolean videoOnlyWifi = true;

  /**
   * 设置点击是否由客户端自行处理.
   * 默认由sdk处理
   */
  private boolean clientHandleClickThrough = false;

  /**
   * 是否允许跳过广告
   * 默认允许
   */
  private boolean skipEnabled = true;

  /**
   * 是否已报了展现逻辑
   */
  boolean impressed = false;

  private boolean clickMp4ToLandingPage = false;

  /**
   * 是否禁用横版视频
   */
  private boolean horizontalVideoForbidden = false;
  /**
   * 是否禁用竖版视频
   */
  private boolean verticalVideoForbidden = false;

  /**
   * Passed unchanged to AdLoader on each request.
   */
  private int vext = 0;

  /**
   * One shared holder: the setShow* methods write into it and the same instance goes to every card
   * view, so visibility must be set before load for it to reach that view.
   */
  private AdStateHolder viewConfig = new AdStateHolder();

  /**
   * Passed to AdLoader.setRequestTimeout on each request.
   */
  private int requestTimeout = 20;

  /**
   * 0 until set; a later call also updates an existing view.
   */
  private float videoAspectRatio = 0;

  private LoadMode loadMode = LoadMode.LOAD;
  /**
   * Starts at IDLE; nothing in this class sets it back, so startLoad rejects any second request on
   * this instance with 120.
   */
  private LoadState loadState = LoadState.IDLE;


  /**
   * 构造器
   *
   * @param context        上下文
   * @param posId          广告id，详见申请
   * @param splashAdListener see {@link BrandVideoCardAdListener}
   */
  public BrandVideoCardAd(Context context, String posId,
      BrandVideoCardAdListener splashAdListener) {
    this.mContext = context;
    this.posId = posId;
    this.adListener = splashAdListener;
    // Registers a default expire time of 3600 for this posId in AdConfigStore before any request
    // is made.
    AdConfigStore.setDefaultExpireTime(posId, 3600L);
    // The disk cache is set up on a background task, so the constructor does not block on it; a
    // load started right away may run before it finishes.
    if (!DiskCache.initialized) {
      TaskExecutor.execute(new Runnable() {
        @Override
        public void run() {
          DiskCache.initialize(mContext);
        }
      });
    }
  }

  /**
   * 获取广告包名
   *
   * @return 广告包名
   */
  public String getPkgName() {
    if (adModel != null) {
      return adModel.getPkg();
    }
    return "";
  }

  /**
   * 加载广告，若服务器有返回合适的广告则会返回广告相应的View;否则返回失败事件，不会显示任何内容Loads the ad.
   * If the server has a returned appropriate ad, it will return the ad's corresponding View; Otherwise, the failure event is returned and nothing happen
   *
   * @param errorCallback ads load the callback
   */
  public void load(BrandVideoCardAdLoadListener errorCallback) {
    // loadMode and loadListener are set before the checks, so their errors reach this call's
    // listener.
    loadMode = LoadMode.LOAD;
    this.loadListener = errorCallback;
    if (!NetworkUtils.isNetworkAvailable(mContext)) {
      notifyError(AdLoader.ERROR_NO_NETWORK);
      return;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      notifyError(130);
      return;
    }
    // The start time is taken only after the network and SDK checks pass; notifyError and the
    // success report measure elapsed time from it.
    loadStartTime = System.currentTimeMillis();
    doReport(Event.BS_LOAD, 0, 0);
    // checkParams reports error 138 itself, so a false result needs no further handling.
    if (checkParams()) {
      startLoad();
    }
  }

  /**
   * 加载广告
   *
   * @param errorCallback 失败的回调
   * @param pkg           应用锁的包名
   */
  public void load(BrandVideoCardAdLoadListener errorCallback, String pkg) {
    // The package sticks to this instance and also affects later load calls that omit it.
    this.appLockPkg = pkg;
    load(errorCallback);
  }

  /**
   *
   * @param errorCallback ads load the callback
   */
  public void preload(BrandVideoCardAdPreloadListener errorCallback) {
    loadMode = LoadMode.PRELOAD;
    this.preloadListener = errorCallback;
    if (!NetworkUtils.isNetworkAvailable(mContext)) {
      notifyError(AdLoader.ERROR_NO_NETWORK);
      return;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      notifyError(130);
      return;
    }
    // Preloading measures its elapsed time from preloadStartTime, kept apart from loadStartTime so
    // the two modes report separate durations.
    preloadStartTime = System.currentTimeMillis();
    doReport(Event.BS_PRELOAD, 0, 0);
    if (checkParams()) {
      startLoad();
    }
  }

  /**
   * Same as preload(listener) but first stores the app lock package used to filter the candidate
   * ads.
   */
  public void preload(BrandVideoCardAdPreloadListener listener,
      String pkg) {
    this.appLockPkg = pkg;
    preload(listener);
  }

  /**
   * modify user volume.
   */
  public void mute() {
    if (adView != null) {
      adView.mute();
    }
  }

  /**
   * modify user volume.
   */
  public void unmute() {
    if (adView != null) {
      adView.unmute();
    }
  }

  public void setPreloadCount(int preloadCount) {
    // Negative values are ignored and the previous count is kept.
    if (preloadCount >= 0) {
      this.preloadCount = preloadCount;
    }
  }

  /**
   * 设置点击是否由客户端自行处理.
   * 默认由sdk处理
   *
   * @param clientHandleClickThrough 是否由客户端处理点击事件
   */
  public void setClientHandleClickThrough(boolean clientHandleClickThrough) {
    this.clientHandleClickThrough = clientHandleClickThrough;
  }

  public boolean isClientHandleClickThrough() {
    return clientHandleClickThrough;
  }

  /**
   * 广告是否准备好
   */
  public boolean canShow() {
    // impressed is set by the card view's impression callback, so an ad that has been shown once
    // no longer counts as showable.
    return adModel != null && adModel.isAvailAble() && !impressed
        && NetworkUtils.isNetworkAvailable(mContext);
  }

  /**
   * return true if load is in involved in ad loading or preloading
   *
   * @return true if involved in ad loading/preloading
   */
  public boolean isLoading() {
    // True only strictly between IDLE and READY, so ERROR (6) counts as not loading, as does READY
    // (5).
    return loadState.mValue > BrandVideoCardAd.LoadState.IDLE.mValue
        && BrandVideoCardAd.LoadState.READY.mValue > loadState.mValue;
  }

  public VastModel getVastModel() {
    return vastModel;
  }

  public void setSplashAdListener(BrandVideoCardAdListener adListener) {
    // Only fills an empty slot; after destroy() clears it, a new listener can be set again.
    if (this.adListener == null) {
      this.adListener = adListener;
    }
  }


  /**
   * Gets the ad view.
   *
   * @return the ad view, or null if no ad view is loaded
   */
  public View getSplashView() {
    if (adView != null) {
      return adView;
    }
    return null;
  }


  public VastAgent getVastAgent() {
    if (adView != null) {
      return adView.getVastAgent();
    }
    return null;
  }


  /**
   * Whether to display the skip button.
   *
   * @param show true shown，false
   */
  public void setShowSkipButton(boolean show) {
    // Each setShow* method writes a different AdStateHolder field, and this same viewConfig
    // instance is passed to every card view created in tryLoadAd.
    viewConfig.skipState.visible = show;
  }

  public View getSkipView() {
    if (adView != null) {
      return adView.getSkipView();
    }
    return null;
  }

  /**
   * 是否显示倒计时
   *
   * @param show true shown，false
   */
  public void setShowCountDownView(boolean show) {
    // getCountDownView returns the view's CTA view.
    viewConfig.countDownState.visible = show;
  }

  public View getCountDownView() {
    if (adView != null) {
      return adView.getCtaView();
    }
    return null;
  }

  public void setShowMuteButton(boolean show) {
    viewConfig.muteState.visible = show;
  }

  public View getMuteView() {
    if (adView != null) {
      return adView.getMuteView();
    }
    return null;
  }

  public void setShowReplayButton(boolean show) {
    viewConfig.replayState.visible = show;
  }

  public View getReplayView() {
    if (adView != null) {
      return adView.getReplayView();
    }
    return null;
  }

  public void setShowLearnMoreButton(boolean show) {
    viewConfig.learnMoreState.visible = show;
  }

  public View getLearnMoreView() {
    if (adView != null) {
      return adView.getLearnMoreView();
    }
    return null;
  }

  public void setShowProgressBar(boolean show) {
    viewConfig.progressBarState.visible = show;
  }

  public View getProgressBarView() {
    if (adView != null) {
      return adView.getProgressBarView();
    }
    return null;
  }

  public void setShowSponsoredView(boolean show) {
    viewConfig.sponsoredState.visible = show;
  }

  public View getSponsoredView() {
    if (adView != null) {
      return adView.getSponsoredView();
    }
    return null;
  }

  public int getAppShowType() {
    return adModel != null ? adModel.getAppShowType() : 0;
  }

  /**
   * Stored so it survives into a later call and pushed at once to any view already prepared.
   */
  public void setVideoAspectRatio(float videoAspectRatio) {
    this.videoAspectRatio = videoAspectRatio;
    if (adView != null) {
      adView.setVideoAspectRatio(this.videoAspectRatio);
    }
  }

  public float getVideoAspectRatio() {
    return videoAspectRatio;
  }

  public String getExtension() {
    if (adModel == null) {
      return "";
    }
    return adModel.getExtension();
  }

  public void onPause() {
    if (adView != null) {
      adView.onPause();
    }
  }

  public void onResume() {
    if (adView != null) {
      adView.onResume();
    }
  }

  /**
   * A posId that is null or empty, or a null context, fails with error 138 through notifyError.
   */
  private boolean checkParams() {
    if (!TextUtils.isEmpty(posId) && mContext != null) {
      return true;
    } else {
      notifyError(138);
      return false;
    }
  }

  /**
   * The network is checked again here because loadCommonAd skips this method while load and
   * preload reach it after their own checks.
   */
  private void startLoad() {
    if (!NetworkUtils.isNetworkAvailable(mContext)) {
      notifyError(AdLoader.ERROR_NO_NETWORK);
      return;
    }
    // Any state beyond IDLE, including READY and ERROR, rejects the request with 120.
    if (loadState.mValue > LoadState.IDLE.mValue) {
      notifyError(120);
      return;
    }
    loadState = LoadState.LOADING_AD;
    adRequestStartTime = System.currentTimeMillis();
    doReport(Event.LOAD_PICKS_AD_START, 0, 0);
    AdLoader loader = new AdLoader(posId);
    loader.setVext(vext);
    loader.setRequestTimeout(requestTimeout);
    // Only preload requests are flagged; a LOAD request leaves the loader's default.
    if (loadMode == LoadMode.PRELOAD) {
      loader.setPreload(true);
    }
    loader.setListener(new BaseAdController.AdListener2() {
      @Override
      public void onAdLoaded(AdStatusReporter result) {
        loadState = LoadState.AD_LOADED;
        // Copied into a new list so the filters below can remove entries without touching the
        // reporter's list.
        List<AdInfo> adModels = new ArrayList<AdInfo>(result.getAds());
        // An empty answer fails with 125 before the success event is reported; ads dropped by
        // filtering instead report a pick failure with 146 and then fail with 121.
        if (adModels.isEmpty()) {
          notifyError(125);
          return;
        }
        doReport(Event.LOAD_PICKS_AD_SUCCESS, 0,
            System.currentTimeMillis() - adRequestStartTime);
        // Both filters run in place; the show type filter reports each dropped ad as abandoned,
        // while the package filter drops ads without reporting them.
        filterAdList(adModels, LoadMode.PRELOAD);
        filterAdListByAppLockPkgName(adModels);
        if (adModels.isEmpty()) {
          doReport(Event.LOAD_PICKS_AD_FAIL, 146,
              System.currentTimeMillis() - adRequestStartTime);
          notifyError(121);
        } else {
          tryLoadAd(adModels);
        }
      }

      @Override
      public void onFailed(final AdStatusReporter result) {
        // The loader's own error code is both reported and passed on to the listener.
        loadState = LoadState.ERROR;
        doReport(Event.LOAD_PICKS_AD_FAIL, result.getErrorCode(),
            System.currentTimeMillis() - adRequestStartTime);
        notifyError(result.getErrorCode());
      }
    });
    loader.load();
  }

  /**
   * Keeps only show types 50012 and 50013 with non-empty HTML; 50012 is also dropped when vertical
   * video is forbidden and 50013 when horizontal video is forbidden. Any other show type is always
   * dropped.
   */
  private void filterAdList(List<AdInfo> adModels, LoadMode loadMode) {
    Iterator<AdInfo> iterator = adModels.iterator();
    while (iterator.hasNext()) {
      AdInfo adModel = iterator.next();
      boolean isValid = true;
      switch (adModel.getAppShowType()) {
        case 50012: {
          isValid =
              !TextUtils.isEmpty(adModel.getHtml()) && !verticalVideoForbidden;
          break;
        }
        case 50013: {
          isValid =
              !TextUtils.isEmpty(adModel.getHtml()) && !horizontalVideoForbidden;
          break;
        }
        default: {
          isValid = false;
          break;
        }
      }
      if (!isValid) {
        abandonAd(adModel);
        iterator.remove();
      }
    }
  }

  /**
   * Reports the ABANDON status on a background task so the caller's loop is not held up by the
   * report.
   */
  private void abandonAd(final AdInfo adModel) {

    TaskExecutor.execute(new Runnable() {

      @Override
      public void run() {
        AdStatusReporter
            .reportStatus(adModel.getPosid(), adModel, AdStatus.ABANDON);
      }
    });

  }

  public void setVext(int vext) {
    this.vext = vext;
  }

  /**
   * 设置禁止竖版视频
   *
   * @param forbidden 是否禁止
   */
  public void setVerticalVideoForbidden(boolean forbidden) {
    this.verticalVideoForbidden = forbidden;
  }

  /**
   * 设置禁止横版视频
   *
   * @param forbidden 是否禁止
   */
  public void setHorizontalVideoForbidden(boolean forbidden) {
    this.horizontalVideoForbidden = forbidden;
  }

  /**
   * 设置mp4视频只在wifi下播放
   *
   * @param onlyWifi 是否只在wifi下播放
   */
  public void setVideoOnlyWifi(boolean onlyWifi) {
    this.videoOnlyWifi = onlyWifi;
  }

  public boolean getVideoOnlyWifi() {
    return videoOnlyWifi;
  }

  /**
   * A null or empty package means no filtering at all; otherwise each ad is checked against the
   * app list in its extension.
   */
  private void filterAdListByAppLockPkgName(List<AdInfo> adModels) {
    if (appLockPkg == null || appLockPkg.isEmpty()) {
      return;
    }
    Iterator<AdInfo> iterator = adModels.iterator();
    while (iterator.hasNext()) {
      AdInfo adModel = iterator.next();
      if (!isAppAllowed(adModel.getExtension(), appLockPkg)) {
        iterator.remove();
      }
    }
  }

  public void setClickMp4ToLandingPage(boolean clickMp4ToLandingPage) {
    this.clickMp4ToLandingPage = clickMp4ToLandingPage;
  }


  /**
   * Like the other flags here, this is only read through a getter; the card view's prepare
   * receives this instance and can read them.
   */
  public boolean ismClickMp4ToLandingPage() {
    return clickMp4ToLandingPage;
  }

  /**
   * 从列表中取出下一个广告加载素材，列表为空时返回失败
   */
  private void tryLoadAd(List<AdInfo> adModels) {
    // The state moves to LOADING_MATERIAL even when the list is empty or null, just before the
    // failure with 125.
    loadState = LoadState.LOADING_MATERIAL;
    if (adModels != null && !adModels.isEmpty()) {
      // Removing the head shortens the list in place, so each material callback sees the remaining
      // candidates through the same list.
      tryLoadAd(adModels.remove(0), adModels);
      return;
    }
    notifyError(125);
  }


  /**
   * Allows an ad when pkg is empty or the ad's app list is empty; otherwise only when the JSON
   * array under "app" contains pkg exactly. For ext {"app":"[\"p1\",\"p2\"]"}, pkg p2 is allowed
   * and p3 is not.
   */
  private static boolean isAppAllowed(String ext, String pkg) {
    if (TextUtils.isEmpty(pkg) || isAppListEmpty(ext)) {
      return true;
    }
    try {
      JSONObject data = new JSONObject(ext);
      // optString returns a nested array as its JSON text, so "app" may hold either an array or a
      // string containing one.
      String str = data.optString("app", "");
      JSONArray array = new JSONArray(str);
      for (int i = 0; i < array.length(); i++) {
        if (pkg.equals(array.get(i))) {
          return true;
        }
      }
    } catch (Exception e) {
      // Unparsable JSON lands here and falls through to false, so the ad is rejected.
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Empty when ext is empty, "app" is missing or empty, the array has no entries, or every entry
   * is an empty string. A parse failure, or an entry that is not a string, returns false, so
   * isAppAllowed goes on to check the list.
   */
  private static boolean isAppListEmpty(String ext) {
    if (TextUtils.isEmpty(ext)) {
      return true;
    }
    try {
      JSONObject data = new JSONObject(ext);
      String str = data.optString("app", "");
      if (TextUtils.isEmpty(str)) {
        return true;
      }
      JSONArray array = new JSONArray(str);
      if (array.length() <= 0) {
        return true;
      }
      for (int i = 0; i < array.length(); i++) {
        if (!TextUtils.isEmpty((String) array.get(i))) {
          return false;
        }
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }

    return false;
  }



  /**
   * Chooses the listener and failure event by loadMode and reports the time since that mode's
   * start time, then delivers the error on the UI thread.
   */
  private void notifyError(final int errorCode) {
    final ErrorCallback finalCallback;
    switch (loadMode) {
      case LOAD: {
        finalCallback = loadListener;
        doReport(Event.BS_LOAD_FAIL, errorCode,
            System.currentTimeMillis() - loadStartTime);
        break;
      }
      case PRELOAD: {
        finalCallback = preloadListener;
        doReport(Event.BS_PRELOAD_FAIL, errorCode,
            System.currentTimeMillis() - preloadStartTime);
        break;
      }
      default: {
        finalCallback = null;
      }
    }

    if (finalCallback != null) {
      // The listener captured here is compared with the fields when the runnable runs, so a
      // listener replaced or cleared meanwhile is not called.
      MainThread.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Checked against the fields because destroy() may clear the listener between posting
          // and running.
          if (finalCallback != null
              && (finalCallback == loadListener || finalCallback == preloadListener)) {
            finalCallback.onFailed(errorCode);
          }
        }
      });
    }
  }

  public String getPosId() {
    return posId;
  }


  public BrandVideoCardAd setAdShowTime(int adShowTime) {
    // Zero or negative values are ignored; returning this lets calls be chained.
    if (adShowTime > 0) {
      this.adShowTime = adShowTime;
    }
    return this;
  }

  public void setSkipEnabled(boolean skipEnabled) {
    this.skipEnabled = skipEnabled;
  }

  public boolean isSkipEnabled() {
    return skipEnabled;
  }

  /**
   * Sends each event to both WindowUtils and UsSdk with the same parameters; this overload fills
   * video_length and video_url with empty strings so both keys are always present.
   */
  public void doReport(Event type, int result, long time) {
    Map<String, String> reportParams = new HashMap<String, String>();
    reportParams.put("video_length", "");
    reportParams.put("video_url", "");
    WindowUtils.reportEvent(type, adModel, posId, result, time, reportParams);
    UsSdk.doBrandVideoCardReport(type, posId, "brand", time,
        String.valueOf(result), reportParams);
  }

  /**
   * Same as the shorter overload but fills in the video length and URL.
   */
  public void doReport(Event type, int result, long time, long videoLength,
      String videoUrl) {
    Map<String, String> reportParams = new HashMap<String, String>();
    reportParams.put("video_length", String.valueOf(videoLength));
    reportParams.put("video_url", videoUrl);
    WindowUtils.reportEvent(type, adModel, posId, result, time, reportParams);
    UsSdk.doBrandVideoCardReport(type, posId, "brand", time,
        String.valueOf(result), reportParams);
  }

  public int getAdShowTime() {
    return adShowTime;
  }

  /**
   * Clearing the listeners makes every callback already posted to the UI thread skip, because each
   * re-checks its field before calling it.
   */
  public void destroy() {
    adListener = null;
    loadListener = null;
    preloadListener = null;
    if (adView != null) {
      adView = null;
    }
  }

  /**
   * Skips the ad request and filtering and loads material for the given ad directly; a failure
   * that falls through to tryLoadAd(null) ends with error 125 instead of the material error code.
   */
  public void loadCommonAd(AdInfo adModel, final BrandVideoCardAdLoadListener loadListener) {
    this.adModel = adModel;
    // As in load(), the mode and listener are set before the checks, so failures here reach the
    // given listener; here the start time is set before them too.
    loadMode = LoadMode.LOAD;
    this.loadListener = loadListener;
    // From here on reports and the card view use the ad's posid instead of the one given to the
    // constructor.
    this.posId = adModel.getPosid();
    this.loadStartTime = System.currentTimeMillis();
    if (!NetworkUtils.isNetworkAvailable(mContext)) {
      notifyError(AdLoader.ERROR_NO_NETWORK);
      return;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      notifyError(130);
      return;
    }
    doReport(Event.BS_LOAD, 0, 0);
    if (checkParams()) {
      // The list is null, so a failed or unusable material load cannot try another candidate.
      tryLoadAd(adModel, null);
    }
  }

  /**
   * Callbacks from the material loader drive the loop: each success or failure either finishes the
   * load or preload, reports an error, or calls tryLoadAd(tempList) for the next candidate.
   */
  private void tryLoadAd(final AdInfo model, final List<AdInfo> tempList) {
    BrandVideoCardMaterialLoader.loadMaterialInternal(this, mContext, model,
        new BaseAdController.AdListener2() {

          @Override
          public void onSuccess(HashMap<String, String> response, VastModel vastModel) {
            // Incremented for every successful material load in both modes, including a LOAD whose
            // view then fails to prepare.
            successCount++;

            switch (loadMode) {
              case LOAD: {
                // Wraps the client listener so every card event is reported first and then
                // forwarded; the null checks let destroy() silence further events.
                BrandVideoCardAdListener l = new BrandVideoCardAdListener() {
                  @Override
                  public void onImpression() {
                    // Setting impressed here is what makes canShow return false after the ad is
                    // shown.
                    impressed = true;
                    doReport(Event.BS_IMPRESSION, StatusCodes.CODE_IMPRESSION, 0);
                    if (adListener != null) {
                      adListener.onImpression();
                    }
                  }

                  @Override
                  public void onLearnMore(String url) {
                    doReport(Event.BS_LEARN_MORE, StatusCodes.CODE_CLICK_VIEW, 0);
                    if (adListener != null) {
                      adListener.onLearnMore(url);
                    }
                  }

                  @Override
                  public void onFinished() {
                    doReport(Event.BS_FINISHED, StatusCodes.CODE_END_IMPRESSION, 0);
                    if (adListener != null) {
                      adListener.onFinished();
                    }
                  }

                  @Override
                  public void onReplay() {
                    doReport(Event.BS_REPLAY, StatusCodes.CODE_REPLAY, 0);
                    if (adListener != null) {
                      adListener.onReplay();
                    }
                  }

                  @Override
                  public void onSkip() {
                    doReport(Event.BS_SKIP, StatusCodes.CODE_SKIP, 0);
                    if (adListener != null) {
                      adListener.onSkip();
                    }
                  }
                };
                // 按广告展示类型创建竖版或横版视图
                VastVideoView cardView = null;
                // A view is kept only when prepare returns true; any other show type, or a null
                // response, leaves cardView null.
                if (mContext != null && model != null && response != null) {
                  switch (model.getAppShowType()) {
                    case 50012: {
                      VerticalVideoCardView verticalView =
                          new VerticalVideoCardView(mContext, viewConfig);
                      verticalView.setAdListener(l);
                      if (verticalView.prepare(BrandVideoCardAd.this, getPosId(), model,
                          response, vastModel, appLockPkg)) {
                        cardView = verticalView;
                      }
                      break;
                    }
                    case 50013: {
                      HorizontalVideoCardView horizontalView =
                          new HorizontalVideoCardView(mContext, viewConfig);
                      horizontalView.setAdListener(l);
                      if (horizontalView.prepare(BrandVideoCardAd.this, getPosId(), model,
                          response, vastModel, appLockPkg)) {
                        cardView = horizontalView;
                      }
                      break;
                    }
                    default:
                      break;
                  }
                }
                adView = cardView;
                BrandVideoCardAd.this.vastModel = vastModel;

                // With no usable view, an empty list fails with 125 and a non-empty list tries the
                // next ad; a null list also ends with 125 through tryLoadAd(null).
                if (adView == null) {
                  if (tempList != null && tempList.isEmpty()) {
                    notifyError(125);
                  } else {
                    tryLoadAd(tempList);
                  }
                  return;
                }
                // adModel is assigned only after the view is ready, so the getters never describe
                // an ad whose view failed.
                loadState = LoadState.MATERIAL_LOADED;
                BrandVideoCardAd.this.adModel = model;
                final VastVideoView finalView = adView;
                final int showType = model.getAppShowType();
                loadState = LoadState.READY;
                doReport(Event.BS_LOAD_SUCCESS, 0,
                    System.currentTimeMillis() - loadStartTime);
                // The view and show type are captured in finals so the posted runnable sends
                // exactly what was prepared, even if the fields change before it runs.
                if (BrandVideoCardAd.this.loadListener != null) {
                  MainThread.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      if (loadListener != null) {
                        loadListener.onLoadSuccess(finalView, showType);
                      }
                    }
                  });
                }
                break;
              }
              case PRELOAD: {
                // Stops when the candidates run out or enough ads have loaded. With preloadCount 2
                // and three candidates, the first success leaves successCount 1 and goes on, and
                // the second reaches 2 and finishes with 2.
                if (tempList != null && tempList.isEmpty()) {
                  finishPreload();
                  return;
                }
                if (successCount >= preloadCount) {
                  finishPreload();
                  return;
                }
                tryLoadAd(tempList);
                break;
              }
            }
          }

          @Override
          public void onFailed(InternalAdError error) {
            // An ad whose material fails is only reported as abandoned while on Wi-Fi.
            if (NetworkUtils.isWifiConnected(mContext)) {
              abandonAd(model);
            }

            switch (loadMode) {
              case LOAD: {
                // Only a non-null, exhausted list ends the load with the material error; otherwise
                // the next line tries the next candidate, and a null list fails with 125.
                if (tempList != null && tempList.isEmpty()) {
                  loadState = LoadState.ERROR;
                  notifyError(error.getErrorCode());
                  return;
                }
                break;
              }
              case PRELOAD: {
                if (tempList != null && tempList.isEmpty()) {
                  // An exhausted preload counts as a success if at least one ad loaded, and
                  // reports the last error only when none did.
                  if (successCount > 0) {
                    finishPreload();
                  } else {
                    notifyError(error.getErrorCode());
                  }
                  return;
                }
                break;
              }
              default: {
                return;
              }
            }
            tryLoadAd(tempList);
          }

          // Marks the preload READY, reports the time since preloadStartTime and posts the success
          // count to the preload listener, checking it again on the UI thread in case destroy()
          // ran.
          private void finishPreload() {
            loadState = LoadState.READY;

            doReport(Event.BS_PRELOAD_SUCCESS, 0,
                System.currentTimeMillis() - preloadStartTime);

            if (preloadListener != null) {
              MainThread.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  if (preloadListener != null) {
                    preloadListener.onLoadSuccess(successCount);
                  }
                }
              });
            }
          }
        });
  }
}
