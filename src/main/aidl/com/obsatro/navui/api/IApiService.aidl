package com.obsatro.navui.api;

import com.obsatro.navui.api.IApiSession;

/**
 * The NavApp service that a client binds to.
 */
interface IApiService {
    /**
     * Opens a session for a client of the given API level; null when NavApp does not support it.
     */
    IApiSession getSession2(int apiLevel);
}
