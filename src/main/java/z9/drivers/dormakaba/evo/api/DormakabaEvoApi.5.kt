package z9.drivers.dormakaba.evo.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import mu.KotlinLogging
import z9.drivers.dormakaba.evo.api.om.WebhookCreateRequest
import z9.webserver.HttpStatusCodeException

private val logger = KotlinLogging.logger {}

class DormakabaEvoApi(
	private val client: HttpClient,
	private val baseUrl: String,
	val logPrefix: String
) {

	private val gson = Gson()

	@Volatile
	private var apiKey: String? = null
	@Volatile
	private var tenantId: String? = null
	@Volatile
	private var accessToken: String? = null

	fun createWebhook(callbackUrl: String, callbackApiKey: String): String {

		val requestBody = gson.toJson(WebhookCreateRequest(callbackUrl, callbackApiKey))

		// The callback API key is a secret; never log its value.
		logger.info("${logPrefix}createWebhook($callbackUrl, callbackApiKey=********)")

		enforceRateLimit()

		return runBlocking {

			val url = "$baseUrl/v0/webhooks"

			val r: HttpResponse = try {
				client.post(url) {
					header("X-Api-Key", apiKey)
					header("X-Tenant-Id", tenantId)
					header("Authorization", "Bearer $accessToken")
					contentType(ContentType.Application.Json)
					setBody(requestBody)
				}
			} catch (e: Exception) {
				logger.info("${logPrefix}Unable to invoke $url: $e")
				throw DormakabaEvoApiInvocationException(e)
			}

			if (r.status.value != 200 && r.status.value != 201) {
				val body = r.body<String>()
				logErrors("POST", url, requestBody, r, body)
				throw HttpStatusCodeException(r.status.value, r.status.description, body)
			}

			// The id is the trailing segment of the Location header; without one, it is taken
			// from the response body.
			val id = r.headers["Location"]
				?.substringAfterLast('/')
				?.takeIf { it.isNotBlank() }
				?: idFromBody(r.body<String>())
				?: throw DormakabaEvoApiInvocationException(Exception("no webhook id in the response to POST $url"))

			logger.info("${logPrefix}createWebhook: created webhook $id")
			id
		}
	}

	companion object {

		/**
		 * Replaces the values of the redacted JSON fields with asterisks before the JSON
		 * is logged.
		 */
		fun redactForLog(json: String): String =
			REDACTED_JSON_FIELDS.replace(json) { "\"${it.groupValues[1]}\":\"******\"" }

	}

}
