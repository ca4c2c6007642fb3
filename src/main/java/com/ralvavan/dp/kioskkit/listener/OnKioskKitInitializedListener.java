package com.ralvavan.dp.kioskkit.listener;

/**
 * Told once KioskKitController finished its initialization.
 */
public interface OnKioskKitInitializedListener {

    /**
     * @param isInitialized false when the connection SDK could not be initialized
     */
    void onKioskKitInitialized(boolean isInitialized);
}
