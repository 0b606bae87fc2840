/*
 * Holds one page of content templates decoded from JSON, with its metadata.
 */
package com.twilio.conversations.content

import kotlinx.serialization.Serializable

@Serializable
internal data class ContentTemplatesResponse(
    val templates: List<ContentTemplate>,
    val meta: ContentTemplatesMeta
)
