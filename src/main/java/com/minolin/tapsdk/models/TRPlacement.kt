package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable

/**
 * TRPlacement
 * This class has everything related to TRPlacement.
 *
 * Data Class:
 * -tag: String
 * -error: TRError Object
 * -offer: TROffer Object
 */
@Serializable
data class TRPlacement(
    @JvmField val tag: String? = null,
    @JvmField val error: TRError? = null,
    @JvmField val offer: TROffer? = null
)
