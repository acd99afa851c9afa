/*
 * Checks that VastReceiver, once registered on the application, passes screen-off, volume,
 * system-dialog and user-present broadcasts to every added listener, and stops once it is
 * unregistered. Listeners live in VastReceiver's static state, so each test first clears that
 * state by reflection. It then registers the receiver, adds Recorders, sends broadcasts and
 * compares what each Recorder wrote down.
 */
package com.us.imp;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.cocos2dx.cpp.Await;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VastReceiverTest {

    /** Records the broadcasts VastReceiver relays. */
    static final class Recorder implements BaseAdController.AdListener2 {
        /**
         * Entries are added in call order, so the assertions also check that onScreenOff comes
         * before onMute and onUserPresent before onUnmute.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        public void onScreenOff(Intent intent) {
            heard.add("off");
        }

        @Override
        public void onUserPresent(Intent intent) {
            heard.add("present");
        }

        @Override
        public void onVolumeChanged(Intent intent) {
            heard.add("volume");
        }

        @Override
        public void onCloseSystemDialogs(Intent intent) {
            // Putting the reason extra into the entry lets the test check that the extra reaches
            // the listener unchanged, as in dialogs:homekey.
            heard.add("dialogs:" + intent.getStringExtra("reason"));
        }

        /** ImpressionTracker's stop (screen off) and restart (user present). */
        @Override
        public void onMute() {
            heard.add("stop");
        }

        @Override
        public void onUnmute() {
            heard.add("restart");
        }
    }

    private static void send(Application app, Intent intent) {
        app.sendBroadcast(intent);
        Await.until(() -> true);
    }

    /** VastReceiver's statics outlive Robolectric's application of an earlier test. */
    @Before
    public void forgetEarlierApplications() throws Exception {
        // The field names are given as strings, so renaming instance or receivers in VastReceiver
        // makes getDeclaredField throw and fails every test here.
        Field instance = VastReceiver.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Clearing the static list drops listeners left over from earlier tests, which would
        // otherwise also hear this test's broadcasts.
        Field receivers = VastReceiver.class.getDeclaredField("receivers");
        receivers.setAccessible(true);
        ((List<?>) receivers.get(null)).clear();
    }

    @Test
    public void relaysItsBroadcastsUntilUnregistered() {
        Application app = RuntimeEnvironment.getApplication();
        Recorder recorder = new Recorder();
        Recorder other = new Recorder();
        VastReceiver.register(app);
        VastReceiver.addListener(recorder);
        VastReceiver.addListener(other);
        send(app, new Intent(Intent.ACTION_SCREEN_OFF));
        send(app, new Intent("android.media.VOLUME_CHANGED_ACTION"));
        send(app, new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // Presence is told once per screen-off: the second unlock signal is not relayed.
        send(app, new Intent(Intent.ACTION_USER_PRESENT));
        send(app, new Intent(Intent.ACTION_USER_PRESENT));
        // Five broadcasts give six entries: the screen-off yields both off and stop, and the two
        // user-present intents yield one present and one restart.
        assertEquals(List.of("off", "stop", "volume", "dialogs:homekey", "present", "restart"), recorder.heard);
        assertEquals(recorder.heard, other.heard);

        VastReceiver.removeListener(recorder);
        VastReceiver.removeListener(other);
        VastReceiver.unregister(app);
        // The recorder is added again after unregister, so the screen-off below would be heard if
        // the receiver were still registered; the count staying at six shows it was not.
        VastReceiver.addListener(recorder);
        send(app, new Intent(Intent.ACTION_SCREEN_OFF));
        VastReceiver.removeListener(recorder);
        assertEquals(6, recorder.heard.size());
    }
}
