package com.us.imp.internal.loader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BaseRequestParams {
    protected List<NameValuePair> params;
    protected String              deviceId;
    protected String              appVersion;
    protected int                 pageNo;

    public BaseRequestParams() {
        this.deviceId    = AdConfigStore.getSdkHost();
        this.appVersion  = AdConfigStore.getSdkPath();
        // pageNo stays -1 until a subclass sets it, and every parameter list starts with v=25.
        pageNo			 = -1;

        params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("v", "25"));
    }
}
