package com.minolin.tapsdk.callback

import android.webkit.JavascriptInterface
import com.minolin.tapsdk.utils.LogUtils
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * The survey wall page's bridge, registered as "Android" on the wall's WebView. An offer the page
 * navigates to is handed on by its offer_url.
 */
internal class TRSurveyInterface(private val offerNavigationCallback: (String) -> Unit) {
    private val json = Json { ignoreUnknownKeys = true }

    @JavascriptInterface
    fun navigateToOffer(payload: String) {
        try {
            json.decodeFromString<TROfferNavigationPayload>(payload).offerUrl?.let(offerNavigationCallback)
        } catch (e: SerializationException) {
            LogUtils.e("TRLog_SI", "Unable to decode offer navigation: ${e.message}")
        }
    }
}
