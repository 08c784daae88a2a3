/*
 * Checks UnitySideBySideAd against a fixed 945 x 1680 px screen by reading the game Activity's
 * content views. Child 0 is the game view. Child 1, when present, is the strip container: its
 * first child is the AdView, and during show its last child is the click blocker and later the
 * close button. start builds a fresh activity, Recorder and ad. load calls create and loadAd. The
 * idle calls move the main looper's clock to the 500 ms, 1 s and 3 s points where show's stages
 * are checked. Events arrive off the main thread, so they are checked through Recorder.await,
 * which waits for a count of events and sorts them, because their order across threads is not
 * fixed.
 */
package com.google.unity.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A 945 x 1680 px screen at density 2.625, so that px to dp truncates. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-420dpi")
public class UnitySideBySideAdTest {

    /**
     * The int positions passed to create; positionOutsideZeroToThreeThrows expects values outside
     * 0 to 3 to throw.
     */
    private static final int BOTTOM = 0, RIGHT = 1, TOP = 2, LEFT = 3;

    /** Records each event with whether it came on the main thread; each event releases one permit. */
    static class Recorder implements UnitySideBySideAdListener {
        /**
         * The list is synchronized because listener threads add to it while the test thread copies
         * it.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final Semaphore received = new Semaphore(0);
        /**
         * volatile because listener threads write this flag and the test thread reads it.
         */
        volatile boolean onMainThread;

        private void record(String event) {
            // The OR keeps the flag true once any single event has run on the main thread.
            onMainThread |= Looper.getMainLooper().isCurrentThread();
            events.add(event);
            received.release();
        }

        public void onAdLoaded() {
            record("loaded");
        }

        public void onAdFailedToLoad(LoadAdError error) {
            record("failed: " + error.getMessage());
        }

        public void onAdImpression() {
            record("impression");
        }

        public void onAdClicked() {
            record("clicked");
        }

        public void onAdClosed() {
            record("closed");
        }

        public void onPaidEvent(int precisionType, long valueMicros, String currencyCode) {
            record("paid " + precisionType + " " + valueMicros + " " + currencyCode);
        }

        List<String> await(int count) throws InterruptedException {
            // Takes all count permits at once, or fails after 5 s. Sorting the copy makes the list
            // comparable whatever order the threads delivered in.
            assertTrue(received.tryAcquire(count, 5, TimeUnit.SECONDS));
            List<String> sorted = new ArrayList<>(events);
            Collections.sort(sorted);
            return sorted;
        }
    }

    private Activity activity;
    private ViewGroup content;
    private View game;
    private Recorder recorder;
    private UnitySideBySideAd ad;

    @Before
    public void setUp() {
        // GameActivity gives content one game view as child 0, which start reads as game.
        start(SideBySideAdExample.GameActivity.class);
    }

    private void start(Class<? extends Activity> activityClass) {
        activity = Robolectric.buildActivity(activityClass).setup().get();
        content = activity.findViewById(android.R.id.content);
        game = content.getChildAt(0);
        recorder = new Recorder();
        // game is read before the ad exists, so it is child 0 before any strip is added.
        ad = new UnitySideBySideAd(activity, recorder);
    }

    private void load(int position, boolean resize, String adUnitId) {
        // Worked numbers for 0.3: on RIGHT or LEFT the strip is 945 × 0.3 = 283.5, taken as 283 px
        // wide and 1680 px high; on TOP or BOTTOM it is 1680 × 0.3 = 504 px high and 945 px wide.
        ad.create(0.3f, position, resize);
        ad.loadAd(adUnitId, new AdRequest.Builder().build());
        // Runs what create and loadAd posted, without moving the clock.
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private FrameLayout container() {
        return (FrameLayout) content.getChildAt(1);
    }

    private FrameLayout.LayoutParams params(View view) {
        return (FrameLayout.LayoutParams) view.getLayoutParams();
    }

    private AdView adView() {
        return (AdView) container().getChildAt(0);
    }

    /**
     * When there is no blocker and no close button, this is the AdView itself, which both checks
     * below reject.
     */
    private View lastInContainer() {
        return container().getChildAt(container().getChildCount() - 1);
    }

    private boolean hasClickBlocker() {
        return lastInContainer().getClass() == View.class;
    }

    private boolean hasCloseButton() {
        // AdView extends FrameLayout, so it must be excluded by name.
        return lastInContainer() instanceof FrameLayout && !(lastInContainer() instanceof AdView);
    }

    @Test
    public void loadAddsHiddenStripOnChosenSide() {
        load(RIGHT, true, "unit");

        // After loading, the strip is present but hidden: the container is GONE and the AdView is
        // INVISIBLE.
        assertEquals(View.GONE, container().getVisibility());
        assertEquals(283, params(container()).width);
        assertEquals(1680, params(container()).height);
        assertEquals(Gravity.TOP | Gravity.RIGHT, params(container()).gravity);
        assertEquals(View.INVISIBLE, adView().getVisibility());
        // 283 px / 2.625 = 107.8, which truncates to 107 dp; the height is 1680 / 2.625 = 640 dp.
        assertEquals(107, adView().getAdSize().getWidth());
        assertEquals(640, adView().getAdSize().getHeight());

        // A second load with the same arguments must not add another container, so content keeps
        // two children.
        load(RIGHT, true, "unit");
        assertEquals(2, content.getChildCount());
    }

    @Test
    public void showShrinksGameViewThenUnblocksThenOffersClose() {
        load(RIGHT, true, "unit");
        int width = game.getWidth();

        ad.show(true);
        idle(500);
        assertEquals(View.VISIBLE, container().getVisibility());
        assertEquals(View.VISIBLE, adView().getVisibility());
        // The game view narrows by the strip's 283 px and is pinned top-left, away from the strip
        // on the right.
        assertEquals(width - 283, game.getWidth());
        assertEquals(Gravity.TOP | Gravity.LEFT, params(game).gravity);
        // At 500 ms the blocker is still there. By 1 s it is gone. The close button appears only
        // by 3 s.
        assertTrue(hasClickBlocker());

        idle(500);
        assertFalse(hasClickBlocker());
        assertFalse(hasCloseButton());

        idle(2000);
        assertTrue(hasCloseButton());
    }

    @Test
    public void closeButtonHidesAdAndTellsListener() throws InterruptedException {
        load(RIGHT, true, "unit");
        ad.show(true);
        idle(3000);

        ((FrameLayout) lastInContainer()).getChildAt(0).performClick();
        // 500 ms lets the hide finish before the container is checked.
        idle(500);

        assertEquals(View.GONE, container().getVisibility());
        // Only AdView.resume reports the impression and the paid event, once after a load, with
        // the AdView's PAID_ constants, so their presence shows that show resumed it.
        assertEquals(Arrays.asList("closed", "impression", "loaded", "paid 1 1500 USD"),
                recorder.await(4));
    }

    @Test
    public void hideGivesGameViewBackItsLayout() {
        load(RIGHT, true, "unit");
        // A copy, so the comparison holds whether hide restores the old values into the same
        // object or sets a new one.
        FrameLayout.LayoutParams before = new FrameLayout.LayoutParams(params(game));
        int width = game.getWidth();
        ad.show(true);
        idle(500);

        ad.hide();
        idle(500);

        assertEquals(before.width, params(game).width);
        assertEquals(before.height, params(game).height);
        assertEquals(before.gravity, params(game).gravity);
        assertEquals(width, game.getWidth());
        assertEquals(View.GONE, container().getVisibility());
        assertEquals(View.INVISIBLE, adView().getVisibility());

        ad.show(false);
        idle(500);
        // hide is called right after show and then show again, with no idling between; the final
        // state must still be shown and narrowed.
        ad.hide();
        ad.show(false);
        idle(500);
        assertEquals(View.VISIBLE, container().getVisibility());
        assertEquals(View.VISIBLE, adView().getVisibility());
        assertEquals(width - 283, game.getWidth());
    }

    @Test
    public void destroyWhileShownRemovesStripAndEndsCalls() {
        load(RIGHT, true, "unit");
        int gravity = params(game).gravity;
        int width = params(game).width;
        ad.show(true);
        idle(500);

        ad.destroy();
        idle(0);
        assertEquals(1, content.getChildCount());
        assertEquals(width, params(game).width);
        assertEquals(gravity, params(game).gravity);

        // After destroy, a new load and show add nothing, so content keeps only the game view.
        load(RIGHT, true, "unit");
        ad.show(true);
        idle(3000);
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void relaysEveryAdEventOffTheMainThread() throws InterruptedException {
        load(RIGHT, true, "unit");
        ad.show(true);
        idle(1000);
        // AdView.performClick reports clicked and then closed at once, which makes five events.
        adView().performClick();

        assertEquals(Arrays.asList("clicked", "closed", "impression", "loaded", "paid 1 1500 USD"),
                recorder.await(5));
        assertFalse(recorder.onMainThread);

        // A fresh Recorder counts the failure on its own. An empty ad unit id makes AdView report
        // "No ad unit id is set."
        start(SideBySideAdExample.GameActivity.class);
        load(RIGHT, true, "");
        assertEquals(Arrays.asList("failed: No ad unit id is set."), recorder.await(1));
        assertFalse(recorder.onMainThread);
    }

    @Test
    public void eachSideTakesItsOwnSizeGravityAndSlideAxis() {
        load(LEFT, true, "unit");
        int width = game.getWidth();
        ad.show(true);
        assertEquals(Gravity.TOP | Gravity.LEFT, params(container()).gravity);
        // Checked right after show, before idling: the strip starts off-screen by its own width,
        // 283 px to the left, and hide returns it there.
        assertEquals(-283f, container().getTranslationX(), 0f);
        idle(500);
        assertEquals(width - 283, game.getWidth());
        // The game view is pinned to the side away from the strip.
        assertEquals(Gravity.TOP | Gravity.RIGHT, params(game).gravity);
        ad.hide();
        idle(500);
        assertEquals(-283f, container().getTranslationX(), 0f);

        start(SideBySideAdExample.GameActivity.class);
        load(TOP, true, "unit");
        int height = game.getHeight();
        ad.show(true);
        assertEquals(945, params(container()).width);
        // 1680 × 0.3 = 504 px; the strip starts 504 px above the screen.
        assertEquals(504, params(container()).height);
        assertEquals(Gravity.TOP, params(container()).gravity);
        assertEquals(-504f, container().getTranslationY(), 0f);
        idle(500);
        assertEquals(height - 504, game.getHeight());
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, params(game).gravity);
        ad.hide();
        idle(500);
        assertEquals(-504f, container().getTranslationY(), 0f);

        start(SideBySideAdExample.GameActivity.class);
        load(BOTTOM, true, "unit");
        ad.show(true);
        assertEquals(Gravity.BOTTOM, params(container()).gravity);
        // A bottom strip starts 504 px below the screen instead.
        assertEquals(504f, container().getTranslationY(), 0f);
        idle(500);
        assertEquals(Gravity.TOP | Gravity.LEFT, params(game).gravity);
    }

    @Test
    public void withoutResizeGameViewStaysAndHideIsImmediate() {
        load(RIGHT, false, "unit");
        // The game view's LayoutParams object is kept by reference; assertSame checks that it is
        // never replaced when resize is false.
        ViewGroup.LayoutParams before = game.getLayoutParams();
        int width = game.getWidth();

        ad.show(true);
        idle(500);
        assertSame(before, game.getLayoutParams());
        assertEquals(width, game.getWidth());

        // With no game layout to restore, hide is expected to take effect with no idling.
        ad.hide();
        assertEquals(View.GONE, container().getVisibility());
        assertEquals(View.INVISIBLE, adView().getVisibility());
    }

    @Test
    public void showAndHideOutOfTurnDoNothing() {
        ad.create(0.3f, RIGHT, true);
        ad.show(true);
        idle(0);
        // show before loadAd adds nothing.
        assertEquals(1, content.getChildCount());

        ad.loadAd("unit", new AdRequest.Builder().build());
        ViewGroup.LayoutParams before = game.getLayoutParams();
        // hide before any show must leave the game's params untouched.
        ad.hide();
        idle(500);
        assertSame(before, game.getLayoutParams());

        ad.show(true);
        idle(1000);
        // A second show after the blocker is gone must not bring a blocker back.
        ad.show(true);
        assertFalse(hasClickBlocker());
    }

    @Test
    public void contentWithoutGameViewCreatesNothing() throws InterruptedException {
        // A bare Activity's content has no children, so there is no game view to work with.
        start(Activity.class);
        load(RIGHT, true, "unit");
        ad.show(true);
        idle(3000);

        assertEquals(0, content.getChildCount());
        // No event may arrive within 200 ms: loadAd here is expected to produce neither loaded nor
        // failed.
        assertFalse(recorder.received.tryAcquire(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void positionOutsideZeroToThreeThrows() {
        // Both positions just outside 0 to 3 are expected to throw ArrayIndexOutOfBoundsException.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ad.create(0.3f, 4, true));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ad.create(0.3f, -1, true));
    }

    @Test
    public void showWithoutCloseButtonAddsNone() {
        load(RIGHT, true, "unit");
        ad.show(false);
        // 5 s is well past the 3 s point at which show(true) gets its button.
        idle(5000);

        assertFalse(hasCloseButton());
    }
}
