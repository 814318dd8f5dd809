package com.obsatro.navapp.internals;

import com.obsatro.navui.api.ApiMessage;

/**
 * Gets the replies to a RequestClient's requests, on the main thread.
 */
public interface ClientRequestCallback {

    /**
     * @param message NavApp's reply to a request
     */
    void onReply(ApiMessage message);

    /**
     * Called when the client fails and is closed; no more replies follow.
     */
    void onError();
}
