package com.obsatro.navui.api;

/**
 * Why NavApp failed a request; its code on the binder is the ordinal.
 */
public enum NavAppErrorCode {
    /** The request names no method that NavApp serves. */
    NO_SUCH_METHOD;

    /**
     * @return the error with the given code, or null when the code is unknown
     */
    public static NavAppErrorCode getErrorCode(int code) {
        return code >= 0 && code < values().length ? values()[code] : null;
    }
}
