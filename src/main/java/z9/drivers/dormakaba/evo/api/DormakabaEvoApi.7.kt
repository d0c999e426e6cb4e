package z9.drivers.dormakaba.evo.api

import com.google.gson.Gson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import z9.drivers.dormakaba.evo.api.om.ListResult
import z9.webserver.HttpStatusCodeException

// This excerpt is one of several parts of the DormakabaEvoApi class. It covers
// paged and single-item retrieval over HTTP, the redaction of logged JSON, and error logging.
// Members used here and declared in other parts:
//   private val REDACTED_JSON_FIELDS: Regex
//   private fun enforceRateLimit()
//   class ResourceMetadata<T>
class DormakabaEvoApi(
    private val clientId: String,
    private val clientSecret: String,
    private val baseUrl: String,
    private val name: String,
    private val callbackHostPort: String,
    val logPrefix: String,
) {
    companion object {
        fun redactForLog(json: String): String {
            // Note: Simple regex to redact values of defined fields in JSON
            return json.replace(REDACTED_JSON_FIELDS) { matchResult ->
                "\"${matchResult.groupValues[1]}\":\"******\""
            }
        }
    }

    private val client = HttpClient(CIO) {
        engine {
            requestTimeout = z9.webserver.InternalWebServer.TIMEOUT.toLong()
        }
    }

    private val gson = Gson()

    @Volatile
    private var apiKey: String? = null

    @Volatile
    private var tenantId: String? = null

    @Volatile
    private var accessToken: String? = null

    // Whether list requests carry the pageSize/next query parameters
    private val WITH_PAGINATION = true

    private fun <T> getPage(resourceMetadata: ResourceMetadata<T>, pageSize: Int, next: String?, filter: String?): ListResult<T> {
        require(pageSize == 25 || pageSize == 50 || pageSize == 100 || pageSize == 200) { "invalid pageSize: $pageSize" }
        enforceRateLimit()
        return runBlocking {
            var urlParams = if (WITH_PAGINATION) "?pageSize=$pageSize${if (next != null) "&next=$next" else ""}" else ""
            filter?.apply {
                val encodedFilter = URLEncoder.encode(this, StandardCharsets.UTF_8.toString())
                urlParams += "&\$filter=$encodedFilter"
            }
            val urlString = "$baseUrl/v0/${resourceMetadata.resourceName}${urlParams}"
            val r = try {
                client.get(urlString) {
                    header("X-Api-Key", apiKey)
                    header("X-Tenant-Id", tenantId)
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }

            if (r.status.value == 200) {
                val jsonBody: String = r.body()
                if (logger.isTraceEnabled) logger.trace("${logPrefix}getPage(${resourceMetadata.resourceName}): jsonBody: ${redactForLog(jsonBody)}")
                val root = JSONObject(jsonBody)
                val itemsJsonArray = root.getJSONArray(resourceMetadata.listName)
                val next = if (root.has("next")) root.getString("next") else null
                val itemsJson = itemsJsonArray.toString()
                if (logger.isTraceEnabled) {
                    logger.trace("${logPrefix}getPage(${resourceMetadata.resourceName}): itemsJson: ${redactForLog(itemsJson)}")
                    logger.trace("${logPrefix}getPage(${resourceMetadata.resourceName}): next: $next")
                }
                ListResult(gson.fromJson<ArrayList<T>>(itemsJson, resourceMetadata.listType), next)
            } else {
                val responseBody: String = r.body()
                logErrors("GET", urlString, null, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }
        }
    }

    private fun <T> get(resourceMetadata: ResourceMetadata<T>, id: String): T? {
        enforceRateLimit()
        return runBlocking {
            val urlString = "$baseUrl/v0/${resourceMetadata.resourceName}/$id${if (resourceMetadata.suffix != null) "/" + resourceMetadata.suffix else ""}"
            val r = try {
                client.get(urlString) {
                    header("X-Api-Key", apiKey)
                    header("X-Tenant-Id", tenantId)
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }
            if (r.status.value == 404) {
                null
            } else if (r.status.value == 200) {
                val jsonBody: String = r.body()
                if (logger.isTraceEnabled) logger.trace("${logPrefix}get(${resourceMetadata.resourceName}/$id): jsonBody: ${redactForLog(jsonBody)}")
                try {
                    gson.fromJson(jsonBody, resourceMetadata.clazz)
                } catch (e: Exception) {
                    logger.warn("${logPrefix}get(${resourceMetadata.resourceName}/$id): offending JSON: ${redactForLog(jsonBody)}")
                    throw e
                }
            } else {
                val responseBody: String = r.body()
                logErrors("GET", urlString, null, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }
        }
    }

    private fun logErrors(httpMethod: String, urlString: String, requestBody: String?, r: HttpResponse, responseBody: String?) {
        logger.warn("${logPrefix}received status code ${r.status.value} invoking $httpMethod on $urlString")
        requestBody?.apply { logger.warn("${logPrefix}requestBody: ${redactForLog(requestBody)}") }
        responseBody?.apply { logger.warn("${logPrefix}responseBody: ${redactForLog(responseBody)}") }
    }
}
