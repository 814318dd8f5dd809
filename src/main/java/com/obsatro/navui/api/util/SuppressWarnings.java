package com.obsatro.navui.api.util;

/**
 * Names the static-analysis warnings that a piece of code is known to raise and accepts.
 */
public @interface SuppressWarnings {
    /**
     * @return the names of the warnings
     */
    String[] value();
}
