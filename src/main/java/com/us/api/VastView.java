/*
 * Hosts an inline VAST video ad in an Android layout. The constructor does all setup on the UI
 * thread: it builds a VastAgent, inflates the player layout, creates the media player and
 * subscribes to call-state and system broadcasts. Playback only starts in play(), which needs the
 * view to be shown (unless show() turned that check off) and a ready SurfaceTexture; if the
 * texture arrives later, VideoListener retries the pending play. The host drives the lifecycle
 * through show/showIfCan, onResume, onPause and onDestroy, while mCurrentState keeps starts and
 * pauses from repeating. Progress, quartiles, mute, clicks and completion go to the agent and to
 * reportEvent, and completion replaces the video with a cover frame.
 */
package com.us.api;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.us.imp.AspectRatioRelativeLayout;
import com.us.imp.BaseAdController;
import com.us.imp.FullScreenVideoActivity;
import com.us.imp.SurfaceMediaPlayer;
import com.us.imp.VastAgent;
import com.us.imp.VastModel;
import com.us.imp.VastReceiver;
import com.us.imp.VastSmallView;
import com.us.imp.VastVideoTextureView;
import com.us.imp.WindowUtils;
import com.us.imp.cache.DiskCache;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.MainThread;
import com.us.utils.NetworkUtils;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class VastView extends AspectRatioRelativeLayout implements View.OnClickListener, BaseAdController.AdListener2 {

	private VastModel vastAd;
	private SurfaceMediaPlayer mediaPlayer;
	private TelephonyManager telephonyManager;
	private PhoneStatusListener phoneStatusListener;
	private VastReceiverListener vastReceiverListener;
	private VastSmallView floatWindow;
	private Context mContext;
	private Handler mHandler;
	/**
	 * Last value written by applyVolume: true when the applied volume was 0. It drives the volume
	 * icon and decides whether onVolumeChanged tracks a mute.
	 */
	boolean muted;
	private VastVideoProgressListener progressListener;
	private VastAgent adController;
	/**
	 * Held weakly so the thumbnail can be collected; showCover rebuilds it from the cached video
	 * file when the reference has been cleared.
	 */
	private WeakReference<Bitmap> coverBitmap;
	private SurfaceTexture surfaceTexture;
    /**
     * Set once the texture is available and never cleared; play also needs surfaceTexture to be
     * non-null, which onSurfaceTextureDestroyed resets.
     */
    private boolean surfaceReady;
    /**
     * Set by play before its visibility and surface checks, cleared by pausePlayback;
     * VideoListener retries play only while it is true.
     */
    private boolean pendingPlay;
    private boolean unusedFlag = false;
	private boolean createViewReported;
	private boolean watchAgain;

	private boolean completed = false;
	private boolean shownInView = true;
	/**
	 * True by default; show() sets it to false for good, so play stops requiring
	 * rootView.isShown().
	 */
	private boolean checkVisibility = true;
	private boolean clickCallToAction = false;
	public static final int STATE_PREPARE = 6;
	public static final int STATE_PLAY = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_DEFAULT = 5;
	/**
	 * Playback position in milliseconds, written by the progress ticker, pausePlayback, onResume
	 * and showIfCan, and read from player callbacks.
	 */
	private volatile int currentPosition = 0;
	private int duration;
	/**
	 * One of STATE_DEFAULT (5), STATE_PREPARE (6), STATE_PLAY (1) or STATE_PAUSE (2); play refuses
	 * to start from PLAY or PREPARE, and pausePlayback does nothing from PAUSE or DEFAULT.
	 */
	public int mCurrentState = STATE_DEFAULT;

	/**
	 * When enabled, tapping the video area performs the ad click instead of opening the
	 * full-screen player.
	 */
	public void enableClickCallToAction(boolean enable){
		this.clickCallToAction = enable;
	}

	public void setBtnHide() {
		if(viewHolder != null){
			if (viewHolder.vastLearnMore != null) {
				MainThread.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						viewHolder.vastLearnMore.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	private View rootView = null;

	ViewHolder viewHolder = null;

	/**
	 * Only the fields are set here; the rest runs later on the UI thread, so mediaPlayer, mHandler
	 * and adController stay null until that runnable finishes.
	 */
	public VastView(Context context,
			VastModel vastAd,
			VastVideoProgressListener listener){
		super(context);
		mContext = context;
		this.vastAd = vastAd;
		progressListener = listener;
		MainThread.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Missing context or model reports failure to the listener and skips all setup, so
				// no player or receivers are created.
				if(mContext == null || VastView.this.vastAd == null){
					notifyShowFail();
					return;
				}
				if (adController == null) {
					adController = new VastAgent(VastView.this.vastAd);
				}
				// Agent callbacks (view shown, click, complete) are routed to this view only when
				// a progress listener was supplied.
				if (null != progressListener) {
					adController.setAdListener(VastView.this);
				}

				mHandler = new Handler(Looper.getMainLooper());

				// Starts from the agent's stored position, so a new view for the same agent
				// continues where the previous one stopped.
				currentPosition = adController.getPlayPosition();

				// With the cover already showing no layout is inflated, so viewHolder stays null
				// and showCover's UI update does nothing.
				if(adController.isCoverShowing()){
					showCover(true);
				} else {
					if (rootView == null) {
						LayoutInflater inflater = (LayoutInflater) mContext
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						rootView = inflater.inflate(R.layout.cm_vast_ad_layout,null);
						viewHolder = new ViewHolder();

						rootView.findViewById(R.id.rl_wifi_tag).setVisibility(View.VISIBLE);
						viewHolder.vastTimeSec = (TextView) rootView.findViewById(R.id.vast_time_sec);
						viewHolder.vastVideoContainer = (AspectRatioRelativeLayout) rootView.findViewById(R.id.vast_video_view_container);
						viewHolder.surfaceView = (VastVideoTextureView) rootView.findViewById(R.id.vast_ad);
						viewHolder.volume = (ImageView) rootView.findViewById(R.id.vast_img_volume);
						viewHolder.volume.setVisibility(View.VISIBLE);
						viewHolder.volume.setOnClickListener(VastView.this);
						viewHolder.surfaceView.setSurfaceTextureListener(new VideoListener());

						viewHolder.vastRl = (RelativeLayout) rootView.findViewById(R.id.vast_rootView);
						viewHolder.vastRl.setOnClickListener(VastView.this);

						viewHolder.coverTop = (RelativeLayout) rootView.findViewById(R.id.cover_top);

						viewHolder.vastWatchAgain = (LinearLayout) rootView.findViewById(R.id.vast_watch_again);
						viewHolder.vastWatchAgain.setOnClickListener(VastView.this);

						viewHolder.vastMore = (LinearLayout) rootView.findViewById(R.id.vast_install);
						viewHolder.vastMore.setOnClickListener(VastView.this);

						viewHolder.vastDetail = (TextView) rootView.findViewById(R.id.vast_detail);
						viewHolder.vastLastImg = (ImageView) rootView.findViewById(R.id.iv_cover_image);
						viewHolder.vastLastImgContainer = (AspectRatioRelativeLayout) rootView.findViewById(R.id.cover_image_container);
						viewHolder.vastLearnMore = (TextView) rootView.findViewById(R.id.learn_more_full);
						viewHolder.vastLearnMore.setVisibility(View.VISIBLE);
						viewHolder.vastLearnMore.setOnClickListener(VastView.this);

						if(VastView.this.vastAd != null){
							VastModel.MediaFile mediaFile = VastView.this.vastAd.findMediaFile(mContext);
							if (mediaFile != null) {
								int videoWidth = mediaFile.getVideoWidth();
								int videoHeight = mediaFile.getVideoHeight();
								// Example: a 1280x720 file gives 1.78, applied to both the video
								// and the cover containers so the end frame fills the same box.
								float ratio = (float) videoWidth / (float) videoHeight;

								viewHolder.vastVideoContainer.setAspectRatio(ratio);
								viewHolder.vastLastImgContainer.setAspectRatio(ratio);

							} else {
								// No playable media file: error code 403 is reported through the
								// agent and both containers keep their default ratio.
								VastAgent.reportError(VastView.this.vastAd, 403);
							}
						}
					}

					// On Wi-Fi the Wi-Fi tag and divider are hidden and the seconds label shown;
					// otherwise the reverse.
					if (NetworkUtils.isWifiConnected(mContext)) {
						rootView.findViewById(R.id.vast_wifi_tag).setVisibility(View.GONE);
						rootView.findViewById(R.id.wifi_time_divider_line).setVisibility(View.GONE);
						rootView.findViewById(R.id.vast_time_sec_tag).setVisibility(View.VISIBLE);
					} else {
						rootView.findViewById(R.id.vast_wifi_tag).setVisibility(View.VISIBLE);
						rootView.findViewById(R.id.wifi_time_divider_line).setVisibility(View.VISIBLE);
						rootView.findViewById(R.id.vast_time_sec_tag).setVisibility(View.GONE);

					}

					if (null != rootView) {
						addView(rootView);
						reportEvent(Const.Event.GET_VIEW, 0, null);
					}
				}
				// The player is created on both branches, and its volume follows the agent's
				// stored mute flag rather than the system volume alone.
				mediaPlayer = new SurfaceMediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				if (VastView.this.adController.isMute()) {
					applyVolume(0, false);
				} else {
					applyVolume(WindowUtils.getCurrentVolume(mContext), false);
				}

				// Call-state listening and the VastReceiver subscription are undone in onDestroy.
				telephonyManager = (TelephonyManager) mContext.getSystemService(Service.TELEPHONY_SERVICE);
				phoneStatusListener = new PhoneStatusListener();
				if (null != telephonyManager) {
					telephonyManager.listen(phoneStatusListener, PhoneStateListener.LISTEN_CALL_STATE);
				}
				VastReceiver.register(mContext);
				vastReceiverListener = new VastReceiverListener();
				VastReceiver.addListener(vastReceiverListener);
			}
		});
	}

	/**
	 * The argument only decides whether to start (not when it is at or past the duration); the
	 * seek itself uses currentPosition.
	 */
	private void play(final int position) {
		if (null == adController || null == vastAd) {
			return;
		}

		// A showing cover wins over playback: the cover is re-applied without player trackings and
		// nothing plays.
		if (adController.isCoverShowing()) {
			showCover(false);
			return;
		}

        // Marked before the visibility and surface checks so that a texture arriving later can
        // retry through VideoListener.
        pendingPlay = true;
        if (checkVisibility && (rootView == null || !rootView.isShown())) {
            return;
        }

        if (!surfaceReady || surfaceTexture == null) {
            return;
        }

		try {
			if (viewHolder == null || mCurrentState == STATE_PLAY
                    || mCurrentState == STATE_PREPARE) {
				return;
			}
			// The player is reset and given the texture and the disk-cached video file; prepare()
			// is synchronous, so any I/O or state error lands in the catch below.
			mediaPlayer.reset();
			mediaPlayer.setSurfaceTexture(surfaceTexture);
            FileInputStream fileInputStream = new FileInputStream(DiskCache.getFilePath(vastAd
                    .getVideoUrl(mContext)));
            mediaPlayer.setDataSource(fileInputStream.getFD());
			fileInputStream.close();
			mediaPlayer.prepare();
			mCurrentState = STATE_PREPARE;

			mediaPlayer.setWakeMode(mContext, PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					// Seeks to the end when the cover is showing, otherwise to the stored
					// position.
					duration = mp.getDuration();
					if (adController.isCoverShowing()) {
						mp.seekTo(duration);
					} else {
						mp.seekTo(currentPosition);
					}

					// At or past the end nothing starts and the state stays STATE_PREPARE.
					if (position >= duration) {
						return;
					}

					applyVolume(adController.isMute() ? 0 : WindowUtils.getCurrentVolume(mContext), false);

					mp.start();

					mCurrentState = STATE_PLAY;

					// SHOW_SUCCESS is reported only on a fresh start, not on a resume or a
					// watch-again replay.
					if (currentPosition == 0 && !watchAgain) {
						reportEvent(Const.Event.SHOW_SUCCESS, currentPosition, null);
					}

					// Inline tracking is skipped while the full-screen player owns the agent;
					// RESUME needs more than 250 ms played and the agent's consent.
					if (!adController.isFullScreen()) {
						if (currentPosition > 250 && adController.shouldTrackResume()) {
							adController.trackEvent(VastAgent.TrackingEvent.RESUME, duration, currentPosition);
						}
						adController.trackPlayStart(duration, currentPosition);
						vastAd.markEnded();
					}

					// Ticker re-posted every 1000 ms while playing; it stops once the state leaves
					// STATE_PLAY, the player is released, the cover shows or onDestroy clears
					// mHandler.
					mHandler.post(new Runnable() {
						public void run() {
							if (mCurrentState == STATE_PLAY
									&& mediaPlayer != null) {
								if (adController.isCoverShowing()) {// if cover showing stop progress
									return;
								}
								currentPosition = mediaPlayer.getCurrentPosition();
								int position = currentPosition;
								// Example: 3000 ms of a 10000 ms video gives 0.3, so FIRSTQUARTILE
								// is tracked and the label shows (10000 - 3000) / 1000 = 7 seconds
								// left.
								float fraction = ((float) position * 1.0f / 1000)/ ((float) duration * 1.0f / 1000);
								if (fraction >= 0.25f && fraction < 0.5f) {
									adController.trackEvent(VastAgent.TrackingEvent.FIRSTQUARTILE, duration, position);
								} else if (fraction >= 0.5f && fraction < 0.75f) {
									adController.trackEvent(VastAgent.TrackingEvent.MIDPOINT, duration, position);
								} else if (fraction >= 0.75f && fraction <= 1f) {
									adController.trackEvent(VastAgent.TrackingEvent.THIRDQUARTILE, duration, position);
								}

								if (mHandler != null){
									viewHolder.vastTimeSec.setText(String.valueOf((duration - currentPosition) / 1000));
									mHandler.postDelayed(this, 1000);
								}
								// Moved 1000 ms past the value just read; the next tick overwrites
								// it from the player again.
								currentPosition += 1000;
							}
						}
					});

				}
			});
			mediaPlayer.setOnErrorListener(new OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					long currentPos = mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
					// Reports SHOW_FAIL at the current position; returning false makes MediaPlayer
					// call the completion listener, which shows the cover.
					reportEvent(Const.Event.SHOW_FAIL, currentPos, InternalAdError.UNKNOWN_ERROR.withMessage("MediaPlayer error:" + what));
					return false;
				}
			});

			// Reset on each play so that the completion listener below acts once per playback.
			completed = false;
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					if (completed) {
						return;
					}
					// Pinning the position to the duration makes a later resume seek to the end.
					currentPosition = duration;
					showCover(true);
					completed = true;
				}
			});
		} catch (Exception e) {
			// Any failure while setting up reports SHOW_FAIL, agent error 405, and returns to
			// STATE_DEFAULT so a later play can try again.
			reportEvent(Const.Event.SHOW_FAIL, 0, InternalAdError.EXCEPTION_ERROR.withException(e));
			VastAgent.reportError(vastAd, 405);
			mCurrentState = VastView.STATE_DEFAULT;
		}
	}

	/**
	 * Reloads the agent's position even when the ad row is off screen, so a later showIfCan
	 * resumes from it.
	 */
	public void onResume() {
		if(null == adController || vastAd == null){
			return;
		}

		currentPosition = adController.getPlayPosition();

		if (!shownInView) {
			return;
		}

		if(adController.isCoverShowing()){
			showCover(true);
			return;
		}
		// Volume is re-applied only after more than 250 ms have been played.
		if(currentPosition > 250){
			if (adController.isMute()) {
				applyVolume(0, false);
			}else {
				applyVolume(WindowUtils.getCurrentVolume(mContext), false);
			}
		}

		// Coming back to the foreground disables play once and clears the flag; any other resume
		// enables it.
		if(adController.isBackToFront()){
			adController.setPlayEnabled(false);
			adController.setBackToFront(false);
		} else {
			adController.setPlayEnabled(true);
		}
		play(currentPosition);
	}

	public void onPause() {
		if (adController == null || vastAd == null) {
			return;
		}

		pausePlayback(true);
	}

    /**
     * Stores the position in the agent so other players for the same ad continue from it; report
     * controls whether PAUSE is tracked.
     */
    private void pausePlayback(boolean report) {
        pendingPlay = false;
        if (mCurrentState == STATE_PAUSE || mCurrentState == STATE_DEFAULT) {
            return;
        }
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            currentPosition = mediaPlayer.getCurrentPosition();
        }
        adController.setPlayPosition(currentPosition);
        if (!adController.isFullScreen() && report) {
            adController.trackEvent(VastAgent.TrackingEvent.PAUSE, duration, currentPosition);
        }
        mCurrentState = STATE_PAUSE;
    }

	/**
	 * Releases the player, unsubscribes from calls and broadcasts and clears the agent and model,
	 * so show, showIfCan, onResume and onPause return early afterwards.
	 */
	public void onDestroy() {
		mCurrentState = VastView.STATE_DEFAULT;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (null != telephonyManager && null != phoneStatusListener) {
			telephonyManager.listen(phoneStatusListener, PhoneStateListener.LISTEN_NONE);
		}
		phoneStatusListener = null;

		VastReceiver.removeListener(vastReceiverListener);
		VastReceiver.unregister(mContext);

		if (floatWindow != null) {
			floatWindow.destroy();
		}

		adController = null;
		vastAd = null;
		mHandler = null;
		surfaceTexture = null;
	}

    /**
     * For hosts that show the view directly; visibility is no longer checked after this.
     */
    public void show() {
		if (!canShowAd()) {
			return;
		}
        checkVisibility = false;
		play(adController.getPlayPosition());
	}

	/**
	 * For list hosts: checks whether any visible row holds the ad, then plays inline or hands
	 * playback to a small floating view.
	 */
	public void showIfCan(ListView listView, IVastVideoBaseAdapter adapter, ViewGroup viewGroup) {
		if (listView == null || adapter == null || viewGroup == null) {
			notifyShowFail();
			return;
		}

		if (!listView.isShown()) {
			return;
		}

		if (!canShowAd()) {
			return;
		}

		int start = listView.getFirstVisiblePosition();
		int end = listView.getLastVisiblePosition();

		// Example: rows 3 to 7 visible with the ad at row 5 gives shownInView true; with the ad at
		// row 9 every row sets it to false.
		for (int pos = start; pos<=end; pos++) {
			if (adapter.isVastAdShow(pos)) {
				shownInView = true;
				break;
			} else {
				shownInView = false;
			}
		}

		currentPosition = adController.getPlayPosition();
		// Playing is disabled by default here and enabled only on the agent's first show.
		adController.setPlayEnabled(false);
		if (shownInView) {
			// Back in view: any small view is marked unclicked and set back to state 1 before
			// inline play resumes.
			if(null != floatWindow){
				if(floatWindow.isClicked()){
					floatWindow.setClicked(false);
				}
				if(adController.isSmallViewShowing()){
					adController.setSmallViewShowing(false);
					floatWindow.setPlayState(1, false);
				}
			}

			if (adController.isFirstShow()) {// first in
				adController.setPlayEnabled(true);
			}
			if (adController.isBackToFront()) {// back to front
				adController.setPlayEnabled(false);
				adController.setBackToFront(false);
			}
			play(currentPosition);
		} else {
			// A small view the user clicked stays as it is and nothing is paused.
			if (null != floatWindow && floatWindow.isClicked()) {
				return;
			}
			if (null != adController && !adController.isSmallViewShowing()) {
				if (viewGroup != null) {
					floatWindow = new VastSmallView(mContext, viewGroup, adController);
					adController.setSmallViewShowing(true);
					floatWindow.setPlayState(2, false);
					adController.setSmallViewCreated(true);
					// Setting STATE_PLAY makes the pausePlayback call below take effect instead of
					// returning early.
					mCurrentState = STATE_PLAY;
				}
			}

			// When the small view takes over, the pause is not tracked as PAUSE.
			if(adController.isSmallViewShowing()){
				pausePlayback(false);
			} else {
				pausePlayback(true);
			}
		}
	}

	private void notifyShowFail() {
		if (progressListener != null) {
			MainThread.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressListener.onViewShowFail("showifcan params is null");
				}
			});
		}
	}

	/**
	 * Also tracks CREATE_VIEW once per view on the first call that gets this far.
	 */
	private boolean canShowAd() {
		// vastAd is null when clean vastAd & vastadController
		if (adController == null || vastAd == null) {
			return false;
		}

		// A showing cover is re-applied without player trackings and blocks playback.
		if (adController.isCoverShowing()) {
			showCover(false);
			return false;
		}

		if (adController.isFullScreen()) {
			return false;
		}

		if (!createViewReported) {
			adController.trackEvent(VastAgent.TrackingEvent.CREATE_VIEW, duration, 0);
			createViewReported = true;
		}

		return true;
	}

	@Override
	public void onViewShow() {
		if (progressListener != null) {
			progressListener.onViewShow();
		}
	}

	@Override
	public void onLearnMoreClick() {
		if (progressListener != null) {
			progressListener.onViewClick();
		}
	}

	@Override
	public void onVideoComplete() {
		if (progressListener != null) {
			progressListener.onVastVideoComplete();
		}
	}

	@Override
	public boolean performClick() {
		handleClick();
		return super.performClick();
	}

	@Override
	public void onClick(View v) {
		// The volume toggle works only while playing: muted restores the system volume, otherwise
		// volume goes to 0, tracked as MUTE/UNMUTE only when the system volume is non-zero.
		if (v.getId() == R.id.vast_img_volume) {
			if (mediaPlayer.isPlaying()) {
				boolean controlVolumeShowing = !(WindowUtils.getCurrentVolume(mContext) == 0);
				applyVolume(adController.isMute() ? WindowUtils.getCurrentVolume(mContext) : 0,
						controlVolumeShowing);
			}
		} else if(v.getId() == R.id.vast_install ||
					v.getId() == R.id.learn_more_full){
			handleClick();
		} else if (v.getId() == R.id.vast_watch_again) {
			// Watch again: resets the agent, restores the video UI, clears the cover and plays
			// from 0; watchAgain keeps SHOW_SUCCESS from being sent again.
			adController.resetForReplay();
			MainThread.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					viewHolder.vastRl.setVisibility(View.VISIBLE);
					viewHolder.coverTop.setVisibility(View.GONE);
					viewHolder.volume.setVisibility(View.VISIBLE);
				}
			});
			watchAgain = true;
			adController.setCoverShowing(false, duration, true);
			currentPosition = 0;
			play(0);
		} else if (v.getId() == R.id.vast_rootView) {
			// Without call-to-action mode the tap saves the position, pauses without PAUSE
			// tracking and hands the agent to the full-screen activity through its static setter.
			if(clickCallToAction){
				handleClick();
			} else {
				adController.setPlayPosition(mediaPlayer.getCurrentPosition());
				pausePlayback(false);
				if (mContext != null) {
					Intent intent = new Intent(mContext, FullScreenVideoActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					FullScreenVideoActivity.setAdController(adController);
					mContext.startActivity(intent);
				}
				adController.trackEvent(VastAgent.TrackingEvent.FULL_SCREEN, duration, currentPosition);
			}
		}
	}

	/**
	 * Shared by the install and learn-more buttons, performClick and call-to-action taps; the SDK
	 * event is sent even when the agent is already null.
	 */
	private void handleClick() {
		reportEvent(Const.Event.CLICKED, 0, null);
		if (adController != null) {
			adController.performAdClick(mContext);
			adController.trackEvent(VastAgent.TrackingEvent.CLICK_TRACKING, duration, currentPosition);
		}
	}

	/**
	 * Stops the player and returns to STATE_DEFAULT, so a replay must go through prepare again;
	 * showPlayerTrackings is passed on to the agent.
	 */
	private void showCover(boolean showPlayerTrackings) {
		adController.setCoverShowing(true, duration, showPlayerTrackings);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		mCurrentState = STATE_DEFAULT;

		MainThread.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(viewHolder != null){
					viewHolder.vastRl.setVisibility(View.GONE);
					viewHolder.coverTop.setVisibility(View.VISIBLE);
					viewHolder.volume.setVisibility(View.GONE);
					Bitmap bitmap = null;
					if (vastAd != null) {
						String localPath = DiskCache.getFilePath(vastAd.getVideoUrl(mContext));
						if (null != coverBitmap) {
							bitmap = coverBitmap.get();
							if (bitmap == null) {
								bitmap = WindowUtils.createVideoThumbnail(localPath);
								coverBitmap = new WeakReference<>(bitmap);
							}
						} else {
							bitmap = WindowUtils.createVideoThumbnail(localPath);
							coverBitmap = new WeakReference<>(bitmap);
						}
					}

					if (null != bitmap) {
						viewHolder.vastLastImg.setImageBitmap(bitmap);
					}
				}
			}
		});

	}

	/**
	 * value is in system volume steps; example: 5 of a maximum 15 sets the player to 0.33 on both
	 * channels, and 0 marks the ad muted.
	 */
	private void applyVolume(float value, boolean showControlVolume) {
		muted = value == 0;
		adController.setMute(muted);
		if (viewHolder != null && viewHolder.volume != null) {
			MainThread.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					viewHolder.volume.setImageResource(muted ? R.drawable.vast_volume_off : R.drawable.vast_volume_on);
				}
			});
		}
		if (showControlVolume) {
			adController.trackEvent(muted ? VastAgent.TrackingEvent.MUTE : VastAgent.TrackingEvent.UNMUTE, duration, currentPosition);
		}
		value = value/WindowUtils.getMaxVolume(mContext); // to percentage
		mediaPlayer.setVolume(value, value);
	}

	/**
	 * While the ad row is off screen, a ringing call marks the small view clicked and sets it to
	 * play state 1; off-hook and idle change nothing.
	 */
	class PhoneStatusListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				return;
			case TelephonyManager.CALL_STATE_RINGING:
				if(adController.isCoverShowing()){
					return;
                }

				if (!shownInView) {
					if (null != floatWindow) {
						floatWindow.setClicked(true);
						adController.setSmallViewShowing(true);
						floatWindow
								.setPlayState(1,
										false);
					}
				}
				break;
			}
		}
	}
	
	class VastReceiverListener implements BaseAdController.AdListener2 {

		@Override
		public void onCloseSystemDialogs(Intent intent) {
			String intentReason = intent.getStringExtra("reason");

			// Pressing Home while the ad row is off screen moves the small view to play state 1 in
			// the same way as a call.
			if ("homekey".equals(intentReason) && !shownInView) {
				if (null != floatWindow) {
					floatWindow.setClicked(true);
					adController.setSmallViewShowing(true);
					floatWindow
							.setPlayState(1,
									true);
				}
			}
		}
		
		@Override
		public void onUserPresent(Intent intent) {
			
		}
		
		@Override
		public void onScreenOff(Intent intent) {
			// Screen off always pauses without PAUSE tracking, then updates the small view if the
			// ad row is off screen.
			pausePlayback(false);
			if (!shownInView) {
				if (floatWindow != null) {
					floatWindow.setClicked(true);
					adController.setSmallViewShowing(true);
					floatWindow
							.setPlayState(1,
									true);
				}
			}
		}
		
		@Override
		public void onVolumeChanged(Intent intent) {
			// Tracks MUTE only when the volume drops to 0 while unmuted; other changes just
			// re-apply the volume without tracking.
			boolean controlVolumeShowing = (!muted) &&
					(WindowUtils.getCurrentVolume(mContext) == 0);

			applyVolume(WindowUtils.getCurrentVolume(mContext), controlVolumeShowing);
		}
	}
	
	/**
	 * Keeps the current texture and retries a pending play when it appears, unless the full-screen
	 * player, the cover or the small view owns playback.
	 */
	class VideoListener implements TextureView.SurfaceTextureListener {
		@Override
		public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
			surfaceTexture = surface;
            surfaceReady = true;
			if (mediaPlayer != null) {
				mediaPlayer.setSurfaceTexture(surface);
                if (pendingPlay) {
                    if (adController.isFullScreen()
                            || adController.isCoverShowing()
                            || adController.isSmallViewShowing()) {
                        return;
                    } else {
                        play(currentPosition);
                    }
                }
			}
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// Clearing the texture makes play wait for the next onSurfaceTextureAvailable.
			surfaceTexture = null;
			return false;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
	}

	class ViewHolder {
		public AspectRatioRelativeLayout vastVideoContainer;
		public AspectRatioRelativeLayout vastLastImgContainer;
		public VastVideoTextureView surfaceView;
		public ImageView volume;
		public RelativeLayout vastRl;
		public RelativeLayout coverTop;
		public LinearLayout vastWatchAgain;
		public LinearLayout vastMore;
		public TextView vastTimeSec;
		public TextView vastDetail;
		public TextView vastLearnMore;
		public ImageView vastLastImg;
	}

	/**
	 * Sends an SDK video report tagged "vav"; the extras come from the agent's model flags, and
	 * posId stays empty when there is no agent, model or ad info.
	 */
	private void reportEvent(Const.Event event, long position, InternalAdError internalError) {
		String posId = "";
		Map extra = null;
		if (adController != null && adController.getVastModel() != null) {
			extra = new HashMap();
			extra.put("xml_cached", "" + adController.getVastModel().isShowed());
			extra.put("video_cached", "" + adController.getVastModel().isClosed());
			extra.put("from_vast_view", "1");
			AdInfo adInfo = vastAd.getAd();
			if (adInfo != null) {
				posId = adInfo.getPosid();
			}
		}
		UsSdk.doVideoReport(event, posId, "vav", position, internalError, extra);
	}
}
