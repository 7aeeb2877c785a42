package com.zendelia.sdk.util;

import android.util.Log;

/**
 * Logging helper that only writes to the log in development mode.
 */
public final class YocLog {

    /**
     * Log identifier.
     */
    private static final String LOG_TAG = "YOC_SDK";

    /**
     * This indicates development mode.
     */
    private static final String DEV_MODE = "prod";

    /**
     * Cannot be instanced.
     */
    private YocLog() {
    }

    /**
     * Sends a debug message to the log if running in a debug mode.
     *
     * @param message the message to log.
     */
    public static void d(final String message) {
        // DEV_MODE is fixed to "prod", so this test is always false and nothing is written. Every
        // method here uses the same check, so changing the constant to "dev" turns them all on at
        // once.
        if (DEV_MODE.equals("dev")) {
            Log.d(LOG_TAG, message);
        }
    }

    /**
     * Sends a debug message with a throwable to the log if running in a debug
     * mode.
     *
     * @param message   the message to log.
     * @param throwable the method can log the stack trace.
     */
    public static void d(final String message, final Throwable throwable) {
        // The throwable is passed on to Log so its stack trace follows the message.
        if (DEV_MODE.equals("dev")) {
            Log.d(LOG_TAG, message, throwable);
        }
    }

    /**
     * Sends an error message to the log if running in a debug mode.
     *
     * @param message the message to log.
     */
    public static void e(final String message) {
        // Callers still build the message string before this call, even though it is dropped while
        // DEV_MODE is "prod".
        if (DEV_MODE.equals("dev")) {
            Log.e(LOG_TAG, message);
        }
    }

    /**
     * Sends an error message with a throwable to the log if running in a debug
     * mode.
     *
     * @param message   the message to log.
     * @param throwable the method can log the stack trace.
     */
    public static void e(final String message, final Throwable throwable) {
        // Same check as the other methods: the throwable and message are dropped unless DEV_MODE
        // is "dev".
        if (DEV_MODE.equals("dev")) {
            Log.e(LOG_TAG, message, throwable);
        }
    }

    /**
     * Sends a info message to the log if running in a debug mode.
     *
     * @param message the message to log.
     */
    public static void i(final String message) {
        if (DEV_MODE.equals("dev")) {
            Log.i(LOG_TAG, message);
        }
    }

    /**
     * Sends a info message with a throwable to the log if running in a debug
     * mode.
     *
     * @param message   the message to log.
     * @param throwable the method can log the stack trace.
     */
    public static void i(final String message, final Throwable throwable) {
        if (DEV_MODE.equals("dev")) {
            Log.i(LOG_TAG, message, throwable);
        }
    }

    /**
     * Sends a logging message to the log if running in a debug mode.
     *
     * @param message the message to log.
     */
    public static void v(final String message) {
        if (DEV_MODE.equals("dev")) {
            Log.v(LOG_TAG, message);
        }
    }

    /**
     * Sends a logging message with a throwable to the log if running in a debug
     * mode.
     *
     * @param message   the message to log.
     * @param throwable the method can log the stack trace.
     */
    public static void v(final String message, final Throwable throwable) {
        if (DEV_MODE.equals("dev")) {
            Log.v(LOG_TAG, message, throwable);
        }
    }

    /**
     * Sends a warning message to the log if running in a debug mode.
     *
     * @param message the message to log.
     */
    public static void w(final String message) {
        if (DEV_MODE.equals("dev")) {
            Log.w(LOG_TAG, message);
        }
    }

    /**
     * Sends a throwable as warning to the log if running in a debug mode.
     *
     * @param throwable the method can log the stack trace.
     */
    public static void w(final Throwable throwable) {
        if (DEV_MODE.equals("dev")) {
            // Logs only the throwable under LOG_TAG, with no message text.
            Log.w(LOG_TAG, throwable);
        }
    }

    /**
     * Sends a what a terrible failure message to the log if running in a debug
     * mode.
     *
     * @param message the message to log.
     */
    public static void wtf(final String message) {
        if (DEV_MODE.equals("dev")) {
            Log.wtf(LOG_TAG, message);
        }
    }

    /**
     * Sends a throwable as what a terrible failure to the log if running in a
     * debug mode.
     *
     * @param throwable the method can log the stack trace.
     */
    public static void wtf(final Throwable throwable) {
        if (DEV_MODE.equals("dev")) {
            Log.w(LOG_TAG, throwable);
        }
    }

    /**
     * Sends a debug message to the log if running in a debug mode.
     *
     * @param tag     the tag of the message.
     * @param message the message to log.
     */
    public static void d(final String tag, final String message) {
        // The tagged overloads log under the caller's tag in place of LOG_TAG, but they keep the
        // same DEV_MODE check. With "prod" nothing reaches the log.
        if (DEV_MODE.equals("dev")) {
            Log.d(tag, message);
        }
    }

    /**
     * Sends a debug message with a throwable to the log if running in a debug
     * mode.
     *
     * @param tag       the tag of the message.
     * @param message   the message to log.
     * @param throwable the method can log the stack trace.
     */
    public static void d(final String tag, final String message,
                         final Throwable throwable) {
        // The tag and message are passed through unchanged. Any limits on tag length come from
        // Log, not from this class.
        if (DEV_MODE.equals("dev")) {
            Log.d(tag, message, throwable);
        }
    }

    /**
     * Sends an error message to the log if running in a debug mode.
     *
     * @param tag     the tag of the message.
     * @param message the message to log.
     */
    public static void e(final String tag, final String message) {
        if (DEV_MODE.equals("dev")) {
            Log.e(tag, message);
        }
    }

    /**
     * Sends an error message with a throwable to the log if running in a debug
     * mode.
     *
     * @param tag       the tag of the message.
     * @param message   the message to log.
     * @param throwable the method can log the stack trace.
     */
    public static void e(final String tag, final String message,
                         final Throwable throwable) {
        if (DEV_MODE.equals("dev")) {
            Log.e(tag, message, throwable);
        }
    }

    /**
     * Sends a info message to the log if running in a debug mode.
     *
     * @param tag     the tag of the message.
     * @param message the message to log.
     */
    public static void i(final String tag, final String message) {
        if (DEV_MODE.equals("dev")) {
            Log.i(tag, message);
        }
    }

    /**
     * Sends a info message with a throwable to the log if running in a debug
     * mode.
     *
     * @param tag       the tag of the message.
     * @param message   the message to log.
     * @param throwable the method can log the stack trace.
     */
    public static void i(final String tag, final String message,
                         final Throwable throwable) {
        // As in every method here, the arguments are evaluated by the caller even when the check
        // fails, so costly messages still cost time.
        if (DEV_MODE.equals("dev")) {
            Log.i(tag, message, throwable);
        }
    }

    /**
     * Sends a logging message to the log if running in a debug mode.
     *
     * @param tag     the tag of the message.
     * @param message the message to log.
     */
    public static void v(final String tag, final String message) {
        if (DEV_MODE.equals("dev")) {
            Log.v(tag, message);
        }
    }

    /**
     * Sends a logging message with a throwable to the log if running in a debug
     * mode.
     *
     * @param tag       the tag of the message.
     * @param message   the message to log.
     * @param throwable the method can log the stack trace.
     */
    public static void v(final String tag, final String message,
                         final Throwable throwable) {
        if (DEV_MODE.equals("dev")) {
            Log.v(tag, message, throwable);
        }
    }

    /**
     * Sends a warning message to the log if running in a debug mode.
     *
     * @param tag     the tag of the message.
     * @param message the message to log.
     */
    public static void w(final String tag, final String message) {
        if (DEV_MODE.equals("dev")) {
            Log.w(tag, message);
        }
    }

    /**
     * Sends a warning with a throwable to the log if running in a debug mode.
     *
     * @param tag       the tag of the message.
     * @param message   the message to log.
     * @param throwable the method can log the stack trace.
     */
    public static void w(final String tag, final String message,
                         final Throwable throwable) {
        if (DEV_MODE.equals("dev")) {
            Log.w(tag, message, throwable);
        }
    }

    /**
     * Sends a throwable as warning to the log if running in a debug mode.
     *
     * @param tag       the tag of the message.
     * @param throwable the method can log the stack trace.
     */
    public static void w(final String tag, final Throwable throwable) {
        if (DEV_MODE.equals("dev")) {
            // Logs only the throwable, under the given tag, with no message text.
            Log.w(tag, throwable);
        }
    }

    /**
     * Sends a what a terrible failure message to the log if running in a debug
     * mode.
     *
     * @param tag     the tag of the message.
     * @param message the message to log.
     */
    public static void wtf(final String tag, final String message) {
        if (DEV_MODE.equals("dev")) {
            Log.wtf(tag, message);
        }
    }

    /**
     * Sends a what a terrible failure with a throwable to the log if running
     * in a debug mode.
     *
     * @param tag       the tag of the message.
     * @param message   the message to log.
     * @param throwable the method can log the stack trace.
     */
    public static void wtf(final String tag, final String message, final Throwable throwable) {
        if (DEV_MODE.equals("dev")) {
            Log.w(tag, message, throwable);
        }
    }

    /**
     * Sends a what a terrible failure message to the log if running in a debug
     * mode.
     *
     * @param tag       the tag of the message.
     * @param throwable the method can log the stack trace.
     */
    public static void wtf(final String tag, final Throwable throwable) {
        if (DEV_MODE.equals("dev")) {
            // Like the other throwable-only overloads, this sends no message text, only the
            // throwable under the given tag.
            Log.w(tag, throwable);
        }
    }
}
