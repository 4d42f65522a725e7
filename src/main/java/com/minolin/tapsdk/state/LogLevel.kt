package com.minolin.tapsdk.state

/**
 * Sent to and received from the page as its ordinal, so the order of the constants matters.
 */
enum class LogLevel {
    DEBUG,
    ERROR
}
