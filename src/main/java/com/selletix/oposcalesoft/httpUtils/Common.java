package com.selletix.oposcalesoft.httpUtils;

/**
 * Flags shared between the activity's start-up check and the HTTP server.
 */
public class Common {
    /** Set when the PLU count and the state count differ, so deltableThread rebuilds the state table. */
    public static boolean threadFlag = false;
}
