package com.obsatro.navapp.internals;

import com.obsatro.navui.api.ApiMessage;

/**
 * A client that sends requests to NavApp and hands its replies to one callback.
 */
public interface RequestClient {

    /**
     * Connects to NavApp.
     */
    void init();

    /**
     * Disconnects from NavApp; later requests are dropped.
     */
    void close();

    /**
     * @param callback the one callback that gets the replies
     */
    void registerClientRequestCallback(ClientRequestCallback callback);

    /**
     * Queues a request for NavApp.
     *
     * @param request the request
     */
    void serviceRequest(ApiMessage request);
}
