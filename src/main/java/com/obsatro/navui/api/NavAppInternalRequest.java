package com.obsatro.navui.api;

/**
 * The library's own requests to NavApp, answered by internalReply; the code is the ordinal.
 */
public enum NavAppInternalRequest {
    /** Asks whether NavApp is still there. */
    PING;

    /**
     * @return the request with the given code, or null when the code is unknown
     */
    public static NavAppInternalRequest getInternalRequest(int code) {
        return code >= 0 && code < values().length ? values()[code] : null;
    }
}
