/*
 * Delays one success delivery: the listener, result map and model captured at construction are
 * passed unchanged to listener.onSuccess when run executes.
 */
package com.us.imp;

import java.util.HashMap;

final class SuccessRunnable implements Runnable {
  final BaseAdController.AdListener2 listener;
  final HashMap resultMap;
  final VastModel model;

  SuccessRunnable(BaseAdController.AdListener2 listener, HashMap resultMap, VastModel model) {
    this.listener = listener;
    this.resultMap = resultMap;
    this.model = model;
  }

  @Override
  public void run() {
    listener.onSuccess(resultMap, model);
  }
}
