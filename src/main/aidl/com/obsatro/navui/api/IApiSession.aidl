package com.obsatro.navui.api;

import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.IApiServiceCallback;

/**
 * A client's session with NavApp.
 */
interface IApiSession {
    void addCallback(IApiServiceCallback callback);

    void request(in ApiMessage message);

    void close();
}
