package com.us.api;

import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdInfo;

/**
 * Reports info under the view's posId with a null status. view and info must be assigned before
 * run, since run reads view.posId.
 */
class UsCommonAdView$2 implements Runnable {
    AdInfo info;
    UsCommonAdView view;

    public void run() {
        AdStatusReporter.reportStatus(this.view.posId, this.info, null);
    }
}
