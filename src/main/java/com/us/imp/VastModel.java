/*
 * Holds one parsed VAST ad (creative text, media files, companion ads, tracking maps and local
 * playback flags) as a single serializable object. A parser fills it through the setters first.
 * bindAd then copies the title, mtType, videoUrl and clickThrough into the supplied AdInfo, so it
 * must run after those setters. getVideoUrl picks a media file once through findMediaFile and
 * caches it: vp8 first unless the device model is excluded, then mp4, then the file whose aspect
 * ratio and area best fit the screen. shouldShowAd combines the disabled flag, the bound AdInfo's
 * readiness and a one-hour timestamp read from AdConfigStore under a key built from vastTag and
 * the ad's posid.
 */
package com.us.imp;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.us.api.R;
import com.us.api.UsSdk;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.AdInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One parsed VAST ad: creative text, media files, companion ads, tracking URLs and local playback
 * flags. The nested types are also Serializable, so the whole model serializes together.
 */
public final class VastModel implements Serializable {
  /**
   * Fixed so that serialized streams stay readable after compatible class changes. Changing it
   * makes earlier serialized models fail to deserialize with an InvalidClassException.
   */
  private static final long serialVersionUID = -5809782578272977794L;
  /**
   * Prefix of the cache key that shouldShowAd builds by appending the bound ad's posid. That key
   * is then checked against the one-hour window in isCacheExpired.
   */
  private String vastTag;
  /**
   * Appears only in toString; no getter exposes it.
   */
  private String id;

  private String adTitle;
  private String description;
  private String buttonTxt;
  /**
   * Stays 0 until setRating succeeds in parsing a number.
   */
  private double rating = 0;
  private String downloadNum;
  private String displayName;
  /**
   * Only stored and returned. The expiry check in this class does not read it and uses a fixed
   * hour instead.
   */
  private long cacheTime;
  private String clickThrough;
  private List<MediaFile> mediaFiles;
  /**
   * Holds CompanionAds instances. Because that class is inner and non-static, each element keeps a
   * reference to a VastModel.
   */
  private List<CompanionAds> companionAds;
  /**
   * Created by getTrackingEvents on first call and null before that, so a model that never asked
   * for it serializes the field as null.
   */
  private Map<VastAgent.TrackingEvent, List<LinearTracking>> trackingEvents;
  private Map<VastAgent.TrackingEvent, List<String>> reportEventUrls;
  /**
   * Only bindAd reads this, copying it into AdInfo. getVideoUrl(Context) ignores it and returns
   * the selected media file's URL.
   */
  private String videoUrl;
  /**
   * Read and written only through isWrapperType and setWrapperType.
   */
  private boolean isWrapperType2;
  private String iconUrl;
  /** 调用{@link #markEnded()}后为true，广告不再展示 */
  private boolean adDisabled = false;
  /**
   * Playback state that callers set and read. None of the selection or readiness logic in this
   * class looks at paused or ended.
   */
  private boolean paused = false;
  private boolean ended = false;
  /**
   * Stored as given; this class never interprets its unit.
   */
  private long duration;
  private boolean muted = false;
  private boolean fullScreen = false;
  /**
   * Independent of MediaFile's own landscape flag and of the selected file's landscapeChecked
   * mark.
   */
  private boolean landscape = false;
  /**
   * Separate from AdInfo's own shown flag. isAdReady checks ad.isShowed(), not this field.
   */
  private boolean showed = false;
  /** {@link #bindAd(AdInfo)}的时候初始化 */
  private AdInfo ad;
  /**
   * The wrapper tag URL and wrapperFrequency below are only stored, returned and printed here.
   */
  private String vastAdTagUrl;
  private int wrapperFrequency;
  /**
   * Set by callers only; nothing in this class reads it except isClosed.
   */
  private boolean closed = false;
  /**
   * 0 means unset, because bindAd copies the value only when it is positive.
   */
  private int mtType = 0;
  // selectedMediaFile 是当前确定选用的媒体文件
  private MediaFile selectedMediaFile;
  /** 不使用vp8格式的机型黑名单 */
  private static final String[] excludedVp8Models = {"X907"};
  /** 屏幕的长宽比，仅作{@link #findMediaFile(Context)}算法评分时使用 */
  private double videoAspectRatio;
  /** 屏幕可以展示的面积(按density换算)，仅作{@link #findMediaFile(Context)}算法评分时使用 */
  private int videoArea;

  /**
   * Null or unparsable input throws inside the try and leaves the previous rating, 0 by default.
   */
  public final void setRating(final String rating) {
    try {
      // Double.valueOf trims surrounding whitespace, so " 4.5 " becomes 4.5. "abc" throws
      // NumberFormatException, and a null argument throws too; both are swallowed below.
      this.rating = Double.valueOf(rating);
    } catch (Exception e) {
      //
    }
  }

  public final double getRating() {
    return rating;
  }

  /**
   * @param mDownloadNum the downloadNum to set
   */
  public final void setDownloadNum(final String mDownloadNum) {
    this.downloadNum = mDownloadNum;
  }

  /**
   * @return the downloadNum
   */
  public final String getDownloadNum() {
    return downloadNum;
  }

  /**
   * @param mDisplayName the displayName to set
   */
  public final void setDisplayName(final String mDisplayName) {
    this.displayName = mDisplayName;
  }

  /**
   * @return the displayName
   */
  public final String getDisplayName() {
    return displayName;
  }

  /**
   * @param mCacheTime the cacheTime to set
   */
  public final void setCacheTime(final long mCacheTime) {
    this.cacheTime = mCacheTime;
  }

  /**
   * @return the cacheTime
   */
  public final long getCacheTime() {
    return cacheTime;
  }

  /**
   * @param mtType the mtType to set
   */
  public final void setMtType(final String mtType) {
    // Non-numeric or null input leaves the previous value, 0 by default. bindAd copies it only
    // when it is greater than 0.
    try {
      // Integer.valueOf does not trim, so "2" sets 2, while " 2" or "2.0" throws and is swallowed,
      // keeping the earlier value.
      this.mtType = Integer.valueOf(mtType);
    } catch (Exception e) {
      //
    }
  }

  /**
   * @return the mtType
   */
  public final int getMtType() {
    return mtType;
  }

  /**
   * @param videoUrl the videoUrl to set
   */
  public final void setVideoUrl(final String videoUrl) {
    this.videoUrl = videoUrl;
  }

  /**
   * @return the reportEventUrls
   */
  public final Map<VastAgent.TrackingEvent, List<String>> getReportEventUrls() {
    // Created on first use, so callers never get null and can add entries to the returned map
    // directly.
    if (null == reportEventUrls) {
      reportEventUrls = new HashMap<>();
    }
    return reportEventUrls;
  }

  /**
   * @return the trackingEvents
   */
  public final Map<VastAgent.TrackingEvent, List<LinearTracking>> getTrackingEvents() {
    // Created on first use. Every call returns the same map instance.
    if (null == trackingEvents) {
      trackingEvents = new HashMap<>();
    }
    return trackingEvents;
  }

  /**
   * @return the adTitle
   */
  public final String getAdTitle() {
    return adTitle;
  }

  /**
   * @return the description
   */
  public final String getDescription() {
    return description;
  }

  /**
   * @return the button
   */
  public final String getButtonTxt() {
    return buttonTxt;
  }

  /**
   * No code here clears adDisabled, so shouldShowAd and isAdDisplayable stay false from now on.
   * The status report is sent only after an AdInfo has been bound.
   */
  public final void markEnded() {
    this.adDisabled = true;
    // If no ad is bound yet, the flag still flips but no report is sent. A later bindAd does not
    // send the missed report either.
    if (null != ad) {
      AdStatusReporter.reportStatus(ad.getPosid(), ad, null);
    }
  }

  /**
   * @return the duration
   */
  public final long getDuration() {
    return duration;
  }

  /**
   * @param duration the duration to set
   */
  public final void setDuration(final long duration) {
    this.duration = duration;
  }

  /**
   * @return the clickThrough
   */
  public final String getClickThrough() {
    return clickThrough;
  }

  /**
   * @return the mediaFiles
   */
  public final List<MediaFile> getMediaFiles() {
    return mediaFiles;
  }

  /**
   * @return the companionAds
   */
  public final List<CompanionAds> getCompanionAds() {
    return companionAds;
  }

  /**
   * @return the iconUrl
   */
  public final String getIconUrl() {
    return iconUrl;
  }

  /**
   * @return the isWapperType
   */
  public final boolean isWrapperType() {
    return isWrapperType2;
  }

  /**
   * @return the ad
   */
  public final AdInfo getAd() {
    return ad;
  }

  /**
   * @return the vastAdTagUrl
   */
  public final String getVastAdTagUrl() {
    return vastAdTagUrl;
  }

  /**
   * @return the wapperFrequency
   */
  public final int getWrapperFrequency() {
    return wrapperFrequency;
  }

  /**
   * @param id the id to set
   */
  public final void setId(final String id) {
    this.id = id;
  }

  /**
   * @param adTitle the adTitle to set
   */
  public final void setAdTitle(final String adTitle) {
    this.adTitle = adTitle;
  }

  /**
   * @param description the description to set
   */
  public final void setDescription(final String description) {
    this.description = description;
  }

  /**
   * @param buttonTxt the button text to set, falls back to the default text when empty
   */
  public final void setButtonTxt(final String buttonTxt) {
    // Whitespace-only input is not empty to TextUtils, so it is stored trimmed, as an empty
    // string. Null or empty input falls back to the string resource. If that lookup throws, the
    // previous text is kept.
    if (!TextUtils.isEmpty(buttonTxt)) {
      this.buttonTxt = buttonTxt.trim();
      return;
    }
    try {
      // If UsSdk.getContext() returns null, the resulting NullPointerException is caught here in
      // the same way as a failed resource lookup.
      this.buttonTxt = UsSdk.getContext().getResources().getString(R.string.brand_learn_more_text);
    } catch (Exception e) {
      //ignore
    }
  }

  /**
   * @param ad the Ad to set
   */
  public final void bindAd(final AdInfo ad) {
    // ad must be non-null because it is dereferenced below. VAST values are copied only when set,
    // so empty ones leave AdInfo's values alone. Setters called after bindAd are not copied over.
    this.ad = ad;
    if (!TextUtils.isEmpty(adTitle)) {
      ad.setTitle(adTitle);
    }
    if (mtType > 0) {
      ad.setMtType(mtType);
    }
    if (!TextUtils.isEmpty(videoUrl)) {
      // The VAST videoUrl goes into AdInfo's link URL. The click URL comes only from clickThrough
      // on the next check.
      ad.setLinkUrl(videoUrl);
    }
    if (!TextUtils.isEmpty(clickThrough)) {
      ad.setClickUrl(clickThrough);
    }
  }

  /**
   * @param clickThrough the clickThrough to set
   */
  public final void setClickThrough(final String clickThrough) {
    this.clickThrough = clickThrough;
  }

  /**
   * @param mediaFiles the mediaFiles to set
   */
  public final void setMediaFiles(final List<MediaFile> mediaFiles) {
    this.mediaFiles = mediaFiles;
  }

  /**
   * @param companionAds the companionAds to set
   */
  public final void setCompanionAds(final List<CompanionAds> companionAds) {
    this.companionAds = companionAds;
  }

  /**
   * @param iconUrl the iconUrl to set
   */
  public final void setIconUrl(final String iconUrl) {
    this.iconUrl = iconUrl;
  }

  /**
   * @param isWapperType the isWapperType to set
   */
  public final void setWrapperType(final boolean isWapperType) {
    this.isWrapperType2 = isWapperType;
  }

  /**
   * @param vastAdTagUrl the vastAdTagUrl to set
   */
  public final void setVastAdTagUrl(final String vastAdTagUrl) {
    this.vastAdTagUrl = vastAdTagUrl;
  }

  /**
   * @param wrapperFrequency the wapperFrequency to set
   */
  public final void setWrapperFrequency(final int wrapperFrequency) {
    this.wrapperFrequency = wrapperFrequency;
  }

  /**
   * @return the vastTag
   */
  public final String getVastTag() {
    return vastTag;
  }

  /**
   * @param vastTag the vastTag to set
   */
  public final void setVastTag(final String vastTag) {
    this.vastTag = vastTag;
  }

  /**
   * @return the videoUrl
   */
  public final String getVideoUrl(final Context context) {
    // This is the only place that stores the selection. findMediaFile reads the cached value but
    // never writes it, so the first successful call here fixes the choice.
    if (null == this.selectedMediaFile) {
      // When mediaFiles is null or empty, or no file qualifies, findMediaFile returns null.
      // Nothing is cached then, so a later call tries the selection again.
      this.selectedMediaFile = findMediaFile(context);
    }
    return null != this.selectedMediaFile ? this.selectedMediaFile.getVideoUrl() : null;
  }

  /**
   * 选中的媒体文件的标记
   *
   * @return 选中的媒体文件已标记时为<code>true</code>，没有选中的媒体文件时为<code>false</code>
   */
  public final boolean isSelectedLandscapeChecked() {
    // False until getVideoUrl has stored a selection.
    return null != this.selectedMediaFile ? this.selectedMediaFile.isLandscapeChecked() : false;
  }

  /**
   * Example: vastTag "t" and posid "5" give the key "t5". If that key was stored 30 minutes ago
   * the method can return true; after 61 minutes, or if the key was never stored, it returns
   * false.
   */
  public final boolean shouldShowAd() {
    // isAdReady returns false when ad is null, and && short-circuits, so ad.getPosid() is
    // evaluated only with a bound ad. A null vastTag becomes the text "null" in the key.
    return (!adDisabled && isAdReady() && !isCacheExpired(vastTag + ad.getPosid()));
  }

  public final boolean isPaused() {
    return paused;
  }

  public final void setPaused(boolean paused) {
    this.paused = paused;
  }

  public final boolean isEnded() {
    return ended;
  }

  public final void setEnded(boolean ended) {
    this.ended = ended;
  }

  /**
   * @return the muted
   */
  public final boolean isMuted() {
    return muted;
  }

  /**
   * @param muted the muted to set
   */
  public final void setMuted(boolean muted) {
    this.muted = muted;
  }

  /**
   * @return the fullScreen
   */
  public final boolean isFullScreen() {
    return fullScreen;
  }

  /**
   * @param fullScreen the fullScreen to set
   */
  public final void setFullScreen(boolean fullScreen) {
    this.fullScreen = fullScreen;
  }

  /**
   * @param landscape true is landscape
   */
  public final void setLandscape(final boolean landscape) {
    this.landscape = landscape;
  }

  /**
   * @return true is landscape
   */
  public final boolean isLandscape() {
    return landscape;
  }

  public final boolean isAdReady() {
    // isAdDisplayable is the same check without the ad.isShowed() condition.
    return (ad != null && ad.isValidMtType() && !ad.isShowed() && ad.isAvailAble());
  }

  public final void setShowed(final boolean showed) {
    this.showed = showed;
  }

  public final boolean isShowed() {
    return showed;
  }

  public final void setClosed(boolean closed) {
    this.closed = closed;
  }

  public final boolean isClosed() {
    return closed;
  }

  /**
   * Whether the stored time for the key is more than 1hr ago.
   *
   * @param tag Cache key to retrieve the cache.
   */
  public static boolean isCacheExpired(String tag) {
    // A missing key reads as 0, so a tag that was never stored always counts as expired. A stored
    // time in the future gives a negative difference and counts as fresh.
    long currentTime = System.currentTimeMillis();
    // The stored value is treated as epoch milliseconds, because it is subtracted from
    // System.currentTimeMillis(). Example: stored at T, checked at T + 3,600,001 ms gives
    // 3,600,001 > 3,600,000, so it is expired; at exactly T + 3,600,000 it is still fresh.
    long lastModified = AdConfigStore.getLong(WindowUtils.toKey(tag), 0);
    // 3600 * 1000 = 3,600,000 ms, one hour, well within int range.
    return (currentTime - lastModified) > 3600 * 1000;
  }

  /**
   * 根据设备适配情况选择vp8/mp4格式，否则对多个目标文件评分选优：
   * <p>如果媒体文件即有mp4也有vp8，那么在黑名单之外的设备上，vp8的优先级是比mp4要高的。</p>
   * <p>同类媒体格式中可能存在多个文件: 分辨率(尺寸)可能不同，与屏幕宽高比和播放面积是否适应。</p>
   *
   * @param context 用于获取屏幕尺寸
   * @return 选中的媒体文件
   */
  public final MediaFile findMediaFile(final Context context) {
    // 存在缓存直接返回
    if (null != selectedMediaFile) {
      return selectedMediaFile;
    }
    // 文件无效
    if (null == mediaFiles || mediaFiles.isEmpty()) {
      return null;
    }
    // This type is tried only after vp8.
    final String dynamicTargetType = "mp4";
    // 在没有黑名单的设备上可以用vp8
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
      // Below API level GINGERBREAD_MR1 the whole vp8 branch is skipped, and mp4 becomes the first
      // type tried.
      boolean support = true;
      final String[] excludeds = excludedVp8Models;
      if (null != excludeds && excludeds.length > 0) {
        for (final String unsupport : excludeds) {
          // Build.MODEL is compared exactly and case-sensitively with each excluded entry. One
          // match turns vp8 off for this device.
          if (Build.MODEL.equals(unsupport)) {
            support = false;
            break;
          }
        }
      }
      if (support) {
        // The first vp8 file in list order wins; vp8 files are not scored against each other.
        final MediaFile tempMediaFile = findMediaFileByType(mediaFiles, "vp8");
        // 存在vp8优先于mp4
        if (null != tempMediaFile) {
          return tempMediaFile;
        }
      }
    }
    // 找mp4
    MediaFile tempMediaFile = findMediaFileByType(mediaFiles, dynamicTargetType);
    // The scoring below runs only when no file matched by type. tempMediaFile stays null here, so
    // null is returned if nothing scores.
    if (null != tempMediaFile){
      return tempMediaFile;
    }
    // 获取设备宽高比和像素面积，用于媒体文件评分，分数更低的用于播放。
    if (null != context) {
      // With a null context, videoAspectRatio and videoArea keep the values from an earlier call,
      // 0 on the first one.
      final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      final Display display = wm.getDefaultDisplay();
      // These are the current display size in pixels, which swap with rotation. Taking max and min
      // below gives the same width, height and ratio in either orientation.
      final int dw = display.getWidth(), dh = display.getHeight();
      final float density = context.getResources().getDisplayMetrics().density;
      // A density of zero or less is replaced by 1 to avoid dividing by it.
      final float safeDensity = density <= 0 ? 1 : density;
      // 素材全屏播放的时候最优视频参数
      final int videoWidth = Math.max(dw, dh), videoHeight = Math.min(dw, dh);
      // Example: a 1920x1080 screen gives 1920 / 1080 = 1.778 in both portrait and landscape.
      videoAspectRatio = ((double) videoWidth) / videoHeight;
      // Example: 1920x1080 at density 3 gives (1920 / 3) * (1080 / 3) = 640 * 360 = 230400. That
      // is the area used in the scoring example below.
      videoArea = (int) ((videoWidth / safeDensity) * (videoHeight / safeDensity));
    }
    // 遍历媒体文件评分
    double score, maxScore = Double.POSITIVE_INFINITY;
    // Entries with an empty URL are removed from the list given to setMediaFiles, so that list
    // must support removal and stays shortened afterwards.
    for (final Iterator<MediaFile> iterator = mediaFiles.iterator(); iterator.hasNext(); ) {
      // A lower score is better. maxScore holds the best (lowest) score so far and starts at
      // positive infinity, so the first file with a finite score replaces it.
      final MediaFile media = iterator.next();
      if (TextUtils.isEmpty(media.getVideoUrl())) {
        iterator.remove();
        continue;
      }
      final int width = media.getVideoWidth();
      final int height = media.getVideoHeight();
      final double fileAspectRatio;
      // Files without both a positive width and height stay in the list but are never chosen.
      if (width > 0 && height > 0) {
        // 1.宽高比例 2.像素面积 - 权重7/3
        fileAspectRatio = ((double) width) / height;
        // The score is 70*|ln(file ratio / screen ratio)| + 30*|ln(file pixels / screen area)|, so
        // too large and too small are penalised alike. Example against 1.778/230400: a 1280x720
        // file scores 30*ln 4 = 41.6, and a 640x360 file scores 0.
        score =
            Math.abs(Math.log(fileAspectRatio / videoAspectRatio)) * 70
            + Math.abs(
                Math.log(
                    (width * height) / ((double) videoArea)))
            * 30;
        // Strict less-than keeps the earlier file on a tie. In the example, a later 640x360 file
        // scoring 0 replaces a 1280x720 one scoring 41.6, but a second 640x360 file does not
        // replace the first.
        if (score < maxScore) {
          tempMediaFile = media;
          maxScore = score;
        }
      }
    }
    // Null here means every remaining file lacked a positive width and height.
    return tempMediaFile;
  }

  private static MediaFile findMediaFileByType(
      final List<MediaFile> array, final String targetType) {
    // Returns null for a null or empty list or an empty type.
    if (null == array || array.isEmpty() || TextUtils.isEmpty(targetType)) {
      return null;
    }
    for (final MediaFile file : array) {
      // Exact, case-sensitive match. A null encode never matches, and the first match in list
      // order wins.
      if (targetType.equals(file.encode)) {
        // The enclosing class reads MediaFile's private encode field directly. The nested class
        // gives it that access, and no getter is involved.
        return file;
      }
    }
    // No match gives null, and findMediaFile then moves on to the next type or to scoring.
    return null;
  }

  @Override
  public final String toString() {
    // videoUrl shows the selected file's URL, or the text "null" until getVideoUrl has stored a
    // selection.
    final StringBuilder builder =
        new StringBuilder("VastModel{")
            .append("id='")
            .append(id)
            .append('\'')
            .append(", adTitle='")
            .append(adTitle)
            .append('\'')
            .append(", description='")
            .append(description)
            .append('\'')
            .append(", button='")
            .append(buttonTxt)
            .append('\'')
            .append(", clickThrough='")
            .append(clickThrough)
            .append('\'')
            .append(", mediaFile=")
            .append(mediaFiles)
            .append(", companionAds=")
            .append(companionAds)
            .append(", iconUrl='")
            .append(iconUrl)
            .append('\'')
            .append(", vastTag='")
            .append(vastTag)
            .append('\'')
            .append(", videoUrl='")
            .append(
                selectedMediaFile != null
                    ? selectedMediaFile.getVideoUrl()
                    : "null")
            .append('\'')
            .append(", isWapperType=")
            .append(isWrapperType2)
            .append(", ad=")
            .append(ad)
            .append(", vastAdTagUrl='")
            .append(vastAdTagUrl)
            .append('\'')
            .append(", wapperFrequency=")
            .append(wrapperFrequency)
            .append(", reportEventUrls=")
            .append(reportEventUrls)
            .append('}');

    return builder.toString();
  }

  /** Whether the ad can be displayed, regardless of whether it was shown. */
  public final boolean isAdDisplayable() {
    // Unlike shouldShowAd, this ignores both ad.isShowed() and the one-hour cache check, so it can
    // stay true after the ad has been shown.
    return (!adDisabled && ad != null && ad.isValidMtType() && ad.isAvailAble());
  }

  /**
   * The type Companion ads.
   */
  public final class CompanionAds implements Serializable {
    /**
     * CompanionAds is an inner, non-static class, so each instance references its enclosing
     * VastModel, which is serialized along with it.
     */
    private static final long serialVersionUID = -580978257827271543L;
    /**
     * The adWidth
     */
    private int adWidth;
    /**
     * The adHeight
     */
    private int adHeight;
    /**
     * The adId
     */
    private String adId;
    /**
     * The staticResourceList
     */
    private List<String> staticResourceList;

    /**
     * The companionReportUrls
     */
    private Map<VastAgent.TrackingEvent, List<String>> companionReportUrls;

    /**
     * Gets ad width.
     *
     * @return the adWidth
     */
    public final int getAdWidth() {
      return adWidth;
    }

    /**
     * Gets ad height.
     *
     * @return the adHeight
     */
    public final int getAdHeight() {
      return adHeight;
    }

    /**
     * Gets ad id.
     *
     * @return the adId
     */
    public final String getAdId() {
      return adId;
    }

    /**
     * Gets static resource list.
     *
     * @return the staticResourceList
     */
    public final List<String> getStaticResourceList() {
      // Returns the stored list itself, not a copy. It is null when setStaticResourceList was
      // never called.
      return staticResourceList;
    }

    /**
     * Gets companion report urls.
     *
     * @return the companionReportUrls
     */
    public final Map<VastAgent.TrackingEvent, List<String>>
        getCompanionReportUrls() {
      // There is no setter, so this getter is the only way to obtain the map to fill. toString
      // prints null until it has been called.
      if (companionReportUrls == null) {
        companionReportUrls = new HashMap<>();
      }
      return companionReportUrls;
    }

    /**
     * Sets ad width .
     *
     * @param adWidth the adWidth to set
     */
    public final void setAdWidth(final int adWidth) {
      this.adWidth = adWidth;
    }

    /**
     * Sets ad height .
     *
     * @param adHeight the adHeight to set
     */
    public final void setAdHeight(final int adHeight) {
      this.adHeight = adHeight;
    }

    /**
     * Sets ad id .
     *
     * @param adId the adId to set
     */
    public final void setAdId(final String adId) {
      this.adId = adId;
    }

    /**
     * Sets static resource list.
     *
     * @param staticResourceList the staticResourceList to set
     */
    public final void setStaticResourceList(
        final List<String> staticResourceList) {
      this.staticResourceList = staticResourceList;
    }

    @Override
    public final String toString() {
      // adId is printed without quotes, unlike the string fields in VastModel's toString.
      return "CompanionAds{" + "adWidth="
          + adWidth
          + ", adHeight="
          + adHeight
          + ", adId="
          + adId
          + ", staticResourceList="
          + staticResourceList
          + ", companionReportUrls="
          + companionReportUrls
          + "}";
    }
  }

  /**
   * The type Linear tracking.
   */
  public static final class LinearTracking implements Serializable {
    /**
     * LinearTracking is static nested, so unlike CompanionAds it serializes without pulling in an
     * enclosing VastModel.
     */
    private static final long serialVersionUID = -5809782578272718887L;
    /**
     * The event
     */
    private String event;
    /**
     * The offset
     */
    private String offset;
    /**
     * The trackingUrl
     */
    private String trackingUrl;
    /**
     * Starts false. markTracked is the only code that changes it, and nothing resets it.
     */
    private boolean tracked;

    /**
     * Gets offset.
     *
     * @return the offset
     */
    public final String getOffset() {
      // Returned as the raw string. No conversion into a time or percentage happens in this class.
      return offset;
    }

    /**
     * Gets tracking url.
     *
     * @return the trackingUrl
     */
    public final String getTrackingUrl() {
      return trackingUrl;
    }

    /**
     * Sets event.
     *
     * @param event the event to set
     */
    public final void setEvent(final String event) {
      this.event = event;
    }

    /**
     * Sets offset.
     *
     * @param offset the offset to set
     */
    public final void setOffset(final String offset) {
      this.offset = offset;
    }

    /**
     * Sets tracking url .
     *
     * @param trackingUrl the trackingUrl to set
     */
    public final void setTrackingUrl(final String trackingUrl) {
      this.trackingUrl = trackingUrl;
    }

    public final boolean isTracked() {
      return tracked;
    }

    /**
     * Calling it again leaves the flag true; nothing clears it, so a tracked entry stays tracked
     * for the model's lifetime, including across serialization.
     */
    public final void markTracked() {
      tracked = true;
    }


    @Override
    public final String toString() {
      // event has no getter, so this method is the only place in the class that reads it.
      return "LinearTracking{" + "event='"
          + event
          + '\''
          + ", offset='"
          + offset
          + '\''
          + ", trackingUrl='"
          + trackingUrl
          + '\''
          + '}';
    }
  }

  /**
   * The type Media file.
   */
  public static final class MediaFile implements Serializable {
    /**
     * Also static nested, so a MediaFile can be serialized or kept on its own without a VastModel.
     */
    private static final long serialVersionUID = -5809782578272711995L;
    /**
     * The videoWidth
     */
    private int videoWidth;
    /**
     * The videoHeight
     */
    private int videoHeight;
    /**
     * The bitrate
     */
    private int bitrate;
    /**
     * The Media id.
     */
    private String mediaId;
    /**
     * The delivery
     */
    private String delivery;
    /**
     * The scalable
     */
    private boolean scalable;
    /**
     * The maintainAspectRatio
     */
    private boolean maintainAspectRatio;
    /**
     * The videoUrl
     */
    private String mediaVideoUrl;
    /**
     * The videoType
     */
    private String videoType;

    /**
     * mp4类型为mp4, vp8为vp8, 等等
     */
    private String encode;
    /**
     * 是否横屏
     */
    private boolean landscapeFlag;
    /** 由{@link #markLandscapeChecked()}置为true */
    private boolean landscapeChecked;

    /**
     * One-way flag: false until markLandscapeChecked, with no reset.
     */
    public final boolean isLandscapeChecked() {
      return landscapeChecked;
    }

    /**
     * VastModel itself never calls this. It only reads the result for the selected file through
     * isSelectedLandscapeChecked.
     */
    public final void markLandscapeChecked() {
      landscapeChecked = true;
    }

    /**
     * Get videoWidth.
     *
     * @return .videoWidth
     */
    public final int getVideoWidth() {
      return videoWidth;
    }

    /**
     * Get videoHeight.
     *
     * @return .videoHeight
     */
    public final int getVideoHeight() {
      return videoHeight;
    }

    /**
     * Get videoUrl.
     *
     * @return .videoUrl
     */
    public final String getVideoUrl() {
      return mediaVideoUrl;
    }

    /**
     * Set delivery .
     *
     * @param delivery the delivery to set
     */
    public final void setDelivery(final String delivery) {
      this.delivery = delivery;
    }

    /**
     * Set videoWidth .
     *
     * @param videoWidth the videoWidth to set
     */
    public final void setVideoWidth(final int videoWidth) {
      // Width and height must both be positive for findMediaFile to score this file. VastSmallView
      // also divides width by height for its layout.
      this.videoWidth = videoWidth;
    }

    /**
     * Set videoHeight .
     *
     * @param videoHeight the videoHeight to set
     */
    public final void setVideoHeight(final int videoHeight) {
      this.videoHeight = videoHeight;
    }

    /**
     * Set bit rate.
     *
     * @param bitrate the bitrate to set
     */
    public final void setBitrate(final int bitrate) {
      // Stored and printed only. Media selection uses encode, URL, width and height, never
      // bitrate.
      this.bitrate = bitrate;
    }

    /**
     * Set media id .
     *
     * @param mediaId the mediaId to set
     */
    public final void setMediaId(final String mediaId) {
      this.mediaId = mediaId;
    }

    /**
     * Set scalable .
     *
     * @param scalable the scalable to set
     */
    public final void setScalable(final boolean scalable) {
      // scalable and maintainAspectRatio are printed by toString only and take no part in choosing
      // a file.
      this.scalable = scalable;
    }

    /**
     * Set maintainAspectRatio .
     *
     * @param maintainAspectRatio the maintainAspectRatio to set
     */
    public final void setMaintainAspectRatio(
        final boolean maintainAspectRatio) {
      this.maintainAspectRatio = maintainAspectRatio;
    }

    /**
     * Set videoUrl .
     *
     * @param videoUrl the videoUrl to set
     */
    public final void setVideoUrl(final String videoUrl) {
      // An empty URL makes findMediaFile remove this file from the list while scoring.
      this.mediaVideoUrl = videoUrl;
    }

    /**
     * Set videoType .
     *
     * @param videoType the videoType to set
     */
    public final void setVideoType(final String videoType) {
      // Separate from encode. Selection by type compares encode, never videoType.
      this.videoType = videoType;
    }

    /**
     * Set encode.
     *
     * @param encode encode
     */
    public final void setEncode(final String encode) {
      // Only the exact strings "vp8" and "mp4" are picked by type. Any other value leaves the file
      // to the size-based scoring.
      this.encode = encode;
    }

    /**
     * set landscape or portrait flag
     *
     * @param landscape the true is landscape
     */
    public final void setLandscape(final boolean landscape) {
      // Stored as landscapeFlag, which has no getter and is read only by toString. VastModel's
      // landscape field is a separate value.
      landscapeFlag = landscape;
    }

    /** @return the attributes concatenation */
    @Override
    public final String toString() {
      // The landscape flag is printed in quotes under the name isLandscape, even though it is a
      // boolean.
      return "MediaFile{" + "videoWidth="
          + videoWidth
          + ", videoHeight="
          + videoHeight
          + ", bitrate="
          + bitrate
          + ", id='"
          + mediaId
          + '\''
          + ", delivery='"
          + delivery
          + '\''
          + ", scalable="
          + scalable
          + ", maintainAspectRatio="
          + maintainAspectRatio
          + ", videoUrl='"
          + mediaVideoUrl
          + '\''
          + ", videoType='"
          + videoType
          + '\''
          + ", encode='"
          + encode
          + '\''
          + ", isLandscape='"
          + landscapeFlag
          + '\''
          + '}';
    }
  }
}
