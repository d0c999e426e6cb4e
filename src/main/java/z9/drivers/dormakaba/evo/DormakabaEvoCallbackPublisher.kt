/*
 * Runs an HTTP or HTTPS web server that receives dormakaba EVO event callbacks, checks each
 * callback's X-Api-Key header against the webhook key identifiers of controllers, and passes
 * parsed events to DormakabaEvoEventIngest inside a database session. run sets up globals, builds
 * and starts the Javalin server, then creates the executor; stop, join and getThreads act on
 * whichever of these exist. The response status tells the sender what happened: 401 for a missing
 * or rejected key, 400 for an unparsable body, 500 for failed processing, and 200 otherwise.
 * healthCheck probes the server's own health-check route using the same scheme and port that run
 * uses.
 */
package z9.drivers.dormakaba.evo

import com.google.gson.Gson
import io.javalin.Javalin
import io.javalin.apibuilder.ApiBuilder.get
import io.javalin.apibuilder.ApiBuilder.path
import io.javalin.apibuilder.ApiBuilder.post
import io.javalin.http.Context
import io.javalin.http.HttpStatus
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory
import z9.config.DormakabaEvoCallbackPublisherConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.dormakaba.evo.api.om.DormakabaEvoJson
import z9.drivers.dormakaba.evo.api.om.Event
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.platform.DevPlatformMgr
import z9.tools.Z9HealthCheck
import z9.util.KeystoreUtil
import z9.util.UnobfuscatedLoggerFactory
import z9.webserver.HttpStatusCodeException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

private val logger = UnobfuscatedLoggerFactory.getLogger(
    DormakabaEvoCallbackPublisher::class.java,
    "z9.drivers.dormakaba.evo",
    "DormakabaEvoCallbackPublisher")

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class DormakabaEvoCallbackPublisher : DriverBase(logger) {

    companion object {
        val PLATFORM = DevPlatform.DORMAKABA_EVO
        const val NAME = "dormakaba EVO Callback Publisher"
    }

    @Volatile
    private var stopping: Boolean = false

    // Null until run builds the server; stop() reads it to shut the server down.
    private var javalin: Javalin? = null

    // Created in run only after the server has started, so it stays null if start throws; stop,
    // join and getThreads use safe calls, while healthCheck uses !! and throws if run never got
    // that far.
    private var executor: RoundRobinScheduledExecutorService? = null

    // Used only to parse callback bodies into Event.
    private val gson = DormakabaEvoJson.buildGson()

    // Set in run; handleGetHealthCheck and healthCheck throw if they are used before run.
    private lateinit var healthCheckHandler: HealthCheckHandler

    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {

        // License and platform checks run first, so run fails before any port is opened.
        LicenseFacade.verifyDevPlatformForDriver(PLATFORM)
        DevPlatformMgr.verifyDevPlatformsContains(PLATFORM)

        this.daemonGlobals = daemonGlobals
        this.dbFacade = DbFacade(logger, daemonGlobals)

        this.healthCheckHandler = daemonGlobals.healthCheckHandler

        // A missing config section falls back to defaults.
        val driverConfig = daemonGlobals.daemonConfig.dormakabaEvoCallbackPublisherConfig
            ?: DormakabaEvoCallbackPublisherConfig()

        val wsc = driverConfig.webServerConfig
        // A configured port of 0 means the default: 0 gives 7220, and 8443 gives 8443.
        val listenPort = if (wsc.listenPort != 0) wsc.listenPort else 7220

        val javalin: Javalin

        val method: String
        if (wsc.isUseHttps) {
            method = "https"
            // HTTPS needs both a keystoreConfig and a keystore path; without either, run throws
            // before any server is built.
            val kc = wsc.keystoreConfig ?: throw Exception("useHttps=true, but no keystoreConfig")
            val ksPath = kc.keystore ?: throw Exception("useHttps=true, but no keystore")

            // Runs before the SslContextFactory is pointed at ksPath, so the path exists when
            // Jetty loads it.
            KeystoreUtil.generateKeystoreIfMissing(kc)

            val sslContextFactory = SslContextFactory.Server()
            sslContextFactory.setKeyStorePath(ksPath)
            sslContextFactory.setKeyStorePassword(kc.keystorePassword)

            val httpConfig = HttpConfiguration()
            httpConfig.secureScheme = "https"
            httpConfig.securePort = listenPort

            // Turns off Jetty's check that the request's SNI host matches the certificate.
            val src = SecureRequestCustomizer()
            src.isSniHostCheck = false
            httpConfig.addCustomizer(src)

            javalin = Javalin.create { jc ->
                jc.startup.showJavalinBanner = false
                jc.jetty.port = listenPort
                // Replaces the plain connector with a TLS connector on listenPort that carries
                // HTTP/1.1 using httpConfig.
                jc.jetty.addConnector { server, _ ->
                    val sslConnector = ServerConnector(server,
                        SslConnectionFactory(sslContextFactory, "http/1.1"),
                        HttpConnectionFactory(httpConfig))
                    sslConnector.port = listenPort
                    sslConnector
                }
                // Routes are POST /dormakabaevo/callback/{id} and GET /dormakabaevo/health-check.
                // The HTTP branch below repeats them, so both branches must be changed together.
                jc.routes.apiBuilder {
                    path("dormakabaevo") {
                        path("callback/{id}") {
                            post { ctx ->
                                val id = ctx.pathParam("id")
                                // An empty id gets a 400 and never reaches handlePostCallback.
                                if (id.isEmpty()) {
                                    ctx.status(HttpStatus.BAD_REQUEST).result("Blank id")
                                    return@post
                                }
                                handlePostCallback(ctx, id)
                            }
                        }
                        path("health-check") {
                            get { ctx -> handleGetHealthCheck(ctx) }
                        }
                    }
                }
                // An HttpStatusCodeException answers with its own status and is logged at info.
                // Any other exception gets a 500 with a generic body and a logged stack trace.
                jc.routes.exception(HttpStatusCodeException::class.java) { e, ctx ->
                    logger.info("${ctx.path()}: $e")
                    ctx.status(e.statusCode)
                }
                jc.routes.exception(Exception::class.java) { e, ctx ->
                    logger.error("Unhandled exception at ${ctx.path()}: ${e.message}", e)
                    ctx.status(HttpStatus.INTERNAL_SERVER_ERROR).result("An unexpected error occurred")
                }
                // Unmatched requests are logged with their method, path and query parameters.
                jc.routes.error(HttpStatus.NOT_FOUND) { ctx ->
                    logger.info("Unhandled request: ${ctx.method()} ${ctx.path()} - ${ctx.queryParamMap()}")
                    ctx.status(HttpStatus.NOT_FOUND).result("Not found")
                }
            }
        } else {
            method = "http"
            // Same routes and handlers as the HTTPS branch, using Javalin's default connector.
            javalin = Javalin.create { jc ->
                jc.startup.showJavalinBanner = false
                jc.routes.apiBuilder {
                    path("dormakabaevo") {
                        path("callback/{id}") {
                            post { ctx ->
                                val id = ctx.pathParam("id")
                                if (id.isEmpty()) {
                                    ctx.status(HttpStatus.BAD_REQUEST).result("Blank id")
                                    return@post
                                }
                                handlePostCallback(ctx, id)
                            }
                        }
                        path("health-check") {
                            get { ctx -> handleGetHealthCheck(ctx) }
                        }
                    }
                }
                jc.routes.exception(HttpStatusCodeException::class.java) { e, ctx ->
                    logger.info("${ctx.path()}: $e")
                    ctx.status(e.statusCode)
                }
                jc.routes.exception(Exception::class.java) { e, ctx ->
                    logger.error("Unhandled exception at ${ctx.path()}: ${e.message}", e)
                    ctx.status(HttpStatus.INTERNAL_SERVER_ERROR).result("An unexpected error occurred")
                }
                jc.routes.error(HttpStatus.NOT_FOUND) { ctx ->
                    logger.info("Unhandled request: ${ctx.method()} ${ctx.path()} - ${ctx.queryParamMap()}")
                    ctx.status(HttpStatus.NOT_FOUND).result("Not found")
                }
            }
        }

        this.javalin = javalin

        logger.info("Starting Javalin web server, using $method, listening on port $listenPort")

        javalin.start(listenPort)

        // Null means one thread; values above 1 are only logged at debug level.
        var numExecutorThreads = driverConfig.numExecutorThreads
        if (numExecutorThreads == null) {
            numExecutorThreads = 1
        } else {
            if (numExecutorThreads > 1) {
                if (logger.isDebugEnabled) {
                    logger.debug("numExecutorThreads: $numExecutorThreads")
                }
            }
        }

        executor = RoundRobinScheduledExecutorService(threadGroup,
            "<$NAME>", numExecutorThreads)
    }

    // Stops the server before the executor, so no new callbacks arrive during shutdown; the safe
    // calls make each step a no-op for parts run never created.
    override fun stop() {
        stopping = true

        javalin?.stop()
        executor?.shutdownNow()
    }

    override fun join(millis: Int) {
        executor?.join(millis)
    }

    // Null before run has created the executor.
    override fun getThreads(): List<Thread>? = executor?.allThreads

    private fun handleGetHealthCheck(ctx: Context) {
        // The status comes entirely from the shared health-check handler.
        ctx.status(healthCheckHandler.handleGetHealthCheck(logger))
    }

    // Returns the trimmed callback API key from the X-Api-Key header, or null when it is
    // absent or blank.
    private fun extractCallbackApiKey(ctx: Context): String? {
        // Whitespace alone trims to "" and so yields null, just as an absent header does.
        val header = ctx.header("X-Api-Key")?.trim()
        return if (header.isNullOrEmpty()) null else header
    }

    private fun handlePostCallback(ctx: Context, id: String) {
        // The body is read once and used for both logging and parsing.
        val body = ctx.body()
        logger.info(
            "handlePostCallback: id=$id contentType=${ctx.contentType()} " +
                "contentLength=${ctx.contentLength()} remoteIp=${ctx.ip()} " +
                "xForwardedFor=${ctx.header("X-Forwarded-For")} headerNames=${ctx.headerMap().keys}")
        // The full body is logged only at debug level; the info line above carries metadata alone.
        if (logger.isDebugEnabled) {
            logger.debug("handlePostCallback: id=$id body=$body")
        }

        // The key is checked before parsing, so a request with no key gets 401 even when its body
        // is also invalid.
        val presented = extractCallbackApiKey(ctx)
        if (presented == null) {
            logger.warn("handlePostCallback: id=$id: no callbackApiKey in X-Api-Key from ${ctx.ip()}; rejecting")
            ctx.status(HttpStatus.UNAUTHORIZED).result("Missing callbackApiKey")
            return
        }

        // An unparsable body is a rejected callback (400).
        val event = try {
            // Gson returns null for an empty body; the throw turns that into the same 400 path as
            // malformed JSON.
            gson.fromJson(body, Event::class.java)
                ?: throw IllegalArgumentException("empty body")
        } catch (e: Exception) {
            // At warn level only the exception class and the body's shape are logged; the full
            // exception goes to debug.
            logger.warn(
                "handlePostCallback: id=$id: unable to parse body as an Event: " +
                    "${e.javaClass.simpleName}; ${DormakabaEvoJson.describeShape(body)}")
            if (logger.isDebugEnabled) {
                logger.debug("handlePostCallback: id=$id: unable to parse body as an Event: $e")
            }
            ctx.status(HttpStatus.BAD_REQUEST)
            return
        }

        // Derived once from the presented key and encoded as ASCII bytes, so the authorize check
        // below can compare it byte for byte with each controller's stored identifier.
        val webhookKeyIdentifier = DormakabaEvoDriver.computeWebhookKeyIdentifier(presented)
            .toByteArray(StandardCharsets.US_ASCII)

        // A controller accepts the callback when its webhook key identifier matches the one
        // derived from the presented key (constant-time comparison).
        val authorize: (Controller) -> Boolean = { controller ->
            val expected = controller.controllerConfig?.encryptionKeyRef?.keyIdentifier
            expected != null &&
                expected.startsWith("DORMAKABA_EVO_WH_") &&
                MessageDigest.isEqual(expected.toByteArray(StandardCharsets.US_ASCII), webhookKeyIdentifier)
        }

        // One session per callback; the finally block closes it on every path, including the early
        // returns inside try.
        val session = dbFacade.openSession()
        try {
            // How authorize is applied to controllers is up to ingest; only the returned result
            // shapes the response.
            val result = DormakabaEvoEventIngest.ingest(dbFacade, session, event, null, authorize)
            if (logger.isDebugEnabled) {
                logger.debug("handlePostCallback: id=$id event id=${event.id}: $result")
            }
            // NOT_AUTHORIZED gives 401. The return still runs the finally block, which closes the
            // session.
            if (result == DormakabaEvoEventIngest.Result.NOT_AUTHORIZED) {
                ctx.status(HttpStatus.UNAUTHORIZED).result("Invalid callbackApiKey")
                return
            }
        } catch (e: Exception) {
            // A parsed event whose processing failed is answered with 500 so dormakaba retries.
            logger.warn(
                "handlePostCallback: id=$id event id=${event.id}: failed to process, " +
                    "answering 500 so dormakaba retries: $e", e)
            ctx.status(HttpStatus.INTERNAL_SERVER_ERROR)
            return
        } finally {
            DbFacade.closeSession(logger, session)
        }

        // Every ingest result other than NOT_AUTHORIZED is acknowledged with a 2xx, so
        // dormakaba does not resend the event.
        ctx.status(HttpStatus.OK)
    }

    // Runs the base check and the executor check, then an HTTP self-probe. The probe is skipped
    // while the handler reports that it is handling a GET health check.
    override fun healthCheck() {
        super.healthCheck()
        healthCheck(executor!!)

        if (!healthCheckHandler.handlingGetHealthCheck()) {
            val driverConfig = daemonGlobals.daemonConfig.dormakabaEvoCallbackPublisherConfig
                ?: DormakabaEvoCallbackPublisherConfig()
            val wsc = driverConfig.webServerConfig
            val listenPort = if (wsc.listenPort != 0) wsc.listenPort else 7220
            val method = if (wsc.isUseHttps) "https" else "http"
            Z9HealthCheck.healthCheck("$method://localhost:$listenPort/dormakabaevo/health-check")
        }
    }
}
