/*
 * Each method maps to one android.util.Log level with the logger's name as tag, and exception also
 * logs the stack trace.
 */
package app.logging;

import android.util.Log;

/**
 * Writes one named logger's messages to android.util.Log, under the logger's name as the tag.
 */
public class Logger {

    private final String name;

    /**
     * Package-private, so loggers come only from LogManager.getLogger.
     */
    Logger(String name) {
        this.name = name;
    }

    public void debug(String message) {
        Log.d(name, message);
    }

    public void info(String message) {
        Log.i(name, message);
    }

    public void warn(String message) {
        Log.w(name, message);
    }

    public void error(String message) {
        Log.e(name, message);
    }

    public void exception(String message, Exception e) {
        Log.e(name, message, e);
    }
}
