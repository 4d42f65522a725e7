/*
 * Decodes a JSON error whose code and message each stay null when absent.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TRError(
    @SerialName("error_code")
    val code: Int? = null,
    @SerialName("message")
    val description: String? = null,
)
