/*
 * Serializable message pairing a type string with a quick-questions data payload.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable

@Serializable
data class OnMinoLinDataReceived(
    val type: String,
    val payload: QuickQuestionsDataPayload
)
