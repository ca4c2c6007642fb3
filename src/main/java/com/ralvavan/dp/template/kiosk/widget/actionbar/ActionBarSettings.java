/*
 * Process-wide holder of action bar options: icon tinting, which tabs and menus are enabled, and
 * whether tabs show icons. getInstance creates the object lazily and empty, and init(Context)
 * fills every field from string and color resources and from the kiosk kit controller. Until init
 * runs, the getters return false and a zero color, so init must be called before tabs or menus
 * read the settings.
 */
package com.ralvavan.dp.template.kiosk.widget.actionbar;

import android.content.Context;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.bibliotecanacional.ebooks.android.R;

public class ActionBarSettings {

    private boolean _isIconColorFilterEnabled;
    private boolean _isTabIconEnabled;
    private int _iconColorFilter;
    private boolean _isLibTabEnabled;
    private boolean _isWebTabEnabled;
    private boolean _isSubscriptionMenuEnabled;
    private boolean _isAccountMenuEnabled;

    private Context _context;
    
    private static Context c;

    /**
     * The nested holder class is initialized on the first call, which gives one instance created
     * lazily under the JVM's class-initialization locking.
     */
    public static ActionBarSettings getInstance() {
        return ActionBarSettingsHolder.sInstance;
    }

    private static class ActionBarSettingsHolder {
        private static ActionBarSettings sInstance = new ActionBarSettings(c);
    }

    private ActionBarSettings() {

    }
    
    private ActionBarSettings(Context c) {

    }
    
    /**
     * Keeps the application context rather than the caller's. A boolean flag is true only when its
     * resource string equals "true", ignoring case. Calling init again reloads every value.
     */
    public void init(Context context) {
        _context = context.getApplicationContext();

        _isIconColorFilterEnabled = _context.getResources().getString(R.string.afdptek_public_actionbar_icon_colorfilter_enable).equalsIgnoreCase("true");
        _iconColorFilter = _context.getResources().getColor(R.color.afdptek_public_actionbar_icon_colorfilter);

        _isLibTabEnabled = _context.getResources().getString(R.string.afdptek_public_lib_tab_enable).equalsIgnoreCase("true");
        _isWebTabEnabled = _context.getResources().getString(R.string.afdptek_public_web_tab_enable).equalsIgnoreCase("true");
        // Unlike the other flags, this comes from the controller's state at init time and does not
        // change until init runs again.
        _isSubscriptionMenuEnabled = KioskKitController.getInstance(_context).hasSubscriptions();
        _isAccountMenuEnabled = _context.getResources().getString(R.string.afdptek_public_account_window_enable).equalsIgnoreCase("true");

        _isTabIconEnabled = _context.getResources().getString(R.string.afdptek_public_tab_icons_enable).equalsIgnoreCase("true");
    }
    
    public boolean isIconColorFilterEnabled() {
        return _isIconColorFilterEnabled;
    }

    public int getIconColorFilter() {
        return _iconColorFilter;
    }

    public boolean isLibTabEnabled() {
        return _isLibTabEnabled;
    }

    public boolean isWebTabEnabled() {
        return _isWebTabEnabled;
    }

    public boolean isSubscriptionMenuEnabled() {
        return _isSubscriptionMenuEnabled;
    }

    public boolean isAccountMenuEnabled() {
        return _isAccountMenuEnabled;
    }

    public boolean isTabIconEnabled() {
        return _isTabIconEnabled;
    }
}
