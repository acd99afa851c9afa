/*
 * Plays a cached VAST video ad muted inside a card, starts or pauses it from how much of the card
 * is on screen, reports playback to a VastAgent tracker, and sends clicks to a detail activity,
 * the landing page, a full-screen activity or an in-place replay. bindAd must succeed first: it
 * inflates the layout, wires the buttons and player callbacks, sets the video path and creates the
 * tracker, which most later methods use without a null check. Window focus and visibility
 * callbacks post playbackRunnable, which polls visibility once a second. The player calls back
 * into onPlayerStateChanged and onProgress, which keep playerState, playPosition and duration
 * current. Those callbacks also switch between the playing controls and the cover, replay and
 * learn-more state.
 */
package com.us.imp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.us.api.BrandScreenCardAd;
import com.us.api.BrandScreenCardView;
import com.us.api.Const;
import com.us.api.InternalAdError;
import com.us.api.R;
import com.us.api.UsSdk;
import com.us.imp.cache.DiskCache;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdInfo;
import com.us.imp.player.Mp4Viewer;
import com.us.utils.AdUtils;
import com.us.utils.NetworkUtils;
import com.us.utils.TaskExecutor;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@TargetApi(14)
public final class BrandScreenCardVideoView extends BrandScreenCardView implements View.OnClickListener, BaseAdController.AdListener2 {
    public static String TAG = "BrandScreenCardAd";
    private Context mContext;
    private Handler mHandler;
    private VastAgent tracker;
    VastModel adModel;
    private AdInfo adInfo;
    private BrandScreenCardAd ad;
    private HashMap<String, String> extras;

    private boolean muted;
    private int duration;
    private int playPosition;  // last accepted playback position in ms
    /**
     * Last state passed to onPlayerStateChanged. It stays -1 until the first callback, so
     * isPlaying is false and the pause-tracking branch there is skipped.
     */
    private int playerState = -1;
    /**
     * Both page flags are recomputed in bindAd from whether the detail URL and the click-through
     * URL are non-empty.
     */
    private boolean hasDetailPage = true;
    private boolean hasLandingPage = true;
    private boolean showMuteButton = false;
    private boolean showSkipButton = false;
    private boolean showReplayButton = true;
    private boolean showLearnMoreButton = true;
    private boolean showSponsoredView = true;
    private boolean showCountDownView = true;
    private boolean clickToFullScreen = true;
    /**
     * Keeps the SKIP tracking event to one per view, however many times skip is clicked.
     */
    private boolean skipReported = false;
    private boolean autoReplay = false;
    private boolean externalOpenLandingPage = false;
    /**
     * Set on the first accepted progress tick above zero, so CREATE_VIEW is tracked and the cached
     * model is removed only once.
     */
    private boolean createViewReported;
    /**
     * Separates the first time the player reaches state 3 (show success) from later ones, which
     * are treated as resumes.
     */
    private boolean showSuccessReported = false;
    /**
     * Last window focus value, kept so onWindowVisibilityChanged only restarts polling when the
     * window also has focus.
     */
    private boolean windowFocused = true;

    /**
     * Written by the polling runnable and read in onPlayerStateChanged.
     */
    private volatile boolean playWhenVisible = true;
    /**
     * Zero keeps the layout's own sizing. Any other value is applied to both containers and passed
     * on to the full-screen activity.
     */
    private float aspectRatio;

    private TextView sponsoredView;
    private TextView skipButton;
    private TextView learnMoreButton;
    private TextView countDownView;
    private ImageButton muteButton;
    private RelativeLayout replayLayout;
    private ImageView replayButton;
    private Mp4Viewer videoView;
    private ImageView coverImageView;
    /**
     * Weak reference to the decoded first video frame, so the bitmap can be reclaimed; bindAd
     * decodes it again once the reference is cleared.
     */
    private WeakReference<Bitmap> coverBitmapRef;
    private String backgroundImagePath;

    private BrandScreenCardView.ScreenCardViewListener screenCardViewListener;

    /**
     * The quartile flags only record that a band was reached; midpointReported is checked again
     * when playback completes.
     */
    private boolean firstQuartileReported = false;
    private boolean midpointReported = false;
    private boolean thirdQuartileReported = false;

    public BrandScreenCardVideoView(Context context) {
        super(context, null, 0);
        mContext = context;
        // Handler() binds to the looper of the constructing thread, so playbackRunnable and its
        // rescheduling run on that thread.
        mHandler = new Handler();
    }

    @Override
    public boolean isVideoType() {
        return true;
    }

    @Override
    public boolean isVerticalCard() {
        return false;
    }

    @Override
    public String getAdName() {
        return adModel != null ? adModel.getAd().getName() : null;
    }


    @Override
    public String getAdTitle() {
        // Falls back to the string resource when no model is bound or the model title is empty;
        // description below follows the same rule.
        String title = getResources().getString(R.string.video_title_text);
        if (adModel != null) {
            final String modelTitle = adModel.getAdTitle();
            if (!TextUtils.isEmpty(modelTitle)) {
                title = modelTitle;
            }
        }
        return title;
    }

    @Override
    public String getAdDescription() {
        String desc = getResources().getString(R.string.video_des_text);
        if (adModel != null) {
            final String modelDesc = adModel.getDescription();
            if (!TextUtils.isEmpty(modelDesc)) {
                desc = modelDesc;
            }
        }
        return desc;
    }

    @Override
    public String getAdButtonTxt() {
        return adModel != null ? adModel.getButtonTxt() : null;
    }

    @Override
    public String getAdIconUrl() {
        return adModel != null ? adModel.getIconUrl() : null;
    }

    @Override
    public String getBackgroundImageUrl() {
        return adModel != null ? adModel.getDisplayName() : null;
    }

    @Override
    public Bitmap getBackgroundImageBitMap() {
        // Decodes the file on every call and caches nothing. Returns null when extras held no
        // background path.
        if (backgroundImagePath != null) {
            return BitmapFactory.decodeFile(backgroundImagePath);
        }
        return null;
    }

    @Override
    public int getMtType() {
        // Returns 0 before bindAd has stored an AdInfo.
        return adInfo != null ? adInfo.getMtType() : 0;
    }

    @Override
    public boolean hasDetailPage() {
        return hasDetailPage;
    }

    @Override
    public String getLandingUrl() {
        // Prefers the detail URL over the click-through: with an empty detail URL and a set
        // click-through, the click-through is returned. Needs a bound ad, since both fields are
        // read directly.
        final String detailUrl = adInfo.getDetailUrl();
        final String landingUrl = adModel.getClickThrough();
        return !TextUtils.isEmpty(detailUrl) ? detailUrl : landingUrl;
    }

    @Override
    public BrandScreenCardAd getAd() {
        return ad;
    }

    @Override
    public long getVideoSize() {
        return adModel != null ? adModel.getCacheTime() : 0;
    }

    @Override
    public long getVideoDuration() {
        // Negative values are clamped to 0. The value stays 0 until the first onProgress callback
        // sets duration.
        return ((duration > 0) ? duration : 0);
    }

    @Override
    public boolean canShow() {
        // All four checks must pass to return true. The detail-info event is reported on every
        // call that has a model, whatever the outcome.
        if (adModel != null) {
            final boolean validTime = AdUtils.isTimeValid(adInfo.getExtension(), true, false);
            final boolean modelValid = adModel.isAdDisplayable();
            final boolean fileExist = DiskCache.contains(adModel.getVideoUrl(mContext));
            final boolean networkAvailable = NetworkUtils.isNetworkAvailable(mContext);

            new StringBuilder("vast:canShow: model valid:").append(modelValid).append(", media file exist:").append(fileExist)
                    .append(",network available:").append(networkAvailable).append(", st et valid:").append(validTime);
            String errMsg = "Ad Expired = " + modelValid + "File Exist =" + fileExist + "Network Available =" + networkAvailable;
            reportEvent(Const.Event.CREATE_VIEW_DETAIL_INFO, InternalAdError.UNKNOWN_ERROR.withMessage(errMsg));
            if (modelValid && fileExist && networkAvailable && validTime) {
                return true;
            }
        }

        // Any false result, including no bound model, also removes the ad from the manager for its
        // position id, so a failed check discards the ad.
        if (adInfo != null) {
            PicksAdManager.getInstance(getContext(), adInfo.getPosid()).removeAd(adInfo);
        }

        return false;
    }

    /**
     * Setup views
     */
    public boolean bindAd(AdInfo adInfo, HashMap<String, String> extras, VastModel adModel, BrandScreenCardAd cardAd, float aspectRatio) {
        // Fails before touching any field when an argument is null. A later false return, for a
        // missing media file, comes after fields, layout and listeners are already set.
        if (adInfo == null || extras == null) {
            return false;
        }
        if (adModel == null || cardAd == null) {
            return false;
        }
        this.adInfo = adInfo;
        this.ad = cardAd;
        this.extras = extras;
        this.adModel = adModel;
        this.aspectRatio = aspectRatio;

        //report event get view
        reportEvent(Const.Event.GET_VIEW, null);


        //get layout view 
        View.inflate(mContext, R.layout.brand_video_top_layout_s, BrandScreenCardVideoView.this);

        // A ratio of 0 leaves both containers at their layout size.
        if (this.aspectRatio != 0) {
            ((AspectRatioRelativeLayout) findViewById(R.id.us_video_rootview)).setAspectRatio(this.aspectRatio);
            ((AspectRatioRelativeLayout) findViewById(R.id.mp4player_container)).setAspectRatio(this.aspectRatio);
        }
        videoView = (Mp4Viewer) findViewById(R.id.mp4_viewer);
        videoView.setOnClickListener(this);

        //mute
        muteButton = (ImageButton) findViewById(R.id.button_mute_unmute);
        muteButton.setOnClickListener(this);

        //skip
        skipButton = (TextView) findViewById(R.id.button_skip);
        skipButton.setVisibility(View.VISIBLE);
        skipButton.setOnClickListener(this);

        //replay button group
        replayLayout = (RelativeLayout) findViewById(R.id.brand_replay_layout);
        //replay 
        replayButton = (ImageView) findViewById(R.id.brand_replay_button);
        replayButton.setOnClickListener(this);

        learnMoreButton = (TextView) findViewById(R.id.button_learn_more);
        learnMoreButton.setOnClickListener(this);

        sponsoredView = (TextView) findViewById(R.id.sponsored_view);

        //count down button
        countDownView = (TextView) findViewById(R.id.button_seconds);

        //cover view
        coverImageView = (ImageView) findViewById(R.id.iv_cover_image);

        // This value is overwritten below by setLooping(autoReplay), so the final looping mode
        // follows autoReplay as set before binding.
        videoView.setLooping(false);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                VastAgent.reportError(BrandScreenCardVideoView.this.adModel, 405);
                reportEvent(Const.Event.MEDIA_PLAYBACK_ERROR, InternalAdError.UNKNOWN_ERROR.withMessage(String.valueOf(what)));
                // Returns false, so the player error is not marked as handled by this listener.
                return false;
            }
        });
        videoView.setVolumeListener(this);

        // has detail page
        String detailUrl = adInfo.getDetailUrl();
        String landingUrl = adModel.getClickThrough();
        hasDetailPage = !TextUtils.isEmpty(detailUrl);
        hasLandingPage = !TextUtils.isEmpty(landingUrl);
        String btnTxt = adModel.getButtonTxt();
        // Button text is set only when some page can be opened. The order is the model's button
        // text, then the string resource, then the literal fallback.
        if (hasDetailPage || hasLandingPage) {
            String learnMore = "LEARN MORE";
            if (TextUtils.isEmpty(btnTxt)) {
                try {
                    learnMore = getContext().getString(R.string.brand_learn_more_text);
                } catch (Exception e) {
                    learnMore = "LEARN MORE";
                }
            } else {
                learnMore = btnTxt;
            }
            learnMoreButton.setText(learnMore);
        }

        final VastModel.MediaFile mediaFile = adModel.getMediaFile(mContext);
        // Without a media file, error 403 is reported to VAST and binding fails. The video path
        // and duration are only set on the success branch.
        if (mediaFile != null) {
            final String videoPath = DiskCache.getFilePath(mediaFile.getVideoUrl());
            videoView.setVideoPath(videoPath);
            videoView.setDuration((int) adModel.getDuration());
        } else {
            VastAgent.reportError(adModel, 403);
            return false;
        }

        // Playback always begins muted, with volume 0 on both channels; only the mute button or
        // onReplay can raise it.
        muted = true;
        videoView.setVolume(0.0f, 0.0f);
        videoView.setStateListener(this);
        videoView.setProgressListener(this);
        videoView.setLooping(autoReplay);
        tracker = new VastAgent(adModel);
        tracker.setAdListener(this);

        // The countdown starts one second above the whole seconds: a 15000 ms ad gives 15, shown
        // as "16s". onProgress then shows 15s at 1 ms.
        int totalSeconds = (int) (adModel.getDuration() / 1000);
        countDownView.setText(String.format(Locale.getDefault(), "%ds", totalSeconds + 1));

        //background
        backgroundImagePath = extras.get("key_video_background_bitmap");

        //cover
        Bitmap cachedCoverBitmap = null;
        final String coverPath = extras.get("key_video_cover_bitmap");
        // An explicit cover path in extras wins. Otherwise the first frame of the cached video is
        // decoded and reused through the weak reference while it is still alive.
        if (TextUtils.isEmpty(coverPath)) {
            if (adModel != null) {
                final String videoUrl = adModel.getVideoUrl(mContext);
                final String videoPath = DiskCache.getFilePath(videoUrl);
                if (coverBitmapRef != null) {
                    cachedCoverBitmap = coverBitmapRef.get();
                    if (cachedCoverBitmap == null) {
                        cachedCoverBitmap = WindowUtils.decodeVideoFrame(videoPath);
                        coverBitmapRef = new WeakReference<Bitmap>(cachedCoverBitmap);
                    }
                } else {
                    cachedCoverBitmap = WindowUtils.decodeVideoFrame(videoPath);
                    coverBitmapRef = new WeakReference<Bitmap>(cachedCoverBitmap);
                }
            }
        } else {
            cachedCoverBitmap = WindowUtils.decodeBitmap(coverPath);
        }

        // A null bitmap leaves the cover image unset rather than clearing it.
        if (cachedCoverBitmap != null) {
            coverImageView.setImageBitmap(cachedCoverBitmap);
        }

        // The learn-more button and replay group are GONE here whether or not their flags are set;
        // they only appear when showCoverState(true) runs.
        setViewVisible(muteButton, showMuteButton, View.VISIBLE);
        setViewVisible(skipButton, showSkipButton, View.VISIBLE);
        setViewVisible(learnMoreButton, showLearnMoreButton, View.GONE);
        setViewVisible(replayLayout, showReplayButton, View.GONE);
        setViewVisible(sponsoredView, showSponsoredView, View.VISIBLE);
        setViewVisible(countDownView, showCountDownView, View.VISIBLE);

        return true;
    }

    /**
     * A false flag always gives GONE, whatever showState asks for. A null view is ignored, so
     * setters called before bindAd only store their flag.
     */
    private static void setViewVisible(View view, boolean show, int showState) {
        if (view != null) {
            if (show) {
                view.setVisibility(showState);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setScreenCardViewListener(ScreenCardViewListener l) {
        this.screenCardViewListener = l;
    }

    /**
     * Gaining focus before the ad has ended starts the polling loop. Losing focus, or any focus
     * change after the end, stops polling and pauses; after the end it also stops the player and
     * shows the cover.
     */
    private void setWindowFocused(boolean focused) {
        this.windowFocused = focused;
        if (mHandler != null) {
            if (focused && !tracker.isEnded()) {
                mHandler.post(playbackRunnable);
            } else {
                if (tracker.isEnded()) {
                    if (videoView != null) {
                        videoView.stop();
                    }
                    resetToCover();
                }
                mHandler.removeCallbacks(playbackRunnable);
                playOrPause(false);
            }
        }
    }

    /**
     * Once a second, checks the card against the visibility threshold of 50, plays or pauses to
     * match, and stores the result for resume tracking. It stops rescheduling itself once the
     * tracker reports the ad ended.
     */
    private Runnable playbackRunnable = new Runnable() {
        @Override
        public void run() {
            if (!tracker.isEnded()) {
                final boolean visible = WindowUtils.isViewVisible(getContext(), BrandScreenCardVideoView.this, 50);
                playWhenVisible = visible;
                playOrPause(visible);
                if (mHandler != null) {
                    mHandler.postDelayed(this, 1000);
                }
            }
        }
    };


    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        setWindowFocused(hasWindowFocus);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            if (tracker.isEnded()) {
                if (videoView != null) {
                    videoView.stop();
                }
                resetToCover();
                if (mHandler != null) {
                    mHandler.removeCallbacks(playbackRunnable);
                }
            } else {
                // Polling restarts only while the window also has focus, matching
                // setWindowFocused.
                if (mHandler != null && !tracker.isEnded() && windowFocused) {
                    mHandler.post(playbackRunnable);
                }
            }
        }
    }

    private void playOrPause(boolean play) {
        // Without a context, model or tracker, the listener gets code 141 and the player is left
        // untouched.
        if (mContext == null || adModel == null || tracker == null) {
            if (screenCardViewListener != null) {
                screenCardViewListener.onViewShowFail(141);
            }
            return;
        }

        if (play) {
            // Start is skipped while already in state 3 or while the tracker reports full screen.
            // The same tracker is handed to the full-screen activity, so the card does not play
            // alongside it.
            if (playerState != 3 && !tracker.isFullScreen()) {
                videoView.start();
            }
        } else {
            // Pause is skipped when the last state is 4 or 6.
            if (playerState != 4 && playerState != 6) {
                videoView.pause();
            }
        }
    }

    /**
     * Time of the last accepted click. Clicks less than 200 ms later are dropped: clicks at 1000
     * and 1150 ms run only the first.
     */
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        final long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < 200) {
            return;
        }
        lastClickTime = currentTime;

        // Video and learn-more clicks are ignored when the host opens the landing page itself. The
        // mute toggle only works while playing, and skip needs a listener.
        int id = v.getId();
        if ((id == R.id.mp4_viewer) && !externalOpenLandingPage) {
            onVideoClick();
        } else if ((id == R.id.brand_replay_button)) {
            onReplayClick();
        } else if (id == R.id.button_learn_more && !externalOpenLandingPage) {
            onLearnMoreAction();
        } else if ((id == R.id.button_mute_unmute) && isPlaying()) {
            if (muted) {
                unmute();
            } else {
                mute();
            }
        } else if (id == R.id.button_skip) {
            if (screenCardViewListener != null) {
                screenCardViewListener.onSkipClick();
                // After skip, polling stops and the player pauses, so visibility cannot restart
                // it.
                mHandler.removeCallbacks(playbackRunnable);
                playOrPause(false);
                if (!skipReported) {
                    tracker.trackEvent(VastAgent.TrackingEvent.SKIP, playPosition, duration);
                    skipReported = true;
                }
            }
        }
    }

    private boolean isPlaying() {
        return playerState == 3;
    }

    @Override
    public void onReplay() {
        // Runs only while playing with the mute button shown. A current-to-max volume ratio of 0
        // mutes, and any other ratio unmutes.
        if (isPlaying() && showMuteButton) {
            final float volume = WindowUtils.getCurrentVolume(getContext()) / WindowUtils.getMaxVolume(getContext());
            if (volume == 0.0f) {
                mute();
            } else {
                unmute();
            }
        }
    }

    private void mute() {
        // Already muted is a no-op, so MUTE is not tracked twice in a row.
        if (muted) {
            return;
        }
        videoView.setVolume(0f, 0f);
        muted = true;
        muteButton.setImageResource(R.drawable.brand_volume_off);
        tracker.trackEvent(VastAgent.TrackingEvent.MUTE, duration, playPosition);
    }

    private void unmute() {
        boolean silent;
        // When already unmuted, the current system volume ratio is applied again and nothing is
        // tracked.
        if (!muted) {
            float volume = WindowUtils.getCurrentVolume(getContext()) / WindowUtils.getMaxVolume(getContext());
            videoView.setVolume(volume, volume);
            return;
        }
        float volume = WindowUtils.getCurrentVolume(getContext()) / WindowUtils.getMaxVolume(getContext());
        videoView.setVolume(volume, volume);
        // With the system volume at 0 the view stays muted, and the icon and UNMUTE event are
        // skipped; only an audible ratio changes state.
        silent = volume <= 0.0f;

        muted = silent;
        if (!muted) {
            muteButton.setImageResource(R.drawable.brand_volume_on);
            tracker.trackEvent(VastAgent.TrackingEvent.UNMUTE, duration, playPosition);
        }
    }

    @Override
    public void handleClick() {
        // An external landing-page host always gets the learn-more path. Otherwise a playing video
        // behaves like a video click and a stopped one like a replay click.
        if (externalOpenLandingPage) {
            onLearnMoreAction();
        } else {
            if (isPlaying()) {
                onVideoClick();
            } else {
                onReplayClick();
            }
        }
    }

    @Override
    public void goLandingPage() {
        // send click event
        if (tracker != null) {
            tracker.trackEvent(VastAgent.TrackingEvent.CLICK_TRACKING, tracker.getDuration(), tracker.getDuration());
            tracker.openLandingPage(UsSdk.getContext());
        }
    }

    @Override
    public void setExternalOpenLandingPage(boolean isExternal) {
        this.externalOpenLandingPage = isExternal;
    }

    private void onVideoClick() {
        // The listener hears every video click, but an action follows only while playing: the
        // detail or landing page first, and full screen or replay only when neither page exists.
        if (screenCardViewListener != null) {
            screenCardViewListener.onViewClick();
        }
        if (isPlaying()) {
            if (!onLearnMoreAction()) {
                fullScreenOrReplay();
            }
        }
    }

    private void onReplayClick() {
        // The replay path tries only the detail page, never the landing page, before full screen
        // or in-place replay.
        if (screenCardViewListener != null) {
            screenCardViewListener.onViewClick();
        }
        if (!openDetailPage()) {
            fullScreenOrReplay();
        }
    }

    /**
     * open learnmore action
     * 1:detail page has first
     * 2:then open landing page
     *
     * @return whether the click was handled
     */
    private boolean onLearnMoreAction() {
        // try open detail video page
        if (openDetailPage()) {
            return true;
        }

        boolean result = false;
        // try open landing page
        if (hasLandingPage) {
            playOrPause(false);
            reportEvent(Const.Event.CLICKED, null);
            tracker.trackEvent(VastAgent.TrackingEvent.CLICK_TRACKING, tracker.getDuration(), tracker.getDuration());
            if (!externalOpenLandingPage) {
                tracker.openLandingPage(getContext());
            }
            result = true;
        }
        return result;
    }

    /*
     open detail and report click event
     */
    private boolean openDetailPage() {
        // After the end, progress is reset first, so the shared tracker starts again from zero in
        // the detail activity.
        if (hasDetailPage) {
            if (tracker.isEnded()) {
                playPosition = 0;
                tracker.resetProgress();
                tracker.setCompleted(false, tracker.getDuration(), true);
            }
            playOrPause(false);
            reportEvent(Const.Event.CLICKED, null);
            AdStatusReporter.report("click", adInfo, adInfo.getPosid(), "");
            if (!externalOpenLandingPage) {
                Intent intent = new Intent();
                // FLAG_ACTIVITY_NEW_TASK is needed when mContext is not an Activity. The data goes
                // through the static setData before startActivity so the activity finds it when it
                // starts.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.setClass(mContext, BrandScreenDetailVideoActivity.class);
                BrandScreenDetailVideoActivity.setData(adInfo, extras, tracker);
                mContext.startActivity(intent);
            }
            return true;
        }
        return false;
    }

    /**
     * 1:reset the progress if the video has ended
     * 2:full screen if click to fullscreen valid
     * 3:else replay in place
     *
     * @return always true
     */
    private boolean fullScreenOrReplay() {
        if (tracker.isEnded()) {
            playPosition = 0;
            tracker.resetProgress();
            tracker.setCompleted(false, tracker.getDuration(), true);
        }

        if (clickToFullScreen) {
            Context context = getContext();
            if (context != null) {
                // FULL_SCREEN is tracked with the current position, which is 0 when the branch
                // above has just reset an ended video.
                tracker.trackEvent(VastAgent.TrackingEvent.FULL_SCREEN, tracker.getDuration(), playPosition);
                Intent intent = new Intent(context, BrandScreenCardVideoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BrandScreenCardVideoActivity.setData(adInfo, extras, tracker, true, aspectRatio);
                context.startActivity(intent);
            }
        } else {
            // Replay in place happens only when not playing. Polling is posted again because the
            // runnable stopped itself when the ad ended.
            if (!isPlaying()) {
                videoView.reset();
                playOrPause(true);
                if (mHandler != null) {
                    mHandler.post(playbackRunnable);
                }
            }
        }
        return true;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPlayerStateChanged(int state) {
        if (state == 3) {
            if (!tracker.isEnded()) {
                showCoverState(false);
            }

            // The position is read from the tracker, which onProgress keeps in step with accepted
            // progress.
            playPosition = tracker.getPlayPosition();
            if (!showSuccessReported) {
                //first time
                showSuccessReported = true;
                reportEvent(Const.Event.SHOW_SUCCESS, null);
                // remove created ad,we have reported show success
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (adInfo != null) {
                            PicksAdManager.getInstance(getContext(), adInfo.getPosid()).removeAd(adInfo);
                        }
                        adModel.markEnded();
                    }
                });
            } else {
                // resume from the saved position
                if ((playPosition > 0) && (playPosition < duration)) {
                    // RESUME is tracked only when the last visibility poll found the card visible;
                    // the seek happens either way.
                    if (playWhenVisible) {
                        tracker.trackEvent(VastAgent.TrackingEvent.RESUME, duration, playPosition);
                    }
                    videoView.seekTo(playPosition);
                }
            }
        }

        //send pause
        if (playerState == 3) {
            if (state == 0 || state == 8
                    || state == 4 || state == 7
                    || state == 6) {
                if (duration != playPosition && playPosition > 0
                        && !tracker.isEnded()) {
                    tracker.trackEvent(VastAgent.TrackingEvent.PAUSE, duration, playPosition);
                }
            }
        }

        // State 5 counts as completion. Ending after some progress without reaching the midpoint
        // sends code 148 to the listener.
        if (state == 5) {
            if (playPosition > 0 && !midpointReported && screenCardViewListener != null) {
                screenCardViewListener.onViewShowFail(148);
            }
            tracker.setCompleted(true, duration, true);

            // With autoReplay the progress is reset for the next loop. Otherwise the position is
            // pinned to the duration, the player stops, the cover shows and polling ends.
            if (autoReplay) {
                //reset to start position
                playPosition = 0;
                tracker.resetProgress();
                tracker.setCompleted(false, tracker.getDuration(), true);
            } else {
                tracker.setPlayPosition(duration);
                videoView.stop();
                resetToCover();
                if (mHandler != null) {
                    mHandler.removeCallbacks(playbackRunnable);
                }
            }
        }
        // Updated last, so every check above compares against the previous state.
        playerState = state;
    }

    private void resetToCover() {
        // Marks the tracker completed before showing the cover, so isEnded checks elsewhere see
        // the end.
        tracker.setCompleted(true, duration, true);
        showCoverState(true);
    }

    private void showCoverState(boolean show) {
        if (show) {
            setViewVisible(muteButton, showMuteButton, View.GONE);
            setViewVisible(replayLayout, showReplayButton, View.VISIBLE);
            // In cover mode learn-more appears only when a detail or landing page exists. The
            // countdown text is cleared so no stale seconds remain.
            if (hasDetailPage || hasLandingPage) {
                setViewVisible(learnMoreButton, showLearnMoreButton, View.VISIBLE);
            }
            setViewVisible(countDownView, showCountDownView, View.GONE);
            countDownView.setText("");
            coverImageView.setVisibility(View.VISIBLE);
        } else {
            setViewVisible(muteButton, showMuteButton, View.VISIBLE);
            setViewVisible(replayLayout, showReplayButton, View.GONE);
            setViewVisible(learnMoreButton, showLearnMoreButton, View.GONE);
            setViewVisible(countDownView, showCountDownView, View.VISIBLE);
            coverImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgress(int duration, int current) {
        // Duration is taken from every callback, even one whose position is rejected below.
        this.duration = duration;
        // ignore positions that go backwards or start far from zero
        if (playPosition != 0) {
            if (current < playPosition) {
                return;
            }
        } else {
            if (current > 500) {
                return;
            }
        }

        playPosition = current;
        tracker.setPlayPosition(playPosition);
        tracker.setDuration(this.duration);

        if (current > 0) {
            if (duration > 0 && playPosition > 0) {
                // Rate is position over duration: 7500 of 15000 gives 0.5, so MIDPOINT. The
                // matching event is tracked on each accepted tick within the band.
                final float rate = (playPosition * 1f / 1000) / (duration * 1f / 1000);
                if (rate >= 0.25f && rate < 0.5f) {
                    tracker.trackEvent(VastAgent.TrackingEvent.FIRSTQUARTILE, duration, playPosition);
                    if (!firstQuartileReported) {
                        firstQuartileReported = true;
                    }
                } else if (rate >= 0.5f && rate < 0.75f) {
                    tracker.trackEvent(VastAgent.TrackingEvent.MIDPOINT, duration, playPosition);
                    if (!midpointReported) {
                        midpointReported = true;
                    }
                } else if (rate >= 0.75f && rate <= 1.0f) {
                    tracker.trackEvent(VastAgent.TrackingEvent.THIRDQUARTILE, duration, playPosition);
                    if (!thirdQuartileReported) {
                        thirdQuartileReported = true;
                    }
                }
            }

            // send create event
            if (!createViewReported) {
                createViewReported = true;
                // CREATE_VIEW goes out on the first positive tick, then the cached model, keyed by
                // VAST tag plus position id, is removed from the disk cache.
                tracker.trackEvent(VastAgent.TrackingEvent.CREATE_VIEW, this.duration, 0L);
                tracker.trackViewCreated(this.duration, 0);

                //remove the cached model
                if (adModel != null) {
                    String key = adModel.getVastTag() + adInfo.getPosid();
                    new StringBuilder("vast:remove model,the key = ").append(WindowUtils.hashKey(key));
                    DiskCache.remove(key);
                }

            }

            // Progress goes to the tracker only when the last state was 3 or 5.
            if (playerState == 3 || playerState == 5) {
                tracker.trackProgress(this.duration, playPosition);
            }

            if (current != 0) {
                // Remaining time is whole seconds plus one unless at the end: 15000 and 4200 give
                // 10 + 1, shown "11s"; 15000 and 15000 give "0s".
                int countDown = (duration - current) / 1000;
                if (duration != current) {
                    countDown += 1;
                }
                countDownView.setText(String.format(Locale.getDefault(), "%ds", countDown));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes the ad, resets and releases the player, stops polling and drops the cover
        // reference; the player is not rebuilt afterwards.
        if (adInfo != null) {
            PicksAdManager.getInstance(getContext(), adInfo.getPosid()).removeAd(adInfo);
        }
        if (videoView != null) {
            videoView.reset();
            videoView.release();
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(playbackRunnable);
        }
        coverBitmapRef = null;
    }


    private void reportEvent(Const.Event event, InternalAdError error) {
        // The info map and position id are filled only once a tracker with a model exists; before
        // that, info is null and the id is empty. The error code is 0 without an error, and
        // elapsed time is always 0.
        Map<String, String> info = null;
        String posId = "";
        if (tracker != null && tracker.getVastModel() != null) {
            info = new HashMap<String, String>();
            info.put("xml_cached", "" + tracker.getVastModel().isShowed());
            info.put("video_cached", "" + tracker.getVastModel().isClosed());
            info.put("from_vast_view", "1");
            AdInfo adInfo = adModel.getAd();
            posId = adInfo != null ? adInfo.getPosid() : "";
        }
        long errorCode = error == null ? 0 : error.getErrorCode();
        long elapsedTime = 0;
        WindowUtils.reportEvent(event, adInfo, posId, (int) errorCode, elapsedTime, info);
        UsSdk.doScreenCardReport(event, posId, "vav", 0, error, info);
    }

    /**
     * Notify view show success.
     */
    @Override
    public void onViewShow() {
        if (screenCardViewListener != null) {
            // Forwards the duration, which is still 0 before the first progress callback.
            screenCardViewListener.onViewShow(duration);
        }
    }

    @Override
    public void onLearnMoreClick() {
        if (screenCardViewListener != null) {
            screenCardViewListener.onLearnMoreClick();
        }
    }

    @Override
    public void onVideoComplete() {
        if (screenCardViewListener != null) {
            screenCardViewListener.onVideoComplete();
        }
    }

    @Override
    public void setShowMuteButton(boolean showMuteButton) {
        // The mute, skip, countdown and sponsored setters apply at once when the view is bound.
        // Before binding they only store the flag for bindAd.
        this.showMuteButton = showMuteButton;
        setViewVisible(muteButton, this.showMuteButton, View.VISIBLE);
    }

    @Override
    public void setShowSkipButton(boolean showSkipButton) {
        this.showSkipButton = showSkipButton;
        setViewVisible(skipButton, this.showSkipButton, View.VISIBLE);
    }

    @Override
    public void setShowCountDownView(boolean showCountDownView) {
        this.showCountDownView = showCountDownView;
        setViewVisible(countDownView, this.showCountDownView, View.VISIBLE);
    }

    @Override
    public void setShowReplayButton(boolean showReplayButton) {
        // Replay and learn-more flags only take effect at the next showCoverState call or bind.
        this.showReplayButton = showReplayButton;
    }

    @Override
    public void setShowLearnMoreButton(boolean showLearnMoreButton) {
        this.showLearnMoreButton = showLearnMoreButton;
    }

    @Override
    public void setShowSponsoredView(boolean showSponsoredView) {
        this.showSponsoredView = showSponsoredView;
        setViewVisible(sponsoredView, this.showSponsoredView, View.VISIBLE);
    }

    @Override
    public void setClickNotToFull(boolean clickNotToFull) {
        // Stored inverted: true here makes clicks replay in place instead of opening full screen.
        clickToFullScreen = !clickNotToFull;
    }

    @Override
    public View getSkipView() {
        return skipButton;
    }

    @Override
    public View getCountDownView() {
        return countDownView;
    }

    @Override
    public View getMuteView() {
        return muteButton;
    }

    @Override
    public View getReplayView() {
        return replayButton;
    }

    @Override
    public View getLearnMoreView() {
        return learnMoreButton;
    }

    @Override
    public View getSponsoredView() {
        return sponsoredView;
    }

    @Override
    public void setVerticalCardLearnMoreVisibility(boolean show) {
    }

    @Override
    public void setAutoReplay(boolean autoReplay) {
        // Read at completion time, but it sets the player's looping only when set before bindAd
        // calls setLooping.
        this.autoReplay = autoReplay;
    }

    @Override
    public int getCurrentPosition() {
        // While the replay group is visible, the cover is showing, so the full duration is
        // reported instead of the last position.
        if (replayLayout != null && replayLayout.getVisibility() == VISIBLE) {
            return duration;
        }

        return playPosition;
    }
}
