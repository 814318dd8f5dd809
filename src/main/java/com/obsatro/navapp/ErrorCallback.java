package com.obsatro.navapp;

import com.obsatro.navapp.internals.NavAppErrorImpl;

/**
 * Told of errors in the connection to NavApp, on the main thread.
 */
public interface ErrorCallback {

    /**
     * @param error what went wrong; the client has been closed
     */
    void onError(NavAppErrorImpl error);
}
