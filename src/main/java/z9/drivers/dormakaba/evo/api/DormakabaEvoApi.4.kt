package z9.drivers.dormakaba.evo.api

import com.google.gson.Gson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import z9.drivers.dormakaba.evo.api.om.UserPermissionsResponse
import z9.drivers.dormakaba.evo.api.om.UserSitesRequest
import z9.webserver.HttpStatusCodeException

class DormakabaEvoApi(
    internetAddress: String,
    val logPrefix: String,
    apiKey: String,
    tenantId: String,
    accessToken: String,
) {
    private val client: HttpClient = HttpClient { expectSuccess = false }
    private val baseUrl = "https://$internetAddress"
    private val gson = Gson()
    @Volatile
    private var apiKey: String? = apiKey.trim()
    @Volatile
    private var tenantId: String? = tenantId
    @Volatile
    private var accessToken: String? = accessToken.trim()

    fun getUserSites(id: String): List<String>? =
        getSingle("users/$id/permissions", UserPermissionsResponse::class.java)
            ?.let { it.permissions?.sites ?: listOf() }

    fun addUserSites(id: String, siteIds: List<String>) {
        sendUserSites(HttpMethod.Post, id, siteIds, setOf(200, 201, 204))
    }

    fun removeUserSites(id: String, siteIds: List<String>) {
        sendUserSites(HttpMethod.Delete, id, siteIds, setOf(200, 204))
    }

    // Any status outside okStatuses is logged and thrown as an HttpStatusCodeException.
    private fun sendUserSites(
        method: HttpMethod,
        userId: String,
        siteIds: List<String>,
        okStatuses: Set<Int>,
    ) {
        val path = "users/$userId/permissions"
        val requestBody = gson.toJson(UserSitesRequest(siteIds))
        logger.info("$logPrefix${method.value} $path: requestBody: $requestBody")
        enforceRateLimit()
        runBlocking {
            val urlString = "$baseUrl/v0/$path"
            val r = try {
                client.request(urlString) {
                    this.method = method
                    header("X-Api-Key", this@DormakabaEvoApi.apiKey)
                    header("X-Tenant-Id", tenantId)
                    header("Authorization", "Bearer $accessToken")
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke $urlString: $e")
                throw DormakabaEvoApiInvocationException(e)
            }
            if (!okStatuses.contains(r.status.value)) {
                val responseBody = r.body<String>()
                logErrors(method.value, urlString, requestBody, r, responseBody)
                throw HttpStatusCodeException(
                    r.status.value,
                    r.status.description,
                    responseBody,
                )
            }
        }
    }

}
