package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.QQPayload

/**
 * Being a fun interface, a Kotlin lambda can be passed as this callback.
 */
fun interface TRQQDataCallback {
    /**
     * Fired when quick question data is received.
     *
     * @param data QQPayload data object
     */
    fun onQuickQuestionDataReceived(data: QQPayload)
}
