package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Configuration for the navigation bar.
 * This class holds all the settings that control how the navigation bar appears and behaves.
 *
 * @property show Controls whether the navigation bar is shown or hidden.
 * @property backgroundColor The background color of the navigation bar.
 * @property title The title that is displayed in the navigation bar.
 * @property closeNavItem Configuration for the close navigation button.
 * @property abandonNavItem Configuration for the abandon navigation button.
 * @property refreshNavItem Configuration for the refresh navigation button.
 */
@Serializable
data class TRConfigurationNavBar(
    val show: Int? = null,
    @SerialName("background_color")
    val backgroundColor: String? = null,
    val title: String? = null,
    @SerialName("close_nav_item")
    val closeNavItem: CloseNavItem? = null,
    @SerialName("abandon_nav_item")
    val abandonNavItem: AbandonNavItem? = null,
    @SerialName("refresh_nav_item")
    val refreshNavItem: RefreshNavItem? = null
)
