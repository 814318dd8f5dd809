package com.obsatro.navapp;

/**
 * Build information of the NavApp client library.
 */
public final class Build {

    private Build() {
    }

    /**
     * Version of the API that the client library is compiled against.
     */
    public static final class Version {
        /**
         * Sent to NavApp when a session is opened, so NavApp can tell whether it supports the client.
         */
        public static final int API_LEVEL = 1;

        private Version() {
        }
    }
}
