/*
 * Keeps one ad manager per placement id. It caches ads fetched from the server and hands them to
 * listeners. loadAd merges concurrent requests: listeners queue in pendingListeners, and only the
 * first call starts doLoadAd on a background executor. doLoadAd serves the filtered cache when it
 * is non-empty. Otherwise it honours a configured request interval before running AdLoader, whose
 * results are filtered, merged into the cache without duplicate packages, and given to each queued
 * listener on the UI thread. Ads whose cost type is not 1 are locked when handed out, and the
 * forbidden flags drop whole card types.
 */
package com.us.imp;

import android.content.Context;
import android.text.TextUtils;

import com.us.api.AdStatus;
import com.us.api.Const;
import com.us.api.InternalAdError;
import com.us.api.UsSdk;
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

public final class PicksAdManager {
	Context mContext;
	String posid;
	/**
	 * Keyed by placement id. removeAd and unlockAd look up the ad's own posid rather than this
	 * instance's.
	 */
	HashMap<String, ArrayList<AdInfo>> adCache = new HashMap<String, ArrayList<AdInfo>>();
	/**
	 * Also used as the lock for all listener and cache-merge work in this class.
	 */
	HashMap<String, ArrayList<AdCallbacks.AdListener2>> pendingListeners = new HashMap<String, ArrayList<AdCallbacks.AdListener2>>();
	/**
	 * Set before a load is queued and cleared on every success or failure path, so calls made in
	 * the meantime only add listeners.
	 */
	boolean loading = false;
	/**
	 * Number of ads requested per server load; setLoadNum accepts only 1 to 30 and ignores other
	 * values.
	 */
	static int loadNum = 15;
	long loadStartTime = 0;
	/**
	 * Starts at 0, so the first network load always passes the interval check in doLoadAd.
	 */
	long lastLoadTime;
	private boolean verticalVideoCardForbidden = false;
	private boolean horizontalVideoCardForbidden = false;
    private boolean verticalImageCardForbidden = false;
    private boolean horizontalImageCardForbidden = false;
	/**
	 * Defaults to one minute and is replaced by the configured interval each time doLoadAd reaches
	 * the network step.
	 */
	long cacheIntervalMs = 60 * 1000;
	private static HashMap<String, PicksAdManager> instances = new HashMap<String, PicksAdManager>();

	private PicksAdManager(Context ctx, String posid) {
		mContext = ctx;
		this.posid = posid;
	}

	/**
	 * 静止这个广告位下再加载垂直可视化视频贴片
	 */
	public final void setVerticalVideoCardForbidden(boolean verticalVideoCardoForbidden){
		this.verticalVideoCardForbidden = verticalVideoCardoForbidden;
	}
	/**
	 * 静止这个广告位下再加载水平可视化视频贴片
	 */
	public final void setHorizontalVideoCardForbidden(boolean horizontalVideoCardForbidden){
		this.horizontalVideoCardForbidden = horizontalVideoCardForbidden;
	}

	public final void setVerticalImageCardForbidden(boolean verticalImageCardForbidden) {
		this.verticalImageCardForbidden = verticalImageCardForbidden;
	}

	public final void setHorizontalImageCardForbidden(boolean horizontalImageCardForbidden) {
		this.horizontalImageCardForbidden = horizontalImageCardForbidden;
	}

	/**
	 * Returns null for a null context or an empty id. Later calls for the same id reuse the first
	 * instance and the context it was created with.
	 */
	public static PicksAdManager getInstance(Context ctx, String posId) {
		if (ctx == null || TextUtils.isEmpty(posId)) {
			return null;
		}
		if (instances.containsKey(posId)) {
			return instances.get(posId);
		}
		PicksAdManager ins = new PicksAdManager(ctx, posId);
		instances.put(posId, ins);
		return ins;
	}

	public static void setLoadNum(int num) {
		if (num > 0 && num <= 30) {
			loadNum = num;
		}
	}

	public final void loadAd(AdCallbacks.AdListener2 l) {
		// Every call resets the start time, including calls that only join a load already running.
		loadStartTime = System.currentTimeMillis();
		if (loading) {
			addListener(l);
			return;
		}
		loading = true;
		addListener(l);
		TaskExecutor.execute(new Runnable() {

			@Override
			public void run() {
				doLoadAd();
			}
		});
	}

	/**
	 * 添加监听
	 */
	private void addListener(AdCallbacks.AdListener2 l) {
		synchronized (pendingListeners) {
			// A null listener is stored too; the notify paths skip it.
			ArrayList<AdCallbacks.AdListener2> listeners = pendingListeners.get(posid);
			if (listeners == null) {
				listeners = new ArrayList<AdCallbacks.AdListener2>();
			}
			listeners.add(l);
			new StringBuilder("vast:posid:").append(posid).append(", to put next listener");
			pendingListeners.put(posid, listeners);
		}
	}

	/**
	 * Removes entries in place, so filtering the cached list also changes the cache. Types 4009
	 * and 4010 need an image URL, and 50012, 50013, 70017 and 70018 need HTML; other types are
	 * checked only for availability. Example: type 4010 with an image while
	 * horizontalImageCardForbidden is true is removed.
	 */
	synchronized  void filterAds(List<AdInfo> ads) {
        if (ads != null && !ads.isEmpty()) {
        	Iterator<AdInfo> iterator = ads.iterator();
            while (iterator.hasNext()) {
                AdInfo ai = iterator.next();
                if (ai != null) {
					/*
					 * 1.  过滤没有图片、 文案或者 html 的广告.
					 * 2.  去掉那些图片属性和广告位图片属性不匹配的广告 (垂直、水平).
					 */
                	boolean shouldRemove = !ai.isAvailAble();  // 1.
                    if (!shouldRemove) {
                    	int ast = ai.getAppShowType();
						if (ast == 4010 || ast  == 4009) {
							shouldRemove = TextUtils.isEmpty(ai.getImageUrl());
						} else if (ast  == 50013 || ast  == 50012 ||  ast  == 70017 || ast  == 70018) {
							shouldRemove = TextUtils.isEmpty(ai.getHtml());
						}

						if (ast  == 50013 || ast  == 70018) {
							shouldRemove = shouldRemove || horizontalVideoCardForbidden;
						} else if (ast  == 50012 || ast  == 70017) {
							shouldRemove = shouldRemove || verticalVideoCardForbidden;
						} else if (ast  == 4010) {
							shouldRemove = shouldRemove || horizontalImageCardForbidden;
						} else if (ast  == 4009) {
							shouldRemove = shouldRemove || verticalImageCardForbidden;
						}
                    }

                    if (shouldRemove) {
                        new StringBuilder("brand:ad be filter, pkg:").append(ai.getPkg());
                        iterator.remove();
						// Each dropped ad is reported as abandoned, removed from its placement's
						// cache, and its cached HTML entry is deleted.
						AdStatusReporter.report(posid, ai, AdStatus.ABANDON);
						PicksAdManager.getInstance(mContext, ai.getPosid()).removeAd(ai);
                        DiskCache.remove(WindowUtils.cacheKey(ai.getHtml()));
                    }
                }
            }
        }
    }

	/**
	 * 通知失败
	 */
	private void notifyFailed(final AdCallbacks.AdListener2 l, final int errorCode) {
		// Clears the loading flag at once, while the callback itself runs later on the UI thread.
		loading = false;
		MainThread.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (l != null) {
					l.onFailed(errorCode);
				}
			}
		});

	}

	/**
	 * 通知所有失败
	 */
	private void notifyAllFailed(int errorCode) {
		// 全局loading标志位去除
		loading = false;
		synchronized (pendingListeners) {
			ArrayList<AdCallbacks.AdListener2> tmpListeners = pendingListeners.get(posid);
			if (tmpListeners != null) {
				for (AdCallbacks.AdListener2 listener : tmpListeners) {
					notifyFailed(listener, errorCode);
				}
				// Listeners are removed after their failures are queued, so the next loadAd starts
				// a fresh queue.
				pendingListeners.remove(posid);
			}
		}
	}

	/**
	 * Matches by package. For cost type other than 1, the first match is removed only when both
	 * the given and the cached ad are locked. For cost type 1, every match is removed, but only
	 * when the given ad's status is ABANDON.
	 */
	public final void removeAd(AdInfo ai) {
		if (ai == null || TextUtils.isEmpty(ai.getPkg())) {
			return;
		}
		ArrayList<AdInfo> lst = adCache.get(ai.getPosid());
		if(lst != null && lst.size() > 0){

            Iterator<AdInfo> it = lst.iterator();
            while (it.hasNext()) {
            	AdInfo item = it.next();
                String pkg = item.getPkg();
                if (ai != null && !TextUtils.isEmpty(ai.getPkg()) && ai.getPkg().equals(pkg)) {
                	if (1 != ai.getCostType()) {
						if (ai.isLocked() && item.isLocked()) {
							it.remove();
							break;
						}
					} else {
                    	if (ai.getStatus () == AdStatus.ABANDON.mValue) {
                    		it.remove(); //删除该 ai 节点.
						}
					}
                }
            }
        }
	}
	
	/**
	 * Unlocks the given object when some cached entry shares its package; the cached entry itself
	 * is not changed here.
	 */
	public final void unlockAd(AdInfo ai) {
		if (ai == null || TextUtils.isEmpty(ai.getPkg())) {
			return;
		}
		ArrayList<AdInfo> lst = adCache.get(ai.getPosid());
		if(lst != null && lst.size() > 0){

            Iterator<AdInfo> it = lst.iterator();
            
            while (it.hasNext()) {
            	AdInfo item = it.next();
                String pkg = item.getPkg();
                if (ai != null && !TextUtils.isEmpty(ai.getPkg()) && ai.getPkg().equals(pkg) && ai.isLocked()) {
                	ai.setLocked(false);
                    break;
                }
            }
        }
	}

	/**
	 * 上报相关信息
	 */
	public final void reportLoadEvent(Const.Event event, long time, InternalAdError errorCode) {
		Map<String, String> videoData = new HashMap<String, String>();
		videoData.put("video_length", "0");
		videoData.put("video_url", null);
		// Video fields are fixed to zero length and no URL, and a missing error is reported as
		// code 0.
		WindowUtils.reportEvent(event, null, posid, errorCode != null ? errorCode.getErrorCode() : 0, time,
				videoData);
		UsSdk.doVideoReport(event, posid, "vav", time, errorCode, videoData);
	}

	/**
	 * 做请求服务器动作
	 */
	private void doLoadAd() {
		// Checks run in order: context and id, network, filtered cache, then request interval.
		// Each failure notifies every queued listener.
		if (mContext == null || TextUtils.isEmpty(posid)) {
			notifyAllFailed(141);
			return;
		}
		if (!NetworkUtils.isNetworkAvailable(mContext)) {
			notifyAllFailed(AdLoader.ERROR_NO_NETWORK);
			return;
		}
		if (loadStartTime == 0) {
			loadStartTime = System.currentTimeMillis();
		}

		new StringBuilder("vast:get picks ad ,posid =").append(posid);
		ArrayList<AdInfo> list = adCache.get(posid);
		// The cache is filtered before deciding on a hit, and a hit is served with now=false so
		// nothing is merged.
		filterAds(list);
		if (list != null && list.size() > 0) {
			// 开始取缓存数据

			final ArrayList<AdInfo> listCache = list;
			TaskExecutor.execute(new Runnable() {

				@Override
				public void run() {
					onAdsFetched(listCache, false);
				}
			});
			return;
		}

		cacheIntervalMs = AdConfigStore.getRequestInterval(posid);
		// 是否可以访问请求
		if (System.currentTimeMillis() - lastLoadTime > cacheIntervalMs) {
			// The timestamp is taken before the request finishes, so a failed request still starts
			// the wait.
			lastLoadTime = System.currentTimeMillis();

			TaskExecutor.execute(new Runnable() {

				@Override
				public void run() {
					startLoad();
				}
			});
		} else {
			// Example: with a 300000 ms interval and the last load 120 s ago, this fails with 149,
			// and the message computes 5 minutes.
			long min = cacheIntervalMs / (60 * 1000);
			new StringBuilder("vast: can not load ad again in ").append(min).append(" minute");

			notifyAllFailed(149);
		}
	}

	/**
	 * With now=true an empty cache takes the fetched list as is. Otherwise fetched ads whose
	 * package is already cached are dropped from that list, and the rest are appended; ads with an
	 * empty package are always kept. Each listener gets its own findRightAd pick, so locking hands
	 * later listeners different ads, while a cost-type-1 ad stays unlocked and can go to several.
	 */
	private void onAdsFetched(ArrayList<AdInfo> ads, boolean now) {
		loading = false;
		synchronized (pendingListeners) {
			if (now) {
				ArrayList<AdInfo> cacheFetched = adCache.get(posid);
				if (cacheFetched == null || cacheFetched.isEmpty()) {
					adCache.put(posid, ads);
				} else {
					Iterator<AdInfo> it = ads.iterator();
					
					while (it.hasNext()) {
						AdInfo ad = it.next();
						String pkg = ad.getPkg();
						if(!TextUtils.isEmpty(pkg)){
							for (int i = 0; i < cacheFetched.size(); i++) {
								if (pkg.equals(cacheFetched.get(i).getPkg())) {
									it.remove();
									break;
								}
							}
						}
					}
					
					cacheFetched.addAll(ads);
					
				}
			}
			ArrayList<AdCallbacks.AdListener2> tmpListeners = pendingListeners.get(posid);
			if (tmpListeners != null) {
				for (final AdCallbacks.AdListener2 listener : tmpListeners) {
					if (listener != null) {
						if (ads.size() > 0) {
							final AdInfo adInfo = findRightAd();
							if (adInfo != null) {
								// 有一个合适的广告，成功
								loading = false;
								MainThread.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (listener != null) {
											new StringBuilder("vast manager,notify success:").append(adInfo.getTitle());
											listener.onLoaded(adInfo);
										}
									}
								});
							} else {
								// 没有合适广告
								notifyFailed(listener, 121);
							}
						} else {
							// 没有广告
							notifyFailed(listener, 121);
						}
					}
				}
			}
			pendingListeners.remove(posid);
		}
	}

	/**
	 * 从缓存中取一个未锁定的广告, 非 CPT 广告取出后锁定;
	 * 缓存中只剩一个已锁定的广告时, 解锁并移除它
	 */
	private AdInfo findRightAd() {
		// Picks the first unlocked ad in cache order. With two or more ads all locked, it returns
		// null and changes nothing. Example: [A locked, B unlocked, cost type 2] returns B and
		// locks it.
		ArrayList<AdInfo> cached = adCache.get(posid);
		if (cached == null || cached.isEmpty()) {
			return null;
		}
		if (cached.size() == 1) {
			AdInfo only = cached.get(0);
			if (only != null && only.isLocked()) {
				only.setLocked(false);
				cached.remove(only);
				return null;
			}
		}
		Iterator<AdInfo> it = cached.iterator();
		while (it.hasNext()) {
			AdInfo ad = it.next();
			if (!ad.isLocked()) {
				if (1 != ad.getCostType()) {
					new StringBuilder("vast: ad is not cpt, to lock, pkg:").append(ad.getPkg());
					ad.setLocked(true);
				}
				return ad;
			}
		}
		return null;
	}

	/**
	 * 开始加载
	 */
	private void startLoad() {
		// The loader is prepared before its count and listener are set, and load runs last, after
		// the start event is reported.
		loadStartTime = System.currentTimeMillis();
		reportLoadEvent(Const.Event.LOAD_PICKS_AD_START, 0, null);
		AdLoader loader = new AdLoader(posid);
		loader.prepare();
		loader.setCount(loadNum);
		loader.setListener(new AdCallbacks.AdListener2() {

			@Override
			public void onFailed(AdStatusReporter reporter) {
				long loadEndTime = System.currentTimeMillis() - loadStartTime;
				// A null reporter fails with 125, the code for a response without ads.
				int errorCode = reporter != null ? reporter.getErrorCode() : 125;
				reportLoadEvent(Const.Event.LOAD_PICKS_AD_FAIL, loadEndTime, InternalAdError.UNKNOWN_ERROR
						.withMessage(String.valueOf(errorCode)));
				notifyAllFailed(errorCode);
			}

			@Override
			public void onAdLoaded(final AdStatusReporter reporter) {

				// Success is handled on the executor. A copy of the fetched ads is filtered; if
				// none survive, the reporter is recycled and control falls through to onFailed
				// with the same reporter.
				TaskExecutor.execute(new Runnable() {

					@Override
					public void run() {
						if (reporter != null) {
							long loadEndTime = System.currentTimeMillis() - loadStartTime;
							reportLoadEvent(Const.Event.LOAD_PICKS_AD_SUCCESS, loadEndTime, null);
							ArrayList<AdInfo> adList = new ArrayList<AdInfo>();
							adList.addAll(reporter.getAds());
							filterAds(adList);
							if (adList.size() > 0) {
								onAdsFetched(adList, true);
								return;
							} else {
								reporter.recycle();
							}
						}
						onFailed(reporter);
					}
				});
			}
		});
		loader.load();
	}
}
