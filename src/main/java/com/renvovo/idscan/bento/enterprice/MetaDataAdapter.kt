/*
 * Converts Metadata to and from a JSON object with Name, Value, Step and Type keys, and takes
 * effect once it is registered with a Gson builder. Deserializing falls back to defaults for
 * missing keys, and serializing always writes all four keys, so a written object reads back to the
 * same Type.
 */
package com.renvovo.idscan.bento.enterprice

import com.renvovo.idscan.bento.enterprice.journey.Action
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class MetaDataAdapter : JsonDeserializer<Metadata>, JsonSerializer<Metadata> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Metadata {
        val name = json?.asJsonObject?.get("Name")?.asString ?: ""
        val value = json?.asJsonObject?.get("Value")?.asString ?: ""
        // A missing Step key falls back to Action.Unknown, and so does a null result from
        // parseRequiredAction.
        val action = json?.asJsonObject?.get("Step")?.asString?.let { stringValue ->
            parseRequiredAction(stringValue)
        } ?: Action.Unknown
        // Any Type other than exactly "Complex", including a missing one, becomes SIMPLE.
        val type =
            Metadata.Type.getEnumByString(json?.asJsonObject?.get("Type")?.asString)

        return Metadata(name, value, action, type)
    }

    override fun serialize(
        src: Metadata,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        val jsonObject = JsonObject()
        jsonObject.addProperty("Name", src.name)
        jsonObject.addProperty("Value", src.value)
        jsonObject.addProperty("Step", src.step.rawAction)
        jsonObject.addProperty("Type", src.type.value)

        return jsonObject
    }
}
