package com.ralvavan.dp.connection.listener;

/**
 * Told once ConnectionHelper has read its certificate.
 */
public interface OnConnectionHelperInitializedListener
{
    /**
     * @param isInitialized false when the certificate is missing or unreadable
     */
    void onConnectionHelperInitialized(boolean isInitialized);
}
