/*
 * Tests NavAppClient against NavAppService under Robolectric. setUp binds the client's service
 * intent to the service's binder and registers a callback that collects replies and counts
 * failures, while the client's ErrorCallback collects error messages. Each test drives the client
 * with init, serviceRequest and close, then runs the main looper, since binding, replies and
 * errors are delivered there. Checks read the collected lists, the client's mClosed flag, the
 * service's callback and sessionClosed fields, and ShadowLog messages.
 */
package com.obsatro.navapp.internals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.RemoteException;

import com.obsatro.navapp.Build;
import com.obsatro.navui.NavAppService;
import com.obsatro.navui.api.ApiException;
import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.IApiService;
import com.obsatro.navui.api.IApiServiceCallback;
import com.obsatro.navui.api.IApiSession;
import com.obsatro.navui.api.NavAppInternalException;
import com.obsatro.navui.api.NavAppInternalRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NavAppClientTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ComponentName mComponent =
            new ComponentName(NavAppClient.NAVAPP_PACKAGE, NavAppService.class.getName());
    /**
     * Messages passed to the ErrorCallback, in order; tests compare whole lists to prove that an
     * error came exactly once.
     */
    private final List<String> mErrors = new ArrayList<>();
    private final List<ApiMessage> mReplies = new ArrayList<>();
    /**
     * Counts ClientRequestCallback.onError calls, kept apart from mErrors so tests can check that
     * both callbacks are told.
     */
    private int mCallbackErrors;
    private NavAppService mService;
    private NavAppClient mClient;

    @Before
    public void setUp() {
        // Some tests call setUp again for a second case; mErrors and mReplies are not cleared, so
        // that case's error is read at index 1.
        mService = Robolectric.setupService(NavAppService.class);
        mClient = new NavAppClient(mApp, error -> mErrors.add(error.getMessage()));
        // As on Android, unbinding does not call onServiceDisconnected.
        shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
        // Maps the intent the client builds to the service's binder, so the client's bind reaches
        // it; the connection completes only when the main looper runs.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                mClient.getServiceIntent(), mComponent, mService.onBind(null));
        // This is the client's one callback, so any later registration is a second one.
        mClient.registerClientRequestCallback(new ClientRequestCallback() {
            @Override
            public void onReply(ApiMessage message) {
                mReplies.add(message);
            }

            @Override
            public void onError() {
                mCallbackErrors++;
            }
        });
    }

    @Test
    public void connectsAndSendsRequestsQueuedBeforeTheBindInOrder() throws Exception {
        // Both requests go out before the looper has run, so the bind is not done yet; replies 1
        // and 2 arriving in that order show they were queued and sent in sequence.
        mClient.init();
        mClient.serviceRequest(request(1, "getPosition"));
        mClient.serviceRequest(request(2, "getDestination"));
        runMainLooperUntil(() -> mReplies.size() == 2);

        // The client logs the API level it opens the session with.
        assertTrue(logged("API_LEVEL[" + Build.Version.API_LEVEL + "]"));
        assertEquals(1, ReflectionUtils.getRequestId(mReplies.get(0).getObject()));
        assertEquals("getPosition", ReflectionUtils.getMethodName(mReplies.get(0).getObject()));
        assertEquals(2, ReflectionUtils.getRequestId(mReplies.get(1).getObject()));
        assertEquals("getDestination", ReflectionUtils.getMethodName(mReplies.get(1).getObject()));
        assertTrue(mErrors.isEmpty());
    }

    @Test
    public void refusedBindThrowsFromInit() {
        // The action cannot be bound, so init fails at once and throws instead of reporting
        // through the ErrorCallback.
        shadowOf(mApp).declareActionUnbindable(NavAppClient.SERVICE_ACTION);
        assertThrows(NavAppErrorImpl.class, mClient::init);
    }

    @Test
    public void noSessionFromNavAppIsReportedAndCloses() throws Exception {
        // One level below the client's, so getSession2 returns null and the client gets no
        // session.
        mService.supportedApiLevel = Build.Version.API_LEVEL - 1;
        mClient.init();
        runMainLooperUntil(() -> !mErrors.isEmpty());

        assertEquals("Client library newer than NavApp.", mErrors.get(0));
        assertTrue(mClient.mClosed.get());

        // Second case: getSession2 throws RemoteException, which the client reports with a
        // different message.
        setUp();
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                mClient.getServiceIntent(), mComponent, new IApiService.Stub() {
                    @Override
                    public IApiSession getSession2(int apiLevel) throws RemoteException {
                        throw new RemoteException("NavApp died");
                    }
                });
        mClient.init();
        runMainLooperUntil(() -> mErrors.size() == 2);
        assertEquals("Failed to create session with Service", mErrors.get(1));
        assertTrue(mClient.mClosed.get());
    }

    @Test
    public void noBindWithinTenSecondsIsReportedAndCloses() throws Exception {
        // Nothing runs the looper, so only the client's own timer can close it; 150 polls of 100
        // ms give 15 s, past the ten-second limit.
        mClient.init();
        mClient.serviceRequest(request(1, "getPosition"));
        // The main looper is not run, so the connection is never made.
        for (int i = 0; i < 150 && !mClient.mClosed.get(); i++) {
            Thread.sleep(100);
        }
        // The errors are delivered on the main looper, so it runs once before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // One error, one onError, and no reply for the queued request.
        assertEquals(List.of("Timed out when connecting to NavApp"), mErrors);
        assertEquals(1, mCallbackErrors);
        assertTrue(mReplies.isEmpty());
    }

    @Test
    public void secondCallbackRegistrationThrows() {
        // setUp already registered a callback, so even null as a second one throws.
        assertThrows(NavAppInternalException.class, () -> mClient.registerClientRequestCallback(null));
    }

    @Test
    public void serviceSideErrorIsReportedAndClosesWithoutClosingTheSession() throws Exception {
        connect();
        // A request with no method name makes the service call onError with NO_SUCH_METHOD's
        // ordinal, which the client reports by the enum's name.
        mClient.serviceRequest(request(1, null));
        runMainLooperUntil(() -> !mErrors.isEmpty() && mClient.mClosed.get());

        assertEquals(List.of("Service side error[NO_SUCH_METHOD]"), mErrors);
        assertEquals(1, mCallbackErrors);
        // The client closes itself, yet the session is left open.
        assertFalse(mService.sessionClosed);
    }

    @Test
    public void serviceSideExceptionAndDisconnectAreReportedAndClose() throws Exception {
        connect();
        IllegalStateException thrown = new IllegalStateException("no route");
        // Calls the client's callback directly as the service would; the reported message is the
        // wrapped exception's own message.
        mService.callback.onException(1, new ApiException(thrown));
        runMainLooperUntil(() -> !mErrors.isEmpty());
        assertEquals(List.of("no route"), mErrors);
        assertTrue(mClient.mClosed.get());

        setUp();
        connect();
        // Calls onServiceDisconnected on the client's connection, as Android does when the service
        // goes away.
        shadowOf(mApp).getBoundServiceConnections().get(0).onServiceDisconnected(mComponent);
        runMainLooperUntil(() -> mErrors.size() == 2);
        assertEquals("Disconnected from: " + mComponent, mErrors.get(1));
        assertTrue(mClient.mClosed.get());
        assertFalse(mService.sessionClosed);
    }

    @Test
    public void unknownInternalReplyIsLoggedAndIgnored() throws Exception {
        connect();
        // PING is a known code, so its reply is not logged as unknown; 99 is beyond the enum and
        // is, and neither closes the client.
        mService.callback.internalReply(NavAppInternalRequest.PING.ordinal(), request(1, null));
        assertFalse(logged("Unknown reply for request[" + NavAppInternalRequest.PING.ordinal() + "]"));
        mService.callback.internalReply(99, request(2, null));
        assertTrue(logged("Unknown reply for request[99]"));
        // Runs the looper so that an error posted by these replies would reach mErrors before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mErrors.isEmpty());
        assertFalse(mClient.mClosed.get());
    }

    @Test
    public void closeClosesTheSessionAndDropsLaterRequestsAndReplies() throws Exception {
        connect();
        // Kept before close, because closing the session clears the service's callback field.
        IApiServiceCallback callback = mService.callback;
        mClient.close();
        assertTrue(mService.sessionClosed);
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());

        // A second close is only logged as already closed.
        mClient.close();
        assertTrue(logged("close() - already closed"));
        // After close, a request is dropped and logged with its id, interface and method.
        mClient.serviceRequest(request(1, "getPosition"));
        assertTrue(logged("Attempted request on dead ServiceClient >> [1][Navigation#getPosition]"));
        // A reply still arriving through the old callback is logged and not passed to the
        // ClientRequestCallback.
        callback.reply(request(1, "getPosition"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("received reply after being closed"));
        assertTrue(mReplies.isEmpty());
        assertTrue(mErrors.isEmpty());
    }

    /**
     * The service sets its callback field in addCallback, which tells that the session is open and
     * requests can be answered.
     */
    private void connect() throws Exception {
        mClient.init();
        runMainLooperUntil(() -> mService.callback != null);
    }

    /**
     * Builds a request with the three fields ReflectionUtils reads; org.json's put removes the key
     * for a null value, so a null methodName leaves no method, which the service fails.
     */
    private static ApiMessage request(int requestId, String methodName) throws Exception {
        return new ApiMessage(new JSONObject()
                .put(ReflectionUtils.REQUEST_ID, requestId)
                .put(ReflectionUtils.INTERFACE_NAME, "Navigation")
                .put(ReflectionUtils.METHOD_NAME, methodName));
    }

    /** Runs the main looper, as Android would, until done or 10 s have passed. */
    private static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        // Sleeping between idles lets work posted from other threads, such as the client's timer,
        // arrive; the final assert turns a timeout into a test failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean logged(String message) {
        // Matches whole messages exactly, across all tags.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.equals(message));
    }
}
