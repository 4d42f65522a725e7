/*
 * Holds one answer value with its identifier strings, serializable by kotlinx.serialization.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable

@Serializable
data class UserAnswer(
  val value: String,
  val identifiers: List<String>
)
