/*
 * Carries a completion record, decoded from JSON, as two plain strings.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either key is absent.
 */
@Serializable
data class QQComplete(
  @SerialName("complete_identifier")
  val completeIdentifier: String,
  @SerialName("completed_at")
  val completedAt: String
)
