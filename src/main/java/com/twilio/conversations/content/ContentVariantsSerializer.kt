/*
 * Decodes a JSON object of content variants into a map from variant key to ContentData, converting
 * each value with toContentData and passing it that key. Unlike the variable list, the object is
 * read directly, so the descriptor is JsonObject's.
 */
package com.twilio.conversations.content

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal object ContentVariantsSerializer : KSerializer<Map<String, ContentData>> {
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    override fun deserialize(decoder: Decoder): Map<String, ContentData> {
        // Each value must itself be a JSON object, or jsonObject throws; keys are already unique
        // within one JsonObject.
        return decoder.decodeSerializableValue(JsonObject.serializer())
            .map { (variant, data) ->
                variant to data.jsonObject.toContentData(variant)
            }
            .toMap()
    }

    override fun serialize(encoder: Encoder, value: Map<String, ContentData>) {
        error("Never used")
    }
}
