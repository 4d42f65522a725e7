/*
 * Serializable pairing of a type string with a QQPayload, keyed by property names.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable

@Serializable
internal data class QuickQuestion(
    val type: String,
    val payload: QQPayload
)
