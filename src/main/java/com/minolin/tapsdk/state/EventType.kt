package com.minolin.tapsdk.state

/**
 * Sent to the page as its ordinal by captureSdkEvent.
 */
internal enum class EventType {
    ERROR
}
