/*
 * Sets up process-wide static configuration when the application starts, before any activity runs.
 * onCreate picks a market type id and a single licence type from a configured string, turns on
 * logging and initialises the controller handlers. It then enables multi-part access, initialises
 * the action bar settings and converts the action tab sizes to pixels. Last, it fills the shared
 * cache paths through initializeConstants. onTerminate saves the cover images through
 * CoverManager.
 */
package com.ralvavan.dp.template.kiosk;

import android.util.Log;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.ui.CoverManager;
import com.ralvavan.dp.template.kiosk.widget.actionbar.ActionBarSettings;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.greendroid.GDApplication;
import com.ralvavan.utils.greendroid.ImageLoader;
import com.bibliotecanacional.ebooks.android.R;

import java.io.File;

/**
 * Kiosk Application class.<br/>
 *
 */
public class KioskApplication extends GDApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Select the market type and the licence type from the market configuration
        ConnectionGlobals.APPLICATION_LICENCE_TYPE.clear();
        // Clearing first leaves exactly one licence type in the list. The first id and licence are
        // used only when the configured market string matches ignoring case; every other value
        // takes the else branch.
        if (getResources().getString(R.string.afdptek_public_market_cfg).equalsIgnoreCase("amazon")) {
            ConnectionGlobals.MARKET_TYPE_ID = "4";
            ConnectionGlobals.APPLICATION_LICENCE_TYPE.add("com.ralvavan.appfactory.amazon.simplekiosk");
        }
        else {
            ConnectionGlobals.MARKET_TYPE_ID = "2";
            ConnectionGlobals.APPLICATION_LICENCE_TYPE.add("com.ralvavan.appfactory.googleplay.simplekiosk");
        }

        // Allow the logs
        KioskKitController.LOG_ENABLE = true;
        ConnectionHelper.LOG_ENABLE = true;
        KioskKitController.initHandler();
        KioskController.initHandler();
        KioskKitController.MULTI_PART_ACCESS = true;
        // Initializing the ActionBar
        ActionBarSettings.getInstance().init(getApplicationContext());

        // Both sizes are given in dips and converted with this context's display metrics, so the
        // tab keeps the same physical size on screens of different density.
        KioskActionTab.ITEM_HEIGHT = Pixels.convertDipsToPixels(this, 56);
        KioskActionTab.ITEM_PADDING = Pixels.convertDipsToPixels(this, 12);

        initializeConstants();

    }

    /*
     * (non-Javadoc)
     * @see android.app.Application#onTerminate()
     */
    @Override
    public void onTerminate() {
        Log.e("KioskApplication", "onTerminate()");
        // Save cover's images
        CoverManager.getInstance(this).save();

        super.onTerminate();
    }

    /**
     * getExternalCacheDir() returns null when external storage is unavailable, and the fallback
     * then uses the relative path "mnt/sdcard/". Only PATH_DIR gets a trailing separator in the
     * first branch; in the fallback both paths end with one.
     */
    public void initializeConstants() {
        // Initializing the cache directory
        if (getExternalCacheDir() != null) {
            ImageLoader.CACHE_SDCARD_DIR_PATH = getExternalCacheDir().getAbsolutePath();
            KioskConstants.PATH_DIR = getExternalCacheDir().getAbsolutePath() + File.separator;
        } else {
            ImageLoader.CACHE_SDCARD_DIR_PATH = "mnt" + File.separator + "sdcard"+ File.separator;
            KioskConstants.PATH_DIR = "mnt" + File.separator + "sdcard"+ File.separator;
        }
    }
}
