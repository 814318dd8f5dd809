/*
 * Binds to a remote NavApp service, opens a session matched to the client's API level, and
 * forwards request messages to it, while replies and errors are passed back on the main thread.
 * init() starts an asynchronous bind. onServiceConnected then gets the session, registers the
 * reply callback, sets mIsBound and wakes any waiting Dispatcher. serviceRequest queues each
 * request on a single-thread executor, where a Dispatcher waits up to ten seconds for the binding
 * before sending it through the session. Replies go to the one registered ClientRequestCallback,
 * and errors go to that callback and to the ErrorCallback. mClosed makes shutdown happen once, and
 * either close path stops the executor and unbinds.
 */
package com.obsatro.navapp.internals;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.obsatro.navapp.Build;
import com.obsatro.navapp.ErrorCallback;
import com.obsatro.navui.api.ApiException;
import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.IApiService;
import com.obsatro.navui.api.IApiServiceCallback;
import com.obsatro.navui.api.IApiSession;
import com.obsatro.navui.api.NavAppErrorCode;
import com.obsatro.navui.api.NavAppInternalException;
import com.obsatro.navui.api.NavAppInternalRequest;
import com.obsatro.navui.api.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client of the remote NavApp service used by the NavApp client.
 */
public abstract class ServiceClient implements RequestClient {

    protected final String TAG;

    /**
     * Maximum time in millis to wait for interface to bind to remote NavApp, once a request is passed.
     */
    private static final int MAX_WAIT_FOR_BIND_MSECS = 10000;

    /**
     * Receives every error notification, on the main thread, after the registered request callback
     * if there is one.
     */
    private final ErrorCallback                      mErrorCallback;
    protected final Context                          mContext;
    /**
     * A single worker thread dispatches requests one at a time in submission order, so a
     * Dispatcher waiting for the binding also holds back every request queued behind it.
     */
    private final ExecutorService                    mExecutor        = Executors.newSingleThreadExecutor();
    /**
     * Guards mIsBound, and its condition is signalled once the session is ready so that a
     * Dispatcher blocked in call() can continue.
     */
    private final Lock                               mIsBoundLock     = new ReentrantLock();
    private final Condition                          mIsBoundCondition= mIsBoundLock.newCondition();
    private boolean                                  mIsBound         = false;
    /**
     * Shared by both close paths through getAndSet, so teardown runs once even when binder,
     * executor and main threads trigger it together.
     */
    protected final AtomicBoolean                    mClosed          = new AtomicBoolean(false);
    /**
     * Set in onServiceConnected and cleared on disconnect; Dispatcher copies it to a local before
     * the null check so the value it tests is the value it uses.
     */
    private IApiSession                              mApiSession      = null;
    /**
     * At most one callback; set by registerClientRequestCallback and cleared by either close path.
     */
    private ClientRequestCallback                    mClientRequestCallback = null;
    /**
     * Posting through the main looper delivers replies and errors on the main thread, whichever
     * binder or executor thread produced them.
     */
    private final Handler                            mUIHandler       = new Handler(Looper.getMainLooper());

    /**
     * Constructor.
     *
     * @param  context       context used to bind to the service
     * @param  errorCallback callback to call when an error occurs
     * @param  logTag        log tag for the implementing class
     */
    public ServiceClient(Context context, ErrorCallback errorCallback, String logTag) {
        mContext = context;
        mErrorCallback = errorCallback;
        TAG = logTag;
    }

    /**
     * Initialise the client.
     */
    @Override
    public void init() {
        if (Log.I) {
            Log.i(TAG, "API_LEVEL[" + Build.Version.API_LEVEL + "]");
        }
        // Binding completes later in onServiceConnected, so requests made right after init() wait
        // inside their Dispatcher; a refused bind throws NavAppErrorImpl out of this call.
        bindService(getServiceIntent());
    }

    /**
     * Construct the intent which should be used to bind to the service
     * @return the intent to use
     */
    protected abstract Intent getServiceIntent();

    @Override
    public void close() {
        if (Log.ENTRY) {
            Log.entry(TAG, "close()");
        }
        // A second call, or a call after closeWithoutClosingSession, finds the flag already set
        // and only logs.
        if (!mClosed.getAndSet(true)) {
            // shutdownNow discards queued Dispatchers and interrupts a running one, so a
            // Dispatcher waiting for the binding ends through its InterruptedException branch.
            mExecutor.shutdownNow();
            mClientRequestCallback = null;
            try {
                // The session is null if close happens before connection or after a disconnect, so
                // the remote close is skipped then.
                if (mApiSession != null) {
                    mApiSession.close();
                }
            } catch (RemoteException e) {
                if (Log.W) {
                    Log.w(TAG, "Failed to remove callback on session with Service", e);
                }
            }
            // Reached even when closing the session throws, because that RemoteException is caught
            // and only logged.
            unbindService();
        } else if (Log.D) {
            Log.d(TAG, "close() - already closed");
        }
        if (Log.EXIT) {
            Log.exit(TAG, "close()");
        }
    }

    /**
     * Used when the session is already gone or the service has reported a failure, so the remote
     * session close is skipped; it shares mClosed with close(), and whichever runs first does the
     * teardown.
     */
    private void closeWithoutClosingSession() {
        if (Log.ENTRY) {
            Log.entry(TAG, "closeWithoutClosingSession()");
        }
        if (!mClosed.getAndSet(true)) {
            mExecutor.shutdownNow();
            mClientRequestCallback = null;
            unbindService();
        } else if (Log.D) {
            Log.d(TAG, "closeWithoutClosingSession() - already closed");
        }
        if (Log.EXIT) {
            Log.exit(TAG, "closeWithoutClosingSession()");
        }
    }

    private void unbindService() {
        /*
         * Unbinding a connection that is not registered throws an
         * IllegalArgumentException, which is ignored here.
         */
        try{
            mContext.unbindService(mServiceConnection);
        } catch(IllegalArgumentException iae){
            //silently ignore
        }
    }

    private void bindService(Intent intent) {
        if (Log.ENTRY) {
            Log.entry(TAG, "bindService() [" + intent.toString() + "]");
        }
        // BIND_AUTO_CREATE lets the system create the service if it is not running; a false return
        // means the bind was not accepted.
        if (!mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            throw new NavAppErrorImpl("ServiceClient cannot bind to remote NavApp Service");
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        // Called when the service returns no session for this API level; this full close() also
        // unbinds.
        private void versionMismatchError() {
            if (Log.E) {
                Log.e(TAG, "Client application compiled against newer version of the API " +
                      "- forwards compatibility not guaranteed.");
            }
            notifyErrorCallbackListeners(new NavAppErrorImpl("Client library newer than NavApp."));
            close();
        }

        @com.obsatro.navui.api.util.SuppressWarnings("NO_NOTIFY_NOT_NOTIFYALL")
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (Log.D) {
                Log.d(TAG, "onServiceConnected()");
            }
            IApiService apiService = IApiService.Stub.asInterface(service);
            try {
                // The service receives the client's API level and decides whether to grant a
                // session.
                mApiSession = apiService.getSession2(Build.Version.API_LEVEL);
                // A null session means NavApp does not support the client's API level.
                if (mApiSession == null) {
                    versionMismatchError();
                    return;
                }
                // The callback is added before mIsBound is set, and requests are sent only after
                // that, so no reply can arrive before the callback is registered.
                mApiSession.addCallback(mIApiServiceCallback);
            } catch (RemoteException e) {
                if (Log.E) {
                    Log.e(TAG, "Failed to create session with Service", e);
                }
                notifyErrorCallbackListeners(new NavAppErrorImpl("Failed to create session with Service", e));
                close();
                return;
            }
            // Setting the flag under the lock and calling signalAll wakes any Dispatcher waiting
            // in await.
            mIsBoundLock.lock();
            try {
                mIsBound = true;
                mIsBoundCondition.signalAll();
            } finally {
                mIsBoundLock.unlock();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if ( Log.ENTRY ) { Log.entry(TAG, "onServiceDisconnected()"); }

            // Cleared first, so a Dispatcher already past its wait sees null and drops its request
            // instead of calling a dead session.
            mApiSession = null;
            mIsBoundLock.lock();
            try {
                mIsBound = false;
            } finally {
                mIsBoundLock.unlock();
            }
            notifyErrorCallbackListeners(new NavAppErrorImpl("Disconnected from: " + componentName));
            // The client stays closed after a disconnect: mClosed remains true and nothing binds
            // again.
            closeWithoutClosingSession();
        }
    };

    /**
     * Runs on the executor thread, waiting for the binding and then sending one request; the
     * request id is read at construction on the caller's thread and is used only in log messages.
     */
    private class Dispatcher implements Callable<Integer> {

        private final ApiMessage mRequest;
        private final int mReqId;

        Dispatcher(ApiMessage request) {
            mRequest = request;
            mReqId = ReflectionUtils.getRequestId(mRequest.getObject());
        }

        @com.obsatro.navui.api.util.SuppressWarnings("WA_NOT_IN_LOOP")
        @Override
        public Integer call() throws Exception {
            mIsBoundLock.lock();
            try {
                // Example: a request submitted just after init() finds mIsBound false and waits.
                // If the connection signals at 300 ms, await returns true and dispatch goes on. If
                // no signal comes within 10000 ms, await returns false and the client is closed.
                if (!mIsBound) {
                    try {
                        if (Log.D) {
                            Log.d(TAG, "Dispatcher: not bound yet, waiting...");
                        }
                        if (!mIsBoundCondition.await(MAX_WAIT_FOR_BIND_MSECS, TimeUnit.MILLISECONDS)) {
                            if (Log.E) {
                                Log.e(TAG, "Dispatcher: Timed out when binding to NavApp requestId[" + mReqId + "]");
                            }
                            notifyErrorCallbackListeners(new NavAppErrorImpl("Timed out when connecting to NavApp"));
                            // This close() runs on the executor thread itself, so shutdownNow
                            // interrupts this thread and discards every request still queued.
                            close();
                            return null;
                        }
                    } catch (InterruptedException e) {
                        if (Log.E) {
                            Log.e(TAG, "Dispatcher: Interrupted when binding to NavApp requestId[" + mReqId + "]", e);
                        }
                        notifyErrorCallbackListeners(new NavAppErrorImpl("Interrupted when connecting to NavApp", e));
                        close();
                         //Someone interrupted us, and we will not retry.
                        Thread.currentThread().interrupt();   //Preserve interrupt status.
                        return null;
                    }
                }
            } finally {
                mIsBoundLock.unlock();
            }
            if (Log.V) {
                Log.v(TAG, "Dispatcher: making call for requestId[" + mReqId + "]");
            }
            // A request queued before close() but dispatched afterwards, or dispatched after the
            // service disconnected, is dropped here rather than sent.
            IApiSession apiSession = mApiSession;
            if (!mClosed.get() && apiSession != null) {
                apiSession.request(mRequest);
            } else if (Log.E) {
                Log.e(TAG, "Dispatcher: client dead...");
            }
            // The Integer result is not used by any caller shown; null is returned on every path.
            return null;
        }
    }

    /**
     * The callback is copied before posting because callers usually close right after notifying,
     * and close() nulls the field before the runnable runs; the copy still gets onError.
     */
    private void notifyErrorCallbackListeners(final Exception e) {
        final ClientRequestCallback clientRequestCallbackCopy = mClientRequestCallback;
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                 if (clientRequestCallbackCopy != null) {
                     clientRequestCallbackCopy.onError();
                 }
                 // Called whether or not a request callback existed, and the exception is wrapped
                 // in a new NavAppErrorImpl.
                 mErrorCallback.onError(new NavAppErrorImpl(e));
            }
        });
    }

    @Override
    public void registerClientRequestCallback(ClientRequestCallback callback) {
        // A second registration throws; the field is cleared only by close or
        // closeWithoutClosingSession.
        if (mClientRequestCallback != null) {
            throw new NavAppInternalException(
                    "Only one callback allowed - check that there's only one " +
                    "ClientInvocationHandler.");
        }
        if (Log.V) {
            Log.v(TAG, "registerClientRequestCallback");
        }
        mClientRequestCallback = callback;
    }

    @com.obsatro.navui.api.util.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
    @Override
    public void serviceRequest(final ApiMessage request) {
        // The caller never blocks here, since any wait for the binding happens inside the
        // Dispatcher on the executor thread.
        if (!mClosed.get()) {
            if (Log.ENTRY) {
                JSONObject json = request.getObject();
                Log.entry(TAG, "request >> [" + ReflectionUtils.getRequestId(json) + "][" +
                          ReflectionUtils.getInterfaceName(json) + "#" +
                          ReflectionUtils.getMethodName(json) + "]");
            }
            if (Log.JSON && Log.V) {
                Log.v(TAG, "request >> dumping JSON request object");
                try {
                    Log.v(TAG, request.getObject().toString(2));
                } catch (JSONException e) {
                    Log.v(TAG, "Failed formatting JSON request object");
                    e.printStackTrace();
                }
            }
            // The returned Future is not kept, so an exception thrown by the dispatch does not
            // reach this caller.
            mExecutor.submit(new Dispatcher(request));
        } else if (Log.E) {
            JSONObject json = request.getObject();
            Log.e(TAG, "Attempted request on dead ServiceClient >> [" +
                    ReflectionUtils.getRequestId(json) + "][" +
                    ReflectionUtils.getInterfaceName(json) + "#" +
                    ReflectionUtils.getMethodName(json) + "]");
        }
    }

    /**
     * Its methods are invoked by the service over binder, off the main thread; reply hands off to
     * the main thread, while the error methods close the client directly.
     */
    private IApiServiceCallback mIApiServiceCallback = new IApiServiceCallback.Stub() {

        @Override
        public void reply(final ApiMessage message) throws RemoteException {
            if (Log.ENTRY) {
                JSONObject json = message.getObject();
                Log.entry(TAG, "reply   << [" + ReflectionUtils.getRequestId(json) + "][" +
                          ReflectionUtils.getInterfaceName(json) + "#" +
                          ReflectionUtils.getMethodName(json) + "]");
            }
            if (Log.JSON && Log.V) {
                Log.v(TAG, "reply << dumping JSON reply object");
                try {
                    Log.v(TAG, message.getObject().toString(2));
                } catch (JSONException e) {
                    Log.v(TAG, "Failed formatting JSON reply object");
                    e.printStackTrace();
                }
            }
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    // mClosed is checked again when the runnable runs, because the client may
                    // close between posting and running.
                    if (!mClosed.get()) {
                        if (mClientRequestCallback != null) {
                            mClientRequestCallback.onReply(message);
                        } else if (Log.E) {
                            Log.e(TAG, "received reply without a ClientRequestCallback registered");
                        }
                    } else if (Log.D) {
                        Log.d(TAG, "received reply after being closed");
                    }
                }
            });
        }

        @Override
        public void onError(int requestId, int errorCode) throws RemoteException {
            if (Log.E) {
                Log.e(TAG, "Error detected Service side requestId[" + requestId +
                      "] errorCode[" + NavAppErrorCode.getErrorCode(errorCode) + "]");
            }
            notifyErrorCallbackListeners(new NavAppErrorImpl("Service side error[" +
                                                             NavAppErrorCode.getErrorCode(errorCode) +
                                                             "]"));
            // A service-side error for one request closes the whole client, and the session is not
            // closed remotely.
            closeWithoutClosingSession();
        }

        @Override
        public void onException(int requestId, ApiException apiException) throws RemoteException {
            Exception e = apiException.getException();
            if (Log.E) {
                Log.e(TAG, "Exception detected Service side requestId[" + requestId +
                      "] [" + e.getMessage() + "]");
            }
            notifyErrorCallbackListeners(e);
            // The exception carried by the service is passed on unchanged to
            // notifyErrorCallbackListeners, which wraps it for the ErrorCallback.
            closeWithoutClosingSession();
        }

        @Override
        public void internalReply(int request, ApiMessage reply) throws RemoteException {
            // Maps the integer code to a NavAppInternalRequest; a null result means an unknown
            // code, which is logged and returns without further handling.
            NavAppInternalRequest internalRequest = NavAppInternalRequest.getInternalRequest(request);
            if(Log.V) {
                Log.v(TAG, "internalReply[" + internalRequest + "]");
            }
            if (internalRequest == null) {
                if (Log.E) {
                    Log.e(TAG, "Unknown reply for request[" + request + "]");
                }
                return;
            }
        }
    };

}
