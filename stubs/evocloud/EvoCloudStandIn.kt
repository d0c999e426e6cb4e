// Stand-in for dormakaba's EVO cloud (a server that can't be had here): a small in-memory replacement that
// answers the HTTP API DormakabaEvoApi calls, the way that code reads the answers, and no more.
package evocloud

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.http.UnauthorizedResponse
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class EvoCloudStandIn(
    private val apiKey: String,
    private val tenantId: String,
    private val clientId: String,
    private val clientSecret: String,
) {
    private val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val sites = LinkedHashMap<String, JsonObject>()
    private val devices = LinkedHashMap<String, JsonObject>()
    private val credentials = LinkedHashMap<String, JsonObject>()
    /** Device id -> credential id -> permission. */
    private val permissions = LinkedHashMap<String, LinkedHashMap<String, JsonObject>>()
    private val users = LinkedHashMap<String, JsonObject>()
    private val userSites = HashMap<String, MutableSet<String>>()
    private val webhooks = LinkedHashMap<String, JsonObject>()
    private val events = ArrayList<JsonObject>()
    private val lock = Any()
    private val delivery = Executors.newSingleThreadExecutor { Thread(it, "evo-cloud webhooks").apply { isDaemon = true } }
    private val http = HttpClient.newHttpClient()

    private val app: Javalin = Javalin.create { jc ->
        jc.startup.showJavalinBanner = false
        val r = jc.routes
        r.post("/oauth2/token") { ctx ->
            if (ctx.header("X-Api-Key") != apiKey || ctx.formParam("client_id") != clientId ||
                ctx.formParam("client_secret") != clientSecret) throw UnauthorizedResponse()
            // This stub keeps each token for good and never rejects it as expired, unlike an OAuth
            // 2 server, where expires_in 3600 makes the token invalid 3600 seconds after it is
            // issued.
            val token = UUID.randomUUID().toString().also { tokens.add(it) }
            ctx.jsonText(mapOf("access_token" to token, "token_type" to "Bearer", "expires_in" to 3600))
        }
        r.before("/v0/*") { ctx ->
            val token = ctx.header("Authorization")?.removePrefix("Bearer ")
            if (ctx.header("X-Api-Key") != apiKey || ctx.header("X-Tenant-Id") != tenantId || token !in tokens) {
                throw UnauthorizedResponse()
            }
        }
        r.get("/v0/sites") { ctx -> page(ctx, "sites", sites.values.toList()) }
        r.post("/v0/sites") { ctx -> created(ctx, "sites", sites, body(ctx), "siteCreated", "siteId") }
        r.get("/v0/sites/{id}") { ctx -> found(ctx, sites[ctx.pathParam("id")]) }
        r.put("/v0/sites/{id}") { ctx -> updated(ctx, sites, body(ctx), "siteUpdated", "siteId") }
        r.delete("/v0/sites/{id}") { ctx -> deleted(ctx, sites, "siteDeleted", "siteId") }
        r.get("/v0/sites/{id}/accessDevices") { ctx ->
            page(ctx, "devices", devices.values.filter { it.str("siteId") == ctx.pathParam("id") }.map(::summary))
        }
        r.get("/v0/accessDevices") { ctx -> page(ctx, "devices", devices.values.map(::summary)) }
        r.post("/v0/accessDevices") { ctx ->
            val device = body(ctx)
            device.add("status", JsonParser.parseString(
                """{"connected":true,"batteryState":"GOOD","batteryLevel":"3.0","batteryPercentage":"90%","batteryStateEx":"Good"}"""))
            created(ctx, "accessDevices", devices, device, "accessDeviceCreated", "deviceId", "deviceId")
        }
        r.get("/v0/accessDevices/{id}") { ctx -> found(ctx, devices[ctx.pathParam("id")]) }
        r.put("/v0/accessDevices/{id}") { ctx ->
            val request = body(ctx)
            val configuration = request.deepCopy().apply {
                remove("timeZone")?.let { add("timezone", it) }
                remove("oneTouchRelock")?.let { addProperty("oneTouchRelock", if (it.asBoolean) "ON" else "OFF") }
            }
            synchronized(lock) {
                val device = devices[ctx.pathParam("id")] ?: return@put notFound(ctx)
                configuration.entrySet().forEach { (k, v) -> device.getAsJsonObject("configuration").add(k, v) }
                record("accessDeviceUpdated", "deviceId" to device.str("deviceId"), "siteId" to device.str("siteId"))
                ctx.status(202).jsonText(device.toString())
            }
        }
        r.delete("/v0/accessDevices/{id}") { ctx -> deleted(ctx, devices, "accessDeviceDeleted", "deviceId") }
        r.post("/v0/accessDevices/{id}/commands") { ctx ->
            synchronized(lock) {
                val device = devices[ctx.pathParam("id")] ?: return@post notFound(ctx)
                if (body(ctx).str("command") != "open") return@post refuse(ctx, 400, "unknown command")
                record("accessDeviceCommandSent", "deviceId" to device.str("deviceId"), "siteId" to device.str("siteId"))
                recordDeviceEvent("remoteOpen", device)
            }
        }
        r.get("/v0/accessDevices/{id}/credentials") { ctx ->
            page(ctx, "credentials", (permissions[ctx.pathParam("id")] ?: emptyMap<String, JsonObject>()).keys.map { credentialId ->
                JsonObject().apply { addProperty("credentialId", credentialId); addProperty("status", "active") }
            })
        }
        r.get("/v0/accessDevices/{deviceId}/credentials/{credentialId}") { ctx ->
            found(ctx, permissions[ctx.pathParam("deviceId")]?.get(ctx.pathParam("credentialId"))?.let { p ->
                p.deepCopy().apply {
                    addProperty("credentialId", ctx.pathParam("credentialId"))
                    addProperty("type", credentials[ctx.pathParam("credentialId")]?.let(::type))
                    addProperty("status", "active")
                }
            })
        }
        r.put("/v0/accessDevices/{deviceId}/credentials/{credentialId}") { ctx ->
            val (deviceId, credentialId) = ctx.pathParam("deviceId") to ctx.pathParam("credentialId")
            synchronized(lock) {
                if (deviceId !in devices || credentialId !in credentials) return@put notFound(ctx)
                val previous = permissions.getOrPut(deviceId) { LinkedHashMap() }.put(credentialId, body(ctx))
                record(if (previous == null) "credentialPermissionCreated" else "credentialPermissionUpdated",
                    "deviceId" to deviceId, "credentialId" to credentialId)
                ctx.status(202).jsonText(permissions[deviceId]!![credentialId].toString())
            }
        }
        r.delete("/v0/accessDevices/{deviceId}/credentials/{credentialId}") { ctx ->
            val (deviceId, credentialId) = ctx.pathParam("deviceId") to ctx.pathParam("credentialId")
            synchronized(lock) {
                permissions[deviceId]?.remove(credentialId) ?: return@delete notFound(ctx)
                record("credentialPermissionDeleted", "deviceId" to deviceId, "credentialId" to credentialId)
                ctx.status(204)
            }
        }
        r.get("/v0/credentials") { ctx ->
            page(ctx, "credentials", credentials.values.map { c ->
                JsonObject().apply {
                    addProperty("id", c.str("id"))
                    addProperty("name", c.getAsJsonObject("configuration")?.str("name") ?: "")
                    addProperty("type", type(c))
                }
            })
        }
        r.post("/v0/credentials") { ctx ->
            val credential = body(ctx)
            synchronized(lock) {
                val existing = credentials.values.firstOrNull { identity(it) == identity(credential) }
                if (existing != null) {
                    ctx.header("Location", "/v0/credentials/${existing.str("id")}")
                    return@post refuse(ctx, 403, """{"message":"credential already existing"}""")
                }
                created(ctx, "credentials", credentials, credential, "credentialCreated", "credentialId")
            }
        }
        r.get("/v0/credentials/{id}") { ctx -> found(ctx, credentials[ctx.pathParam("id")]) }
        r.delete("/v0/credentials/{id}") { ctx ->
            synchronized(lock) { permissions.values.forEach { it.remove(ctx.pathParam("id")) } }
            deleted(ctx, credentials, "credentialDeleted", "credentialId")
        }
        r.get("/v0/credentials/{id}/accessDevices") { ctx ->
            synchronized(lock) {
                if (ctx.pathParam("id") !in credentials) return@get notFound(ctx)
                val list = JsonArray()
                permissions.forEach { (deviceId, byCredential) ->
                    byCredential[ctx.pathParam("id")]?.let { list.add(it.deepCopy().apply { addProperty("deviceId", deviceId) }) }
                }
                ctx.jsonText(JsonObject().apply { add("devices", list) }.toString())
            }
        }
        r.get("/v0/users") { ctx -> page(ctx, "items", users.values.toList()) }
        r.post("/v0/users/invite") { ctx ->
            val invite = body(ctx)
            synchronized(lock) {
                val existing = users.values.firstOrNull { it.str("email").equals(invite.str("email"), ignoreCase = true) }
                if (existing != null) {
                    ctx.header("Location", "/v0/users/${existing.str("id")}")
                    return@post refuse(ctx, 403, """{"message":"user already existing"}""")
                }
                val sitesOfUser = invite.remove("sites")?.asJsonArray?.map { it.asString }.orEmpty()
                created(ctx, "users", users, invite, "userCreated", "userId")
                userSites[invite.str("id")!!] = sitesOfUser.toMutableSet()
            }
        }
        r.get("/v0/users/{id}") { ctx -> found(ctx, users[ctx.pathParam("id")]) }
        r.delete("/v0/users/{id}") { ctx -> deleted(ctx, users, "userDeleted", "userId") }
        r.get("/v0/users/{id}/permissions") { ctx ->
            synchronized(lock) {
                val sitesOfUser = userSites[ctx.pathParam("id")] ?: return@get notFound(ctx)
                ctx.jsonText(mapOf("permissions" to mapOf("sites" to sitesOfUser.toList())))
            }
        }
        r.post("/v0/users/{id}/permissions") { ctx -> changeUserSites(ctx, true) }
        r.delete("/v0/users/{id}/permissions") { ctx -> changeUserSites(ctx, false) }
        r.get("/v0/webhooks") { ctx -> synchronized(lock) { ctx.jsonText(JsonObject().apply { add("webhooks", array(webhooks.values)) }.toString()) } }
        r.post("/v0/webhooks") { ctx -> created(ctx, "webhooks", webhooks, body(ctx), null, "webhookId", "webhookId") }
        r.delete("/v0/webhooks/{id}") { ctx -> deleted(ctx, webhooks, null, "webhookId") }
        r.get("/v0/events") { ctx ->
            // $filter: date ge <from> and date lt <to>, ISO-8601 instants
            val bounds = ctx.queryParam("\$filter")?.let { f ->
                Regex("date ge (\\S+) and date lt (\\S+)").find(f)?.groupValues?.let {
                    Instant.parse(it[1]).toEpochMilli() to Instant.parse(it[2]).toEpochMilli()
                } ?: return@get refuse(ctx, 400, "bad filter")
            }
            page(ctx, "events", events.filter { e ->
                bounds == null || e.get("date").asLong.let { it >= bounds.first && it < bounds.second }
            })
        }
    }

    fun start(port: Int): EvoCloudStandIn = apply { app.start("127.0.0.1", port) }

    fun port(): Int = app.port()

    fun stop() {
        app.stop()
        delivery.shutdownNow()
    }

    private fun Context.jsonText(o: Any) {
        contentType("application/json").result(if (o is String) o else Gson().toJson(o))
    }

    private fun body(ctx: Context): JsonObject = JsonParser.parseString(ctx.body()).asJsonObject

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

    private fun array(items: Collection<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

    private fun summary(device: JsonObject) = JsonObject().apply {
        addProperty("id", device.str("deviceId"))
        addProperty("name", device.getAsJsonObject("configuration")?.str("name"))
    }

    private fun type(credential: JsonObject): String = credential.getAsJsonObject("information").let {
        when {
            it.has("code") -> "Code"
            it.has("rfidNumber") -> "Card"
            else -> "Mobile"
        }
    }

    /** What makes two credentials the same in the tenant: the code, the card number or the mobile identifier. */
    private fun identity(credential: JsonObject): String? = credential.getAsJsonObject("information")?.let {
        it.str("code")?.let { c -> "code:$c" } ?: it.str("rfidNumber")?.let { c -> "card:$c" } ?: it.str("identifier")?.let { c -> "mobile:$c" }
    }

    private fun refuse(ctx: Context, status: Int, body: String) {
        ctx.status(status).result(body)
    }

    private fun notFound(ctx: Context) = refuse(ctx, 404, """{"message":"not found"}""")

    private fun found(ctx: Context, o: JsonObject?) = synchronized(lock) { if (o == null) notFound(ctx) else ctx.jsonText(o.toString()) }

    /** Answers one page of [items] under [listName], with a next token while more remain. */
    private fun page(ctx: Context, listName: String, items: List<JsonObject>) = synchronized(lock) {
        val pageSize = ctx.queryParam("pageSize")?.toInt() ?: 200
        val from = ctx.queryParam("next")?.toInt() ?: 0
        val result = JsonObject()
        result.add(listName, array(items.drop(from).take(pageSize)))
        if (from + pageSize < items.size) result.addProperty("next", (from + pageSize).toString())
        ctx.jsonText(result.toString())
    }

    private fun created(
        ctx: Context, path: String, store: MutableMap<String, JsonObject>, o: JsonObject,
        action: String?, refName: String, idName: String = "id",
    ) = synchronized(lock) {
        val id = UUID.randomUUID().toString()
        o.addProperty(idName, id)
        store[id] = o
        if (action != null) record(action, refName to id, "siteId" to o.str("siteId"))
        ctx.header("Location", "/v0/$path/$id").status(201)
    }

    private fun updated(ctx: Context, store: MutableMap<String, JsonObject>, o: JsonObject, action: String, refName: String) =
        synchronized(lock) {
            val id = ctx.pathParam("id")
            if (id !in store) return@synchronized notFound(ctx)
            o.addProperty("id", id)
            store[id] = o
            record(action, refName to id)
            ctx.status(202).jsonText(o.toString())
        }

    private fun deleted(ctx: Context, store: MutableMap<String, JsonObject>, action: String?, refName: String) = synchronized(lock) {
        store.remove(ctx.pathParam("id")) ?: return@synchronized notFound(ctx)
        if (action != null) record(action, refName to ctx.pathParam("id"))
        ctx.status(204)
    }

    private fun changeUserSites(ctx: Context, add: Boolean) = synchronized(lock) {
        val sitesOfUser = userSites[ctx.pathParam("id")] ?: return@synchronized notFound(ctx)
        val changed = body(ctx).getAsJsonArray("sites").map { it.asString }
        if (add) sitesOfUser.addAll(changed) else sitesOfUser.removeAll(changed.toSet())
        record(if (add) "userPermissionCreated" else "userPermissionDeleted", "userId" to ctx.pathParam("id"))
        ctx.status(if (add) 200 else 204)
    }

    private fun record(action: String, vararg refs: Pair<String, String?>) {
        val description = JsonObject().apply {
            addProperty("action", action)
            refs.forEach { (k, v) -> if (v != null) addProperty(k, v) }
        }
        publish("cloudEvent", action, description)
    }

    private fun recordDeviceEvent(action: String, device: JsonObject) {
        val status = device.getAsJsonObject("status")
        val description = JsonObject().apply {
            addProperty("action", action)
            addProperty("deviceId", device.str("deviceId"))
            addProperty("siteId", device.str("siteId"))
            addProperty("timestamp", Instant.now().epochSecond)
            addProperty("batteryLevel", status.str("batteryLevel"))
            addProperty("batteryPercentage", status.str("batteryPercentage"))
            addProperty("batteryStateEx", status.str("batteryStateEx"))
        }
        publish("deviceEvent", action, description)
    }

    /** Keeps the event and POSTs it to every registered webhook with that webhook's callback key. */
    private fun publish(origin: String, name: String, description: JsonObject) {
        val event = JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString())
            addProperty("origin", origin)
            addProperty("name", name)
            addProperty("date", System.currentTimeMillis())
            addProperty("description", description.toString())
        }
        events.add(event)
        for (webhook in webhooks.values.toList()) {
            delivery.execute {
                try {
                    http.send(HttpRequest.newBuilder(URI(webhook.str("callbackUrl")!!))
                        .header("X-Api-Key", webhook.str("callbackApiKey")!!).header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(event.toString())).build(), HttpResponse.BodyHandlers.discarding())
                } catch (e: Exception) {
                    System.err.println("evo-cloud: webhook ${webhook.str("webhookId")} not delivered: $e")
                }
            }
        }
    }

    companion object {
        /** Arguments: port, api key, tenant id, client id, client secret. */
        @JvmStatic
        fun main(args: Array<String>) {
            val cloud = EvoCloudStandIn(args[1], args[2], args[3], args[4]).start(args[0].toInt())
            println("EVO cloud stand-in listening on 127.0.0.1:${cloud.port()}")
        }
    }
}
