/*
 * Action bar tab made of an optional icon and a single-line bold title, sized from the shared
 * static ITEM_HEIGHT and ITEM_PADDING. buildUI chooses which views to add from the tab-icons
 * resource flag and the device type, and the setters fill in the icon, tinted when
 * ActionBarSettings enables it, and the title.
 */
package com.ralvavan.dp.template.kiosk.widget.actionbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.utils.DeviceUtils;
import com.bibliotecanacional.ebooks.android.R;

/**
 * A tab (left icon + title) with design customization
 */
public class KioskActionTab extends LinearLayout {

    private int _iconResourceID;
    private String _tabTitle;

    private ImageView _iconImageView;
    private TextView _textView;

    /**
     * Read when each tab is built, so they must be set before tabs are created; left at -1, the
     * size equals LayoutParams.MATCH_PARENT.
     */
    public static int ITEM_HEIGHT = -1;
    public static int ITEM_PADDING = -1;

    public KioskActionTab(Context context) {
        super(context);

        // -1 marks that no icon has been set yet.
        _iconResourceID = -1;

        buildUI();
    }

    protected void buildUI() {
        setGravity(Gravity.CENTER_VERTICAL);

        _iconImageView = new ImageView(getContext());
        _iconImageView.setLayoutParams(new LinearLayout.LayoutParams(ITEM_HEIGHT, ITEM_HEIGHT));
        _iconImageView.setPadding(ITEM_PADDING, ITEM_PADDING, ITEM_PADDING, ITEM_PADDING);
        _iconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        _textView = new TextView(getContext());
        _textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ITEM_HEIGHT));
        _textView.setPadding(0, 0, ITEM_PADDING, 0);
        _textView.setSingleLine();
        _textView.setTypeface(Typeface.DEFAULT_BOLD);
        _textView.setTextSize(16);
        _textView.setGravity(Gravity.CENTER);

        // If the color selector cannot be parsed, the error is printed and the title keeps the
        // TextView's default color.
        try {
            XmlResourceParser xpp = getResources().getXml(R.color.afdptek_actionbar_tab_text_color_selector);
            _textView.setTextColor(ColorStateList.createFromXml(getResources(), xpp));
            xpp.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Icons enabled on a phone show the icon only; icons enabled on any other device show the
        // icon followed by the title; icons disabled show only the title.
        if (getResources().getString(R.string.afdptek_public_tab_icons_enable).equalsIgnoreCase("true")) {
            addView(_iconImageView);

            if (DeviceUtils.getDeviceType(getContext()) != DeviceUtils.DeviceType.PHONE) {
                addView(_textView);
            }
        } else {
            // With no icon in front, the title gets left padding as well.
            _textView.setPadding(ITEM_PADDING, 0, ITEM_PADDING, 0);
            addView(_textView);
        }
    }

    /**
     * The tint is applied to whatever drawable the ImageView holds after loading;
     * ActionBarSettings must have been initialized, or the tint flag reads false and no filter is
     * applied.
     */
    public void setTabIcon(int iconResourceID) {
        _iconResourceID = iconResourceID;
        _iconImageView.setImageResource(_iconResourceID);

        if (ActionBarSettings.getInstance().isIconColorFilterEnabled()) {
            _iconImageView.getDrawable().setColorFilter(ActionBarSettings.getInstance().getIconColorFilter(), PorterDuff.Mode.MULTIPLY);
        }
    }

    public void setTabTitle(String title) {
        _tabTitle = title;
        _textView.setText(_tabTitle);
    }

    /**
     * Resolves the string resource and stores the text through the String overload.
     */
    public void setTabTitle (int resourceID) {
        setTabTitle(getResources().getString(resourceID));
    }

}
