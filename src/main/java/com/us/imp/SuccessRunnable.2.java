package com.us.imp;

import java.util.HashMap;

/**
 * Posted once every download has been tried. Passes the file map and model to onSuccess together.
 */
final class SuccessRunnable implements Runnable {
    final BaseAdController.AdListener2 listener;
    final HashMap materialFiles;
    final VastModel vastModel;

    SuccessRunnable(BaseAdController.AdListener2 adListener2, HashMap hashMap, VastModel vastModel) {
        this.listener = adListener2;
        this.materialFiles = hashMap;
        this.vastModel = vastModel;
    }

    @Override
    public final void run() {
        this.listener.onSuccess(this.materialFiles, this.vastModel);
    }
}
