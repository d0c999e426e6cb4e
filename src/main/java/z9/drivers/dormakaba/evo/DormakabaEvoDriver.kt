package z9.drivers.dormakaba.evo

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.config.DormakabaEvoDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.dormakaba.evo.api.DormakabaEvoApi
import z9.drivers.dormakaba.evo.api.om.AccessDeviceConfiguration
import z9.drivers.dormakaba.evo.api.om.OneTouchRelock
import z9.drivers.dormakaba.evo.api.om.UpdateAccessDeviceRequest
import z9.drivers.sync.SyncStateTracker
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.sync.SyncObjType
import z9.platform.DevPlatformMgr
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.ControllerRef
import z9.xml.DoorRef

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    DormakabaEvoDriver::class.java,
    "z9.drivers.dormakaba.evo",
    "DormakabaEvoDriver"
)

const val READ_ONLY = false

/** Value marking a site as adopted. */
const val SITE_ADOPTED = "adopted"

/**
 * The dormakaba EVO sync driver: each pass, per enabled EVO controller, signs its tenant in, refreshes the
 * tenant's view, works out what the controller owns, pushes its sites and doors, and registers the tenant's webhook.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class DormakabaEvoDriver : DriverBase(logger) {

    companion object {
        val PLATFORM = DevPlatform.DORMAKABA_EVO
        const val NAME = "dormakaba EVO Driver"

        /** The identifier kept for a webhook's callback key: a fixed prefix, then the key's SHA-256 in hex, never the key. */
        fun computeWebhookKeyIdentifier(callbackApiKey: String): String =
            "DORMAKABA_EVO_WH_" + MessageDigest.getInstance("SHA-256").digest(callbackApiKey.toByteArray(StandardCharsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }

    @Volatile
    private var stopping: Boolean = false

    private var executor: RoundRobinScheduledExecutorService? = null

    private lateinit var driverConfig: DormakabaEvoDriverConfig

    private val tenants = ConcurrentHashMap<String, DormakabaEvoTenant>()

    private val controllerStates = ConcurrentHashMap<Int, DormakabaEvoControllerStateExtension>()

    private val scopedApis = ConcurrentHashMap<Int, DormakabaEvoScopedApi>()

    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {

        LicenseFacade.verifyDevPlatformForDriver(PLATFORM)
        DevPlatformMgr.verifyDevPlatformsContains(PLATFORM)

        this.daemonGlobals = daemonGlobals
        this.dbFacade = DbFacade(logger, daemonGlobals)
        this.driverConfig = daemonGlobals.daemonConfig.dormakabaEvoDriverConfig ?: DormakabaEvoDriverConfig()

        executor = RoundRobinScheduledExecutorService(threadGroup, "<$NAME>", 1).also {
            it.scheduleWithFixedDelay({ pass() }, 0, driverConfig.passIntervalMillis, TimeUnit.MILLISECONDS)
        }
    }

    override fun stop() {
        stopping = true
        executor?.shutdownNow()
        tenants.values.forEach { it.shutdown() }
    }

    override fun join(millis: Int) {
        executor?.join(millis)
    }

    override fun getThreads(): List<Thread>? = executor?.allThreads

    override fun healthCheck() {
        super.healthCheck()
        healthCheck(executor!!)
    }

    /** One pass over the enabled EVO controllers; a failure of one controller does not stop the others. */
    fun pass() {
        val controllerUnids = dbFacade.openSession().use { session ->
            DormakabaEvoOwnership.findEvoControllers(session).filter { it.enabled }.map { it.unid }
        }
        for (controllerUnid in controllerUnids) {
            if (stopping) return
            val session = dbFacade.openSession()
            try {
                val controller = session.get(Controller::class.java, controllerUnid)
                try {
                    syncController(session, controller)
                } catch (e: Exception) {
                    logger.warn("${logPrefix(controller)}pass: $e", e)
                }
            } finally {
                DbFacade.closeSession(logger, session)
            }
        }
    }

    /** The controller's own sign-in values when its config holds them, else the driver config's. */
    fun credentialsOf(controller: Controller): DormakabaEvoCredentials {
        val cc = controller.controllerConfig
        if (cc?.tenantId != null && cc.clientId != null && cc.clientSecret != null && cc.apiKey != null) {
            return DormakabaEvoCredentials(cc.tenantId, cc.clientId, cc.clientSecret, cc.apiKey, DormakabaEvoCredsSource.DB)
        }
        val dc = driverConfig
        return DormakabaEvoCredentials(dc.tenantId ?: throw IllegalStateException("no tenantId configured"),
            dc.clientId ?: "", dc.clientSecret ?: "", dc.apiKey ?: "", DormakabaEvoCredsSource.DRIVER_CONFIG)
    }

    private fun syncController(session: Session, controller: Controller) {
        val logPrefix = logPrefix(controller)
        val credentials = credentialsOf(controller)
        controllerStates.compute(controller.unid) { _, old ->
            old?.takeIf { it.credentials == credentials } ?: DormakabaEvoControllerStateExtension(credentials)
        }
        val tenant = tenants.computeIfAbsent(credentials.tenantId) { tenantId ->
            val tenantLogPrefix = "[dormakaba EVO tenant=${DormakabaEvoTenant.tenantRef(tenantId)}] "
            DormakabaEvoTenant(tenantId, credentials,
                DormakabaEvoApi(HttpClient(CIO), driverConfig.apiBaseUrl, driverConfig.oauthBaseUrl, tenantLogPrefix))
        }
        tenant.updateCredentials(credentials)
        tenant.ensureAuthenticated()
        tenant.refreshOrAwaitFirst(driverConfig.passIntervalMillis, 60_000)

        val scopedApi = scopedApis.compute(controller.unid) { _, old ->
            old?.takeIf { it.tenant === tenant } ?: DormakabaEvoScopedApi(tenant, controller.unid, logPrefix)
        }!!
        scopedApi.setOwnedSiteIds(DormakabaEvoOwnership.ownedSiteIds(session, controller.unid, tenant.getSites().map { it.id!! }))
        scopedApi.setOwnedCredentialIds(DormakabaEvoOwnership.credentialOwners(session).filterValues { it == controller.unid }.keys)
        scopedApi.setOwnedUserIds(DormakabaEvoOwnership.remoteTags(session, controller.unid, SyncObjType.CRED_HOLDER))

        val syncState = SyncStateTracker(ControllerRef(controller), controller.account?.unid, PLATFORM)
        syncState.open(session)
        val toDomain = Domain2DormakabaEvo(0, logPrefix)

        if (!READ_ONLY) {
            syncSites(session, controller, scopedApi, syncState, toDomain)
            syncDoors(session, controller, scopedApi, toDomain)
        }
        registerWebhook(controller, tenant)
        DbFacade.flushAndCommit(session)
    }

    private fun syncSites(
        session: Session, controller: Controller, scopedApi: DormakabaEvoScopedApi, syncState: SyncStateTracker, toDomain: Domain2DormakabaEvo,
    ) {
        val tenant = scopedApi.tenant
        val criteria = session.createCriteria(z9.om.Site::class.java).add(Restrictions.eq("devPlatform", PLATFORM))
        val account = controller.account
        criteria.add(if (account != null) Restrictions.eq("account.unid", account.unid) else Restrictions.isNull("account"))
        val sites = criteria.list() as List<z9.om.Site>
        val recorded = syncState.getSyncStateElements(session, SyncObjType.SITE).associateBy { it.objUnid }

        for (site in sites) {
            val wanted = try {
                toDomain.toSite(site)
            } catch (e: SkipDomainObjectException) {
                logger.info("${scopedApi.logPrefix}syncSites: ${site.unid}: $e")
                continue
            }
            val externalId = site.externalId
            if (externalId == null) {
                val id = scopedApi.createSite(wanted)
                site.externalId = id
                syncState.putSyncStateElement(session, SyncObjType.SITE, site.unid, id, null)
                continue
            }
            val current = tenant.getSite(externalId) ?: continue
            if (recorded[site.unid]?.remoteTag != externalId) {
                // A tenant site that this controller did not create: adopted when no other controller owns it.
                val owner = DormakabaEvoOwnership.siteOwners(session, listOf(externalId))[externalId]
                if (owner != null && owner != controller.unid) continue
                scopedApi.adoptSite(current)
                syncState.putSyncStateElement(session, SyncObjType.SITE, site.unid, externalId, SITE_ADOPTED)
            }
            if (current.copy(id = null) != wanted) scopedApi.updateSite(externalId, wanted)
        }

        val siteUnids = sites.map { it.unid }.toSet()
        for (element in recorded.values) {
            if (element.objUnid in siteUnids) continue
            val id = element.remoteTag
            if (id != null && scopedApi.ownsSite(id)) {
                if (element.remoteExtra == SITE_ADOPTED) scopedApi.releaseSite(id) else scopedApi.deleteSite(id)
            }
            syncState.removeSyncStateElement(session, element)
        }
    }

    private fun syncDoors(session: Session, controller: Controller, scopedApi: DormakabaEvoScopedApi, toDomain: Domain2DormakabaEvo) {
        val doors = session.createCriteria(Door::class.java)
            .add(Restrictions.eq("devPlatform", PLATFORM))
            .add(Restrictions.eq("enabled", true))
            .add(Restrictions.eq("physicalParent.unid", controller.unid))
            .list() as List<Door>
        for (door in doors) {
            val wanted = try {
                toDomain.toAccessDevice(door)
            } catch (e: UnconvertableDomainObjectException) {
                logger.info("${scopedApi.logPrefix}syncDoors: ${DoorRef(door)}: $e")
                continue
            }
            val externalId = door.externalId
            if (externalId == null) {
                door.externalId = scopedApi.createAccessDevice(wanted)
                continue
            }
            val current = scopedApi.tenant.getAccessDevice(externalId) ?: continue
            val request = wanted.configuration.toUpdateRequest()
            if (current.configuration.toUpdateRequest() != request) {
                scopedApi.updateAccessDevice(externalId, request)
                scopedApi.getAccessDevice(externalId)
            }
        }
    }

    private fun AccessDeviceConfiguration.toUpdateRequest() = UpdateAccessDeviceRequest(
        name, oneTouchRelock?.let { it == OneTouchRelock.ON }, volume, autoRelockTime, timeZone, credentialOperationMode)

    /** Registers the tenant's webhook once, then gives the controller the identifier of its callback key. */
    private fun registerWebhook(controller: Controller, tenant: DormakabaEvoTenant) {
        val callbackUrl = driverConfig.callbackUrl ?: return
        synchronized(tenant.webhookLock) {
            if (tenant.webhookKeyIdentifier == null) {
                val key = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
                tenant.api.listWebhooks().filter { it.callbackUrl == callbackUrl }.forEach { tenant.api.deleteWebhook(it.webhookId!!) }
                tenant.api.createWebhook(callbackUrl, key)
                tenant.webhookKeyIdentifier = computeWebhookKeyIdentifier(key)
            }
        }
        controller.controllerConfig.encryptionKeyRef.keyIdentifier = tenant.webhookKeyIdentifier
    }
}
