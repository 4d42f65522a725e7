package com.minolin.tapsdk.state

/**
 * Shared by MinoLin and its orchestrator, so both see the same SDK state.
 */
internal class SdkStateHolder {
    var state: SdkState = SdkState.not_started_yet
}
