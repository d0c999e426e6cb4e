package z9.drivers.dormakaba.evo.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.runBlocking
import z9.webserver.HttpStatusCodeException
import java.lang.reflect.Type

class DormakabaEvoApi(
    private val client: HttpClient,
    private val baseUrl: String
) {
    @Volatile
    private var apiKey: String? = null

    @Volatile
    private var tenantId: String? = null

    @Volatile
    private var accessToken: String? = null

    private fun <T> delete(
        resource: ResourceMetadata<T>,
        id: String
    ) {
        enforceRateLimit()
        runBlocking {
            val urlString = "$baseUrl/v0/${resource.resourceName}/$id"
            val response : HttpResponse
            try {
                response = client.delete(urlString) {
                    header("X-Api-Key", apiKey)
                    header("X-Tenant-Id", tenantId)
                    header("Authorization", "Bearer $accessToken")
                }
            } catch (thisException: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $thisException")
                throw DormakabaEvoApiInvocationException(thisException)
            }

            if (response.status.value == 404) {
                logger.info("${logPrefix}delete(${resource.resourceName}/$id): not found, treating as deleted")
                return@runBlocking
            }

            if (response.status.value != 204) {
                val responseBody : String = response.body<String>()
                logErrors("DELETE", urlString, null, response, responseBody)
                throw HttpStatusCodeException(
                    response.status.value,
                    response.status.description,
                    responseBody
                )
            }
        }
    }

    data class ResourceMetadata<T>(val resourceName: String, val clazz: Class<T>, val listType: Type, val listName: String?, val suffix: String? = null)

    companion object {
        private val REDACTED_JSON_FIELDS = Regex(
            """"(code|identifier|email|callbackApiKey|verificationToken|access_token)"\s*:\s*"[^"]*"""",
        )

        fun redactForLog(json: String): String =
            json.replace(REDACTED_JSON_FIELDS) { m ->
                """"${m.groupValues[1]}":"******""""
            }
    }
}
