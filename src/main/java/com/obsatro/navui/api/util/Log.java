package com.obsatro.navui.api.util;

/**
 * This is a wrapper around the android default log class.
 * Each level has a switch; logging on a disabled level is reported as invalid.
 */
@SuppressWarnings("NAVUI_NO_CLASS_USE_ANDROID_UTIL_LOG")
public final class Log {
    /**
     * Verbose logging switch.
     */
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean V = false;
    /**
     * Debug logging switch.
     */
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean D = true;
    /**
     * Info logging switch.
     */
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean I = true;
    /**
     * Warning logging switch.
     */
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean W = true;
    /**
     * Error logging switch.
     */
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean E = true;

    /**
     * Method entry logging switch.
     */
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean ENTRY = false;

    /**
     * Method exit logging switch.
     */
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean EXIT = false;

    /**
     * JSON logging switch.
     */
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean JSON = false;

    /**
     * Detailed reflection logging switch.
     */
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean REFLECTION_VERBOSE = false;

    /**
     * The class holds only static helpers. Throwing here also stops instantiation through
     * reflection, which the private modifier alone would not prevent.
     */
    private Log() {
        throw new AssertionError();
    }

    /**
     * Verbose logging.
     * @param tag The tag.
     * @param msg The message.
     */
    public static void v(final String tag, final String msg) {
        // The switch only reports misuse and never suppresses output: the message below is written
        // even when V is off. Callers are expected to test the switch themselves before calling.
        // The same pattern holds for every level method.
        if (!V) {
            failedValidityCheck("Trying to log when VERBOSE is disabled");
        }
        android.util.Log.v(tag, msg);
    }

    /**
     * Verbose logging.
     * @param tag The tag.
     * @param msg The message.
     * @param error The error.
     */
    public static void v(final String tag, final String msg, final Throwable error) {
        if (!V) {
            failedValidityCheck("Trying to log when VERBOSE is disabled");
        }
        android.util.Log.v(tag, msg, error);
    }

    /**
     * Debug logging.
     * @param tag The tag.
     * @param msg The message.
     */
    public static void d(final String tag, final String msg) {
        if (!D) {
            failedValidityCheck("Trying to log when DEBUG is disabled");
        }
        android.util.Log.d(tag, msg);
    }

    /**
     * Debug logging.
     * @param tag The tag.
     * @param msg The message.
     * @param error The error.
     */
    public static void d(final String tag, final String msg, final Throwable error) {
        if (!D) {
            failedValidityCheck("Trying to log when DEBUG is disabled");
        }
        android.util.Log.d(tag, msg, error);
    }

    /**
     * Info logging.
     * @param tag The tag.
     * @param msg The message.
     */
    public static void i(final String tag, final String msg) {
        if (!I) {
            failedValidityCheck("Trying to log when INFO is disabled");
        }
        android.util.Log.i(tag, msg);
    }

    /**
     * Info logging.
     * @param tag The tag.
     * @param msg The message.
     * @param error The error.
     */
    public static void i(final String tag, final String msg, final Throwable error) {
        if (!I) {
            failedValidityCheck("Trying to log when INFO is disabled");
        }
        android.util.Log.i(tag, msg, error);
    }

    /**
     * Warning logging.
     * @param tag The tag.
     * @param msg The message.
     */
    public static void w(final String tag, final String msg) {
        if (!W) {
            failedValidityCheck("Trying to log when WARNING is disabled");
        }
        android.util.Log.w(tag, msg);
    }

    /**
     * Warning logging.
     * @param tag The tag.
     * @param msg The message.
     * @param error The error.
     */
    public static void w(final String tag, final String msg, final Throwable error) {
        if (!W) {
            failedValidityCheck("Trying to log when WARNING is disabled");
        }
        android.util.Log.w(tag, msg, error);
    }

    /**
     * Error logging.
     * @param tag The tag.
     * @param msg The message.
     */
    public static void e(final String tag, final String msg) {
        if (!E) {
            failedValidityCheck("Trying to log when ERROR is disabled");
        }
        android.util.Log.e(tag, msg);
    }

    /**
     * Error logging.
     * @param tag The tag.
     * @param msg The message.
     * @param error The error.
     */
    public static void e(final String tag, final String msg, final Throwable error) {
        if (!E) {
            failedValidityCheck("Trying to log when ERROR is disabled");
        }
        android.util.Log.e(tag, msg, error);
    }

    /**
     * Method entry logging.
     * @param tag The tag.
     * @param msg The message.
     */
    public static void entry(final String tag, final String msg) {
        if (!ENTRY) {
            failedValidityCheck("Trying to log when ENTRY is disabled");
        }
        // Entry and exit lines go out at debug level but are checked only against ENTRY and EXIT,
        // not D. The "[>]" and "[<]" prefixes tell entry and exit lines apart within the same tag.
        android.util.Log.d(tag, "[>] " + msg);
    }

    /**
     * Method exit logging.
     * @param tag The tag.
     * @param msg The message.
     */
    public static void exit(final String tag, final String msg) {
        if (!EXIT) {
            failedValidityCheck("Trying to log when EXIT is disabled");
        }
        android.util.Log.d(tag, "[<] " + msg);
    }

    /**
     * This is the tag for reports of disabled-level calls, kept separate from the callers' tags.
     */
    private static final String LOG_INTERNAL_TAG = "Log";
    /**
     * When set, logging on a disabled level throws instead of only being reported.
     */
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    private static boolean INVALID_LOG_EXCEPTION = false;

    /**
     * Reports a log call made while its level is disabled.
     * @param message The description of the invalid call.
     */
    private static void failedValidityCheck(final String message) {
        // When this is set, the throw happens before the caller's own message is written, so a
        // call on a disabled level produces no output at all.
        if (INVALID_LOG_EXCEPTION) {
            throw new IllegalStateException(message);
        }
        // This writes directly to the platform logger rather than through e(), so the report still
        // appears when E is off and cannot loop back into this check.
        android.util.Log.e(LOG_INTERNAL_TAG, message);
    }
}
