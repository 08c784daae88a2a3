/*
 * Docks a banner AdView to one edge of the activity's content FrameLayout and, optionally, shrinks
 * that layout's first child (the player view) to make room. Call create() first to store the area
 * fraction, the edge and the resize flag, then loadAd() to find the player view, save its layout
 * params and sizes, build a hidden container and start the ad request. show() and hide() then
 * slide the container in or out while resizing the player view, and destroy() tears everything
 * down. All view work runs on the UI thread, with delayed steps posted to a main-looper Handler
 * that show() and hide() clear for each other. Listener callbacks are forwarded on new threads.
 */
package com.google.unity.ads;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;

public class UnitySideBySideAd {

    private static final String TAG = "UnitySideBySideAd";

    /**
     * create() picks a value by ordinal, so this order is part of the interface: 0 is BOTTOM, 1
     * RIGHT, 2 TOP and 3 LEFT, and any other int throws ArrayIndexOutOfBoundsException there.
     */
    public enum SideBySideAdPosition {
        BOTTOM,
        RIGHT,
        TOP,
        LEFT
    }

    private AdView adView;
    private Activity activity;
    private UnitySideBySideAdListener listener;
    /**
     * Fraction of screen width (LEFT/RIGHT) or height (TOP/BOTTOM) given to the container, e.g.
     * 0.25 on a 1080 px wide screen gives 270 px.
     */
    private float percentScreenArea;
    private SideBySideAdPosition position;
    /**
     * When false, show and hide only toggle visibility: the player view keeps its size, the ad
     * overlays it and nothing slides.
     */
    private boolean resizeMainWindowEnabled;

    /**
     * Set by a show that passed its guards and cleared by hide or destroy; it stops show from
     * running twice and hide from running without a prior show.
     */
    private boolean isAdVisible = false;
    /**
     * Container size in px, set in loadAd; show subtracts it from the player view and uses it as
     * the slide distance, so the container starts or ends just past its edge.
     */
    private int adContainerWidthPx;
    private int adContainerHeightPx;
    /**
     * Player view size as read when loadAd runs; show subtracts the container from these and hide
     * animates back to them.
     */
    private int unityPlayerViewWidthPx;
    private int unityPlayerViewHeightPx;

    private FrameLayout adContainer;
    /**
     * Copy of the player view's params from the first loadAd only; hide and destroy put this very
     * object back, and hide's animators compare against it by reference.
     */
    private ViewGroup.LayoutParams originalUnityLayoutParams;
    private ImageButton closeButton;
    private FrameLayout closeButtonContainer;
    private View unityPlayerView;
    private View clickBlocker;

    /**
     * Also the delay of hide's final cleanup, so that step runs when the slide ends.
     */
    private static final long ANIMATION_DURATION_MS = 500;
    private static final long CLOSE_BUTTON_DELAY_MS = 3000;
    private static final long CLICK_BLOCKER_DELAY_MS = 1000;
    /**
     * removeCallbacksAndMessages(null) on this handler drops every pending step, whichever of show
     * or hide posted it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected Activity unityPlayerActivity;

    /**
     * A null activity leaves the instance inert: every method that checks activity, which is all
     * but create, returns at once.
     */
    public UnitySideBySideAd(Activity activity) {
        if (activity == null) {
            return;
        }
        this.activity = activity;
    }

    /**
     * The listener may be null, in which case every event is dropped.
     */
    public UnitySideBySideAd(Activity activity, UnitySideBySideAdListener listener) {
        if (activity == null) {
            return;
        }
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Posted by show after CLOSE_BUTTON_DELAY_MS; the guard on closeButtonContainer means a second
     * post adds no second button, and an earlier destroy (activity null) turns it into a no-op.
     * Any click blocker still present is removed first so the button can be tapped.
     */
    private void createCloseButton() {
        if (activity == null || adContainer == null || closeButtonContainer != null) return;

        if (clickBlocker != null) {
            adContainer.removeView(clickBlocker);
            clickBlocker = null;
        }

        closeButton = new ImageButton(activity);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        // Alpha 204 of 255 makes the circle about 80% opaque.
        bg.setColor(Color.argb(204, 48, 48, 48));
        closeButton.setBackground(bg);

        int p = dpToPx(6);
        closeButton.setPadding(p, p, p, p);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // If the system icon cannot be set, the failure is swallowed, leaving a plain dark circle
        // that still closes the ad.
        try {
            closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            closeButton.setColorFilter(Color.argb(204, 242, 242, 242));
        } catch (RuntimeException ignored) {
        }

        // hide itself sends no event, so the close tap reports onAdClosed here after starting the
        // hide.
        closeButton.setOnClickListener(v -> {
            hide();

            if (listener != null) {
                // Each forwarded event starts a fresh Thread, so listener code never runs on the
                // UI thread, and the null check is repeated inside the thread.
                new Thread(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onAdClosed();
                        }
                    }
                }).start();
            }
        });

        FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams(dpToPx(36), dpToPx(36), Gravity.CENTER);

        closeButtonContainer = new FrameLayout(activity);
        closeButtonContainer.addView(closeButton, btnLp);

        // The 48 dp holder gives a larger touch target than the 36 dp button and sits in the
        // container's top-left corner whatever the edge.
        FrameLayout.LayoutParams contLp = new FrameLayout.LayoutParams(dpToPx(48), dpToPx(48), Gravity.TOP | Gravity.LEFT);
        adContainer.addView(closeButtonContainer, contLp);
    }

    /**
     * Scales by display density and rounds, e.g. density 2.75 turns 6 dp into 16.5, which rounds
     * to 17 px; without an activity the dp value is returned unchanged.
     */
    private int dpToPx(int dp) {
        if (activity == null) return dp;
        float scale = activity.getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }

    /**
     * Returns the display's pixel size, or (0, 0) when there is no activity.
     */
    private Point getAdScreenSize() {
        Point screenSize = new Point();

        if (activity != null) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            screenSize.x = metrics.widthPixels;
            screenSize.y = metrics.heightPixels;
        }

        return screenSize;
    }

    /**
     * Only stores settings, with no view work and no activity check; loadAd, show and hide all
     * read position and percentScreenArea. If loadAd runs first, position is null, every branch
     * treats it like BOTTOM and the fraction is 0.
     */
    public void create(float percentScreenArea, int sideBySideAdPosition,
                       boolean resizeMainWindow) {
        this.percentScreenArea = percentScreenArea;
        this.position = SideBySideAdPosition.values()[sideBySideAdPosition];
        this.resizeMainWindowEnabled = resizeMainWindow;
    }

    public void destroy() {
        if (activity == null) {
            return;
        }

        // activity is cleared inside this runnable, so a call made before it runs still passes its
        // own null check and queues its work.
        activity.runOnUiThread(() -> {
            // When the ad is up with resizing, the player view gets its saved params back before
            // the container is removed. Pending handler steps are not cleared here; each checks
            // its fields for null, so after this they do nothing.
            if (isAdVisible && resizeMainWindowEnabled && unityPlayerView != null
                    && originalUnityLayoutParams != null) {
                unityPlayerView.setLayoutParams(originalUnityLayoutParams);
            }
            if (adContainer != null) {
                ViewGroup parent = (ViewGroup) adContainer.getParent();
                if (parent != null) {
                    parent.removeView(adContainer);
                }
                adContainer = null;
            }
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            isAdVisible = false;
            closeButton = null;
            closeButtonContainer = null;
            clickBlocker = null;
            unityPlayerView = null;
            originalUnityLayoutParams = null;
            activity = null;
        });
    }

    /**
     * Only runs if a show is in effect and loadAd found a player view. With resizing, the player
     * view animates back to its size captured at loadAd while the container slides off its edge,
     * and the rest waits for ANIMATION_DURATION_MS. Without resizing, the container is hidden at
     * once.
     */
    public void hide() {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            if (!isAdVisible || adContainer == null || unityPlayerView == null) {
                return;
            }
            // Steps that show still had pending, such as adding the close button, are dropped.
            handler.removeCallbacksAndMessages(null);
            if (closeButtonContainer != null) {
                adContainer.removeView(closeButtonContainer);
                closeButtonContainer = null;
                closeButton = null;
            }
            if (clickBlocker != null) {
                adContainer.removeView(clickBlocker);
                clickBlocker = null;
            }
            if (resizeMainWindowEnabled && originalUnityLayoutParams != null) {
                if (position == SideBySideAdPosition.LEFT || position == SideBySideAdPosition.RIGHT) {
                    ValueAnimator widthAnimator =
                            ValueAnimator.ofInt(unityPlayerView.getWidth(), unityPlayerViewWidthPx);
                    widthAnimator.setDuration(ANIMATION_DURATION_MS);
                    widthAnimator.setInterpolator(new DecelerateInterpolator());
                    widthAnimator.addUpdateListener(animation -> {
                        // A frame after the delayed restore below leaves the saved params alone.
                        if (unityPlayerView == null
                                || unityPlayerView.getLayoutParams() == originalUnityLayoutParams) {
                            return;
                        }
                        int animatedValue = (Integer) animation.getAnimatedValue();
                        // The view's current params object is changed in place, and
                        // setLayoutParams makes the new width take effect in layout.
                        ViewGroup.LayoutParams layoutParams = unityPlayerView.getLayoutParams();
                        layoutParams.width = animatedValue;
                        unityPlayerView.setLayoutParams(layoutParams);
                    });
                    widthAnimator.start();

                    // Slides by the container's own width, e.g. -270 px for LEFT with a 270 px
                    // container, so it ends just off screen.
                    adContainer.animate()
                            .translationX(position == SideBySideAdPosition.LEFT
                                    ? -adContainerWidthPx
                                    : adContainerWidthPx)
                            .setDuration(ANIMATION_DURATION_MS)
                            .setInterpolator(new DecelerateInterpolator())
                            .start();

                } else {
                    ValueAnimator heightAnimator =
                            ValueAnimator.ofInt(unityPlayerView.getHeight(), unityPlayerViewHeightPx);
                    heightAnimator.setDuration(ANIMATION_DURATION_MS);
                    heightAnimator.setInterpolator(new DecelerateInterpolator());
                    heightAnimator.addUpdateListener(animation -> {
                        if (unityPlayerView == null
                                || unityPlayerView.getLayoutParams() == originalUnityLayoutParams) {
                            return;
                        }
                        int animatedValue = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = unityPlayerView.getLayoutParams();
                        layoutParams.height = animatedValue;
                        unityPlayerView.setLayoutParams(layoutParams);
                    });
                    heightAnimator.start();

                    adContainer.animate()
                            .translationY(position == SideBySideAdPosition.TOP
                                    ? -adContainerHeightPx
                                    : adContainerHeightPx)
                            .setDuration(ANIMATION_DURATION_MS)
                            .setInterpolator(new DecelerateInterpolator())
                            .start();
                }

                // Putting back the saved params also undoes the gravity that show set, which the
                // size animators never touch. The AdView is paused only after it is off screen.
                handler.postDelayed(() -> {
                    if (unityPlayerView != null && originalUnityLayoutParams != null) {
                        unityPlayerView.setLayoutParams(originalUnityLayoutParams);
                    }
                    if (adContainer != null) {
                        adContainer.setVisibility(View.GONE);
                    }
                    if (adView != null) {
                        adView.setVisibility(View.INVISIBLE);
                        adView.pause();
                    }
                }, ANIMATION_DURATION_MS);
            } else {
                // show leaves the player view unchanged when resizing is off, so only the
                // container and the ad need hiding.
                if (adContainer != null) {
                    adContainer.setVisibility(View.GONE);
                }
                if (adView != null) {
                    adView.setVisibility(View.INVISIBLE);
                    adView.pause();
                }
            }

            // Cleared before the delayed cleanup runs, so show may run again at once; show then
            // drops that cleanup, as its own comment notes.
            isAdVisible = false;
        });
    }

    /**
     * Needs the content view to be a FrameLayout with at least one child, and treats child 0 as
     * the player view; otherwise it does nothing. The container is the full screen with one side
     * scaled, e.g. 1080x2400 with BOTTOM and 0.2 gives 1080x480 with BOTTOM gravity. It is added
     * GONE, and loading starts at once without showing anything.
     */
    public void loadAd(String adUnitId, AdRequest adRequest) {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            ViewGroup mainWindow = activity.findViewById(android.R.id.content);
            if (!(mainWindow instanceof FrameLayout) || mainWindow.getChildCount() == 0) {
                return;
            }
            FrameLayout frameLayout = (FrameLayout) mainWindow;

            unityPlayerView = frameLayout.getChildAt(0);

            if (originalUnityLayoutParams == null) {
                // Saved as a copy because show and its animators change the view's live params;
                // later loads keep this first copy.
                originalUnityLayoutParams =
                        new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) unityPlayerView.getLayoutParams());
            }

            unityPlayerViewWidthPx = unityPlayerView.getWidth();
            unityPlayerViewHeightPx = unityPlayerView.getHeight();

            Point adSize = getAdScreenSize();
            int adContainerWidth = adSize.x;
            int adContainerHeight = adSize.y;
            int adContainerGravity = Gravity.TOP;

            // Side edges keep TOP and add LEFT or RIGHT. Top and bottom replace the gravity
            // outright, so the container spans the full width.
            if (position == SideBySideAdPosition.LEFT || position == SideBySideAdPosition.RIGHT) {
                adContainerWidth = (int) (adContainerWidth * percentScreenArea);
                adContainerGravity |= position == SideBySideAdPosition.LEFT
                        ? Gravity.LEFT
                        : Gravity.RIGHT;
            } else {
                adContainerHeight = (int) (adContainerHeight * percentScreenArea);
                adContainerGravity = position == SideBySideAdPosition.TOP
                        ? Gravity.TOP
                        : Gravity.BOTTOM;
            }

            // A reload replaces the earlier container and AdView.
            if (adContainer != null) {
                frameLayout.removeView(adContainer);
            }
            if (adView != null) {
                adView.destroy();
            }
            adContainer = new FrameLayout(activity);
            adContainer.setClickable(false);
            // Stays GONE until show; while hidden it neither shows nor takes touches.
            adContainer.setVisibility(View.GONE);

            FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(adContainerWidth, adContainerHeight);
            adContainerWidthPx = adContainerWidth;
            adContainerHeightPx = adContainerHeight;

            lp.gravity = adContainerGravity;
            frameLayout.addView(adContainer, lp);

            float density = activity.getResources().getDisplayMetrics().density;
            // The int cast truncates, e.g. 270 px at density 2.625 is 102.86 dp, sent as 102; the
            // AdView can end up slightly smaller than its container.
            int widthDp = (int) (adContainerWidth / density);
            int heightDp = (int) (adContainerHeight / density);
            AdSize googleAdSize = new AdSize(widthDp, heightDp);

            adView = new AdView(activity);
            adView.setAdUnitId(adUnitId);
            adView.setAdSize(googleAdSize);
            adView.setVisibility(View.INVISIBLE);
            adView.setBackgroundColor(Color.BLACK);

            // Centered inside the container over a black background, so any gap left by the dp
            // truncation stays at the container edges.
            FrameLayout.LayoutParams adParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            adContainer.addView(adView, adParams);

            // Each callback uses the same pattern: check the listener, start a new thread, and
            // check again inside it.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    if (listener != null) {
                        new Thread(new Runnable() {
                            public void run() {
                                if (listener != null) {
                                    listener.onAdClicked();
                                }
                            }
                        }).start();
                    }
                }

                @Override
                public void onAdClosed() {
                    if (listener != null) {
                        new Thread(new Runnable() {
                            public void run() {
                                if (listener != null) {
                                    listener.onAdClosed();
                                }
                            }
                        }).start();
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    if (listener != null) {
                        new Thread(new Runnable() {
                            public void run() {
                                if (listener != null) {
                                    listener.onAdFailedToLoad(loadAdError);
                                }
                            }
                        }).start();
                    }
                }

                @Override
                public void onAdImpression() {
                    if (listener != null) {
                        new Thread(new Runnable() {
                            public void run() {
                                if (listener != null) {
                                    listener.onAdImpression();
                                }
                            }
                        }).start();
                    }
                }

                @Override
                public void onAdLoaded() {
                    if (listener != null) {
                        new Thread(new Runnable() {
                            public void run() {
                                if (listener != null) {
                                    listener.onAdLoaded();
                                }
                            }
                        }).start();
                    }
                }
            });

            adView.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(final AdValue value) {
                    if (listener != null) {
                        new Thread(new Runnable() {
                            public void run() {
                                if (listener != null) {
                                    listener.onPaidEvent(value.getPrecisionType(),
                                            value.getValueMicros(), value.getCurrencyCode());
                                }
                            }
                        }).start();
                    }
                }
            });

            // The result arrives through the listener; show only needs adView to exist, so it can
            // reveal the container before the load finishes.
            adView.loadAd(adRequest);
        });
    }

    /**
     * Does nothing if already visible or if loadAd has not built the views. The player view's
     * target is its captured size minus the container, anchored to the opposite edge. For example,
     * RIGHT with a 2400 px wide player and a 480 px container gives a width of 1920 with gravity
     * TOP|LEFT.
     */
    public void show(boolean isCloseButtonVisible) {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            if (isAdVisible || adContainer == null || adView == null || unityPlayerView == null) {
                return;
            }
            // A hide cleanup still pending would hide this show again, so it is dropped.
            handler.removeCallbacksAndMessages(null);
            int unityPlayerViewSetWidthPx = unityPlayerViewWidthPx;
            int unityPlayerViewSetHeightPx = unityPlayerViewHeightPx;
            int unityPlayerViewSetGravity = Gravity.TOP;
            if (position == SideBySideAdPosition.LEFT || position == SideBySideAdPosition.RIGHT) {
                unityPlayerViewSetWidthPx -= adContainerWidthPx;
                unityPlayerViewSetGravity |= position == SideBySideAdPosition.LEFT
                        ? Gravity.RIGHT
                        : Gravity.LEFT;
            } else {
                unityPlayerViewSetHeightPx -= adContainerHeightPx;
                // For TOP the player view anchors to the bottom, and for BOTTOM to the top, in
                // both cases at the left.
                unityPlayerViewSetGravity = (position == SideBySideAdPosition.TOP
                        ? Gravity.BOTTOM
                        : Gravity.TOP) | Gravity.LEFT;
            }
            adContainer.setVisibility(View.VISIBLE);
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
                adView.resume();
            }
            if (resizeMainWindowEnabled) {
                // New params copied from the current ones but with the new gravity, so the player
                // view stays against the far edge while the animator shrinks it.
                FrameLayout.LayoutParams lp =
                        new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) unityPlayerView.getLayoutParams());
                lp.gravity = unityPlayerViewSetGravity;
                unityPlayerView.setLayoutParams(lp);
                if (position == SideBySideAdPosition.LEFT
                        || position == SideBySideAdPosition.RIGHT) {
                    ValueAnimator widthAnimator =
                            ValueAnimator.ofInt(unityPlayerView.getWidth(), unityPlayerViewSetWidthPx);
                    widthAnimator.setDuration(ANIMATION_DURATION_MS);
                    widthAnimator.setInterpolator(new DecelerateInterpolator());
                    widthAnimator.addUpdateListener(animation -> {
                        if (unityPlayerView == null) {
                            return;
                        }
                        int animatedValue = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = unityPlayerView.getLayoutParams();
                        layoutParams.width = animatedValue;
                        unityPlayerView.setLayoutParams(layoutParams);
                    });
                    widthAnimator.start();

                    // The container starts a full container-width off screen and animates to 0,
                    // sliding in as the player view shrinks. Without resizing it just appears.
                    adContainer.setTranslationX(position == SideBySideAdPosition.LEFT
                            ? -adContainerWidthPx
                            : adContainerWidthPx);
                    adContainer.animate().translationX(0).setDuration(ANIMATION_DURATION_MS)
                            .setInterpolator(new DecelerateInterpolator()).start();

                } else {
                    ValueAnimator heightAnimator =
                            ValueAnimator.ofInt(unityPlayerView.getHeight(), unityPlayerViewSetHeightPx);
                    heightAnimator.setDuration(ANIMATION_DURATION_MS);
                    heightAnimator.setInterpolator(new DecelerateInterpolator());
                    heightAnimator.addUpdateListener(animation -> {
                        if (unityPlayerView == null) {
                            return;
                        }
                        int animatedValue = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = unityPlayerView.getLayoutParams();
                        layoutParams.height = animatedValue;
                        unityPlayerView.setLayoutParams(layoutParams);
                    });
                    heightAnimator.start();

                    adContainer.setTranslationY(position == SideBySideAdPosition.TOP
                            ? -adContainerHeightPx
                            : adContainerHeightPx);
                    adContainer.animate().translationY(0).setDuration(ANIMATION_DURATION_MS)
                            .setInterpolator(new DecelerateInterpolator()).start();
                }
            }

            // Drops a blocker left from an earlier show whose removal timer was cleared above.
            if (clickBlocker != null && adContainer != null) {
                adContainer.removeView(clickBlocker);
            }

            // Transparent overlay that swallows touches on the ad until it is removed below.
            clickBlocker = new View(activity);
            clickBlocker.setClickable(true);
            clickBlocker.setBackgroundColor(Color.TRANSPARENT);

            adContainer.addView(clickBlocker,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));

            // Touches on the ad are blocked for the first second; hide clears this timer and
            // removes the blocker itself.
            handler.postDelayed(() -> {
                if (adContainer != null && clickBlocker != null) {
                    adContainer.removeView(clickBlocker);
                    clickBlocker = null;
                }
            }, CLICK_BLOCKER_DELAY_MS);

            isAdVisible = true;

            if (isCloseButtonVisible) {
                // The button appears three seconds after show; a hide before then clears this
                // timer, so no button is added.
                handler.postDelayed(this::createCloseButton, CLOSE_BUTTON_DELAY_MS);
            }
        });
    }
}
