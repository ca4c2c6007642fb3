/*
 * Gives a LinearLayout its own AnimatedLayoutController, built in the constructor around the
 * layout itself, so callers fade it through getAnimatedLayoutController.
 */
package com.ralvavan.utils.widgets.animatedlayout;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * LinearLayout that fades in and out through its {@link AnimatedLayoutController}.
 */
public class AnimatedLinearLayout extends LinearLayout {

    private final AnimatedLayoutController _animatedLayoutController;

    public AnimatedLinearLayout(Context context) {
        super(context);
        _animatedLayoutController = new AnimatedLayoutController(this);
    }

    public AnimatedLayoutController getAnimatedLayoutController() {
        return _animatedLayoutController;
    }
}
