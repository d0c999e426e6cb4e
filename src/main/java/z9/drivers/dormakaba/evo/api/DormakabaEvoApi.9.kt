package z9.drivers.dormakaba.evo.api

import com.google.gson.Gson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import z9.webserver.HttpStatusCodeException

class DormakabaEvoApi(
    private val client: HttpClient,
    private val baseUrl: String,
    val logPrefix: String) {

    // Internal data
    @Volatile
    private var apiKey : String? = null
    @Volatile
    private var tenantId : String? = null
    @Volatile
    private var accessToken : String? = null

    // For use with Gson
    private val gson = Gson()

    /**
     * Get a single resource given its path
     */
    private fun <T>getSingle(path: String, clazz: Class<T>): T? {
        // Enforce the rate limit and then issue the actual request
        enforceRateLimit()

        return runBlocking {
            val urlString = "$baseUrl/v0/$path"
            val response: HttpResponse
            try {
                response =
                    this@DormakabaEvoApi.client.get(urlString) {
                        // Set the headers
                        header("X-Api-Key", this@DormakabaEvoApi.apiKey)
                        header("X-Tenant-Id", this@DormakabaEvoApi.tenantId)
                        header("Authorization", "Bearer ${this@DormakabaEvoApi.accessToken}")
                    }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }

            // If we were unable to find the specified resource, return null
            if (response.status.value == 404) {
                return@runBlocking null
            }

            // Grab the response JSON body (if any)
            val responseBody = response.body<String>()

            // Did this operation succeed?
            if (response.status.value != 200) {
                // Log what is going wrong
                logErrors("GET", urlString, null, response, responseBody)

                // Throw an exception that includes the status code
                throw HttpStatusCodeException(
                    response.status.value,
                    response.status.description,
                    responseBody
                )
            }

            // Deserialize and return
            gson.fromJson(responseBody, clazz)
        }
    }

    private fun <T>update(resource: ResourceMetadata<T>, id: String, oContainer: Any?): T {
        // Log
        val requestBody = gson.toJson(oContainer)
        logger.info("$logPrefix" +
                "update(${resource.resourceName}/$id): requestBody: ${redactForLog(requestBody)}")

        // Enforce the rate limit and then issue the actual request
        enforceRateLimit()

        return runBlocking {
            val urlString = "$baseUrl/v0/${resource.resourceName}/$id" +
                    (if (resource.suffix != null) { "/${resource.suffix}" } else { "" })
            val response: HttpResponse
            try {
                response =
                    this@DormakabaEvoApi.client.put(urlString) {
                        // Set the headers
                        header("X-Api-Key", this@DormakabaEvoApi.apiKey)
                        header("X-Tenant-Id", this@DormakabaEvoApi.tenantId)
                        header("Authorization", "Bearer ${this@DormakabaEvoApi.accessToken}")
                        // Set the Content-Type header
                        contentType(ContentType.Application.Json)

                        // Set the request body
                        setBody(requestBody)
                    }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }

            // Did this operation succeed?
            if (response.status.value != 202) {
                // Grab the response JSON body (if any)
                val responseBody = response.body<String>()

                // Log what is going wrong
                logErrors("PUT", urlString, requestBody, response, responseBody)

                // Throw an exception that includes the status code
                throw HttpStatusCodeException(
                    response.status.value,
                    response.status.description,
                    responseBody
                )
            }

            // Grab the response JSON body
            val responseJsonBody = response.body<String>()

            // Convert JSON into an instance of the resource class
            try {
                // Deserialize and return
                gson.fromJson(responseJsonBody, resource.clazz)
            } catch (e: Exception) {
                // Log
                logger.warn(
                    "${logPrefix}update(${resource.resourceName}/$id): " +
                            "offending JSON: ${redactForLog(responseJsonBody)}")

                // Rethrow the exception
                throw e
            }
        }
    }

    companion object {
        /**
         * Masks the values of sensitive fields in a JSON string before it is logged
         */
        fun redactForLog(json: String): String =
            REDACTED_JSON_FIELDS.replace(json) {
                "\"${it.groupValues[1]}\":\"******\""
            }
    }
}
