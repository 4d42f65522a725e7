package com.minolin.tapsdk.callback

/**
 * Receives shown and dismissed events for survey content, each carrying its placement tag.
 */
interface TRContentCallback {
    /**
     * Fired when survey content becomes visible.
     *
     * @param placementTag The placement tag for this content event.
     */
    fun onMinoLinContentShown(placementTag: String)

    /**
     * Fired when survey content is dismissed.
     *
     * @param placementTag The placement tag for this content event.
     */
    fun onMinoLinContentDismissed(placementTag: String)
}
