package com.us.imp;

import com.us.api.AdStatus;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdInfo;

/**
 * Reports an ad that was filtered out as abandoned.
 */
/* package. */ final class AbandonAdTask implements Runnable {

    final AdLoader loader;
    final AdInfo info;

    /* package. */ AbandonAdTask(AdLoader loader, AdInfo info) {
        this.loader = loader;
        this.info = info;
    }

    @Override
    public final void run() {
        // The report uses the ad's own position id, not the loader's placement id.
        AdStatusReporter.reportStatus(info.getPosid(), info, AdStatus.ABANDON);
    }
}
