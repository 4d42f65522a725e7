/*
 * Lists SDK error conditions, each with a fixed integer code and a description, grouped in
 * thousands by area; errorMessage() joins both into one display string.
 */
package com.minolin.tapsdk.utils

/**
 * Each entry's code and description are set once in its constructor and cannot change.
 */
enum class TapErrorCodes(val code: Int, val description: String) {
    // SDK Initialization Error Codes
    INVALID_API_TOKEN(1000, "Invalid API token"),
    MISSING_USER_IDENTIFIER(1001, "Missing user identifier"),
    SERVICE_UNAVAILABLE(1002, "Service unavailable"),
    MISSING_HEADER(1003, "Missing header"),
    NETWORK_TIMEOUT(1004, "Network timeout"),
    NETWORK_ERROR(1005, "Unknown network error"),

    // Content Error Codes
    INVALID_TAG(2000, "Missing required tag"),
    NO_CONTENT(2001, "There is no content available for this placement"),

    // Unit Error Codes
    MISSING_ATTRIBUTE(3000, "Missing attribute"),

    // Reward Error Codes
    INVALID_REWARD_IDENTIFIERS(4000, "Invalid reward identifiers"),

    // Other Error Codes
    NOT_INITIALIZED(6000, "Not initialized"),
    MISSING_API_TOKEN(6001, "Missing API token"),
    UNABLE_TO_PRESENT_UI(6002, "Unable to present UI"),
    UNABLE_TO_CREATE_UI(6003, "Unable to create UI"),
    UNABLE_TO_DECODE(6004, "Unable to decode TRError JSON"),
    REWARD_DELEGATE_ERROR(6005, "Reward delegate was de-allocated or not set"),
    BAD_CUSTOM_PARAMS(6006, "Bad or missing custom parameters"),
    MISSING_APPLICATION_CONTEXT(6007, "Missing application context"),
    MISSING_PLACEMENT_TAG(6008, "Missing placement tag"),
    MISSING_CONTENT_CALLBACK(6009, "Missing content callback"),
    /**
     * The semicolon after the last entry ends the list so the member function can follow.
     */
    SDK_NOT_READY(6010, "SDK not ready");

    /**
     * Builds the text from both fields; for example, NETWORK_TIMEOUT gives "[Error code 1004]
     * Network timeout".
     */
    fun errorMessage(): String {
        return "[Error code $code] $description"
    }
}
