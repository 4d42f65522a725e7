package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable

/**
 * TRReward
 * This class has everything related to TRReward.
 *
 * Data Class:
 * -transactionIdentifier: String
 * -placementIdentifier: String
 * -placementTag: String
 * -currencyName: String
 * -rewardAmount: Float
 * -payoutEventType: String
 */
@Serializable
data class TRReward(
    val transactionIdentifier: String? = null,
    val placementIdentifier: String? = null,
    val currencyName: String? = null,
    val rewardAmount: Float? = null,

    @Serializable(with = PayoutEventTypeSerializer::class)
    val payoutEventType: String? = null,

    val placementTag: String? = null
)
