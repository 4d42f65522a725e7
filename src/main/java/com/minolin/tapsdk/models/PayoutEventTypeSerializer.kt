package com.minolin.tapsdk.models

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

object PayoutEventTypeSerializer : JsonTransformingSerializer<String?>(String.serializer().nullable) {

    override fun transformDeserialize(element: JsonElement): JsonElement {
        // The wire value is an integer code; an unknown code yields a JSON null rather than an
        // error, so the target is the nullable String. A null stays null either way.
        if (element is JsonNull) return element
        val type = PayoutTypes.fromInt(element.jsonPrimitive.int)
        return JsonPrimitive(type?.name)
    }

    override fun transformSerialize(element: JsonElement): JsonElement {
        // Uppercased so a lowercase name like "full_payout" still matches the enum constant; a
        // name with no constant throws IllegalArgumentException.
        if (element is JsonNull) return element
        val payoutValue = element.jsonPrimitive.content.uppercase()
        return JsonPrimitive(PayoutTypes.valueOf(payoutValue).value)
    }
}
