/*
 * Times named steps: forceStart stores the current time for a key and end logs the milliseconds
 * since then. Example: start at 1000 and end at 1250 logs "LogTime DB_OP_RETRIEVE: 250 ms".
 */
package com.calvitia.positioning.core.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogTime {

    public enum LogTimeKey {
        DB_OP_RETRIEVE
    }

    private static final LogTime INSTANCE = new LogTime();

    private final Map<LogTimeKey, Long> starts = new ConcurrentHashMap<>();

    public static LogTime getInstance() {
        return INSTANCE;
    }

    /** Starts (or restarts) the timing of key. */
    public void forceStart(LogTimeKey key) {
        starts.put(key, System.currentTimeMillis());
    }

    public void end(LogTimeKey key) {
        // remove means a second end, or an end without a start, logs nothing.
        Long start = starts.remove(key);
        if (start != null) {
            Logger.d("LogTime %s: %d ms", key, System.currentTimeMillis() - start);
        }
    }
}
