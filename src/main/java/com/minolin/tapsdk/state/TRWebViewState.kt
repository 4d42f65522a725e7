package com.minolin.tapsdk.state

/**
 * What the survey page asks of the screen that shows its content.
 */
internal sealed class TRWebViewState {
    object ShowCloseButton : TRWebViewState()
    object ShowAbandonButton : TRWebViewState()
    object CloseWebView : TRWebViewState()
    data class UpdateWebViewDimensions(val height: Float?) : TRWebViewState()
}
