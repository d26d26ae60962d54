/*
 * Makes a new Logger on every call; loggers with the same name share one tag.
 */
package app.logging;

/**
 * Hands out the SDK's loggers, one per class name.
 */
public class LogManager {

    public static Logger getLogger(String name) {
        return new Logger(name);
    }
}
