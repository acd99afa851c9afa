/*
 * Fetches a brand splash ad's material according to its show type. Image ads that pass the media
 * check go to CacheLoader. VAST video ads go through loadVastModel, which either serves an
 * unexpired cached VastModel from DiskCache or parses the tag afresh and caches the result.
 * Outcomes flow to one AdListener2: notifySuccess and notifyFailure post through MainThread, while
 * loadVastModel also calls the listener directly. retrieveBitmap separately produces a still frame
 * for a video url, cached through CacheLoader, and falls back to onAdStart. The static start times
 * are shared by every load.
 */
package com.us.imp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.us.api.BrandSplashAd;
import com.us.api.Const;
import com.us.api.InternalAdError;
import com.us.imp.cache.DiskCache;
import com.us.imp.cache2.CacheLoader;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.MainThread;
import com.us.utils.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 物料加载类
 */
public class BrandSplashMaterialLoader {

  /**
   * Tag joins the public ad class name with this loader's name, so log lines can be filtered by
   * either.
   */
  static final String TAG = BrandSplashAd.class.getSimpleName() + ":" + BrandSplashMaterialLoader.class.getSimpleName();

  /**
   * One start time shared by every load. It is set in loadVastModel and subtracted when parse
   * success or failure is reported.
   */
  private static long parseStartTime;
  /**
   * imageStartTime is set before each image download. downloadStartTime is never assigned in this
   * class. Both fields are package-visible.
   */
  static long downloadStartTime, imageStartTime;

  /**
   * 物料加载 内部使用
   * @param context  上下文
   * @param adInfo    广告对象
   * @param listener 加载侦听者
   */
  public static void loadMaterialInternal(final BrandSplashAd ad, @NonNull final Context context,
      @NonNull final AdInfo adInfo, @NonNull final AdListener2 listener) {
    // One map per load, shared by every callback below. It collects local file paths keyed by
    // source URL or by the ad's html, and is handed to onSuccess.
    final HashMap resultMap = new HashMap();
    int showType = adInfo.getAppShowType();

    // 4009 is image-only. 50012, 70017 and 4011 are VAST video. Any other value fails at once with
    // UNKNOWN_ERROR.
    switch (showType) {
      // image only
      case 4009:
        final String url = adInfo.getImageUrl();
        if (!isSupportedMedia(url)) {
          notifyFailure(listener, InternalAdError.MEDIA_TYPE_ERROR);
        } else {
          imageStartTime = System.currentTimeMillis();
          // The Wi-Fi limit is passed to CacheLoader instead of failing here, unlike video, which
          // fails early in loadVastModel. The callback receives the shared resultMap.
          CacheLoader.load(context, url, isImageWifiRestricted(context, ad),
              new ImageDownloadCallback(resultMap, listener, ad));
        }
        break;
      // video from a VAST tag
      case 50012:
      case 70017:
        // Both VAST show types share the parse path and differ only in the callback class that
        // receives the model.
        loadVastModel(ad, context, adInfo,
            WindowUtils.toVastTag(adInfo.getHtml()),
            new MaterialCallback50012(context, adInfo, listener, ad, resultMap)
        );
        break;

      // video from a VAST tag
      case 4011:
        loadVastModel(ad, context, adInfo,
            WindowUtils.toVastTag(adInfo.getHtml()),
            new MaterialCallback4011(context, adInfo, listener, ad, resultMap)
        );
        break;

      default:
        new StringBuilder().append("loadMaterialInternal: invalid app show type = ").append(adInfo.getAppShowType()).toString();
        // The failure is posted through notifyFailure, like the media-type failure above.
        notifyFailure(listener, InternalAdError.UNKNOWN_ERROR.withMessage(
            "invalid app show type [" + adInfo.getAppShowType() + "]"));
    }
  }

  /**
   * True only when the ad limits images to Wi-Fi and the device is not on Wi-Fi.
   */
  static boolean isImageWifiRestricted(Context context, BrandSplashAd ad) {
    return ad.getImageOnlyWifi() && !NetworkUtils.isWifiConnected(context);
  }

  /**
   * Same test as isImageWifiRestricted, but using the ad's video-only-Wi-Fi flag.
   */
  static boolean isVideoWifiRestricted(Context context, BrandSplashAd ad) {
    return ad.getVideoOnlyWifi() && !NetworkUtils.isWifiConnected(context);
  }

  static void notifySuccess(final AdListener2 listener, final HashMap resultMap, final VastModel model) {
    // Listeners are called from a Runnable posted through MainThread, not from the calling thread.
    MainThread.post(new SuccessRunnable(listener, resultMap, model));
  }

  /**
   * Unlike the direct listener.onFailed calls in loadVastModel, this posts the failure through
   * MainThread.
   */
  static void notifyFailure(final AdListener2 listener, final InternalAdError error) {
    MainThread.post(new Runnable() {
      @Override
      public void run() {
        listener.onFailed(error);
      }
    });
  }

  /**
   * Only png, jpg and gif pass, compared without case. "a/b.JPG" passes, but "a/b.jpg?x=1" gives
   * "jpg?x=1" and is rejected.
   */
  static boolean isSupportedMedia(String url) {
    String mediaType = getMediaType(url);
    return "png".equalsIgnoreCase(mediaType) || "jpg".equalsIgnoreCase(mediaType) || "gif".equalsIgnoreCase(mediaType);
  }

  /**
   * Returns "" for a null or empty url. With no dot, the whole trimmed url is returned. split
   * drops trailing empty parts, so "a.png." yields "png", and "." yields an empty array, hence the
   * length check.
   */
  public static String getMediaType(String url) {
    if (TextUtils.isEmpty(url)) return "";

    String[] arr = url.split("\\.");
    String suffix = "";
    if (arr.length > 0) {
      suffix = arr[arr.length - 1];
    }

    return suffix.trim();
  }

  private static void loadVastModel(@NonNull final BrandSplashAd ad, @NonNull final Context context,
      @NonNull final AdInfo adInfo, @NonNull final String vastTag, @NonNull final AdListener2 listener) {
    // Taken before the cache lookup, so the reported parse time also covers the DiskCache read.
    parseStartTime = System.currentTimeMillis();
    // The position id is part of the key, so the same tag used on two placements is cached twice.
    final String cacheKey = vastTag + adInfo.getPosid();
    // onGet receives the key and a stream. Every later step of the load runs inside this callback.
    DiskCache.get(cacheKey, new AdListener2() {
      @Override
      public void onGet(String key, InputStream businessObject) {
        // A cache hit counts only if it decodes to a VastModel that has not expired. Start and
        // success are then reported with zero duration, and the model is marked as shown.
        if (null != businessObject && !TextUtils.isEmpty(key)) {
          // cached
          Object obj = WindowUtils.readObject(businessObject);
          // A decoded object of any other type is treated like a miss.
          if (null != obj && obj instanceof VastModel) {
            VastModel cachedModel = (VastModel) obj;
            // Expiry is judged from the key, not from the decoded model.
            boolean hasExpired = VastModel.isExpired(key);
            if (!hasExpired) {
              ad.doReport(Const.Event.PARSE_START, 0, 0);
              ad.doReport(Const.Event.PARSE_SUCCESS, 0, 0);
              // A cached model is flagged as shown and a fresh parse below as not shown. Either
              // one is bound to this load's AdInfo before it is handed on.
              cachedModel.setShowed(true);
              cachedModel.bindAd(adInfo);
              listener.onModelReady(cachedModel);
              return;
            }
          }
        }

        // Reached on a miss, a bad entry or an expired entry. The key is dropped before a fresh
        // parse.
        DiskCache.remove(key);

        // Ads with res type 80 skip the Wi-Fi check. Otherwise a Wi-Fi-only ad off Wi-Fi fails
        // here, reported with code 100.
        if (adInfo.getResType() != 80 && isVideoWifiRestricted(context, ad)) {
          // Called directly rather than through notifyFailure, so the listener runs on whichever
          // thread DiskCache calls back on.
          listener.onFailed(InternalAdError.NOT_WIFI_ERROR);
          ad.doReport(Const.Event.PARSE_FAIL, 100, 0);
          return;
        }

        ad.doReport(Const.Event.PARSE_START, 0, 0);
        final VastParser vastParser = new VastParser();
        vastParser.setAdInfo(adInfo);
        vastParser.parseAsync(vastTag, new AdListener2() {
          @Override
          public void parseSuccess(VastModel model) {
            ad.doReport(Const.Event.PARSE_SUCCESS, 0, System.currentTimeMillis() - parseStartTime);
            model.bindAd(adInfo);
            model.setShowed(false);
            // On a successful write (error == 1), the write time is stored under the derived key.
            // The listener does not wait for the write.
            DiskCache.putObject(cacheKey, model, new AdListener2() {
              @Override
              public void onPut(String key, int error) {
                if (error == 1) {
                  AdConfigStore.putLong(WindowUtils.toKey(key), System.currentTimeMillis());
                }
              }
            });
            listener.onModelReady(model);
          }

          @Override
          public void parseFail(VastModel model, InternalAdError errorMsg, int errorCode) {
            // The model may be null on failure. The video URL is reported only when a model
            // exists.
            String videoUrl = model != null ? model.getVideoUrl(context) : null;
            if (null != model) {
              // VastAgent gets the raw errorCode argument, while the PARSE_FAIL report below uses
              // errorMsg's own code. The two need not match.
              VastAgent.reportError(model, errorCode);
            }
            ad.doReport(Const.Event.PARSE_FAIL, errorMsg.getErrorCode(),
                System.currentTimeMillis() - parseStartTime, 0, videoUrl);
            // Like the Wi-Fi failure, this reaches the listener directly, without going through
            // MainThread.
            listener.onFailed(errorMsg);
          }
        });
      }
    });
  }

  /**
   * 返回并缓存背景图的Bitmap
   */
  public static void retrieveBitmap(final Context context, final String url, final AdListener2 listener) {
    // Needs a context and a URL for which fileExists holds. Otherwise the caller gets onAdStart,
    // which means "no background bitmap".
    if (null != context && WindowUtils.fileExists(url)) {
      // First looks for a frame already cached under the derived key. On a miss, onFailed extracts
      // one.
      CacheLoader.load(context, WindowUtils.toKey(url), true, new AdListener2() {
        @Override
        public void onComplete(String key, String url, boolean downloadPressent) {
          // This url is the callback's parameter, which hides the outer video url. The loaded path
          // is checked again before it is handed on.
          if (WindowUtils.fileExists(url)) {
            listener.onUrlLoaded(url);
          } else {
            // A missing file falls through to frame extraction, as if the cache lookup had failed.
            onFailed(key, InternalAdError.UNKNOWN_ERROR);
          }
        }

        @Override
        public void onFailed(String key, InternalAdError error) {
          FileOutputStream fos = null;
          try {
            // Frame extraction runs only on API 10 (GINGERBREAD_MR1) and up. Below that the caller
            // gets onAdStart.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
              // A null bitmap makes compress throw, and the catch below turns that into onAdStart.
              Bitmap bitmap = WindowUtils.getFrameBitmap(WindowUtils.getVideoSource(url));
              // Here url is the outer video url again, so the file name matches the key used for
              // the lookup.
              String dstPath = context.getCacheDir() + File.separator + WindowUtils.toKey(url);
              fos = new FileOutputStream(dstPath);
              // The frame is written as a JPEG at quality 100 into the cache dir, then registered
              // with CacheLoader under the same derived key.
              bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
              CacheLoader.put(context, WindowUtils.toKey(url), new File(dstPath), new AdListener2() {
                @Override
                public void onPut(String key, int error) {
                  if (error == 1) {
                    // The path handed on is the one CacheLoader reports for the key, not dstPath.
                    listener.onUrlLoaded(CacheLoader.getCachedPath(context, key));
                  } else {
                    // A failed cache write also falls back to onAdStart.
                    listener.onAdStart();
                  }
                }
              });
            } else {
              String msg = "MediaMetadataRetriever is not available";
              InternalAdError.UNKNOWN_ERROR.withMessage(msg);
              listener.onAdStart();
            }
          } catch (Throwable e) {
            InternalAdError.UNKNOWN_ERROR.withMessage(e.getMessage());
            // Any throwable during extraction or writing ends in onAdStart. This includes an
            // IOException from opening the file.
            listener.onAdStart();
          } finally {
            // The stream is closed here whatever the outcome, and errors from close are ignored.
            if (null != fos) {
              try {
                fos.close();
              } catch (IOException ignored) {
              }
            }
          }
        }
      });
      // The return stops the invalid-parameter fallback below from also firing.
      return;
    }
    InternalAdError.UNKNOWN_ERROR.withMessage("invalid param");
    listener.onAdStart();
  }
}
