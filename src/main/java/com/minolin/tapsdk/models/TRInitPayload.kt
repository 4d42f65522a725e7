/*
 * Models a JSON payload, mapping its snake_case keys onto camelCase Kotlin properties through
 * SerialName.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON missing any of these keys still decodes.
 */
@Serializable
internal data class TRInitPayload(
    val status: Int? = null,
    @SerialName("user_identifier")
    val userIdentifier: String? = null,
    @SerialName("server_to_server")
    val serverToServer: Boolean? = null,
    @SerialName("log_level")
    val logLevel: Int? = null,
    @SerialName("hard_reset_date")
    val hardResetDate: Long? = null,
)
