package com.us.imp.internal.loader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BaseRequestParams {
    protected List<NameValuePair> params;
    protected String              host;
    protected String              path;
    protected int                 port;

    public BaseRequestParams() {
        this.host    = AdConfigStore.getSdkHost();
        this.path  = AdConfigStore.getSdkPath();
        // port stays -1 until a subclass sets it, and every parameter list starts with v=25.
        port			 = -1;

        params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("v", "25"));
    }
}
