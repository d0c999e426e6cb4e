package z9.drivers.dormakaba.evo.api

import com.google.gson.Gson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import z9.webserver.HttpStatusCodeException

class DormakabaEvoApi(
    private val client: HttpClient,
    baseUrl: String,
    apiKey: String?,
    tenantId: String?,
    accessToken: String?,
) {
    private val baseUrl = baseUrl.trimEnd('/')
    private val logPrefix = "dormakaba EvOLUTION $baseUrl - "

    @Volatile
    private var apiKey = apiKey

    @Volatile
    private var tenantId = tenantId

    @Volatile
    private var accessToken = accessToken

    private val gson = Gson()

    private fun <T : Any> create(
        resource: ResourceMetadata<T>,
        oContainer: Any?
    ): String {
        val requestBody = gson.toJson(oContainer)
        logger.info(logPrefix + "create(${resource.resourceName}): requestBody: ${redactForLog(requestBody)}")
        enforceRateLimit()
        return runBlocking {
            val urlString = "$baseUrl/v0/${resource.resourceName}"
            val r = try {
                client.post(urlString) {
                    header("X-Api-Key", apiKey)
                    header("X-Tenant-Id", tenantId)
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                }
            } catch (e: Exception) {
                logger.info(getLogPrefix() + "Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }
            // EvOLUTION answers an "already existing" conflict with 403 and this message.
            if (r.status.value == 403) {
                val responseBody = r.body<String>()
                if (responseBody.contains("already existing")) {
                    // The id of the existing resource is taken from the Location header, if present.
                    val existingId: String? = r.headers[HttpHeaders.Location]
                        ?.substringAfterLast('/')
                        ?.takeIf { it.isNotBlank() }
                    logger.info(
                        getLogPrefix() + "create(${resource.resourceName}): already existing" +
                            ", existingId=$existingId" +
                            ", response headers: ${r.headers.entries().map { "${it.key}=${it.value}" }}"
                    )
                    throw DormakabaEvoAlreadyExistsException(existingId, responseBody)
                }
            }
            when (r.status.value) {
                HttpStatusCode.Created.value,
                HttpStatusCode.OK.value -> {
                    r.headers[HttpHeaders.Location]?.let {
                        it.substringAfterLast('/')
                    } ?:
                    // Without a Location header, the id is read from the response body.
                    idFromBody(r.body<String>()) ?: throw DormakabaEvoApiInvocationException(
                        Exception("no Location header and no id in the ${r.status.value} response to POST $urlString")
                    )
                }
                else -> {
                    val responseBody = r.body<String>()
                    logErrors("POST", urlString, requestBody, r, responseBody)
                    throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
                }
            }
        }
    }

    // Picks the id out of a JSON object response body,
    // or null when the body is not a JSON object carrying one.
    private fun idFromBody(body: String): String? = try {
        val json = JSONObject(body)
        listOf("id", "credentialId", "webhookId").firstNotNullOfOrNull { key ->
            json.optString(key, "").takeIf { it.isNotBlank() }
        }
    } catch (e: JSONException) {
        if (logger.isDebugEnabled) logger.debug(logPrefix + "idFromBody: not a JSON object: $e")
        null
    }

    companion object {
        fun redactForLog(json: String): String =
            REDACTED_JSON_FIELDS.replace(json) { "\"${it.groupValues[1]}\":\"******\"" }
    }
}
