/*
 * Holds one ad event and serializes it to a JSON string. Optional keys are emitted only when set:
 * fbpos and fbmeta as a pair, fbmess, seq, and duration with playtime and event.
 */
package com.us.imp.internal.loader;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 广告事件上报的数据结构
 **/
public final class EventReport {
    private String pkgName;

    private int    suggestion;

    private int result;
    private String description;
    private int    duration;
    private int    playTime;
    private int    event;

    private String  fbPos;
    private String  fbMeta;
    private boolean fbMessage = false;
    private int     seq;

    public EventReport(String pkgName, int result, String description , int duration, int playTime) {
        if (!TextUtils.isEmpty(pkgName)) {
            // Ampersands become underscores, e.g. "a&b" becomes "a_b".
            this.pkgName = pkgName.replace("&", "_");;
        } else {
            this.pkgName = pkgName;
        }
        // suggestion and event start at -1 and have no setter.
        this.suggestion = -1;
        this.result = result;
        this.description = description;

        this.duration = duration;
        this.playTime = playTime;
        this.event = -1;
    }
    public final void setFbInfo(String fbPos, String fbmeta) {
        this.fbPos = fbPos;
        this.fbMeta = fbmeta;
    }

    /**
     * 将该实体类转换成字符串
     */
    public final String toJsonString() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pkg", pkgName);
            jsonObject.put("sug", suggestion);
            jsonObject.put("res", result);
            jsonObject.put("des", TextUtils.isEmpty(description) ? "" : description);
            // Both values must be non-empty, or neither key is written.
            if (!TextUtils.isEmpty(fbPos) && !TextUtils.isEmpty(fbMeta)) {
                jsonObject.put("fbpos", fbPos);
                jsonObject.put("fbmeta", fbMeta);
            }
            if (fbMessage) {
                jsonObject.put("fbmess", "1");
            }
            if (seq > 0) {
                jsonObject.put("seq", seq);
            }
            // A duration of 0 or less omits duration, playtime and event together.
            if(duration > 0) {
                jsonObject.put("duration", duration);
                jsonObject.put("playtime", playTime);
                jsonObject.put("event", event);
            }
        } catch (Exception e) {
            // Returns null on any failure, so callers must handle a null string.
            return null;
        }
        return jsonObject.toString();
    }
}
