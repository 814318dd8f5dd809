package com.obsatro.navapp.internals;

/**
 * An error in the connection to NavApp.
 */
public class NavAppErrorImpl extends RuntimeException {

    public NavAppErrorImpl(String message) {
        super(message);
    }

    public NavAppErrorImpl(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Keeps the message of the exception that it wraps.
     */
    public NavAppErrorImpl(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
