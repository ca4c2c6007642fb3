/*
 * Stacks two full-size image views in one frame: a default image beneath and an AsyncImageView
 * above it, with this frame as its load listener. A successful load fades the upper view in and
 * hides the default one. A failure or a reset hides the upper view and shows the default one
 * again.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows a default image while its {@link AsyncImageView} loads, then fades the loaded image in.
 */
public class AsyncAnimImageView extends FrameLayout implements AsyncImageView.OnImageViewLoadListener {

    private static final long FADE_DURATION = 300;

    private ImageView _defaultImageView;
    private AsyncImageView _asyncImageView;

    public AsyncAnimImageView(Context context) {
        super(context);
        _defaultImageView = new ImageView(context);
        _defaultImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _asyncImageView = new AsyncImageView(context);
        _asyncImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _asyncImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _asyncImageView.setOnImageViewLoadListener(this);
        // Added first so it is drawn under the loading view, and both fill the frame.
        addView(_defaultImageView);
        addView(_asyncImageView);
        // Starts with the default image showing, so the first loaded image fades in.
        showDefaultImageWithoutAnimation();
    }

    public AsyncImageView getAsyncImageView() {
        return _asyncImageView;
    }

    public ImageView getDefaultImageView() {
        return _defaultImageView;
    }

    /**
     * Shows the default image in place of the loaded one, at once.
     */
    public void showDefaultImageWithoutAnimation() {
        _asyncImageView.clearAnimation();
        // INVISIBLE rather than GONE keeps the view's size in the layout, and it also arms the
        // fade for the next load.
        _asyncImageView.setVisibility(View.INVISIBLE);
        _defaultImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
        // The fade runs only when the loading view was hidden, so a new URL loaded while an
        // earlier image is still visible replaces it without a fade; call
        // showDefaultImageWithoutAnimation first to fade it in again.
        if (_asyncImageView.getVisibility() != View.VISIBLE) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(FADE_DURATION);
            _asyncImageView.setVisibility(View.VISIBLE);
            _asyncImageView.startAnimation(fadeIn);
        }
        _defaultImageView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadingFailed(AsyncImageView imageView, Exception e) {
        showDefaultImageWithoutAnimation();
    }
}
