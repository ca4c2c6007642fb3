/*
 * Splash screen that draws a background drawable and places the logo over the whole area, scaled
 * down when needed to fit with CENTER_INSIDE and kept clear of the sides by horizontal padding.
 */
package com.ralvavan.dp.template.kiosk.widget;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.bibliotecanacional.ebooks.android.R;

public class SplashscreenLayout extends FrameLayout {

    public SplashscreenLayout(Context context) {
        super(context);
        buildUI();
    }

    protected void buildUI() {
        setBackgroundResource(R.drawable.afdptek_splashscreen_background_repeat);

        ImageView logoImageView = new ImageView(getContext());
        logoImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        logoImageView.setImageResource(R.drawable.afdptek_splashscreen_logo);

        int paddingLR = Pixels.convertDipsToPixels(getContext(), 8);

        // Phones keep 8dp on each side; any other device type gets 60dp, which leaves the logo a
        // narrower area on larger screens.
        if (DeviceUtils.getDeviceType(getContext()) != DeviceUtils.DeviceType.PHONE) {
            paddingLR = Pixels.convertDipsToPixels(getContext(), 60);
        }

        logoImageView.setPadding(paddingLR, 0, paddingLR, 0);
        logoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        addView(logoImageView);
    }

}
