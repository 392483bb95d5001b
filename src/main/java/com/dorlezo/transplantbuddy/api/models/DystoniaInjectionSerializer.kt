package com.dorlezo.transplantbuddy.api.models

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * A serializer for [DystoniaInjection]s for the API. [DystoniaInjection] holds the injection
 * type as an [InjectionType] object whereas the API expects only the type's ID, thus requiring a
 * custom serializer
 */
class DystoniaInjectionSerializer : JsonSerializer<DystoniaInjection> {
    override fun serialize(injection: DystoniaInjection?,
                           type: Type?,
                           context: JsonSerializationContext?): JsonElement {
        return JsonObject().apply {
            // id is added only when set, so an injection without an id is written with no id key
            // at all.
            injection?.id?.let { id ->
                addProperty("id", id)
            }
            // A null patient, date or type id is added as JsonNull instead of being skipped like
            // id.
            addProperty(DystoniaInjection.KEY_PATIENT, injection?.patient)
            addProperty(DystoniaInjection.KEY_DATE, injection?.date)
            addProperty(DystoniaInjection.KEY_INJECTION_TYPE, injection?.injectionType?.id)
        }
    }
}
