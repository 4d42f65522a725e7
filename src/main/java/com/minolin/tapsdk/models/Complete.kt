/*
 * Serializable completion record; complete_identifier and completed_at have no defaults, so
 * decoding requires both.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Complete(
    @SerialName("complete_identifier")
    val completeIdentifier: String,
    @SerialName("completed_at")
    val completedAt: String,
)
