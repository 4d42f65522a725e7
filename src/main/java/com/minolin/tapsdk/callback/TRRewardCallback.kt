package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRReward

/**
 * Rewards arrive as a list, so one call can carry several.
 */
interface TRRewardCallback {
    /**
     * Fired when rewards are received.
     *
     * @param rewards List of received rewards.
     */
    fun onMinoLinDidReceiveRewards(rewards: List<TRReward>)
}
