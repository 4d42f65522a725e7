package com.minolin.tapsdk

import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.state.SdkState
import com.minolin.tapsdk.utils.TapErrorCodes

/**
 * Hands escaped user attributes to the page; with no initialized orchestrator to take them, the
 * error callback gets NOT_INITIALIZED.
 */
internal fun sendUserAttributesListener(
    minoLin: MinoLin,
    escapedAttributes: String,
    clearPreviousAttributes: Boolean?,
    errorCallback: TRErrorCallback,
) {
    val orchestrator = minoLin.orchestrator
    if (orchestrator == null || minoLin.sdkState() != SdkState.initialized) {
        errorCallback.onMinoLinDidError(
            TRError(TapErrorCodes.NOT_INITIALIZED.code, TapErrorCodes.NOT_INITIALIZED.errorMessage())
        )
        return
    }
    orchestrator.evaluateJavascript("sendUserAttributes('$escapedAttributes', ${clearPreviousAttributes ?: false})")
}

internal fun setUserIdentifierListener(minoLin: MinoLin, userIdentifier: String) {
    // Escaped as the attributes are, for the single-quoted JavaScript literal.
    minoLin.orchestrator?.evaluateJavascript("setUserIdentifier('${userIdentifier.replace("\\", "\\\\").replace("'", "\\'")}')")
}
