/*
 * Plays an ad's cached VAST video full screen in portrait, muted at first, with a countdown, a
 * mute toggle and the landing page in a web view, and reports VAST tracking and errors through
 * VastAgent. Inputs come through the static setData before launch. The player's state and progress
 * callbacks update playState, position and duration, fire quartile, pause and resume tracking, and
 * show the end card when state 5 arrives. onStart, onResume and onPause check videoAd.isCompleted
 * to decide between the end card and starting or stopping playback. Replay resets the agent and
 * player; learn-more fires click tracking, opens the click-through and finishes.
 */
package com.us.imp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.us.api.Const;
import com.us.api.InternalAdError;
import com.us.api.R;
import com.us.api.UsSdk;
import com.us.imp.VastAgent.TrackingEvent;
import com.us.imp.cache.DiskCache;
import com.us.imp.internal.loader.AdInfo;
import com.us.imp.player.Mp4Viewer;
import com.us.imp.webview.BaseWebView;

import java.util.HashMap;
import java.util.Map;

/**
 * 品牌详情页视频广告,带VAST事件追踪和结束页(重播/了解更多)
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class BrandScreenDetailVideoActivity extends Activity implements View.OnClickListener, BaseAdController.AdListener2 {
	/**
	 * Set in onCreate and cleared in finish, so it is non-null only while this screen is open.
	 */
	public static BrandScreenDetailVideoActivity instance;
	static VastAgent videoAd;
	static AdInfo adModel;
	private static HashMap<String, String> extras;
	/**
	 * Taken from videoAd in onCreate; a null model finishes the activity before any view is set
	 * up.
	 */
	VastModel vastModel;

	private Mp4Viewer videoPlayer;
	private BaseWebView mWebView;
	private ImageView coverImg;
	private TextView secondsText, learnMoreButton;
	private ImageButton muteButton;
	private RelativeLayout replayLayout;
	private ImageView replayButton;

	/**
	 * Holds the last state passed to onPlayerStateChanged. -1 means no state has arrived yet, and pause
	 * only stops the player once one has.
	 */
	private int playState = -1;
	private boolean resumable = true;
	private long mLastClickTime = 0;

	/**
	 * Starts true to match the zero volume set on the player in onCreate.
	 */
	private boolean isMuted = true;
	private boolean mIsReplayed = false;
	private boolean mIsFirstQuartilePass = false;
	private boolean mIsThirdQuartilePass = false;
	private boolean mIsMidPointPass = false;
	/**
	 * Last values from onProgress; replay and onPlayerStateChanged also overwrite position.
	 */
	private int duration, position;

	/**
	 * 设置要展示的广告数据
	 */
	public static void setData(AdInfo ad, HashMap<String, String> infos, VastAgent vastAgent) {
		adModel = ad;
		extras = infos;
		videoAd = vastAgent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowUtils.setFullScreen(getWindow());
		super.onCreate(savedInstanceState);
		instance = this;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// setContentView之前设置
		setContentView(R.layout.activity_brand_detail_video_s);

		if (adModel == null || extras == null || videoAd == null) {
			finish();
			return;
		}

		vastModel = videoAd.getVastModel();
		if (vastModel == null) {
			finish();
			return;
		}

		// Only the listener is added here, and onDestroy removes it.
		VastReceiver.addListener(this);

		videoPlayer = (Mp4Viewer) findViewById(R.id.mp4_viewer);
		coverImg = (ImageView) findViewById(R.id.iv_cover_image);
		mWebView = (BaseWebView) findViewById(R.id.brand_news_webview);
		replayLayout = (RelativeLayout) findViewById(R.id.brand_replay_layout);
		replayButton = (ImageView) findViewById(R.id.brand_replay_button);
		replayButton.setOnClickListener(this);
		secondsText = (TextView) findViewById(R.id.button_seconds);
		learnMoreButton = (TextView) findViewById(R.id.button_learn_more);
		learnMoreButton.setOnClickListener(this);
		findViewById(R.id.brand_back).setOnClickListener(this);

		muteButton = (ImageButton) findViewById(R.id.button_mute_unmute);
		muteButton.setOnClickListener(this);

		if (vastModel != null) {
			// Without a playable media file, error 403 is reported and the player gets no path or
			// state and progress listeners.
			VastModel.MediaFile mediaFile = vastModel.findMediaFile(BrandScreenDetailVideoActivity.this);
			if (mediaFile != null) {
				String videoPath = DiskCache.getFilePath(mediaFile.getVideoUrl());
				videoPlayer.setVideoPath(videoPath);
				videoPlayer.setDuration((int) vastModel.getDuration());
				videoPlayer.setVolume(0.0f, 0.0f);// 默认静音
				videoPlayer.setStateListener(this);
				videoPlayer.setProgressListener(this);
			} else {
				VastAgent.reportError(vastModel, 403);
			}
		}

		videoPlayer.setVolumeListener(this);
		videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Reports 405 to VAST, then reports a playback error with the what code as
				// message, a duration of 0 and, when the model exists, a map of its flags and its
				// posid.
				VastAgent.reportError(vastModel, 405);

				Const.Event event = Const.Event.MEDIA_PLAYBACK_ERROR;
				InternalAdError error = InternalAdError.UNKNOWN_ERROR.withMessage(String.valueOf(what));
				Map<String, String> map = null;
				AdInfo model = null;
				String posid = "";
				if (videoAd != null && videoAd.getVastModel() != null) {
					map = new HashMap<String, String>();
					map.put("xml_cached", "" + videoAd.getVastModel().isShowed());
					map.put("video_cached", "" + videoAd.getVastModel().isClosed());
					map.put("from_vast_view", "" + "1");
					model = vastModel.getAd();
					if (model != null) {
						posid = model.getPosid();
					}
				}
				long duration = 0;

				WindowUtils.reportEvent(event, adModel, posid, error != null ? error.getErrorCode() : 0, duration, map);
				UsSdk.doScreenCardReport(event, posid, "vav", duration, error, map);
				return false;
			}
		});

		Bitmap bmp = null;
		try {
			// The cover comes from the extras string when present, otherwise from a thumbnail of
			// the cached video file; any failure leaves the cover unset.
			String videoCover = extras.get("key_video_cover_bitmap");
			if (TextUtils.isEmpty(videoCover)) {
				if (vastModel == null) {
					bmp = null;
				} else {
					bmp = WindowUtils.createVideoThumbnail(DiskCache.getFilePath(vastModel.getVideoUrl(this)));
				}
			} else {
				bmp = WindowUtils.decodeBitmapString(videoCover);
			}

			if (bmp != null) {
				coverImg.setImageBitmap(bmp);
			}
		} catch (Throwable e) {
			// 封面图加载失败时不显示封面
		}

		// CLICK_TRACKING fires on open only when the click-through URL is the page loaded, not the
		// ad's landing URL.
		String landing = adModel.getClickUrl();
		String clickThrough = vastModel.getClickThrough();
		if (!TextUtils.isEmpty(landing)) {
			loadWebPage(landing);
		} else if (!TextUtils.isEmpty(clickThrough)) {
			loadWebPage(clickThrough);
			videoAd.trackEvent(TrackingEvent.CLICK_TRACKING, videoAd.getDuration(), videoAd.getPosition());// 页面打开后触发CLICK_TRACKING
		}

	}

	private void loadWebPage(String landing) {
		// 启用javascript
		mWebView.getSettings().setJavaScriptEnabled(true);

		// 启用缩放控制
		mWebView.getSettings().setSupportZoom(true);

		// 隐藏缩放条
		mWebView.getSettings().setBuiltInZoomControls(false);

		// 设置页面布局排版
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebView.getSettings().setDefaultFontSize(16);

		mWebView.getSettings().setDomStorageEnabled(true);

		// 只在WebView内打开http/https链接
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("http:") || url.startsWith("https:")) {
					view.loadUrl(url);
					return false;
				}

				return true;
			}
		});
		mWebView.loadUrl(landing);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (videoAd != null) {
			// A video already completed, e.g. returning after the home key, goes straight to the
			// end card.
			if (videoAd.isCompleted())
				showEndCard();

			videoAd.setActive(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 处理已经播放完，home之后回来的逻辑
		if (videoAd != null && videoAd.isCompleted()) {
			videoPlayer.stop();
			showEndCard();
		} else if (playState != 3) {
			setEndCardVisible(false);

			videoPlayer.setVolumeListener(this);
			videoPlayer.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (videoAd != null && videoAd.isCompleted()) {
			showEndCard();
		} else if (playState != -1 && playState != 4) {
			resumable = false;
			videoPlayer.setVolumeListener(null);
			videoPlayer.stop();
		}
	}

	@Override
	public void onPlayerStateChanged(int state) {
		// On reaching 3, a nonzero saved position fires RESUME and seeks back, so playback
		// continues where it was stopped.
		if (state == 3) {
			position = videoAd.getPosition();
			if (position != 0) {
				videoAd.trackEvent(TrackingEvent.RESUME, videoAd.getDuration(), position);
				videoPlayer.seekTo(position);
			}
		}

		if (state == 5) {
			videoAd.setPosition(duration);
			videoPlayer.stop();
			showEndCard();
		}

		if (playState == 3) {
			// Leaving state 3 for 0, 4, 6, 7 or 8 fires PAUSE, unless position equals duration.
			if (state == 0 || state == 8 || state == 4 || state == 7 || state == 6) {
				if (duration != position)
					videoAd.trackEvent(TrackingEvent.PAUSE, videoAd.getDuration(), position);
			}
		}

		// Updated last, so the checks above compare the new state with the previous one.
		playState = state;
	}

	private void showEndCard() {
		videoAd.setCompleted(true, videoAd.getDuration(), true);
		setEndCardVisible(true);
	}

	private void setEndCardVisible(boolean on) {
		if (on) {
			secondsText.setVisibility(View.GONE);
			muteButton.setVisibility(View.GONE);

			String text = "";
			replayLayout.setVisibility(View.VISIBLE);
			// The learn-more button appears only with a click-through URL, using the model's
			// button text or the default string.
			if (!TextUtils.isEmpty(vastModel.getClickThrough())) {
				text = vastModel.getButtonTxt();
				if (TextUtils.isEmpty(text)) {
					text = getString(R.string.brand_learn_more_text);
				}
				learnMoreButton.setText(text);
				learnMoreButton.setVisibility(View.VISIBLE);
			} else {
				learnMoreButton.setVisibility(View.GONE);
			}

			coverImg.setVisibility(View.VISIBLE);
		} else {
			coverImg.setVisibility(View.GONE);

			secondsText.setVisibility(View.VISIBLE);
			muteButton.setVisibility(View.VISIBLE);
			learnMoreButton.setVisibility(View.GONE);
			replayLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onProgress(int duration, int position) {
		this.duration = duration;
		this.position = position;
		videoAd.setPosition(position);

		float vpCurr = position * 1.0f / 1000;
		float vpTotal = duration * 1.0f / 1000;

		// Example: duration 20000 and position 6000 give 0.3, so FIRSTQUARTILE fires. The event is
		// sent on every tick inside its band; the flags only record that the band was reached.
		if (vpTotal > 0 && vpCurr > 0) {
			float progress = vpCurr / vpTotal;
			if (progress >= 0.25 && progress < 0.5) {// 1/4处
				videoAd.trackEvent(TrackingEvent.FIRSTQUARTILE, duration, position);
				if (!mIsFirstQuartilePass) {
					mIsFirstQuartilePass = true;
				}
			} else if (progress >= 0.5 && progress < 0.75) {// 1/2处
				videoAd.trackEvent(TrackingEvent.MIDPOINT, duration, position);
				if (!mIsMidPointPass) {
					mIsMidPointPass = true;
				}
			} else if (progress >= 0.75 && progress <= 1) {// 3/4处
				videoAd.trackEvent(TrackingEvent.THIRDQUARTILE, duration, position);
				if (!mIsThirdQuartilePass) {
					mIsThirdQuartilePass = true;
				}
			}
		}

		if (playState == 3 || playState == 5)
			videoAd.trackProgress(videoAd.getDuration(), position);

		if (playState == 3) {
			// Integer division: 18500 ms left of 20000 shows "1s", while 19500 gives 0 and hides
			// the text.
			int secondsRemaining = (duration - position) / 1000;
			if (secondsRemaining > 0) {
				if (secondsText != null) {
					secondsText.setText(String.format("%ds", secondsRemaining));
					secondsText.setVisibility(View.VISIBLE);
				}
			} else {
				secondsText.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// 防止tap控件多次
		if (System.currentTimeMillis() - mLastClickTime < 200L)
			return;
		mLastClickTime = System.currentTimeMillis();

		int id = v.getId();
		if (id == R.id.button_mute_unmute) {
			// A tap flips the mute state and always sends MUTE or UNMUTE.
			setMuted(!isMuted, true);
		} else if (id == R.id.brand_replay_button) {
			mIsReplayed = true;
			// The saved position is cleared first so state 3 after the restart does not seek back.
			position = 0;
			videoAd.resetPlayState();
			videoAd.setCompleted(false, videoAd.getDuration(), true);

			videoPlayer.reset();
			videoPlayer.start();// 重新播放

			setEndCardVisible(false);
		} else if (id == R.id.button_learn_more) {
			// The duration is passed as the position, marking the click at the end of the video.
			videoAd.trackEvent(TrackingEvent.CLICK_TRACKING, videoAd.getDuration(), videoAd.getDuration());
			videoAd.openClickThrough(UsSdk.getContext());
			finish();
		} else if (id == R.id.brand_back) {
			finish();
		}
	}

	@Override
	public void onReplay() {
		// The mute state follows the system volume, and tracking fires only on a change: muted at
		// volume 3 unmutes and notifies, while unmuted at volume 3 stays and does not.
		float volume = WindowUtils.getCurrentVolume(this);
		if (isMuted) {
			setMuted(volume == 0, volume != 0);
		} else {
			setMuted(volume == 0, volume == 0);
		}
	}

	private void setMuted(boolean muted, boolean notify) {
		isMuted = muted;
		muteButton.setImageResource(isMuted ? R.drawable.brand_volume_off : R.drawable.brand_volume_on);
		videoAd.setMuted(isMuted);

		if (isMuted) {
			videoPlayer.setVolume(0.0f, 0.0f);
			if (notify) {
				videoAd.trackEvent(TrackingEvent.MUTE, videoAd.getDuration(), position);
			}
		} else {
			// Player volume is the system volume's share of the maximum, e.g. 5 of 15 gives about
			// 0.33.
			float volume = WindowUtils.getCurrentVolume(this) / WindowUtils.getMaxVolume(this);
			videoPlayer.setVolume(volume, volume);
			if (notify) {
				videoAd.trackEvent(TrackingEvent.UNMUTE, videoAd.getDuration(), position);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back in landscape asks for portrait, and the key is still handed to the default
			// handling.
			if (WindowUtils.isLandscape(this)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		// Releases the player and clears instance as soon as finishing starts, ahead of onDestroy.
		super.finish();

		if (videoAd != null)
			videoAd.setActive(false);
		if (videoPlayer != null) {
			videoPlayer.reset();
			videoPlayer.release();
			videoPlayer.setVolumeListener(null);
		}
		instance = null;
	}

	@Override
	public void onUserPresent(Intent intent) {

	}

	@Override
	public void onScreenOff(Intent intent) {
		finish(); // 点击手机off键finish当前activity
	}

	@Override
	public void onCloseSystemDialogs(Intent intent) {
		String reason = intent.getStringExtra("reason");
		if ("homekey".equals(reason)) {
			finish();
		}

	}

	@Override
	public void onVolumeChanged(Intent intent) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mWebView != null) {
			mWebView.destroy();
		}

		// 释放播放器资源
		if (videoPlayer != null) {
			videoPlayer.release();
			// Nulled so the release is not repeated on this instance.
			videoPlayer = null;
		}

		VastReceiver.removeListener(this);
	}
}
