/*
 * Decodes a list of template variables that arrives as a JSON string whose text is itself a JSON
 * object. The outer value is read as plain text, parsed a second time into an object, and each key
 * and value pair becomes one variable.
 */
package com.twilio.conversations.content

import com.twilio.util.json
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object ContentVariablesListAsTextSerializer : KSerializer<List<ContentTemplateVariable>> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ContentTemplateVariablesList", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): List<ContentTemplateVariable> {
        // If the text is not an object, the inner parse throws, and a nested object or array as a
        // value fails in jsonPrimitive. For example, {"1":"name"} yields one variable with id 1
        // and name "name".
        return decoder.decodeString()
            .let { json.decodeFromString(JsonObject.serializer(), it) }
            .map { (id, variable) ->
                ContentTemplateVariable(
                    id = id,
                    name = variable.jsonPrimitive.content
                )
            }
    }

    /**
     * Encoding is not supported; any call throws IllegalStateException.
     */
    override fun serialize(encoder: Encoder, value: List<ContentTemplateVariable>) {
        error("Never used")
    }
}
