/*
 * Lifecycle contract for a main-screen section: the screen forwards onStart, onResume and onPause,
 * and calls unbindAllResources when destroyed.
 */
package com.ralvavan.dp.template.kiosk.component;

/**
 * Controller of one section of the main screen, driven by the screen's lifecycle.
 */
public interface IComponentController {

    void onStart();

    void onResume();

    void onPause();

    /**
     * Attaches the controller to the data sources it shows.
     */
    void bindAllResources();

    /**
     * Detaches the controller from its data sources.
     */
    void unbindAllResources();
}
