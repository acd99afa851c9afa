package com.us.imp.internal.loader;

/**
 * The parsed form of an ad's "mpa" field, a JSON object the server may send with an ad.
 */
public final class MpaModule {
}
