/*
 * Stand-in for the Amazon In-App Purchasing SDK (v1), which can't be had here. Only the members
 * the store code calls.
 */
package com.amazon.inapp.purchasing;

/**
 * A position in the purchase updates: BEGINNING, or the position an answer gives to go on from.
 */
public class Offset {

    public static final Offset BEGINNING = new Offset(0);

    final int position;

    Offset(int position) {
        this.position = position;
    }
}
