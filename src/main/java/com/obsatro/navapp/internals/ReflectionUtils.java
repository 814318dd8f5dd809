package com.obsatro.navapp.internals;

import org.json.JSONObject;

/**
 * Reads the call that a request or reply object describes.
 */
public final class ReflectionUtils {

    public static final String REQUEST_ID     = "requestId";
    public static final String INTERFACE_NAME = "interfaceName";
    public static final String METHOD_NAME    = "methodName";

    private ReflectionUtils() {
    }

    /**
     * @return the request id, or 0 when there is none
     */
    public static int getRequestId(JSONObject json) {
        return json.optInt(REQUEST_ID);
    }

    /**
     * @return the name of the interface called, or null when there is none
     */
    public static String getInterfaceName(JSONObject json) {
        return json.optString(INTERFACE_NAME, null);
    }

    /**
     * @return the name of the method called, or null when there is none
     */
    public static String getMethodName(JSONObject json) {
        return json.optString(METHOD_NAME, null);
    }
}
