/*
 * Lets a step that returns its own result also hand back an error code, through a holder the
 * caller passes in.
 */
package com.us.imp.internal.loader;

/**
 * Carries the error code of one step of an ad load (0 while nothing failed), for the steps that
 * return something else: parsing a response, reading the ad cache.
 */
public class ErrorHolder {
    public int errorCode;

    /**
     * Does nothing for a null holder, so callers may pass none.
     */
    public static void setErrorCode(ErrorHolder holder, int errorCode) {
        if (holder != null) {
            holder.errorCode = errorCode;
        }
    }

    /** The code: the loader reports the holder as its error code. */
    @Override
    public String toString() {
        return String.valueOf(errorCode);
    }
}
