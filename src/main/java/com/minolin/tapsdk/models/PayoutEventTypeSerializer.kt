package com.minolin.tapsdk.models

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

object PayoutEventTypeSerializer : JsonTransformingSerializer<String>(String.serializer()) {

    override fun transformDeserialize(element: JsonElement): JsonElement {
        // The wire value is an integer code; an unknown code yields a JSON null rather than an
        // error, so the String target must tolerate null.
        val type = PayoutTypes.fromInt(element.jsonPrimitive.int)
        return JsonPrimitive(type?.name)
    }

    override fun transformSerialize(element: JsonElement): JsonElement {
        // Uppercased so a lowercase name like "full_payout" still matches the enum constant; a
        // name with no constant throws IllegalArgumentException.
        val payoutValue = element.jsonPrimitive.content.uppercase()
        return JsonPrimitive(PayoutTypes.valueOf(payoutValue).value)
    }
}
