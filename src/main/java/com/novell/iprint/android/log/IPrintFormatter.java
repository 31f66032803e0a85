/*
 * Turns one log call into a single line: the logger name, the level label in brackets, then the
 * message, the extra object and the throwable, each prefixed with a hyphen and left out when null.
 * It reuses one StringBuffer that is cleared at the start of each call, so callers must not use
 * one instance from several threads at once; the synchronized doLog keeps that order.
 */
package com.novell.iprint.android.log;

/**
 * This class is used to format logs written to log file
 */
public class IPrintFormatter {
    private static final int INITIAL_BUFFER_SIZE = 256;
    private final StringBuffer buffer = new StringBuffer(INITIAL_BUFFER_SIZE);
    public static final String DEFAULT_DELIMITER = "-";

    public String format(String log, String loggerName, @IPrintLevel int priority, Object other, Throwable t) {
        if (buffer.length() > 0) {
            buffer.delete(0, buffer.length());
        }
        // For example, logger "Net", level WARN, message "timeout", and null other and throwable
        // give "Net:[WARN]-timeout".
        buffer.append(loggerName);
        buffer.append(':');
        buffer.append('[');
        buffer.append(getLevel(priority));
        buffer.append(']');
        if (log != null) {
            buffer.append(DEFAULT_DELIMITER);
            buffer.append(log);
        }
        if (other != null) {
            buffer.append(DEFAULT_DELIMITER);
            buffer.append(other);
        }
        if (t != null) {
            buffer.append(DEFAULT_DELIMITER);
            // Appended through toString, so only the throwable's class and message appear, not its
            // stack trace.
            buffer.append(t);
        }
        return buffer.toString();
    }

    /**
     * Maps each named level to its label; OFF and any unlisted value, such as 3, fall through to
     * "OFF".
     */
    private String getLevel(@IPrintLevel int priority) {
        switch (priority) {
            case IPrintLevel.INFO:
                return "INFO";
            case IPrintLevel.DEBUG:
                return "DEBUG";
            case IPrintLevel.TRACE:
                return "TRACE";
            case IPrintLevel.WARN:
                return "WARN";
            case IPrintLevel.ERROR:
                return "ERROR";
            case IPrintLevel.FATAL:
                return "FATAL";
        }
        return "OFF";
    }
}
