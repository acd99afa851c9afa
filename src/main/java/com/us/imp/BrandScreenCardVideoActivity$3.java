package com.us.imp;

import android.media.MediaPlayer;

import com.us.api.Const;
import com.us.api.InternalAdError;
import com.us.api.UsSdk;
import com.us.imp.internal.loader.AdInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * On a playback error it reports code 405 through VastAgent, then sends a MEDIA_PLAYBACK_ERROR
 * event whose message is the MediaPlayer what code. The posid stays empty when there is no model
 * or ad.
 */
final class BrandScreenCardVideoActivity$3 implements MediaPlayer.OnErrorListener {
    final BrandScreenCardVideoActivity activity;

    BrandScreenCardVideoActivity$3(BrandScreenCardVideoActivity activity_) {
        super();
        activity = activity_;
    }

    @Override
    public final boolean onError(android.media.MediaPlayer mp, int what, int extra) {
        int errorcode = 405;
        VastAgent.reportError(activity.vastModel, errorcode);
        InternalAdError error = InternalAdError.UNKNOWN_ERROR.withMessage(String.valueOf(what));
        String posid = "";
        Map<String, String> ext = null;
        VastAgent vastAd = activity.adModel;
        if (vastAd != null && vastAd.getVastModel() != null) {
            ext = new HashMap<>();
            ext.put("xml_cached", "" + activity.adModel.getVastModel().isShowed());
            ext.put("video_cached", "" + activity.adModel.getVastModel().isClosed());
            ext.put("from_vast_view", "1");
            AdInfo ad = activity.vastModel.getAd();
            if (ad != null) {
                posid = ad.getPosid();
            }
        }
        WindowUtils.reportEvent(Const.Event.MEDIA_PLAYBACK_ERROR, activity.adInfo, posid, (error != null ? error.getErrorCode() : 0), 0L, ext);
        UsSdk.doScreenCardReport(Const.Event.MEDIA_PLAYBACK_ERROR, posid, "vav", 0L, error, ext);
        // Returning false means the error is not handled, so MediaPlayer then calls its completion
        // listener.
        return false;
    }
}
