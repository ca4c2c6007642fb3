package com.ralvavan.dp.template.kiosk.dal;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher;

/**
 * Manager for settings.
 */
public class SettingsManager {

    /**
     * Settings file.
     */
    private static final String PREFS_NAME = "kioskPreferences";
    /**
     * Display mode stored.
     */
    private static final String PREFS_KEY_DISPLAYMODE = "pref_displayMode";
    /**
     * Last cover center.
     */
    private static final String PREFS_KEY_COVERFLOW_POS = "pref_coverflow_position";

    /**
     * Instance of display mode manager.
     */
    public static SettingsManager _instance;
    /**
     * Display mode for this screen.
     */
    private int _defaultDisplayMode;
    /**
     * Last coverflow position.
     */
    private int _lastCoverFlowPosition;

    /**
     * Private constructor, loads the stored settings.
     */
    private SettingsManager(final Context context) {
        // These defaults are overwritten straight away by load.
        this._defaultDisplayMode = 0;
        this._lastCoverFlowPosition = 0;
        this.load(context);
    }

    /**
     * Return an instance.
     *
     * @return an instance of {@link SettingsManager}.
     */
    public static SettingsManager getInstance(final Context context) {
        if (_instance == null) {
            // The first caller's context loads the values. Later calls return the cached values
            // without rereading the file.
            _instance = new SettingsManager(context);
        }
        return _instance;
    }

    /**
     * Load the manager from a store.
     *
     * @param context
     */
    private void load(final Context context) {
        final SharedPreferences settings = context.getSharedPreferences(SettingsManager.PREFS_NAME, Context.MODE_PRIVATE);

        // A display mode that was never stored loads as the grid, not the 0 set in the constructor.
        this.setDefaultDisplayMode(settings.getInt(SettingsManager.PREFS_KEY_DISPLAYMODE, ListIssueViewSwitcher.DISPLAY_MODE_GRID));
        this.setLastCoverFlowPosition(settings.getInt(SettingsManager.PREFS_KEY_COVERFLOW_POS, 0));
    }

    /**
     * Save this controller.
     *
     * @param context
     */
    public void save(final Context context) {
        // Writes only the in-memory values. The setters alone do not persist anything.
        final SharedPreferences settings = context.getSharedPreferences(SettingsManager.PREFS_NAME, Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt(SettingsManager.PREFS_KEY_DISPLAYMODE, this._defaultDisplayMode);
        editor.putInt(SettingsManager.PREFS_KEY_COVERFLOW_POS, this._lastCoverFlowPosition);
        // commit writes synchronously, so save blocks until the preferences file is written.
        editor.commit();
    }

    /**
     * Set the default display Mode.
     *
     * @param defaultDisplayMode
     */
    public void setDefaultDisplayMode(final int defaultDisplayMode) {
        this._defaultDisplayMode = defaultDisplayMode;
    }

    /**
     * Getter for the default display mode.
     *
     * @return default display mode.
     */
    public int getDefaultDisplayMode() {
        return this._defaultDisplayMode;
    }

    /**
     * Get the last coverflow position
     * @return the last coverflow position
     */
    public int getLastCoverFlowPosition() {
        return this._lastCoverFlowPosition;
    }

    /**
     * Set a new last coverflow position.
     *
     * @param pLastCoverFlowPostion
     */
    public void setLastCoverFlowPosition(final int pLastCoverFlowPostion) {
        this._lastCoverFlowPosition = pLastCoverFlowPostion;
    }


    /**
     * Handle list of HASH
     */
    public static void addIssueHash(final Context context, final String issueId, final String hash) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        // Issue ids are used directly as keys in the same file as the settings, so they must not
        // equal either settings key.
        editor.putString(issueId, hash);
        editor.commit();
    }

    public static String getIssueHash(final Context context, final String issueId) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns null when no hash is stored for that issue.
        return settings.getString(issueId, null);
    }
}
