/*
 * Turns a VAST ad response into a VastModel and reports the outcome to an AdListener2 on the main
 * thread. parseAsync parses the given string directly when it looks like XML, and otherwise
 * fetches it over HTTP first. parseXml then runs parseDocument, which walks the document with a
 * pull parser and uses flags on the model to track which section (Linear, Icon, CompanionAds,
 * NonLinearAds, Extensions) it is in. When the result is a Wrapper with an ad tag URL, the same
 * model is fetched and parsed again, so data from every level of the chain collects in one model.
 * The lastError field carries failure causes from the parsing helpers to reportResult, and
 * setAdInfo must be called before parseAsync because both report methods read adInfo.
 */
package com.us.imp;

import android.text.TextUtils;

import com.us.api.InternalAdError;
import com.us.api.UsSdk;
import com.us.imp.BaseAdController.AdListener2;
import com.us.imp.VastAgent.TrackingEvent;
import com.us.imp.VastModel.CompanionAds;
import com.us.imp.VastModel.LinearTracking;
import com.us.imp.VastModel.MediaFile;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.HttpUtils;
import com.us.utils.MainThread;
import com.us.utils.TaskExecutor;

import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Vast parser.
 */
public final class VastParser {
    public static String TAG = "BrandFeedItemAd";
    /**
     * Most recent failure cause. parseDocument and parseElement set it when they drop the model,
     * and parseXml passes it to reportResult when parseDocument returns null.
     */
    private InternalAdError lastError;
    /**
     * Supplies the package and position id for status reports. It must be set before parseAsync,
     * which dereferences it at once.
     */
    private AdInfo adInfo;

    /**
     * Reports the start synchronously on the caller's thread, then does all parsing on a
     * TaskExecutor thread. Any exception that escapes parseXml or fetchAndParse is reported as
     * EXCEPTION_ERROR with code 100, so the listener still hears an outcome.
     */
    public final void parseAsync(final String vastTag, final AdListener2 listener) {
        new StringBuilder("vast:to report xml parse start,pkg:").append(this.adInfo.getPkg());
        AdStatusReporter.report("vast_parse_start", this.adInfo, this.adInfo.getPosid(), null);
        TaskExecutor.execute(new Runnable() {

            @Override
            public final void run() {
                final VastModel model = new VastModel();
                model.setVastTag(vastTag);
                // Decides between inline XML and a URL that must be downloaded first; the original
                // string is kept as the model's vast tag either way.
                boolean isXml = AudioUtils.isXmlContent(vastTag);
                try {
                    if (isXml) {
                        parseXml(model, vastTag, listener);
                    } else {
                        fetchAndParse(model, vastTag, listener);
                    }
                } catch (Exception e) {
                    new StringBuilder("vast:xml parse failed :").append(e.getMessage());
                    reportResult(model, InternalAdError.EXCEPTION_ERROR
                            .withException(e), 100, listener);
                }
            }
        });
    }

    /**
     * Single exit for every outcome. Success means a null error with a non-null model; otherwise
     * the failure is the given error, or UNKNOWN_ERROR when that is null. The vast_parse_end
     * event, with vps 1 for success and 2 for failure, is sent on the calling thread. The listener
     * is called later on the main thread, with vastErrorCode passed through unchanged (0 on
     * success).
     */
    private void reportResult(final VastModel model, final InternalAdError error,
            final int vastErrorCode,
            final AdListener2 listener) {
        // Overwritten with whatever error arrives, including null on success, so the field always
        // describes the latest report.
        lastError = error;
        InternalAdError finalError = null;
        boolean ok = false;
        if (error == null && model != null) {
            ok = true;
        } else {
            // Because lastError was just set to error, this is error itself unless that is null,
            // as when parseXml passes a lastError that no parse step set.
            finalError = lastError == null ? InternalAdError.UNKNOWN_ERROR : lastError;
        }
        new StringBuilder("vast:to report xml parse end:,result: ").append(ok).append(",pkg:").append(this.adInfo.getPkg());
        Map<String, String> map = new HashMap<String, String>();
        map.put("vps", ok ? "1" : "2");
        AdStatusReporter.report("vast_parse_end", this.adInfo, this.adInfo.getPosid(), null, map);
        if (listener != null) {
            // Copied into final locals so the posted Runnable can read them.
            final boolean finalOk = ok;
            final InternalAdError failure = finalError;
            MainThread.post(new Runnable() {
                @Override
                public final void run() {
                    if (finalOk) {
                        listener.parseSuccess(model);
                    } else {
                        new StringBuilder("vast:xml parse fail ,error:").append(
                                failure.getErrorCode())
                                .append(failure.getErrorMessage());
                        listener.parseFail(model, failure, vastErrorCode);
                    }
                }
            });
        }
    }

    /**
     * Downloads the document at url and feeds its text back into parseXml on a TaskExecutor
     * thread; a failed request is reported with the request's own cause and code 301. The model
     * itself is passed along, so a wrapper's fields and tracking URLs stay in it when the wrapped
     * document is parsed.
     */
    private void fetchAndParse(final VastModel model, String url, final AdListener2 listener) {
        HttpUtils.getAsync(url, new AdListener2() {
            @Override
            public final void onStreamReceived(int responseCode, InputStream inputStream,
                    String contentType, int contentLen) {
                // The body is read into a string on the HTTP callback thread, and only the parsing
                // moves to the executor.
                final String xml = HttpUtils.readString(inputStream, contentType);
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        parseXml(model, xml, listener);
                    }
                });
            }

            @Override
            public final void onRequestFailed(int statusCode, InternalAdError cause) {
                reportResult(model, cause, 301, listener);
            }
        });
    }

    /**
     * Checks run in order: empty text, wrapper depth, then the parse itself. A parsed wrapper with
     * a non-empty VASTAdTagURI recurses through fetchAndParse instead of reporting. Anything else
     * must yield a video URL to count as success; otherwise it fails with NO_MEDIA_URL_ERROR and
     * code 401.
     */
    final void parseXml(VastModel model, String xml, AdListener2 listener) {
        if (TextUtils.isEmpty(xml)) {
            reportResult(model, InternalAdError.XML_NO_AD_DATA_ERROR, 301, listener);
            return;
        }
        // stop following wrapper chains deeper than five levels
        if (model.getWrapperFrequency() > 5) {
            // The frequency grows by one per Wrapper element, and this check runs before each
            // document is parsed. Traced: the first document's Wrapper makes it 1, and the sixth
            // wrapper makes it 6, so the seventh document is rejected with WRAPPER_LIMIT_ERROR and
            // code 302.
            reportResult(model, InternalAdError.WRAPPER_LIMIT_ERROR, 302, listener);
            return;
        }
        VastModel parsed = parseDocument(model, xml);
        if (parsed != null) {
            String adTagUrl = parsed.getVastAdTagUrl();
            // A Wrapper without a usable ad tag URL falls through and is judged like an inline ad,
            // by whether it has a video URL.
            if (parsed.isWrapperType() && !TextUtils.isEmpty(adTagUrl)) {
                fetchAndParse(parsed, adTagUrl, listener);
                return;
            }
            if (TextUtils.isEmpty(parsed.getVideoUrl(UsSdk.getContext()))) {
                reportResult(parsed, InternalAdError.NO_MEDIA_URL_ERROR, 401, listener);
                return;
            }
            reportResult(parsed, null, 0, listener);
            return;
        }
        // parseDocument returned null, either because parsing threw or because a section handler
        // dropped the model; lastError holds the cause set there.
        reportResult(model, lastError, 100, listener);
    }

    /**
     * Mutates and returns the given model rather than building a new one, so repeated calls along
     * a wrapper chain accumulate into it; a new model is created only when m is null. It returns
     * null after an exception, with lastError set, or after a handler drops the model. In that
     * case the loop still reads to the end of the document but ignores every event.
     */
    private VastModel parseDocument(VastModel m, String xml) {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        if (m == null) {
                            m = new VastModel();
                        }
                        // This runs once per document with false. Only a Wrapper element in this
                        // document calls it with true, so isWrapperType reflects the latest document
                        // in the chain.
                        m.setWrapperType(false);
                        break;
                    case XmlPullParser.END_TAG: {
                        if (m == null) {
                            break;
                        }
                        // End tags of elements read with nextText never reach this switch, because
                        // nextText consumes them. The flags are therefore cleared by the end tags
                        // of elements that are not read as text, such as Linear or CompanionAds.
                        String name = parser.getName();
                        // inside the icon of a linear ad any end tag leaves the icon
                        if (m.isEnded() && m.isPaused()) {
                            m.setPaused(false);
                        } else if ("Linear".equals(name)) {
                            m.setEnded(false);
                        } else if ("CompanionAds".equals(name)) {
                            m.setMuted(false);
                        } else if ("NonLinearAds".equals(name)) {
                            m.setFullScreen(false);
                        } else if ("Extensions".equals(name)) {
                            m.setLandscape(false);
                        }
                        break;
                    }
                    case XmlPullParser.START_TAG: {
                        // Set to false when a handler wants the model discarded. The model then
                        // becomes null and the rest of the document is ignored.
                        boolean keepModel = true;
                        if (m != null) {
                            if (m == null || parser == null) {
                                keepModel = false;
                            } else {
                                String name = parser.getName();
                                // The flags are tested in a fixed order, so only one section's
                                // handler sees each tag. Inside NonLinearAds, when no other flag
                                // is set, no branch runs and its content is skipped.
                                if (m.isEnded()) {
                                    keepModel = parseElement(m, parser, name);
                                } else if (m.isMuted()) {
                                    // Each Companion is inserted at index 0, so the entry at index
                                    // 0 is the one currently open, and the StaticResource and
                                    // tracking branches below attach their data to it.
                                    if ("Companion".equals(name)) {
                                        List<CompanionAds> companionAdsList = m.getCompanionAds();
                                        if (companionAdsList == null) {
                                            companionAdsList = new ArrayList<>();
                                        }
                                        CompanionAds companionAdsParsed = new VastModel().new CompanionAds();
                                        String adWidth = parser.getAttributeValue(null, "width");
                                        String adHeight = parser.getAttributeValue(null, "height");
                                        String adId = parser.getAttributeValue(null, "id");
                                        // Width and height are parsed only when they consist
                                        // purely of digits, so values like "300px" or "-1" leave
                                        // them unset. A digit string too long for an int still
                                        // makes parseInt throw, which ends the whole parse through
                                        // the outer catch.
                                        if (!TextUtils.isEmpty(adWidth) && adWidth.matches("[0-9]+")) {
                                            companionAdsParsed.setAdWidth(Integer.parseInt(adWidth));
                                        }
                                        if (!TextUtils.isEmpty(adHeight) && adHeight.matches("[0-9]+")) {
                                            companionAdsParsed.setAdHeight(Integer.parseInt(adHeight));
                                        }
                                        if (!TextUtils.isEmpty(adId)) {
                                            companionAdsParsed.setAdId(adId);
                                        }
                                        companionAdsList.add(0, companionAdsParsed);
                                        m.setCompanionAds(companionAdsList);
                                    } else if ("StaticResource".equals(name)) {
                                        List<CompanionAds> companionAdsList = m.getCompanionAds();
                                        // A StaticResource seen before any Companion is ignored,
                                        // and so is one with empty text.
                                        if (companionAdsList != null && companionAdsList.size() > 0) {
                                            List<String> staticResourceList = companionAdsList.get(0)
                                                    .getStaticResourceList();
                                            if (staticResourceList == null) {
                                                staticResourceList = new ArrayList<>();
                                            }
                                            String text = parser.nextText();
                                            if (!TextUtils.isEmpty(text)) {
                                                staticResourceList.add(0, text);
                                                companionAdsList.get(0).setStaticResourceList(staticResourceList);
                                            }
                                        }
                                    } else if ("Tracking".equals(name)
                                            || "CompanionClickTracking".equals(name)) {
                                        // The event key is the Tracking element's event attribute,
                                        // or the element name itself for CompanionClickTracking.
                                        String event = null; // NOPMD
                                        if ("Tracking".equals(name)) {
                                            event = parser.getAttributeValue(null, "event");
                                        } else if ("CompanionClickTracking".equals(name)) {
                                            event = name;
                                        }
                                        String trackUrl = parser.nextText();
                                        // The URL is appended even when empty, and it is dropped
                                        // when no Companion has been seen yet.
                                        TrackingEvent ev = TrackingEvent.fromName(event);
                                        List<CompanionAds> companionAdsList = m.getCompanionAds();
                                        if (companionAdsList != null && companionAdsList.size() > 0) {
                                            List<String> urlList = companionAdsList.get(0).getCompanionReportUrls().get(ev);
                                            if (urlList == null) {
                                                urlList = new ArrayList<>();
                                                companionAdsList.get(0).getCompanionReportUrls().put(ev, urlList);
                                            }
                                            urlList.add(trackUrl);
                                        }
                                    }
                                } else if (m.isLandscape()) {
                                    // Within Extensions, MType, DeepLink, the Button named orion,
                                    // Rating and DownloadNum are read as text. DeepLink is stored
                                    // through setVideoUrl, the same setter used for the video URL.
                                    if ("MType".equals(name)) {
                                        m.setMtType(parser.nextText());
                                    } else if ("DeepLink".equals(name)) {
                                        m.setVideoUrl(parser.nextText());
                                    } else if ("Button".equals(name)) {
                                        String s = parser.getAttributeValue(null, "name");
                                        if ("orion".equals(s)) {
                                            m.setButtonTxt(parser.nextText());
                                        }
                                    } else if ("Rating".equals(name)) {
                                        m.setRating(parser.nextText());
                                    } else if ("DownloadNum".equals(name)) {
                                        m.setDownloadNum(parser.nextText());
                                    }
                                } else if (!m.isFullScreen()) {
                                    // These are tags outside every section. They fill the ad's
                                    // identity and its Error and Impression URLs, and the section
                                    // start tags switch on the flags checked above.
                                    if ("Wrapper".equals(name)) {
                                        // The count is kept on the model, so depth keeps growing
                                        // across the documents of a chain, while the wrapper type
                                        // is reset at each START_DOCUMENT.
                                        m.setWrapperType(true);
                                        m.setWrapperFrequency(m.getWrapperFrequency() + 1);
                                    } else if ("VASTAdTagURI".equals(name)) {
                                        String s = parser.nextText();
                                        if (!TextUtils.isEmpty(s)) {
                                            // Trimmed because fetchAndParse requests this text
                                            // directly as a URL.
                                            m.setVastAdTagUrl(s.trim());
                                        }
                                    } else if ("Ad".equals(name)) {
                                        m.setId(parser.getAttributeValue(null, "id"));
                                    } else if ("AdTitle".equals(name)) {
                                        m.setAdTitle(parser.nextText());
                                    } else if ("Description".equals(name)) {
                                        m.setDescription(parser.nextText());
                                    } else if ("Button".equals(name)) {
                                        String s = parser.getAttributeValue(null, "name");
                                        if ("orion".equals(s)) {
                                            m.setButtonTxt(parser.nextText());
                                        }
                                    } else if ("Error".equals(name)) {
                                        // Error and Impression URLs are appended rather than
                                        // replaced, so a wrapper chain yields one URL per level
                                        // for each.
                                        addTrackingUrl(m, TrackingEvent.fromName(name), parser.nextText());
                                    } else if ("Impression".equals(name)) {
                                        addTrackingUrl(m, TrackingEvent.fromName(name), parser.nextText());
                                    } else if ("Linear".equals(name)) {
                                        m.setEnded(true);
                                    } else if ("CompanionAds".equals(name)) {
                                        m.setMuted(true);
                                    } else if ("NonLinearAds".equals(name)) {
                                        m.setFullScreen(true);
                                    } else if ("Extensions".equals(name)) {
                                        m.setLandscape(true);
                                    }
                                }
                            }
                        }
                        if (!keepModel) {
                            m = null;
                        }
                        break;
                    }
                    default:
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            m = null;
            lastError = InternalAdError.EXCEPTION_ERROR.withException(e);
        }
        return m;
    }

    /**
     * Handles tags inside Linear. It returns false to make parseDocument drop the whole model, as
     * when Duration exceeds one minute. The Icon tag sets paused, so a StaticResource inside it
     * becomes the icon URL until the next end tag clears the flag.
     */
    private boolean parseElement(VastModel m, XmlPullParser parser, String name) throws Exception {
        if ("Icon".equals(name)) {
            m.setPaused(true);
        } else if (m.isPaused()) {
            if ("StaticResource".equals(name)) {
                m.setIconUrl(parser.nextText());
            }
        } else if ("Tracking".equals(name)) {
            if (m == null) {
                return false;
            }

            String event = parser.getAttributeValue(null, "event");
            String offset = parser.getAttributeValue(null, "offset");
            String text = parser.nextText();
            // A Tracking tag is stored twice: once as a LinearTracking with its offset, grouped by
            // event, and once as a plain URL under the same event for reporting. Both the event
            // and the text must be non-empty, or nothing is stored.
            if (!TextUtils.isEmpty(event) && !TextUtils.isEmpty(text)) {
                LinearTracking linearTracking = new LinearTracking();
                linearTracking.setEvent(event);
                linearTracking.setOffset(offset);
                linearTracking.setTrackingUrl(text);
                TrackingEvent ev = TrackingEvent.fromName(event);
                List<LinearTracking> eventList = m.getTrackingEvents().get(ev);
                if (eventList == null) {
                    eventList = new ArrayList<LinearTracking>();
                    m.getTrackingEvents().put(ev, eventList);
                }
                eventList.add(linearTracking);
                addTrackingUrl(m, ev, text);
            }
            return true;
        } else if ("ClickThrough".equals(name)) {
            String url = parser.nextText();
            if (!TextUtils.isEmpty(url)) {
                m.setClickThrough(url.trim());
            }
        } else {
            if ("ClickTracking".equals(name)) {
                // ClickTracking URLs go only into the report URL map, under the event named by the
                // element itself.
                TrackingEvent ev = TrackingEvent.fromName(name);
                addTrackingUrl(m, ev, parser.nextText());
            } else if ("MediaFile".equals(name)) {
                // A new list is made only when the model has none, so media files from every
                // MediaFile tag, across wrapper levels, collect in this one list.
                List<MediaFile> mediaFileList = m.getMediaFiles();
                if (mediaFileList == null) {
                    mediaFileList = new ArrayList<MediaFile>();
                }
                MediaFile mediaFileStandard;

                String delivery = parser.getAttributeValue(null, "delivery");
                String type = parser.getAttributeValue(null, "type");
                String bitrate = parser.getAttributeValue(null, "bitrate");
                String width = parser.getAttributeValue(null, "width");
                String height = parser.getAttributeValue(null, "height");
                String id = parser.getAttributeValue(null, "id");
                String scalable = parser.getAttributeValue(null, "scalable");
                String encode = parser.getAttributeValue(null, "encode");
                String maintainAspectRatio = parser.getAttributeValue(null, "maintainAspectRatio");
                String text = parser.nextText();
                boolean acceptable = false;
                String suffix = "";
                if (!TextUtils.isEmpty(text)) {
                    String textSuffix = text.substring(text.lastIndexOf(".") + 1);
                    if (TextUtils.isEmpty(textSuffix) && TextUtils.isEmpty(type)) {
                        acceptable = false;
                    } else {
                        // the file extension wins, the declared type is the fallback
                        if ("mp4".equals(textSuffix.trim())) {
                            acceptable = true;
                            suffix = textSuffix;
                        } else if ("3gp".equals(textSuffix.trim())) {
                            acceptable = true;
                            suffix = textSuffix;
                        } else if ("webm".equals(textSuffix.trim())) {
                            acceptable = true;
                            suffix = textSuffix;
                        } else if (!TextUtils.isEmpty(type)) {
                            if (type.contains("mp4")) {
                                acceptable = true;
                                suffix = "mp4";
                            } else if (type.contains("3gp")) {
                                acceptable = true;
                                suffix = "3gp";
                            } else if (type.contains("webm")) {
                                acceptable = true;
                                suffix = "webm";
                            }
                        }
                    }
                }

                if (acceptable) {
                    mediaFileStandard = new MediaFile();
                    if (!TextUtils.isEmpty(bitrate) && bitrate.matches("[0-9]+")) {
                        mediaFileStandard.setBitrate(Integer.parseInt(bitrate));
                    }
                    int vw = 0;
                    if (!TextUtils.isEmpty(width) && width.matches("[0-9]+")) {
                        vw = Integer.parseInt(width);
                        mediaFileStandard.setVideoWidth(vw);
                    }
                    int vh = 0;
                    if (!TextUtils.isEmpty(height) && height.matches("[0-9]+")) {
                        vh = Integer.parseInt(height);
                        mediaFileStandard.setVideoHeight(vh);
                    }
                    // Only the exact string "true" counts for scalable and maintainAspectRatio; a
                    // missing attribute gives false.
                    mediaFileStandard.setScalable("true".equals(scalable));
                    mediaFileStandard.setMaintainAspectRatio("true".equals(maintainAspectRatio));
                    mediaFileStandard.setDelivery(delivery);
                    mediaFileStandard.setMediaId(id);
                    mediaFileStandard.markLandscapeChecked();
                    mediaFileStandard.setVideoType(suffix);
                    mediaFileStandard.setVideoUrl(text.trim());
                    mediaFileStandard.setEncode(encode);
                    // Landscape means strictly wider than tall, and a missing size counts as 0.
                    // For example, 1280 by 720 is landscape, while a file with no width is not.
                    mediaFileStandard.setLandscape(vw > vh);
                } else {
                    mediaFileStandard = null;
                }
                if (mediaFileStandard != null) {
                    mediaFileList.add(mediaFileStandard);
                }
                m.setMediaFiles(mediaFileList);
            } else if ("Duration".equals(name)) {
                try {
                    // A Duration that fails to parse is silently ignored and leaves the duration
                    // unset, rather than failing the ad.
                    String duration = parser.nextText();
                    SimpleDateFormat formatter;
                    // An 8-character value such as "00:00:30" is read as HH:mm:ss. Anything longer
                    // is read with a millisecond field, after a dot or a colon ("00:00:30.000").
                    if (duration.length() == 8) {
                        formatter = new SimpleDateFormat("HH:mm:ss");
                    } else {
                        formatter = new SimpleDateFormat("HH:mm:ss:SSS");
                    }
                    // UTC keeps the parsed Date's millisecond value equal to the duration, with no
                    // local time-zone offset added.
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Dots become colons so both layouts fit one pattern. Traced: "00:00:30" gives
                    // 30000 ms and is kept, while "00:01:30.500" becomes "00:01:30:500" and gives
                    // 90500 ms.
                    Date date = formatter.parse(duration.replace('.', ':'));
                    // media longer than one minute is rejected
                    if (date.getTime() > 60000L) {
                        // The cause stays in lastError, which parseXml reports with code 100 once
                        // parseDocument returns null.
                        lastError = InternalAdError.MEDIA_DURATION_ERROR;
                        return false;
                    }
                    m.setDuration(date.getTime());
                } catch (Exception e) { // NOPMD
                }
            }
        }
        return true;
    }

    /**
     * Appends url to the list for this event in the model's report URL map, creating the list on
     * first use; duplicates and empty URLs are kept.
     */
    private static void addTrackingUrl(VastModel m, TrackingEvent event, // NOPMD
            String url) {
        List<String> urls = m.getReportEventUrls().get(event);
        if (urls == null) {
            urls = new ArrayList<>();
            m.getReportEventUrls().put(event, urls);
        }

        urls.add(url);
    }

    public final void setAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

}
