package com.pelnorix.v2.sdk.utils.logmanager

/**
 * Level of a log line; [prefix] is written in brackets at the start of the line.
 */
enum class LogsLevels {
    VERBOSE, INFO, WARN, DEBUG, ERROR, FATAL, EXTERNAL;

    val prefix: String get() = name
}
