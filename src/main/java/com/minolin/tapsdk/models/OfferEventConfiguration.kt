/*
 * Holds optional portrait and landscape configurations; a missing key decodes to null.
 */
package com.minolin.tapsdk.models

import com.minolin.tapsdk.models.configuration.TRConfiguration
import kotlinx.serialization.Serializable

@Serializable
data class OfferEventConfiguration(
    val portrait: TRConfiguration? = null,
    val landscape: TRConfiguration? = null,
)
