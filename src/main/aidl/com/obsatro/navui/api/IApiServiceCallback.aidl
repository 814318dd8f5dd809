package com.obsatro.navui.api;

import com.obsatro.navui.api.ApiException;
import com.obsatro.navui.api.ApiMessage;

/**
 * How NavApp answers a session's requests.
 */
interface IApiServiceCallback {
    void reply(in ApiMessage message);

    /** errorCode is a NavAppErrorCode. */
    void onError(int requestId, int errorCode);

    void onException(int requestId, in ApiException apiException);

    /** request is a NavAppInternalRequest. */
    void internalReply(int request, in ApiMessage reply);
}
