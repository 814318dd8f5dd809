package com.obsatro.navui.api;

/**
 * The library is being used in a way it does not allow.
 */
public class NavAppInternalException extends RuntimeException {

    public NavAppInternalException(String message) {
        super(message);
    }
}
