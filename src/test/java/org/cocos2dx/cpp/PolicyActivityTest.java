/*
 * Robolectric tests for PolicyActivity, the consent screen. They cover the two policy texts with
 * their links, the Agree and Disagree buttons, and the shortcut taken when agreement is already
 * stored. Agreement lives in the "POLICY" shared preferences under "POLICYAGREE", which agreed()
 * reads and one test writes beforehand. Each test builds a fresh activity, and navigation is read
 * from the shadow's queue of started intents.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import jp.kingsoft.VirusVsVirus2.R;

@RunWith(RobolectricTestRunner.class)
public class PolicyActivityTest {

    /**
     * Returns false when the flag was never written.
     */
    private static boolean agreed() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("POLICY", Context.MODE_PRIVATE).getBoolean("POLICYAGREE", false);
    }

    @Test
    public void applicationStartLogsEachAttribute() {
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LOG_TAG")) {
            // The OR keeps any single matching line sufficient among all lines with that tag.
            logged |= item.msg.equals("attribute: af_status = Organic");
        }
        assertTrue(logged);
    }

    @Test
    public void firstLaunchShowsBothPoliciesWithLinks() {
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        for (int id : new int[] {R.id.text_personal_policy, R.id.text_kingsoft_policy}) {
            TextView text = activity.findViewById(id);
            // Each policy text must carry exactly one link span.
            URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
            assertEquals(1, links.length);
            // Clicking a URLSpan starts an ACTION_VIEW intent for its URL, which is checked below.
            links[0].onClick(text);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(links[0].getURL(), opened.getDataString());
        }
        // Nothing else was started, so on a first launch the screen does not forward to the game
        // by itself.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void agreeStoresAgreementAndOpensTheGame() {
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        activity.findViewById(R.id.agree_policy).performClick();
        assertTrue(agreed());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void disagreeClosesAndStoresNothing() {
        // The controller is kept so the same activity can be checked for finishing after the
        // click.
        ActivityController<PolicyActivity> controller = Robolectric.buildActivity(PolicyActivity.class).setup();
        controller.get().findViewById(R.id.disagree_policy).performClick();
        // Disagree finishes the screen rather than opening anything.
        assertTrue(controller.get().isFinishing());
        assertFalse(agreed());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void laterLaunchAfterAgreeingGoesToTheGame() {
        // commit writes synchronously, so the flag is in place before the activity reads it during
        // setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("POLICY", Context.MODE_PRIVATE)
                .edit().putBoolean("POLICYAGREE", true).commit();
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        // The game is opened during setup, with no button pressed.
        assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
