/*
 * Fetches one page of content templates over Twilsock as an HTTP request and decodes it into
 * ContentTemplatesResponse. makeRequest builds the URL with a page size and an optional page
 * token. It sends the request with the configured HTTP timeout and maps the status code to either
 * a parsed response or a TwilioException.
 */
package com.twilio.conversations.content

import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.commands.BaseCommand
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.twilsock.util.HttpRequest
import com.twilio.util.ErrorReason
import com.twilio.util.TwilioException
import com.twilio.util.getOrThrowTwilioException
import com.twilio.util.json
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.decodeFromString

internal class GetContentTemplatesCommand(
    private val coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val contentTemplatesUrl: String,
    private val pageSize: Int,
    private val pageToken: String? = null
) : BaseCommand<ContentTemplatesResponse>(coroutineScope, config) {
    override suspend fun makeRequest(twilsock: Twilsock): ContentTemplatesResponse {
        val urlBuilder = URLBuilder(contentTemplatesUrl)
        urlBuilder.parameters.append("PageSize", pageSize.toString())
        // The token is left out when null, so the default call sends only PageSize.
        if (pageToken != null) {
            urlBuilder.parameters.append("PageToken", pageToken)
        }
        val request = HttpRequest(
            urlBuilder.build(),
            timeout = config.httpTimeout
        )
        val response = twilsock.sendRequest(request)
        return when (HttpStatusCode.fromValue(response.statusCode)) {
            HttpStatusCode.OK,
            HttpStatusCode.Created,
            HttpStatusCode.Accepted -> runCatching {
                json.decodeFromString<ContentTemplatesResponse>(response.payload)
            }.getOrThrowTwilioException(ErrorReason.CannotParse)

            // These statuses are reported as recoverable, while any other code, for example 404,
            // is reported as permanent.
            HttpStatusCode.Unauthorized,
            HttpStatusCode.InternalServerError,
            HttpStatusCode.BadGateway,
            HttpStatusCode.ServiceUnavailable -> throw TwilioException(
                parseError(response, ErrorReason.CommandRecoverableError)
            )

            else -> throw TwilioException(parseError(response, ErrorReason.CommandPermanentError))
        }
    }
}
