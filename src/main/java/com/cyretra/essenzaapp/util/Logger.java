/*
 * Static logger: every level method funnels into one synchronized log call that prints to the
 * Android log while console logging is on and appends a timestamped line to a file in the app's
 * files directory while saving is on. init must run first to set that file; until then file
 * writing is skipped and getLogContents returns "". The two switches are volatile flags any thread
 * can flip.
 */
package com.cyretra.essenzaapp.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/**
 * Writes to the Android log while console logging is on, and appends to a log file while saving
 * is on.
 */
public final class Logger {

    /**
     * Letters indexed by priority minus Log.VERBOSE: WARN (5) minus VERBOSE (2) is 3, giving 'W'.
     */
    private static final String LEVELS = "VDIWE";

    private static File logFile;
    private static volatile boolean consoleLoggingEnabled = true;
    /**
     * Defaults to false, so nothing reaches the file until saving is switched on.
     */
    private static volatile boolean saveLogsEnabled;

    private Logger() {
    }

    public static void init(Context context) {
        logFile = new File(context.getFilesDir(), "essenza.log");
    }

    public static void debug(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    public static void info(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    public static void warn(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    public static void error(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    public static void error(String tag, String message, Throwable throwable) {
        log(Log.ERROR, tag, message, throwable);
    }

    private static synchronized void log(int level, String tag, String message, Throwable throwable) {
        // Without a throwable a null message prints as "null"; with one, the stack trace follows
        // on a new line.
        String text = throwable == null ? String.valueOf(message) : message + "\n" + Log.getStackTraceString(throwable);
        if (consoleLoggingEnabled) {
            Log.println(level, tag, text);
        }
        if (saveLogsEnabled && logFile != null) {
            // Opened in append mode; the file is created on the first write, also after clearLog.
            try (FileWriter writer = new FileWriter(logFile, true)) {
                // %<tT reuses the same Date as %tF, so the date and the time come from one moment.
                writer.write(String.format("%tF %<tT %s/%s: %s%n", new Date(), LEVELS.charAt(level - Log.VERBOSE), tag, text));
            } catch (IOException e) {
                // A write failure goes to the Android log even with console logging off, and that
                // line is lost from the file.
                Log.w("Logger", "Could not write the log file", e);
            }
        }
    }

    public static File getLogFile() {
        return logFile;
    }

    /** The saved log, or "" when there is none. */
    public static synchronized String getLogContents() {
        try {
            // Reads the whole file and decodes it as UTF-8.
            return logFile != null && logFile.exists() ? new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    public static synchronized void clearLog() {
        if (logFile != null) {
            // The next saved line starts a new file.
            logFile.delete();
        }
    }

    public static boolean isConsoleLoggingEnabled() {
        return consoleLoggingEnabled;
    }

    public static void setConsoleLoggingEnabled(boolean enabled) {
        consoleLoggingEnabled = enabled;
    }

    public static boolean isSaveLogsEnabled() {
        return saveLogsEnabled;
    }

    public static void setSaveLogsEnabled(boolean enabled) {
        saveLogsEnabled = enabled;
    }
}
