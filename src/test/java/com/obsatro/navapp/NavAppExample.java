package com.obsatro.navapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.obsatro.navapp.internals.ClientRequestCallback;
import com.obsatro.navapp.internals.NavAppClient;
import com.obsatro.navapp.internals.ReflectionUtils;
import com.obsatro.navui.NavAppService;
import com.obsatro.navui.api.ApiMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: a caller of the library asks the stand-in NavApp service (stubs/) two
 * questions and one that names no method, under Robolectric as Android's stand-in.
 * Run it with: mvn -B -ntp test -Dtest=NavAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class NavAppExample {

    private int mPrinted;

    @Test
    public void run() throws Exception {
        // The host's part: Android finds the NavApp app's service for the client's intent.
        Application app = RuntimeEnvironment.getApplication();
        NavAppService navApp = Robolectric.setupService(NavAppService.class);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(NavAppClient.SERVICE_ACTION).setPackage(NavAppClient.NAVAPP_PACKAGE),
                new ComponentName(NavAppClient.NAVAPP_PACKAGE, NavAppService.class.getName()),
                navApp.onBind(null));

        // The caller's part.
        NavAppClient client = new NavAppClient(app, error -> print("error: " + error.getMessage()));
        client.registerClientRequestCallback(new ClientRequestCallback() {
            @Override
            public void onReply(ApiMessage message) {
                JSONObject reply = message.getObject();
                print("reply to request " + ReflectionUtils.getRequestId(reply) + ": "
                        + ReflectionUtils.getInterfaceName(reply) + "#" + ReflectionUtils.getMethodName(reply));
            }

            @Override
            public void onError() {
                print("the client failed");
            }
        });
        client.init();
        send(client, 1, "getPosition");
        send(client, 2, "getDestination");
        send(client, 3, null);
        client.close();
    }

    private void send(NavAppClient client, int requestId, String methodName) throws Exception {
        client.serviceRequest(new ApiMessage(new JSONObject()
                .put(ReflectionUtils.REQUEST_ID, requestId)
                .put(ReflectionUtils.INTERFACE_NAME, "Navigation")
                .put(ReflectionUtils.METHOD_NAME, methodName)));
        // The main looper runs, as Android would run it, until the answer is printed.
        int printed = mPrinted;
        for (int i = 0; i < 1000 && mPrinted == printed; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void print(String line) {
        System.out.println(line);
        mPrinted++;
    }
}
