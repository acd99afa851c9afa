package com.us.imp.internal.loader;

import org.json.JSONObject;

/**
 * The parsed form of an ad's "mpa" field, a JSON object the server may send with an ad.
 */
public final class MpaModule {
    final JSONObject data;

    MpaModule(JSONObject data) {
        this.data = data;
    }
}
