package com.obsatro.navapp.internals;

import android.content.Context;
import android.content.Intent;

import com.obsatro.navapp.ErrorCallback;

/**
 * The client of the NavApp app's API service.
 */
public class NavAppClient extends ServiceClient {

    /**
     * Package of the NavApp app.
     */
    public static final String NAVAPP_PACKAGE = "com.obsatro.navui";

    /**
     * Action that the NavApp app's API service is bound with.
     */
    public static final String SERVICE_ACTION = "com.obsatro.navui.api.IApiService";

    public NavAppClient(Context context, ErrorCallback errorCallback) {
        super(context, errorCallback, "NavAppClient");
    }

    @Override
    protected Intent getServiceIntent() {
        return new Intent(SERVICE_ACTION).setPackage(NAVAPP_PACKAGE);
    }
}
