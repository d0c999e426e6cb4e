package z9.drivers.dormakaba.evo

import evocloud.EvoCloudStandIn
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import org.hibernate.Session
import z9.config.DaemonConfig
import z9.config.DormakabaEvoCallbackPublisherConfig
import z9.config.DormakabaEvoDriverConfig
import z9.config.WebServerConfig
import z9.daemon.Z9DaemonGlobals
import z9.drivers.dormakaba.evo.api.DormakabaEvoApi
import z9.om.Account
import z9.om.Site
import z9.om.dev.ControllerConfig
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.EncryptionKeyRef
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncState
import z9.om.sync.SyncStateElement
import java.net.ServerSocket
import java.util.UUID

/** The tests' shared world: the EVO cloud stand-in on a free local port and the host's H2 database. */
object Fixture {
    const val API_KEY = "api-key"
    const val TENANT_ID = "tenant-1"
    const val CLIENT_ID = "client-1"
    const val CLIENT_SECRET = "secret-1"

    val cloud: EvoCloudStandIn by lazy { EvoCloudStandIn(API_KEY, TENANT_ID, CLIENT_ID, CLIENT_SECRET).start(0) }
    val baseUrl: String get() = "http://127.0.0.1:${cloud.port()}"

    /**
     * The socket is closed on return, so only the port number the OS picked is kept.
     */
    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** A daemon config of its own database, the EVO platform holder and the given drivers. */
    fun globals(vararg drivers: String, publisherPort: Int = freePort()) = Z9DaemonGlobals(DaemonConfig(
        jdbcUrl = "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1",
        devPlatformInfoHolders = listOf("z9.platform.DormakabaEvoDevPlatformInfoHolder"),
        drivers = drivers.toList(),
        dormakabaEvoCallbackPublisherConfig = DormakabaEvoCallbackPublisherConfig(WebServerConfig(publisherPort)),
    ))

    /** A daemon config running the sync driver against [cloud], with a pass an hour after the first. */
    fun driverGlobals(cloud: EvoCloudStandIn, callbackUrl: String? = null, vararg others: String, publisherPort: Int = freePort()) =
        globals(*others, DormakabaEvoDriver::class.java.name, publisherPort = publisherPort).apply {
        val url = "http://127.0.0.1:${cloud.port()}"
        daemonConfig.dormakabaEvoDriverConfig = DormakabaEvoDriverConfig(url, url, TENANT_ID, CLIENT_ID, CLIENT_SECRET, API_KEY, callbackUrl, 3_600_000)
    }

    /** Retries [block] until it passes or 30 seconds are up. */
    fun <T> eventually(block: () -> T): T {
        // Every failure before this deadline is retried, assertion errors included, because
        // Throwable is caught.
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            try {
                return block()
            } catch (e: Throwable) {
                // Once the deadline has passed, the last failure is rethrown as it is.
                if (System.currentTimeMillis() > deadline) throw e
                // A 200 ms wait between tries gives about 150 tries in 30 seconds.
                Thread.sleep(200)
            }
        }
    }

    /**
     * The same base URL is used for both addresses, as in driverGlobals.
     */
    fun api(signIn: Boolean = true, baseUrl: String = this.baseUrl) = DormakabaEvoApi(HttpClient(CIO), baseUrl, baseUrl, "[test] ").apply {
        // With an interval of 0, test calls are not spaced out.
        rateLimitIntervalMs = 0
        // With signIn = false the api is left signed out; the tenant test relies on this.
        if (signIn) authenticate(API_KEY, TENANT_ID, CLIENT_ID, CLIENT_SECRET)
    }

    /** An enabled EVO controller of a new account, with the webhook key identifier of [callbackKey]. */
    fun Session.evoController(callbackKey: String? = null, account: Account? = Account().also { save(it) }) = Controller().also { c ->
        c.name = "EVO ${UUID.randomUUID()}"
        c.devPlatform = DevPlatform.DORMAKABA_EVO
        c.devMod = DevMod.IO_CONTROLLER_DORMAKABA_EVO_API
        c.enabled = true
        // The default for account makes and saves a new Account on each call, so controllers never
        // share one unless it is passed in; passing null leaves it unset.
        c.account = account
        c.controllerConfig = ControllerConfig().apply {
            // Without callbackKey the identifier stays null; otherwise it holds the value computed
            // from the key, not the key itself.
            encryptionKeyRef = EncryptionKeyRef().apply { keyIdentifier = callbackKey?.let { DormakabaEvoDriver.computeWebhookKeyIdentifier(it) } }
        }
        save(c)
    }

    /** An EVO site record of [account]. */
    fun Session.evoSite(account: Account?, name: String, externalId: String? = null) = Site().also {
        it.name = name
        it.devPlatform = DevPlatform.DORMAKABA_EVO
        it.account = account
        it.externalId = externalId
        save(it)
    }

    /** An enabled EVO door of [controller] for the lock [externalId]. */
    fun Session.evoDoor(controller: Controller, externalId: String?, site: Site? = null) = Door().also { d ->
        d.name = "Door $externalId"
        d.devPlatform = DevPlatform.DORMAKABA_EVO
        d.devMod = DevMod.DOOR_DORMAKABA_EVO
        d.enabled = true
        d.externalId = externalId
        // The door takes its controller's account, so both fall under the same account.
        d.account = controller.account
        d.physicalParent = controller
        d.site = site
        save(d)
    }

    /** Records in [controller]'s sync state that [objUnid] stands for [remoteTag]. */
    fun Session.link(controller: Controller, objType: SyncObjType, objUnid: Int, remoteTag: String) {
        // Each call saves a new SyncState keyed by the controller's unid as text, with type DEV.
        val state = SyncState().apply { destType = SyncDestinationType.DEV; destId = controller.unid.toString() }.also { save(it) }
        // This element ties the local object's unid to the remote tag in that state.
        save(SyncStateElement().apply { syncState = state; this.objType = objType; this.objUnid = objUnid; this.remoteTag = remoteTag })
    }

    /** Runs [block] in one committed transaction. */
    fun <T> Z9DaemonGlobals.inSession(block: (Session) -> T): T = sessionFactory.openSession().use { s ->
        s.beginTransaction()
        // Flushing before the commit writes pending saves; if block throws, nothing is committed
        // and use closes the session.
        block(s).also { s.flush(); s.transaction.commit() }
    }
}
