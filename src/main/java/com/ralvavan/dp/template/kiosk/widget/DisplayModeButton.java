/*
 * Two-part toggle that switches the issue list between grid and page display modes. Pressing
 * either image recolors both halves through setSelectedDisplayMode and passes the pressed view's
 * id, as the mode, to the registered DisplayModeListener. Visibility is filtered through an
 * enabled flag: while disabled the widget stays GONE, and the last requested visibility is kept so
 * that re-enabling restores it.
 */
package com.ralvavan.dp.template.kiosk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.ColorUtils;
import com.bibliotecanacional.ebooks.android.R;

public class DisplayModeButton extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

    /**
     * onTouch reacts only to views carrying this tag, which both mode images get.
     */
    private static final String TAG_ACTION_DISPLAYMODE = "TAG_ACTION_DISPLAYMODE";

    /**
     * Last visibility asked for through setVisibility, even while disabled;
     * setEnableDisplayMode(true) reapplies it.
     */
    private int _lastVisibility;
    private boolean _isEnabled;

    private ImageView _modeGrid;
    private ImageView _modePage;

    private DisplayModeListener _displayModeListener;

    public DisplayModeButton(Context context) {
        super(context);
        _isEnabled = true;
        _lastVisibility = View.VISIBLE;
        buildUI();
    }

    protected void buildUI() {
        LinearLayout rootLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // ITEM_PADDING is a static on KioskActionTab and is read here at construction time, so
        // later changes to it do not move existing buttons.
        rootLayoutParams.setMargins(0, 0, 0, KioskActionTab.ITEM_PADDING);
        rootLayout.setLayoutParams(rootLayoutParams);

        rootLayout.setOrientation(LinearLayout.HORIZONTAL);

        // The view ids double as the display mode values passed to the listener
        _modeGrid = new ImageView(getContext());
        _modeGrid.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // FIT_END here and FIT_START on the page image push the two images toward each other, so
        // the left and right halves meet in the middle.
        _modeGrid.setScaleType(ImageView.ScaleType.FIT_END);
        _modeGrid.setTag(TAG_ACTION_DISPLAYMODE);
        // setSelectedDisplayMode selects grid only for DISPLAY_MODE_GRID; any other id, including
        // DISPLAY_MODE_PAGE, selects the page image.
        _modeGrid.setId(ListIssueViewSwitcher.DISPLAY_MODE_GRID);

        _modeGrid.setOnClickListener(this);
        _modeGrid.setOnTouchListener(this);

        _modePage = new ImageView(getContext());
        _modePage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        _modePage.setScaleType(ImageView.ScaleType.FIT_START);
        _modePage.setTag(TAG_ACTION_DISPLAYMODE);
        _modePage.setId(ListIssueViewSwitcher.DISPLAY_MODE_PAGE);

        _modePage.setOnClickListener(this);
        _modePage.setOnTouchListener(this);

        rootLayout.addView(_modeGrid);
        rootLayout.addView(_modePage);

        addView(rootLayout);
    }

    /**
     * Example: setVisibility(INVISIBLE) while disabled leaves the view GONE but records INVISIBLE,
     * and a later setEnableDisplayMode(true) shows it as INVISIBLE.
     */
    public void setEnableDisplayMode(boolean isEnabled) {
        if (isEnabled) {
            super.setVisibility(_lastVisibility);
        } else {
            super.setVisibility(View.GONE);
        }
        _isEnabled = isEnabled;
    }

    /**
     * While disabled, the request is only remembered, so callers cannot make the widget reappear
     * without re-enabling it.
     */
    @Override
    public void setVisibility(int visibility) {
        if (_isEnabled) {
            super.setVisibility(visibility);
        }
        _lastVisibility = visibility;
    }

    /**
     * Each half's drawable has at least two layers, each tinted with MULTIPLY: layer 0 takes the
     * selected color on both halves, and layer 1 takes the press color on the chosen half but the
     * plain primary color on the other. mutate() gives each fetched drawable its own state, so the
     * tint does not spread to other users of the same resource.
     */
    public void setSelectedDisplayMode(int displayMode) {
        int primaryColor;

        primaryColor = getResources().getColor(R.color.afdptek_public_display_mode_button_colorfilter);
        // Opaque white, so a MULTIPLY with it leaves the pressed layer's colors unchanged.
        int pressColor = Color.WHITE;
        int selectedColor = primaryColor;

        double perceivedBrightness = ColorUtils.getPerceivedBrighness(primaryColor);

        // Only a primary color brighter than 220 changes the tints: the press layer gets a much
        // darker shade (darken by 75) and the selected layer a slightly darker one (darken by 10).
        // Otherwise the press color stays white and the selected color equals the primary color.
        if (perceivedBrightness > 220.00) {
            pressColor = ColorUtils.darkenColor(primaryColor, 75);
            selectedColor = ColorUtils.darkenColor(primaryColor, 10);
        }

        // Any value other than DISPLAY_MODE_GRID falls to the else branch and selects the page
        // half.
        if (displayMode == ListIssueViewSwitcher.DISPLAY_MODE_GRID) {
            _modeGrid.setSelected(true);
            _modePage.setSelected(false);

            LayerDrawable layerDlist = (LayerDrawable) getContext().getResources().getDrawable(R.drawable.afdptek_issues_btn_display_left);

            layerDlist.getDrawable(0).mutate().setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
            layerDlist.getDrawable(1).mutate().setColorFilter(pressColor, PorterDuff.Mode.MULTIPLY);
            _modeGrid.setImageDrawable(layerDlist);

            // The drawable is fetched again for the unselected half, so that each image gets its
            // own tinted instance.
            layerDlist = (LayerDrawable) getContext().getResources().getDrawable(R.drawable.afdptek_issues_btn_display_right);

            layerDlist.getDrawable(0).mutate().setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
            layerDlist.getDrawable(1).mutate().setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
            _modePage.setImageDrawable(layerDlist);

        } else {
            _modeGrid.setSelected(false);
            _modePage.setSelected(true);

            LayerDrawable layerDlist = (LayerDrawable) getContext().getResources().getDrawable(R.drawable.afdptek_issues_btn_display_right);

            layerDlist.getDrawable(0).mutate().setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
            layerDlist.getDrawable(1).mutate().setColorFilter(pressColor, PorterDuff.Mode.MULTIPLY);
            _modePage.setImageDrawable(layerDlist);

            layerDlist = (LayerDrawable) getContext().getResources().getDrawable(R.drawable.afdptek_issues_btn_display_left);

            layerDlist.getDrawable(0).mutate().setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
            layerDlist.getDrawable(1).mutate().setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
            _modeGrid.setImageDrawable(layerDlist);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The mode changes on finger down, not on release, and only for the tagged mode images.
        if (event.getAction() == MotionEvent.ACTION_DOWN && v.getTag().equals(TAG_ACTION_DISPLAYMODE)) {
            setSelectedDisplayMode(v.getId());
            performDisplayModeActivated(v.getId());
        }
        // Returning false leaves the event to the view's own touch handling, so the click listener
        // still runs.
        return false;
    }

    /**
     * Registering this listener makes both images clickable, so they take the pressed state; the
     * mode change itself happens in onTouch.
     */
    @Override
    public void onClick(View v) {
    }

    public void setDisplayModeListener(DisplayModeListener displayModeListener) {
        _displayModeListener = displayModeListener;
    }

    /**
     * Does nothing when no listener has been set.
     */
    public void performDisplayModeActivated(int modeID) {
        if (_displayModeListener != null) {
            _displayModeListener.onDisplayModeActivated(modeID);
        }
    }

    public static interface DisplayModeListener {
        public void onDisplayModeActivated(int modeID);
    }
}
