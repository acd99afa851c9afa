package com.us.api;

/**
 * Set by the app through UsSdk.setImageDownloadListener to load the ads' images itself.
 */
public interface ImageDownloadListener {
}
