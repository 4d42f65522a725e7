package com.minolin.tapsdk.storage

import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.utils.TapErrorCodes

/**
 * Holds the placements the page last sent, by tag. The page replaces the whole set each time.
 */
internal object PlacementStorage {
    @Volatile
    private var placements: Map<String?, TRPlacement> = emptyMap()

    fun setPlacements(placements: List<TRPlacement>) {
        this.placements = placements.associateBy { it.tag }
    }

    /**
     * A tag the page never sent gives a placement carrying the NO_CONTENT error.
     */
    fun getPlacementByTag(tag: String): TRPlacement {
        return placements[tag] ?: TRPlacement(
            tag = tag,
            error = TRError(TapErrorCodes.NO_CONTENT.code, TapErrorCodes.NO_CONTENT.errorMessage())
        )
    }
}
