/*
 * A stand-in for the NavApp app's API service, which is another program and can't be had here.
 * It serves IApiService so that the client library can bind, open a session and get answers;
 * each answer is worked out from the request itself.
 */
package com.obsatro.navui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.obsatro.navapp.Build;
import com.obsatro.navapp.internals.ReflectionUtils;
import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.IApiService;
import com.obsatro.navui.api.IApiServiceCallback;
import com.obsatro.navui.api.IApiSession;
import com.obsatro.navui.api.NavAppErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class NavAppService extends Service {

    /**
     * The highest client API level served; a client above it gets no session.
     */
    public volatile int supportedApiLevel = Build.Version.API_LEVEL;
    /**
     * The callback added to the last session opened; null once that session is closed.
     */
    public volatile IApiServiceCallback callback;
    /**
     * Whether the last session opened was closed by its client.
     */
    public volatile boolean sessionClosed;

    @Override
    public IBinder onBind(Intent intent) {
        return new IApiService.Stub() {
            @Override
            public IApiSession getSession2(int apiLevel) {
                return apiLevel > supportedApiLevel ? null : new Session();
            }
        };
    }

    private class Session extends IApiSession.Stub {

        @Override
        public void addCallback(IApiServiceCallback newCallback) {
            callback = newCallback;
        }

        /**
         * Replies with the request's id, interface and method; a request naming no method fails.
         */
        @Override
        public void request(ApiMessage message) throws RemoteException {
            JSONObject request = message.getObject();
            if (ReflectionUtils.getMethodName(request) == null) {
                callback.onError(ReflectionUtils.getRequestId(request), NavAppErrorCode.NO_SUCH_METHOD.ordinal());
                return;
            }
            try {
                callback.reply(new ApiMessage(new JSONObject(request, new String[] {
                        ReflectionUtils.REQUEST_ID, ReflectionUtils.INTERFACE_NAME, ReflectionUtils.METHOD_NAME})));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void close() {
            callback = null;
            sessionClosed = true;
        }
    }
}
