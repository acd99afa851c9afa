/*
 * Starts the app from the command line the way a launcher would. It asks the package manager for
 * the launch intent, builds that activity through its lifecycle, and makes it visible. If the
 * start.play system property is true, play() drives the app to a later screen first. The visible
 * view tree is printed, then the decor view is measured, laid out and drawn into a 1080 × 1920
 * bitmap. That bitmap is written as a PNG to the screen.png property, or target/screen.png by
 * default.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.SdkRequestManager;

import java.io.File;
import java.io.FileOutputStream;

import jp.kingsoft.VirusVsVirus2.R;

import org.cocos2dx.cpp.ads.AdsManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The README's start command: Robolectric creates the manifest's Application, then this opens the
 * manifest's launcher activity as Android does, prints what the screen shows and saves it as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // asSubclass throws if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The launch intent is passed so that getIntent returns it, and visible() attaches the
        // window so that drawing below has a real decor view.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        // Boolean.getBoolean is true only when the system property is set to "true".
        if (Boolean.getBoolean("start.play")) {
            activity = play(activity);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Screen: " + activity.getClass().getName());
        // The tree is printed before the fixed 1080 × 1920 layout below, so it reflects the
        // w411dp-h731dp configuration.
        print(root, "  ");
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // The decor view must be measured and laid out before it draws, or it would draw at size
        // zero.
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, and the parent folder must
        // already exist or FileOutputStream throws.
        File png = new File(System.getProperty("screen.png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png);
    }

    /**
     * Plays as a user does (-Dstart.play=true): Agree opens the game screen; then game overs, one every
     * 300 ms as the engine reports them to AdsManager, until one opens an interstitial screen (for
     * at most 10 s), which is the screen shown.
     */
    private static Activity play(Activity policy) throws Exception {
        // Points the ad SDK's config requests at the local StubServer.
        SdkRequestManager.baseUrl = StubServer.url() + AdConfigStore.getConfigPath();
        policy.findViewById(R.id.agree_policy).performClick();
        // Agree started the game activity, and open builds it.
        Activity game = open(policy);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each call counts as one game over toward AdsManager's frequency.
            AdsManager.showInsertialAdsGameOver();
            // peek leaves the intent queued, so open below can still take it.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            // Only a started activity other than the game counts as the interstitial.
            if (next != null && !next.getComponent().getClassName().equals(AppActivity.class.getName())) {
                Activity shown = open(policy);
                // The pause gives background loads time to post their results before the main
                // looper is idled.
                Thread.sleep(1000);
                shadowOf(Looper.getMainLooper()).idle();
                return shown;
            }
            // With 300 ms per round, the 10 s limit allows about 33 game overs.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No interstitial screen opened (a stand-in network draws none): the game screen stays.
        return game;
    }

    /** Opens the next activity that the app started, as Android does. */
    private static Activity open(Activity from) throws Exception {
        // This takes the intent off the queue; if nothing was started, it is null and the next
        // line throws.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, next).setup().visible().get();
        // Runs work posted during setup so the returned screen shows its first content.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView subclasses such as Button also print their text in quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
