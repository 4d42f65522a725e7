/*
 * Serializable answer pairing a string value with a list of identifier strings.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable

@Serializable
internal data class QQUserAnswer(
    val value: String,
    val identifiers: List<String>
)
