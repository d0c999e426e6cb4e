package z9.drivers.dormakaba.evo.api

import com.google.gson.Gson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import z9.drivers.dormakaba.evo.api.om.ListResult
import z9.drivers.dormakaba.evo.api.om.Webhook
import z9.webserver.HttpStatusCodeException

class DormakabaEvoApi(
    private val client: HttpClient,
    private val baseUrl: String,
    private val logPrefix: String,
    private val gson: Gson,
    private val WITH_PAGINATION: Boolean,
) {

    companion object {
        /**
         * Replaces secret-field values in a JSON string with `******` so the body
         * can be logged without leaking credentials.
         */
        fun redactForLog(json: String): String {
            val s = REDACTED_JSON_FIELDS.replace(json) { m -> "\"${m.groupValues[1]}\":\"******\"" }
            return s
        }
    }

    @Volatile
    private var apiKey: String? = null

    @Volatile
    private var tenantId: String? = null

    @Volatile
    private var accessToken: String? = null

    /**
     * Lists the registered webhooks. The response may be a bare array or an object
     * holding an "items" or "webhooks" array; an empty list is returned when no
     * webhook list is recognized.
     */
    fun listWebhooks(): List<Webhook> {
        logger.info("${logPrefix}listWebhooks()")
        enforceRateLimit()
        val urlString = "$baseUrl/v0/webhooks"
        val jsonBody = runBlocking {
            val response = try {
                client.get(urlString) {
                    header("X-Api-Key", apiKey)
                    header("X-Tenant-Id", tenantId)
                    header("Authorization", "Bearer ${accessToken}")
                }
            } catch (e: Exception) {
                logger.info("${getLogPrefix()}Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }
            val body = response.body<String>()
            if (response.status.value != 200) {
                logErrors("GET", urlString, null, response, body)
                throw HttpStatusCodeException(response.status.value, response.status.description, body)
            }
            body
        }
        val listJson: String? = if (jsonBody.trimStart().startsWith("[")) {
            jsonBody
        } else {
            try {
                val root = JSONObject(jsonBody)
                root.optJSONArray("items")?.toString() ?: root.optJSONArray("webhooks")?.toString()
            } catch (e: JSONException) {
                logger.warn("${getLogPrefix()}listWebhooks: response is not JSON: ${e.message}")
                null
            }
        }
        val webhooks = listJson?.let {
            gson.fromJson<List<Webhook?>>(it, DormakabaEvoApiListWebhooksWebhooksClosure1x1().type)
                .filterNotNull()
        } ?: emptyList()
        if (listJson == null && jsonBody.isNotBlank()) {
            val shape = try {
                JSONObject(jsonBody).keySet().toString()
            } catch (e: JSONException) {
                "not a JSON object: ${e.message}"
            }
            logger.warn(
                "${getLogPrefix()}listWebhooks: " +
                    "no webhook list recognized in the response; top-level fields: $shape"
            )
        }
        webhooks.filter { it.webhookId.isNullOrBlank() }.forEach {
            val fields = JSONArray(listJson).let { arr ->
                (0 until arr.length()).map { i -> arr.getJSONObject(i).keySet() }
            }
            logger.warn("${getLogPrefix()}listWebhooks: webhook without webhookId; item fields: ${fields.distinct()}")
        }
        logger.info("${getLogPrefix()}listWebhooks: found ${webhooks.size} webhooks")
        return webhooks
    }

    /**
     * Deletes a registered webhook. A 200 or 204 response counts as success.
     */
    fun deleteWebhook(webhookId: String) {
        logger.info("${logPrefix}deleteWebhook($webhookId)")
        enforceRateLimit()
        val urlString = "$baseUrl/v0/webhooks/$webhookId"
        runBlocking {
            val response = try {
                client.delete(urlString) {
                    header("X-Api-Key", apiKey)
                    header("X-Tenant-Id", tenantId)
                    header("Authorization", "Bearer ${accessToken}")
                }
            } catch (e: Exception) {
                logger.info("${getLogPrefix()}Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }
            if (response.status.value != 200 && response.status.value != 204) {
                val body = response.body<String>()
                logErrors("DELETE", urlString, null, response, body)
                throw HttpStatusCodeException(response.status.value, response.status.description, body)
            }
            logger.info("${getLogPrefix()}deleteWebhook($webhookId): success")
        }
    }

    private fun <T> getAll(resource: ResourceMetadata<T>, filter: String?): ArrayList<T> {
        var pageSize = 200
        var next: String? = null
        val result = ArrayList<T>()
        do {
            val pageResult: ListResult<T> = getPage(resource, pageSize, next, filter)
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}getAll(${resource.resourceName}): next: ${pageResult.next}")
            }
            result.addAll(pageResult.items)
            next = pageResult.next
            if(!WITH_PAGINATION) {
                break
            }
        } while (next != null && (pageResult.items.size >= pageSize))
        return result
    }

}
