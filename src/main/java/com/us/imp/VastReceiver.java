/*
 * Fans out screen, unlock, volume and system-dialog broadcasts to ad listeners held by weak
 * reference. register creates one receiver on the application context. addListener and
 * removeListener maintain the list, and unregister detaches the receiver only when the list is
 * empty. A static userPresent flag records whether presence has been reported since the last
 * screen-off. With it, an unlock reported through screen-on is not reported again by the
 * user-present broadcast that follows.
 */
package com.us.imp;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VastReceiver extends BroadcastReceiver {

    /**
     * Weak references keep the list from holding listeners alive; entries whose referent was
     * collected are skipped in onReceive.
     */
    private static final List<WeakReference<BaseAdController.AdListener2>> receivers = new ArrayList<WeakReference<BaseAdController.AdListener2>>();

    public static void addListener(BaseAdController.AdListener2 listener) {
        if (listener != null) {
            receivers.add(new WeakReference<BaseAdController.AdListener2>(listener));
        }
    }

    /**
     * Compares by identity and removes only the first matching entry, so a listener added twice
     * needs two calls.
     */
    public static void removeListener(BaseAdController.AdListener2 listener) {
        for (Iterator<WeakReference<BaseAdController.AdListener2>> iterator = receivers.iterator(); iterator.hasNext(); ) {
            WeakReference<BaseAdController.AdListener2> reference = iterator.next();

            if (reference.get() == listener) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Shared across broadcasts: false after screen-off, true once the user has been reported
     * present.
     */
    private static boolean userPresent;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Read once per broadcast, so one unlock signal reaches every listener.
        boolean wasPresent = userPresent;
        for (WeakReference<BaseAdController.AdListener2> reference : receivers) {
            if (reference == null) {
                continue;
            }

            BaseAdController.AdListener2 listener = reference.get();
            if (listener == null) {
                continue;
            }

            // application's behavior
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {

                userPresent = false;
                listener.onScreenOff(intent);
                // ImpressionTracker hears screen off as onMute and the user's return as onUnmute.
                listener.onMute();

            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {

                // For example, screen-off sets the flag false, the next user-present delivers
                // onUserPresent and onUnmute, and a repeat broadcast while the flag is true
                // delivers nothing.
                if (!wasPresent/*from screen_off to user_present*/) {
                    userPresent = true;
                    listener.onUserPresent(intent);
                    listener.onUnmute();
                }

            } else if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {

                listener.onVolumeChanged(intent);

            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {

                listener.onCloseSystemDialogs(intent);

            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                /*
                * screen on with the keyguard unlocked is treated like ACTION_USER_PRESENT
                * */

                if (!wasPresent/*from screen_off/without screen_off to user_present*/) {

                    // Starts as locked, so below API 16, without a context or without a keyguard
                    // service, screen-on never counts as presence and the user-present broadcast
                    // is awaited instead.
                    boolean locked = true;

                    if (context != null) {
                        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                        if (keyguardManager != null) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                locked = keyguardManager.isKeyguardLocked();
                            }
                        }
                    }

                    if (!locked) {
                        userPresent = true;
                        listener.onUserPresent(intent);
                        listener.onUnmute();
                    }
                }

            }
        }

    }

    private static VastReceiver instance;

    /**
     * Later calls do nothing while an instance exists; registering on the application context ties
     * the receiver to the process rather than to the caller's lifetime.
     */
    public static void register(Context context) {
        if (context == null) {
            return;
        }

        if (instance == null) {
            instance = new VastReceiver();
            IntentFilter filter = new IntentFilter();
            // application's behavior
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");    // 音量改变过
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);    // 当启动或关闭系统对话窗口时调用
            context.getApplicationContext().registerReceiver(instance, filter);
        }
    }

    public static void unregister(Context context) {
        if (context == null || instance == null) {
            return;
        }

        // Detaches only when the list holds no entries; after that, register creates and registers
        // a fresh receiver.
        if (receivers.size() == 0) {
            context.getApplicationContext().unregisterReceiver(instance);
            instance = null;
        }
    }

}
