/*
 * Holds one ad as plain package-visible fields, filled by AdConstants.parseAd, or with only the
 * app set by createFromPkg, and read by the rest of the SDK through getters. Besides the server's
 * values it carries local state: the parse time, whether it was shown, and a normal or abandoned
 * status. equals, hashCode and key all build identity from the same four fields, so ads can be
 * deduplicated in sets and maps regardless of tab, images or other fields.
 */
package com.us.imp.internal.loader;

import android.text.TextUtils;

import java.util.List;

/**
 * One ad of a market response, as AdConstants.parseAd reads it from the server's JSON. The ad
 * cache keeps the same JSON, with whether the ad was shown and its status.
 */
public class AdInfo {
    /** Status of a usable ad; AdStatusReporter marks dropped ads abandoned. */
    static final int STATUS_NORMAL = 0;
    static final int STATUS_ABANDON = 1;

    /**
     * The server's JSON text of the ad; null for an ad made by createFromPkg.
     */
    String json;
    String posid;
    String tabId;
    String title;
    String des;
    String body;
    String pkg;
    String pkgUrl;
    String clickUrl;
    String deepLink;
    String clickTrackingUrl;
    String thirdImpUrl;
    String picUrl;
    String imageUrl;
    String coverUrl;
    String iconUrl;
    String buttonTxt;
    String extPick;
    List<String> extPics;
    String html;
    String extension;
    String source;
    String downloadNum;
    String pkgSize;
    String adChoiceUrl;
    String mpa;
    MpaModule mpaModule;
    int adType;
    int mtType;
    int appShowType;
    int resType;
    int priority;
    int appId;
    int rewardScore;
    int width;
    int height;
    double rating;
    /**
     * Local clock time in milliseconds when the object was built, not a value from the server.
     */
    long createTime;
    /**
     * Starts false and is not set by this class.
     */
    boolean showed;
    int status = STATUS_NORMAL;

    /**
     * An ad that only names its app, for targets that come from a click in an HTML ad.
     */
    public static AdInfo createFromPkg(String pkg) {
        // Every other field stays null or 0, so isAvailAble is false for such an ad until a target
        // URL, deep link or HTML is set; pkg alone does not count.
        AdInfo info = new AdInfo();
        info.pkg = pkg;
        info.createTime = System.currentTimeMillis();
        return info;
    }

    public String getPosid() {
        return posid;
    }

    public String getTabId() {
        return tabId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getDes() {
        return des;
    }

    public String getBody() {
        return body;
    }

    public String getPkg() {
        return pkg;
    }

    public String getPkgUrl() {
        return pkgUrl;
    }

    public void setPkgUrl(String pkgUrl) {
        this.pkgUrl = pkgUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getDeepLink() {
        return deepLink;
    }

    /** The link opened in the ad's app: its deep link. */
    public void setLinkUrl(String linkUrl) {
        this.deepLink = linkUrl;
    }

    public String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    public String getThirdImpUrl() {
        return thirdImpUrl;
    }

    public String getPicUrl() {
        return picUrl;
    }

    /** The key the ad's downloaded image is kept under: its image URL. */
    public String getImageKey() {
        return imageUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getButtonTxt() {
        return buttonTxt;
    }

    public String getExtPick() {
        return extPick;
    }

    public List<String> getExtPics() {
        return extPics;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getExtension() {
        return extension;
    }

    public String getSource() {
        return source;
    }

    public String getDownloadNum() {
        return downloadNum;
    }

    public String getpkg_size() {
        return pkgSize;
    }

    public String getAdChoiceUrl() {
        return adChoiceUrl;
    }

    public String getMpa() {
        return mpa;
    }

    public MpaModule getMpaModule() {
        return mpaModule;
    }

    public int getAdType() {
        return adType;
    }

    public int getMtType() {
        return mtType;
    }

    public void setMtType(int mtType) {
        this.mtType = mtType;
    }

    /** An app ad opened in the Play Store (mt type 8). */
    public boolean isDownloadType() {
        return mtType == 8;
    }

    /** An app ad opened by its deep link (mt type 512). */
    public boolean isInstallAd() {
        return mtType == 512;
    }

    public int getAppShowType() {
        return appShowType;
    }

    public int getResType() {
        return resType;
    }

    public int getPriority() {
        return priority;
    }

    public int getAppId() {
        return appId;
    }

    public int getRewardScore() {
        return rewardScore;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getRating() {
        return rating;
    }

    public long getCreateTime() {
        return createTime;
    }

    public boolean isShowed() {
        return showed;
    }

    /** False once the ad was abandoned. */
    public boolean isNormal() {
        return status == STATUS_NORMAL;
    }

    /**
     * Mt types open the ad's target: 8 the Play Store, 256 the browser, 512 a deep link, and any
     * other positive value the web page. 0 or less names no way to open it.
     */
    public boolean isValidMtType() {
        return mtType > 0;
    }

    /** A normal ad with something to show or open: a target URL, a deep link or HTML. */
    public boolean isAvailAble() {
        // pkg and the image URLs don't count as targets, and an abandoned ad is unavailable even
        // with every target set. Example: status 0 with only html set gives true; status 1 gives
        // false.
        return isNormal() && (!TextUtils.isEmpty(pkgUrl) || !TextUtils.isEmpty(clickUrl)
                || !TextUtils.isEmpty(deepLink) || !TextUtils.isEmpty(html));
    }

    /** The same ad: same placement, app, target and title. */
    @Override
    public boolean equals(Object o) {
        // Ads of other types, and null, are never equal; tabId, text and images are ignored, so
        // the same ad loaded for two tabs compares equal.
        if (!(o instanceof AdInfo)) {
            return false;
        }
        AdInfo other = (AdInfo) o;
        // TextUtils.equals treats two nulls as equal, so two ads made by createFromPkg with the
        // same pkg compare equal.
        return TextUtils.equals(posid, other.posid) && TextUtils.equals(pkg, other.pkg)
                && TextUtils.equals(pkgUrl, other.pkgUrl) && TextUtils.equals(title, other.title);
    }

    @Override
    public int hashCode() {
        // Derived from key(), which uses the same four fields as equals, so equal ads always hash
        // alike; a null field becomes the text "null" in the key.
        return key().hashCode();
    }

    /** What tells one ad from another: placement, app, target and title, as equals. */
    String key() {
        // For example posid "p1", pkg "a.b", pkgUrl "u" and title "T" give "p1|a.b|u|T".
        return posid + "|" + pkg + "|" + pkgUrl + "|" + title;
    }
}
