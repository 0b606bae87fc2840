/*
 * Converts java.util.Date to and from ISO 8601 text through DateUtils, so a date appears as a
 * plain JSON string.
 */
package com.twilio.conversations.content

import com.twilio.conversations.internal.DateUtils
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.Date

internal object DateAsTextSerializer : KSerializer<Date> {
    /**
     * A primitive string descriptor makes formats treat the date as text, matching what
     * deserialize reads and serialize writes.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Date {
        // Whatever DateUtils does on malformed text reaches the caller unchanged.
        return DateUtils.parseIso8601DateTime(decoder.decodeString())
    }

    override fun serialize(encoder: Encoder, value: Date) {
        encoder.encodeString(DateUtils.formatIso8601DateTime(value, null))
    }
}
