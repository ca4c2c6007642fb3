/*
 * Drives one view's visibility through four entry points, two fading through the shared fade
 * builder and two immediate. Each clears any running animation first, so a new call replaces the
 * previous fade.
 */
package com.ralvavan.utils.widgets.animatedlayout;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Shows and hides a view, with a fade or at once.
 */
public class AnimatedLayoutController {

    private static final long DURATION = 300;

    private final View _view;

    public AnimatedLayoutController(View view) {
        _view = view;
    }

    /**
     * Fades the view in, unless it is already shown.
     */
    public void show() {
        // A view still running a fade counts as not shown, so calling show during a fade-out
        // restarts it as a fade-in from transparent.
        if (_view.getVisibility() == View.VISIBLE && _view.getAnimation() == null) {
            return;
        }
        _view.clearAnimation();
        _view.setVisibility(View.VISIBLE);
        _view.startAnimation(fade(0f, 1f, null));
    }

    /**
     * Fades the view out and removes it from the layout, unless it is already hidden.
     */
    public void hide() {
        // Checks visibility only: the view stays VISIBLE during a fade-out, so a second hide
        // restarts the fade from opaque.
        if (_view.getVisibility() != View.VISIBLE) {
            return;
        }
        _view.clearAnimation();
        _view.startAnimation(fade(1f, 0f, new Runnable() {
            @Override
            public void run() {
                // GONE is set only when the fade ends; until then the view keeps its space in the
                // layout.
                _view.setVisibility(View.GONE);
            }
        }));
    }

    public void showWithoutAnimation() {
        _view.clearAnimation();
        _view.setVisibility(View.VISIBLE);
    }

    public void hideWithoutAnimation() {
        _view.clearAnimation();
        _view.setVisibility(View.GONE);
    }

    /**
     * from and to are alpha values, and onEnd may be null.
     */
    private Animation fade(float from, float to, final Runnable onEnd) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        return animation;
    }
}
