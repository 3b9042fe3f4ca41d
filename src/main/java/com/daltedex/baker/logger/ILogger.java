/*
 * A sink for log lines, each with a level, a tag and a message.
 */
package com.daltedex.baker.logger;

public interface ILogger {

    enum LogLevel {
        VERBOSE,
        DEBUG,
        WARNING,
        ERROR
    }

    void log(LogLevel logLevel, String tag, String message);
}
