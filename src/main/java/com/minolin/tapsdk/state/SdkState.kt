/*
 * Four values naming setup progress: not started, in progress, succeeded, failed.
 */
package com.minolin.tapsdk.state

enum class SdkState {
    not_started_yet,
    initializing,
    initialized,
    initialization_failed
}
