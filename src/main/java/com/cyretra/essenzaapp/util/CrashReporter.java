/*
 * Routes crash-reporting calls into Logger under one tag, so they reach the Android log or the
 * saved log file only as far as Logger's switches allow.
 */
package com.cyretra.essenzaapp.util;

import android.content.Context;

import com.cyretra.essenzaapp.data.models.core.User;

/**
 * Crash reporting without a crash service: everything is recorded through Logger.
 */
public final class CrashReporter {

    private static final String TAG = "CrashReporter";

    private CrashReporter() {
    }

    public static void init(Context context) {
        // The context is not used; init only records one line.
        Logger.info(TAG, "Crash reports are recorded in the log.");
    }

    public static void setUser(User user) {
        // Only id, name and role list are logged, so user must not be null.
        Logger.info(TAG, String.format("User: id=%s, name=%s, roles=%s", user.getId(), user.getName(), user.getRoleList()));
    }

    public static void log(String message) {
        Logger.info(TAG, message);
    }

    public static void logException(Throwable throwable) {
        // Passing the throwable makes Logger append its stack trace to the message.
        Logger.error(TAG, "Exception: " + throwable, throwable);
    }
}
