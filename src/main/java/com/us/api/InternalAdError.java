/*
 * An immutable error value built from a fixed set of shared constants, each a code plus default
 * text. withMessage and withException derive fresh instances that keep the code. Compare errors by
 * code, since derived copies are distinct objects from the constants.
 */
package com.us.api;

/**
 * An error the SDK reports inside, with its code and message. The constants are the known errors;
 * withMessage and withException give a copy with the same code and a more precise message.
 */
public final class InternalAdError {
    /**
     * Codes group by hundreds: 1000s general, 1100s network, 1200s disk cache, 1300s VAST and
     * 1400s app.
     */
    public static final InternalAdError UNKNOWN_ERROR = new InternalAdError(1000, "unknown error");
    public static final InternalAdError EXCEPTION_ERROR = new InternalAdError(1001, "exception");
    public static final InternalAdError NETWORK_URL_ERROR = new InternalAdError(1101, "bad url");
    public static final InternalAdError NETWORK_RESPONSE_ERROR = new InternalAdError(1102, "bad response");
    public static final InternalAdError NETWORK_TIMEOUT_ERROR = new InternalAdError(1103, "timeout");
    public static final InternalAdError NETWORK_ENCODING_ERROR = new InternalAdError(1104, "bad encoding");
    public static final InternalAdError NETWORK_PROTOCOL_ERROR = new InternalAdError(1105, "protocol error");
    public static final InternalAdError NETWORK_REDIRECT_ERROR = new InternalAdError(1106, "too many redirects");
    public static final InternalAdError NETWORK_OTHER_ERROR = new InternalAdError(1107, "network error");
    public static final InternalAdError NETWORK_MAX_SIZE_ERROR = new InternalAdError(1108, "file too large");
    public static final InternalAdError NETWORK_DISK_SPACE_ERROR = new InternalAdError(1109, "not enough disk space");
    public static final InternalAdError NOT_WIFI_ERROR = new InternalAdError(1110, "wifi only");
    public static final InternalAdError LUR_INIT_ERROR = new InternalAdError(1201, "disk cache not ready");
    public static final InternalAdError LRU_PUT_ERROR = new InternalAdError(1202, "disk cache write failed");
    public static final InternalAdError XML_NO_AD_DATA_ERROR = new InternalAdError(1301, "vast has no ad");
    public static final InternalAdError WRAPPER_LIMIT_ERROR = new InternalAdError(1302, "vast wrapper limit");
    public static final InternalAdError NO_MEDIA_URL_ERROR = new InternalAdError(1303, "vast has no media url");
    public static final InternalAdError MEDIA_DURATION_ERROR = new InternalAdError(1304, "bad media duration");
    public static final InternalAdError MEDIA_TYPE_ERROR = new InternalAdError(1305, "unsupported media type");
    public static final InternalAdError APP_EXISTED_ERROR = new InternalAdError(1401, "app already installed");

    /**
     * The fields are final, so an instance never changes after construction.
     */
    private final int errorCode;
    private final String errorMessage;

    /**
     * The constructor is private, so every instance is one of these constants or a copy of one,
     * and its code always comes from this list.
     */
    private InternalAdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * The constant itself is left unchanged. A new object is returned, so comparing it to a
     * constant with == is false.
     */
    public InternalAdError withMessage(String message) {
        return new InternalAdError(errorCode, message);
    }

    /**
     * For new IOException("x"), the message becomes "java.io.IOException: x". A null throwable
     * keeps the default message, and a throwable with no message yields "...: null".
     */
    public InternalAdError withException(Throwable e) {
        return withMessage(e == null ? errorMessage : e.getClass().getName() + ": " + e.getMessage());
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // Code, then message, for example "1103 timeout".
        return errorCode + " " + errorMessage;
    }
}
