/*
 * Holds a single global switch for debug logging, readable and writable from anywhere.
 */
package com.ralvavan.utils;

public class Debug {

    /** Whether the debug logs are written. */
    public static boolean LOGENABLED = true;
}
