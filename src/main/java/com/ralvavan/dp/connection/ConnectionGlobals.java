/*
 * Holds process-wide settings that ConnectionHelper copies into every session request, and the
 * issue availability values used both to read the server's answers and to filter issue requests.
 * MARKET_TYPE_ID and APPLICATION_LICENCE_TYPE are plain static state, read again each time a
 * session opens, so a change made later applies from the next session on.
 */
package com.ralvavan.dp.connection;

import java.util.ArrayList;
import java.util.List;

/**
 * Values the application sets once and the connection sends to the publisher's server.
 */
public final class ConnectionGlobals
{
    /**
     * Market the application sells through: "2" Google Play, "4" Amazon.
     */
    public static String MARKET_TYPE_ID = "2";

    /**
     * Licence types the application runs under, sent when the device session opens.
     */
    public static final List<String> APPLICATION_LICENCE_TYPE = new ArrayList<String>();

    /**
     * Availability of an issue, also used as a filter when issues are requested.
     */
    public enum IssueAvailability
    {
        /** Every issue, whatever its availability (filter only). */
        All,
        /** The issue can be bought or downloaded. */
        Available,
        /** The issue is listed but can be neither bought nor downloaded. */
        Unavailable;

        /**
         * Reads an availability sent by the server.
         * @param value the availability's name, letter case ignored
         * @return the matching availability; Available when the value is null, Unavailable when it is unknown
         */
        public static IssueAvailability getIssueAvailability(String value)
        {
            // A missing value counts as Available, so an answer without the field keeps the issue
            // obtainable.
            if (value == null)
                return Available;
            for (IssueAvailability availability : values())
            {
                // Matches on the constant name ignoring case: "available" and "AVAILABLE" both
                // give Available, and "all" gives All.
                if (availability.name().equalsIgnoreCase(value))
                    return availability;
            }
            // Any name that matches no constant yields Unavailable, so an unknown value never
            // makes an issue obtainable.
            return Unavailable;
        }
    }

    /**
     * Private constructor: the class only carries static members.
     */
    private ConnectionGlobals()
    {
    }
}
