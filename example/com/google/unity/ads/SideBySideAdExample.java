/*
 * Drives UnitySideBySideAd through the calls a game makes (create, loadAd, show with a close
 * button, a tap on that button, destroy) and prints the listener's events and, after each step,
 * what the content views hold. GameActivity supplies the content: the game view is child 0, and
 * the ad container is expected as child 1, which closeButton and print both read by index. The
 * waits between steps are idleFor calls on the main looper, so the times in the step labels come
 * from those calls, not from the wall clock.
 */
package com.google.unity.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Unity game's part, which is not here: a game Activity whose content holds the game
 * view, a listener that prints each event, and the plug-in's calls in the order a game makes
 * them. After each step it prints what a person would see, read from the views.
 * Run it with: mvn -B test -Dtest=SideBySideAdExample
 */
@RunWith(RobolectricTestRunner.class)
public class SideBySideAdExample {

    /** Stands for the game's Activity: its content holds one full-size game view. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // This plain View is content's child 0, which print reads as the game view; print and
            // closeButton expect any ad container to be added after it, as child 1.
            setContentView(new View(this));
        }
    }

    /** Stands for the game's listener: prints each event with its arguments. */
    static class PrintingListener implements UnitySideBySideAdListener {
        public void onAdLoaded() {
            System.out.println("  event: onAdLoaded");
        }

        public void onAdFailedToLoad(LoadAdError error) {
            System.out.println("  event: onAdFailedToLoad " + error.getMessage());
        }

        public void onAdImpression() {
            System.out.println("  event: onAdImpression");
        }

        public void onAdClicked() {
            System.out.println("  event: onAdClicked");
        }

        public void onAdClosed() {
            System.out.println("  event: onAdClosed");
        }

        public void onPaidEvent(int precisionType, long valueMicros, String currencyCode) {
            System.out.println("  event: onPaidEvent " + precisionType + " " + valueMicros + " "
                    + currencyCode);
        }
    }

    private Activity activity;

    @Test
    public void run() throws InterruptedException {
        // setup() takes the activity through create, start and resume, so the content view exists
        // before the ad is built on it.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        UnitySideBySideAd ad = new UnitySideBySideAd(activity, new PrintingListener());

        step("create(0.3, RIGHT, resize) and loadAd");
        // ordinal() turns the enum into the int position that create takes; 0.3 is the share of
        // the screen side that the strip takes.
        ad.create(0.3f, UnitySideBySideAd.SideBySideAdPosition.RIGHT.ordinal(), true);
        ad.loadAd("example-ad-unit", new AdRequest.Builder().build());
        print();

        step("show(true), 500 ms later");
        ad.show(true);
        // The idle calls add up to 500 ms, then 1 s, then 3 s after show, matching the step
        // labels.
        idle(500);
        print();

        step("1 s after show");
        // At 1 s the test expects the click blocker to be gone and no close button yet.
        idle(500);
        print();

        step("3 s after show");
        // 2000 ms more makes 3 s, the point at which the test expects the close button that
        // show(true) asked for.
        idle(2000);
        print();

        step("tap on the close button, 500 ms later");
        // Clicks the ImageButton inside the close button's holder; the 500 ms after it lets the
        // hide finish before print reads the views.
        closeButton().performClick();
        idle(500);
        print();

        step("destroy");
        ad.destroy();
        // idle(0) runs the tasks already due on the main looper without moving its clock, so what
        // destroy posted is applied before print.
        idle(0);
        print();
    }

    private static void step(String what) {
        System.out.println("== " + what);
    }

    private static void idle(long ms) {
        // Moves the main looper's clock ahead by ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    private ImageButton closeButton() {
        // The close button's holder is a FrameLayout that is not the AdView; the AdView check is
        // needed because AdView extends FrameLayout. Returns null when no such child exists.
        ViewGroup container = (ViewGroup) content().getChildAt(1);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof FrameLayout && !(child instanceof AdView)) {
                return (ImageButton) ((FrameLayout) child).getChildAt(0);
            }
        }
        return null;
    }

    private static String gravity(int gravity) {
        // UNSPECIFIED_GRAVITY is -1: masked, its bits match neither BOTTOM nor LEFT or RIGHT, so
        // without this check it would print as "top".
        if (gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
            return "none (fills)";
        }
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        // Any vertical value other than BOTTOM prints as top. Example: TOP | RIGHT is 0x35, which
        // gives vertical 0x30 and horizontal 0x05, so it prints "top right"; BOTTOM alone is 0x50,
        // which prints "bottom".
        return ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? "bottom" : "top")
                + (horizontal == Gravity.LEFT ? " left" : horizontal == Gravity.RIGHT ? " right" : "");
    }

    private void print() throws InterruptedException {
        // The listener's events arrive on other threads, so this wall-clock pause lets them print
        // before the view state.
        Thread.sleep(200);
        View game = content().getChildAt(0);
        FrameLayout.LayoutParams gameLp = (FrameLayout.LayoutParams) game.getLayoutParams();
        System.out.println("  game view: " + game.getWidth() + " x " + game.getHeight()
                + " px, gravity " + gravity(gameLp.gravity));
        // After destroy the content holds only the game view, so a missing second child means
        // there is no strip.
        if (content().getChildCount() < 2) {
            System.out.println("  ad container: none");
            return;
        }
        ViewGroup container = (ViewGroup) content().getChildAt(1);
        FrameLayout.LayoutParams containerLp = (FrameLayout.LayoutParams) container.getLayoutParams();
        System.out.println("  ad container: " + container.getWidth() + " x " + container.getHeight()
                + " px, gravity " + gravity(containerLp.gravity) + ", "
                + (container.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        // AdSize is in dp, while the container's size is in px, so the two lines differ by the
        // screen density.
        AdView adView = (AdView) container.getChildAt(0);
        System.out.println("  AdView: " + adView.getAdSize().getWidth() + " x "
                + adView.getAdSize().getHeight() + " dp, "
                + (adView.getVisibility() == View.VISIBLE ? "visible" : "invisible"));
        boolean blocker = false;
        for (int i = 0; i < container.getChildCount(); i++) {
            // Only a child whose class is exactly View counts as the blocker, so the AdView and
            // the close button's FrameLayout are never mistaken for it.
            blocker |= container.getChildAt(i).getClass() == View.class;
        }
        System.out.println("  click blocker: " + (blocker ? "there" : "none")
                + ", close button: " + (closeButton() != null ? "there" : "none"));
    }
}
