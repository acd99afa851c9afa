/*
 * trackEvent is the central path. It keeps the stored duration and the paused and muted flags
 * current, then sends the model's URLs for the event plus the companion's, with one-time events
 * limited to a single send per agent. trackProgress handles PROGRESS trackings separately: it
 * turns each offset into milliseconds and marks the tracking on the model. Clicks either open a
 * URL in the app that handles it or start the detail video activity with this agent. reportError
 * works from a model alone, without an agent.
 */
package com.us.imp;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.us.imp.VastModel.CompanionAds;
import com.us.imp.VastModel.LinearTracking;
import com.us.imp.internal.AdStatusReporter;
import com.us.utils.AdUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the tracking side of one VastModel: sends the model's tracking URLs for each event and
 * keeps the playback state the players share (position, duration, muted, paused, completed).
 */
public class VastAgent {

    /** VAST tracking events, each with the names it has in a VAST document. */
    public enum TrackingEvent {
        CREATE_VIEW("creativeView"), START("start"), FIRSTQUARTILE("firstQuartile"),
        MIDPOINT("midpoint"), THIRDQUARTILE("thirdQuartile"), COMPLETE("complete"),
        MUTE("mute"), UNMUTE("unmute"), PAUSE("pause"), RESUME("resume"),
        FULL_SCREEN("fullscreen"), EXIT_FULL_SCREEN("exitFullscreen"), SKIP("skip"),
        CLOSE("close"), PROGRESS("progress"), IMPRESSION("Impression"), ERROR("Error"),
        /**
         * CLICK_TRACKING carries two VAST names, so fromName maps both ClickTracking and
         * CompanionClickTracking to it.
         */
        CLICK_TRACKING("ClickTracking", "CompanionClickTracking");

        private final String[] names;

        TrackingEvent(String... names) {
            this.names = names;
        }

        /** The event a VAST name stands for, ignoring case; null for an unknown name. */
        public static TrackingEvent fromName(String name) {
            // Values are scanned in declaration order and the first match wins. A null name
            // matches nothing, since equalsIgnoreCase returns false for null.
            for (TrackingEvent event : values()) {
                for (String n : event.names) {
                    if (n.equalsIgnoreCase(name)) {
                        return event;
                    }
                }
            }
            return null;
        }
    }

    /** Events whose URLs go out at most once per agent, however often they are tracked. */
    private static final EnumSet<TrackingEvent> ONCE = EnumSet.of(TrackingEvent.CREATE_VIEW,
            TrackingEvent.START, TrackingEvent.IMPRESSION, TrackingEvent.FIRSTQUARTILE,
            TrackingEvent.MIDPOINT, TrackingEvent.THIRDQUARTILE, TrackingEvent.COMPLETE);

    private final VastModel vastModel;
    /**
     * Records the one-time events already sent. It belongs to this agent, so a new agent for the
     * same model sends them again.
     */
    private final EnumSet<TrackingEvent> sent = EnumSet.noneOf(TrackingEvent.class);
    private CompanionAds companion;
    private int duration;
    private int position;
    private boolean muted;
    private boolean paused;
    private boolean completed;

    public VastAgent(VastModel vastModel) {
        this.vastModel = vastModel;
        // The model's duration is cast to int. A null model gives 0 until a tracking call brings a
        // positive duration.
        this.duration = vastModel != null ? (int) vastModel.getDuration() : 0;
    }

    /** Sends the model's Error URLs with the VAST error code in place of [ERRORCODE]. */
    public static void reportError(VastModel model, int errorCode) {
        if (model == null) {
            return;
        }
        List<String> urls = model.getReportEventUrls().get(TrackingEvent.ERROR);
        if (urls != null) {
            for (String url : urls) {
                // Every [ERRORCODE] in a URL is replaced; with code 400, each placeholder becomes
                // 400.
                send(url.replace("[ERRORCODE]", String.valueOf(errorCode)));
            }
        }
    }

    private static void send(String url) {
        // URLs are trimmed before they go out; a null URL is passed on as null.
        AdStatusReporter.trackClickUrl(url == null ? null : url.trim());
    }

    public VastModel getVastModel() {
        return vastModel;
    }

    /**
     * Sends the URLs of the event, and of the chosen companion's same event. One-time events go
     * out once; PAUSE and RESUME, MUTE and UNMUTE also keep the paused and muted state.
     */
    public void trackEvent(TrackingEvent event, int duration, int position) {
        // A duration of 0 or less keeps the stored value, and this method never stores position.
        if (duration > 0) {
            this.duration = duration;
        }
        // The paused and muted flags change before the early return below, so they follow every
        // call, even for a null model or an event already sent.
        if (event == TrackingEvent.PAUSE) {
            paused = true;
        } else if (event == TrackingEvent.RESUME) {
            paused = false;
        } else if (event == TrackingEvent.MUTE || event == TrackingEvent.UNMUTE) {
            muted = event == TrackingEvent.MUTE;
        }
        // sent.add both tests and records: the first FIRSTQUARTILE call adds the event and sends,
        // and a second call finds it present and returns. Events outside ONCE, such as PAUSE, are
        // sent every time.
        if (vastModel == null || (ONCE.contains(event) && !sent.add(event))) {
            return;
        }
        sendAll(vastModel.getReportEventUrls().get(event));
        if (companion != null) {
            // The companion's URLs for the same event follow the ad's own, under the same one-time
            // rule.
            sendAll(companion.getCompanionReportUrls().get(event));
        }
    }

    private static void sendAll(List<String> urls) {
        if (urls != null) {
            for (String url : urls) {
                send(url);
            }
        }
    }

    /** The impression and the start of playback. */
    public void trackImpression(int duration, int position) {
        // IMPRESSION is sent before START, each once per agent.
        trackEvent(TrackingEvent.IMPRESSION, duration, position);
        trackEvent(TrackingEvent.START, duration, position);
    }

    /**
     * Sends each progress tracking whose offset ("HH:mm:ss", "HH:mm:ss.SSS" or "NN%") the
     * position has reached, once each.
     */
    public void trackProgress(int duration, int position) {
        if (duration > 0) {
            this.duration = duration;
        }
        this.position = position;
        if (vastModel == null) {
            return;
        }
        List<LinearTracking> trackings = vastModel.getTrackingEvents().get(TrackingEvent.PROGRESS);
        if (trackings == null) {
            return;
        }
        for (LinearTracking tracking : trackings) {
            // Offsets are recomputed on each call, since a percentage depends on the current
            // duration.
            long offset = offsetMillis(tracking.getOffset(), this.duration);
            if (!tracking.isTracked() && offset >= 0 && position >= offset) {
                // The tracked mark lives on the model's LinearTracking, so it outlasts this agent,
                // and resetPlayState does not clear it.
                tracking.markTracked();
                send(tracking.getTrackingUrl());
            }
        }
    }

    /** The offset in milliseconds, or -1 when it can't be read. */
    static long offsetMillis(String offset, int duration) {
        if (TextUtils.isEmpty(offset)) {
            return -1;
        }
        try {
            String s = offset.trim();
            if (s.endsWith("%")) {
                // Example: 25% with duration 30000 gives 7500 ms.
                return (long) (Float.parseFloat(s.substring(0, s.length() - 1)) * duration / 100);
            }
            String[] parts = s.split(":");
            if (parts.length != 3) {
                // Anything other than three colon-separated parts, such as mm:ss, reads as -1, and
                // trackProgress then skips it.
                return -1;
            }
            // Example: 00:01:05.500 gives (0 + 60) * 1000 + 5500 = 65500 ms.
            return (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60) * 1000
                    + Math.round(Double.parseDouble(parts[2]) * 1000);
        } catch (NumberFormatException e) {
            // Only NumberFormatException is caught here, and a -1 result means the tracking is
            // never sent.
            return -1;
        }
    }

    /**
     * Marks playback completed or not; completing with report set sends COMPLETE (once).
     */
    public void setCompleted(boolean completed, int duration, boolean report) {
        this.completed = completed;
        if (completed && report) {
            // COMPLETE goes out with position equal to duration, once per agent.
            trackEvent(TrackingEvent.COMPLETE, duration, duration);
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    /** Back to the start for a replay: position 0, not completed, not paused. */
    public void resetPlayState() {
        // The sent set is kept, so one-time events are not sent again after a replay.
        position = 0;
        completed = false;
        paused = false;
    }

    /** Opens the click-through, or else the ad's own link, in the app that handles it. */
    public void openClickThrough(Context context) {
        if (vastModel == null || context == null) {
            return;
        }
        String url = vastModel.getClickThrough();
        if (TextUtils.isEmpty(url) && vastModel.getAd() != null) {
            // Without a click-through, the ad's package link is used; if both are empty, nothing
            // opens.
            url = vastModel.getAd().getPkgUrl();
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        AdUtils.openInBrowser(context, url.trim());
    }

    /**
     * Opens the ad's detail page (its video above its landing page), or the click-through when
     * the model has no ad.
     */
    public void handleClick(Context context) {
        if (vastModel == null || context == null) {
            return;
        }
        if (vastModel.getAd() == null) {
            openClickThrough(context);
            return;
        }
        // An ended video is rewound so the detail page plays it from the start.
        if (completed) {
            resetPlayState();
        }
        // The detail activity receives this agent with an empty data map, so it works with this
        // agent's state and one-time set.
        BrandScreenDetailVideoActivity.setData(vastModel.getAd(), new HashMap<String, String>(), this);
        AdUtils.startActivity(context, new Intent(context, BrandScreenDetailVideoActivity.class));
    }

    /** The ad is closed by the user; sends CLOSE when report is set. */
    public void notifyClose(boolean report) {
        if (report) {
            // CLOSE is not one-time, so each reported close sends again, with the last stored
            // duration and position.
            trackEvent(TrackingEvent.CLOSE, duration, position);
        }
    }

    /** The model's tracking URLs, or null when it has none. */
    public Map<TrackingEvent, List<String>> getTrackingInfo() {
        // An empty map also yields null; otherwise the model's own map is returned.
        if (vastModel == null || vastModel.getReportEventUrls().isEmpty()) {
            return null;
        }
        return vastModel.getReportEventUrls();
    }

    /** The companion shown with the ad; its tracking URLs go out with the ad's own. */
    public void setCompanion(CompanionAds companion) {
        this.companion = companion;
    }

    public void setRenderName(String renderName) {
    }

    public int getDuration() {
        return duration;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        // Only stores the value; tracking calls send whatever position they are given.
        this.position = position;
    }

    public boolean isMute() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setActive(boolean active) {
    }
}
