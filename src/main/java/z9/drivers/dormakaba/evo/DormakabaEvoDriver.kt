/*
 * Passes run on a one-thread scheduled executor, and each pass opens one Hibernate session per
 * enabled controller. Controllers with the same tenant id share one DormakabaEvoTenant, which
 * holds the API client, a background thread, event-poll state and sweep state. Each controller
 * also gets its own DormakabaEvoControllerStateExtension and DormakabaEvoScopedApi, and these are
 * rebuilt when its credentials or tenant change. For each controller the order is fixed: sign in
 * and refresh the tenant, set the scoped API's owned sites, credentials and users, sync sites,
 * doors, creds and administrators, register the webhook, poll lock state and commit. Only after
 * the commit does it clear in-flight credential ids and queue event polling and sweeping on the
 * tenant's thread.
 */
package z9.drivers.dormakaba.evo

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.config.DormakabaEvoDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.devstatedelta.OnlineDelta
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.dormakaba.evo.api.DormakabaEvoAlreadyExistsException
import z9.drivers.dormakaba.evo.api.DormakabaEvoApi
import z9.drivers.dormakaba.evo.api.DormakabaEvoUserElsewhereException
import z9.drivers.dormakaba.evo.api.om.AccessDeviceBatteryState
import z9.drivers.dormakaba.evo.api.om.AccessDeviceConfiguration
import z9.drivers.dormakaba.evo.api.om.Credential
import z9.drivers.dormakaba.evo.api.om.CredentialWithPermissions
import z9.drivers.dormakaba.evo.api.om.OneTouchRelock
import z9.drivers.dormakaba.evo.api.om.UpdateAccessDeviceRequest
import z9.drivers.dormakaba.evo.api.om.UserInviteRequest
import z9.drivers.sync.SyncStateTracker
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.credholder.CredHolder
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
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

/**
 * When true, a pass skips pushing sites, doors, creds and administrators, but still registers the
 * webhook and polls lock state.
 */
const val READ_ONLY = false

/** Value marking a site as adopted. */
const val SITE_ADOPTED = "adopted"

/**
 * The dormakaba EVO sync driver: each pass, per enabled EVO controller, signs its tenant in, refreshes the
 * tenant's view, works out what the controller owns, pushes its sites, doors, creds with permissions and lock
 * administrators, registers the tenant's webhook and polls its locks' state; per tenant, in the background, it polls
 * the events into Evts and sweeps orphan credentials. The host's momentary unlocks open a lock through its controller.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class DormakabaEvoDriver : DriverBase(logger) {

    /**
     * PLATFORM is verified at startup and matched on Sites, Doors and external-id lookups. The
     * webhook identifier is always the prefix plus 64 lowercase hex characters, since SHA-256
     * yields 32 bytes and each is formatted with %02x.
     */
    companion object {
        val PLATFORM = DevPlatform.DORMAKABA_EVO
        const val NAME = "dormakaba EVO Driver"

        /** The identifier kept for a webhook's callback key: a fixed prefix, then the key's SHA-256 in hex, never the key. */
        fun computeWebhookKeyIdentifier(callbackApiKey: String): String =
            "DORMAKABA_EVO_WH_" + MessageDigest.getInstance("SHA-256").digest(callbackApiKey.toByteArray(StandardCharsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }

    /**
     * Written by stop on the caller's thread and read by pass on the executor thread. It is
     * checked only between controllers, so the controller being synced runs to the end.
     */
    @Volatile
    private var stopping: Boolean = false

    /**
     * Null until run; healthCheck uses !! on it and throws NullPointerException if called before
     * run.
     */
    private var executor: RoundRobinScheduledExecutorService? = null

    /**
     * Set in run before the executor is created, so pass never reads it uninitialised.
     */
    private lateinit var driverConfig: DormakabaEvoDriverConfig

    /**
     * Keyed by tenant id, so every controller with the same tenant id shares one tenant object,
     * its HTTP client and its background thread; stop shuts each one down.
     */
    val tenants = ConcurrentHashMap<String, DormakabaEvoTenant>()

    /**
     * Keyed by controller unid and replaced whenever the resolved credentials differ by data-class
     * equality, which includes their source.
     */
    private val controllerStates = ConcurrentHashMap<Int, DormakabaEvoControllerStateExtension>()

    /**
     * Also read by momentaryUnlock from other threads, so a controller can be unlocked only after
     * a pass has built its scoped API.
     */
    private val scopedApis = ConcurrentHashMap<Int, DormakabaEvoScopedApi>()

    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {

        // Both checks run before any state or thread is created, so a failed verification leaves
        // the driver without an executor.
        LicenseFacade.verifyDevPlatformForDriver(PLATFORM)
        DevPlatformMgr.verifyDevPlatformsContains(PLATFORM)

        this.daemonGlobals = daemonGlobals
        this.dbFacade = DbFacade(logger, daemonGlobals)
        // Falls back to a default config when the daemon config has no EVO section.
        this.driverConfig = daemonGlobals.daemonConfig.dormakabaEvoDriverConfig ?: DormakabaEvoDriverConfig()

        // With one thread and a fixed delay, passes never overlap, and the next pass starts
        // passIntervalMillis after the previous one ends; the first starts immediately.
        executor = RoundRobinScheduledExecutorService(threadGroup, "<$NAME>", 1).also {
            it.scheduleWithFixedDelay({ pass() }, 0, driverConfig.passIntervalMillis, TimeUnit.MILLISECONDS)
        }
    }

    override fun stop() {
        // The flag is set before shutdownNow so that the controller loop exits at its next check
        // even if the interrupt is swallowed.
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
        // Fails with NullPointerException when run has not created the executor.
        healthCheck(executor!!)
    }

    /** One pass over the enabled EVO controllers; a failure of one controller does not stop the others. */
    fun pass() {
        // The unids are read in a short session, and each controller then gets its own session, so
        // one controller's failure does not leave another session in a broken state.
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
                    // The failure is only logged; the session is still closed in the finally
                    // block, and the loop goes on to the next controller.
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
        // All four values must be present on the controller config. For example, a config with a
        // tenantId but no apiKey falls back entirely to the driver config and is marked
        // DRIVER_CONFIG.
        if (cc?.tenantId != null && cc.clientId != null && cc.clientSecret != null && cc.apiKey != null) {
            return DormakabaEvoCredentials(cc.tenantId, cc.clientId, cc.clientSecret, cc.apiKey, DormakabaEvoCredsSource.DB)
        }
        val dc = driverConfig
        // Only tenantId is required from the driver config; a missing clientId, clientSecret or
        // apiKey becomes an empty string.
        return DormakabaEvoCredentials(dc.tenantId ?: throw IllegalStateException("no tenantId configured"),
            dc.clientId ?: "", dc.clientSecret ?: "", dc.apiKey ?: "", DormakabaEvoCredsSource.DRIVER_CONFIG)
    }

    private fun syncController(session: Session, controller: Controller) {
        val logPrefix = logPrefix(controller)
        val credentials = credentialsOf(controller)
        // Keeps the old state only when the credentials are equal. A fresh state starts with
        // lastStatusPollMillis 0, so its lock status is polled on this pass.
        val state = controllerStates.compute(controller.unid) { _, old ->
            old?.takeIf { it.credentials == credentials } ?: DormakabaEvoControllerStateExtension(credentials)
        }!!
        // These sets guard against duplicate work within one pass only, so they are emptied before
        // the sync steps use them.
        state.appUserLinksThisPass.clear()
        state.appUsersReleasedThisPass.clear()
        state.credentialIdsTakenThisPass.clear()
        // The tenant and its CIO client are built once per tenant id; updateCredentials then
        // applies the credentials of whichever controller is being synced.
        val tenant = tenants.computeIfAbsent(credentials.tenantId) { tenantId ->
            val tenantLogPrefix = "[dormakaba EVO tenant=${DormakabaEvoTenant.tenantRef(tenantId)}] "
            DormakabaEvoTenant(tenantId, credentials,
                DormakabaEvoApi(HttpClient(CIO), driverConfig.apiBaseUrl, driverConfig.oauthBaseUrl, tenantLogPrefix))
        }
        tenant.updateCredentials(credentials)
        tenant.ensureAuthenticated()
        // Must finish before ownership is computed, because the owned site ids below are drawn
        // from tenant.getSites().
        tenant.refreshOrAwaitFirst(driverConfig.passIntervalMillis, 60_000)

        // Compared by identity, so the scoped API is rebuilt when the controller's tenant id maps
        // to a different tenant object.
        val scopedApi = scopedApis.compute(controller.unid) { _, old ->
            old?.takeIf { it.tenant === tenant } ?: DormakabaEvoScopedApi(tenant, controller.unid, logPrefix)
        }!!
        // A tenant site without an id makes the !! throw, and the pass for this controller fails.
        scopedApi.setOwnedSiteIds(DormakabaEvoOwnership.ownedSiteIds(session, controller.unid, tenant.getSites().map { it.id!! }))
        // credentialOwners maps credential id to owning controller unid; only this controller's
        // ids are kept.
        val ownedCredentialIds = DormakabaEvoOwnership.credentialOwners(session).filterValues { it == controller.unid }.keys
        scopedApi.setOwnedCredentialIds(ownedCredentialIds)
        scopedApi.setOwnedUserIds(DormakabaEvoOwnership.remoteTags(session, controller.unid, SyncObjType.CRED_HOLDER))

        val syncState = SyncStateTracker(ControllerRef(controller), controller.account?.unid, PLATFORM)
        // The tracker is opened and a transaction begun before any sync step writes elements or
        // external ids.
        syncState.open(session)
        DbFacade.beginTransactionIfNotActive(session)
        val toDomain = Domain2DormakabaEvo(0, logPrefix)

        var savedIds = emptyList<String>()
        if (!READ_ONLY) {
            syncSites(session, controller, scopedApi, syncState, toDomain)
            syncDoors(session, controller, scopedApi, toDomain)
            savedIds = syncCreds(session, controller, scopedApi, syncState, toDomain, state, ownedCredentialIds)
            syncAdministrators(session, controller, scopedApi, syncState, toDomain, state)
        }
        registerWebhook(controller, tenant)
        val now = System.currentTimeMillis()
        // Lock status is polled at most once per passIntervalMillis. With a 60000 ms interval and
        // a last poll at t, a pass at t+59000 skips and one at t+61000 polls.
        if (now - state.lastStatusPollMillis >= driverConfig.passIntervalMillis) {
            state.lastStatusPollMillis = now
            pollDevState(session, scopedApi, toDomain)
        }
        // The commit comes before removeInFlightCredentialIds, so new credential ids leave the
        // in-flight set only once their owning sync rows are visible to sweep's read of
        // credentialOwners.
        DbFacade.flushAndCommit(session)
        tenant.removeInFlightCredentialIds(savedIds)
        // Queued on every pass; it is dropped when the previous event poll for this tenant is
        // still queued or running.
        inBackground(tenant, tenant.pollEvtsInProgress, "pollEvts") { pollEvts(tenant) }
        // lastSweepMillis is set in a finally block, so a failed sweep also waits a full interval
        // before the next try.
        if (now - tenant.lastSweepMillis >= driverConfig.passIntervalMillis) {
            inBackground(tenant, tenant.sweepInProgress, "sweep") {
                try {
                    sweep(tenant)
                } finally {
                    tenant.lastSweepMillis = System.currentTimeMillis()
                }
            }
        }
    }

    /** Runs [work] on the tenant's background thread unless [guard] shows it already running. */
    private fun inBackground(tenant: DormakabaEvoTenant, guard: AtomicBoolean, what: String, work: () -> Unit) {
        // compareAndSet keeps at most one task of each kind per tenant queued or running. The
        // guard is cleared in the finally block even when the work throws.
        if (!guard.compareAndSet(false, true)) return
        tenant.background.execute {
            try {
                work()
            } catch (e: Exception) {
                logger.warn("${tenant.logPrefix}$what: $e", e)
            } finally {
                guard.set(false)
            }
        }
    }

    /** Walks the tenant's events from the end of the last window (the first time: from now) to now into Evts. */
    fun pollEvts(tenant: DormakabaEvoTenant) {
        // A leftover iterator means an earlier poll failed part-way, so its window and page cursor
        // are resumed. On the first poll, fromDate equals windowToDate, so the window is empty and
        // the next poll starts from that instant.
        val iterator = tenant.pollEvtsIterator ?: DormakabaEvoPollEvtsIterator().apply {
            windowToDate = Date()
            fromDate = if (tenant.lastPollEvtsMillis > 0) Date(tenant.lastPollEvtsMillis) else windowToDate
        }
        tenant.pollEvtsIterator = iterator
        // The half-open window, ge from and lt to, means an event stamped exactly at a boundary
        // falls into one window only.
        val filter = "date ge ${iterator.fromDate!!.toInstant()} and date lt ${iterator.windowToDate!!.toInstant()}"
        do {
            // Pages of up to 100 events are fetched using the cursor kept on the iterator, so a
            // retry continues from the last page that was stored.
            val page = tenant.api.getPageEvent(100, iterator.next, filter)
            // Each page is ingested in its own session.
            dbFacade.openSession().use { session ->
                page.items.forEach { DormakabaEvoEventIngest.ingest(dbFacade, session, it, tenant, null) }
            }
            iterator.next = page.next
        } while (iterator.hasMore())
        // The window end becomes the next window's start only after all pages are done; clearing
        // the iterator makes the next poll open a new window.
        tenant.lastPollEvtsMillis = iterator.windowToDate!!.time
        tenant.pollEvtsIterator = null
    }

    /** Reads each lock the controller owns and puts its battery and connection state on the Door of that lock. */
    private fun pollDevState(session: Session, scopedApi: DormakabaEvoScopedApi, toDomain: Domain2DormakabaEvo) {
        // A lock is skipped when its device, its status or its Door cannot be found.
        for (lock in scopedApi.ownedAccessDevices()) {
            val device = scopedApi.getAccessDevice(lock.deviceId!!) ?: continue
            val info = DormakabaEvoDriverPollDevStateDeviceInfo(device.status ?: continue, device.model)
            val door = DbFacade.findDevByExternalId(session, lock.deviceId, PLATFORM, DevType.DOOR) ?: continue
            val status = info.status
            // The extended battery state is preferred. Otherwise GOOD maps to "Good", any other
            // state maps to "Critical", and a missing state stays null.
            val batteryStateEx = status.batteryStateEx ?: status.batteryState?.let { if (it == AccessDeviceBatteryState.GOOD) "Good" else "Critical" }
            // The online delta is added only when the device reports connected as true or false.
            val deltas = toDomain.toBatteryDeltas(batteryStateEx, status.batteryPercentage.toBatteryPercent(), status.batteryLevel?.toDoubleOrNull()) +
                listOfNotNull(status.connected?.let { OnlineDelta(it) })
            dbFacade.changeDevAspectState(scopedApi.logPrefix, session, door, *deltas.toTypedArray())
        }
    }

    /** Opens the door's lock through its controller's scoped API; a door whose lock the controller does not own is refused. */
    override fun momentaryUnlock(doorUnid: Int): Boolean = dbFacade.openSession().use { session ->
        val door = session.get(Door::class.java, doorUnid)
        // Looked up by the door's controller unid in the in-memory map, not in the database.
        val scopedApi = door?.physicalParent?.unid?.let { scopedApis[it] }
        val externalId = door?.externalId
        // Returns false for a door of another platform, a door with no external id, or a
        // controller with no scoped API yet.
        if (door?.devPlatform != PLATFORM || scopedApi == null || externalId == null) return false
        try {
            // Only an ownership refusal is turned into false; other exceptions from the API
            // propagate to the caller.
            scopedApi.remoteOpen(externalId)
            true
        } catch (e: DormakabaEvoOwnershipException) {
            logger.warn("${logPrefix(door)}momentaryUnlock refused: ${e.message}")
            false
        }
    }

    /**
     * Pushes the account's enabled creds with their permissions on the locks this controller owns, records each
     * as a CRED element, and deletes the credentials of recorded creds that no longer convert. Returns the saved ids.
     */
    private fun syncCreds(
        session: Session, controller: Controller, scopedApi: DormakabaEvoScopedApi, syncState: SyncStateTracker,
        toDomain: Domain2DormakabaEvo, state: DormakabaEvoControllerStateExtension, ownedCredentialIds: Collection<String>,
    ): List<String> {
        // Preloads this controller's owned credentials, so the update checks below compare against
        // cached copies.
        val cache = DormakabaEvoApiCache()
        cache.load(scopedApi, ownedCredentialIds)
        val criteria = session.createCriteria(Cred::class.java).add(Restrictions.eq("enabled", true)).add(ofAccountOf(controller))
        val wanted = LinkedHashMap<Cred, Pair<CredentialWithPermissions, CredentialWithPermissions?>>()
        for (cred in criteria.list() as List<Cred>) {
            val ofCred = try {
                // Creds that are skipped or cannot be converted are left out of wanted, so their
                // recorded elements are deleted by the cleanup loop below.
                toDomain.toCredentialsWithUnboundPermissions(cred)
            } catch (e: SkipDomainObjectException) {
                continue
            } catch (e: UnconvertableDomainObjectException) {
                continue
            }
            // Drops permissions on locks this controller does not own. For example, a cred with
            // permissions on lock A, owned here, and lock B, owned elsewhere, keeps only A.
            fun CredentialWithPermissions.owned() = copy(permissions = permissions.filter { scopedApi.ownsAccessDevice(it.accessDeviceId) })
            val main = ofCred.main.owned()
            // A cred is wanted only when its main credential keeps at least one owned permission;
            // the code credential is filtered the same way.
            if (main.permissions.isNotEmpty()) wanted[cred] = main to ofCred.code?.owned()
        }

        val recorded = syncState.getSyncStateElements(session, SyncObjType.CRED).associateBy { it.objUnid }
        val savedIds = ArrayList<String>()
        for ((cred, credentials) in wanted) {
            val (main, code) = credentials
            val element = recorded[cred.unid]
            // Starts from ids left in remoteExtra when an earlier pass recorded them but did not
            // finish deleting them.
            val superseded = LinkedHashSet(DormakabaEvoOwnership.supersededCredentialIds(element?.remoteExtra))
            // Brings one credential to the wanted one: its permissions updated, or a new credential when its contents changed.
            fun sync(id: String?, o: CredentialWithPermissions): String? {
                val cached = id?.let { cache.getCredentialWithPermissions(it) }
                // When the content is unchanged, only the permissions are updated, with the cached
                // copy as the previous state.
                if (cached != null && cached.credential == o.credential) {
                    scopedApi.updateCredentialWithPermissions(id, o, cached)
                    return id
                }
                val newId = createOrAdopt(session, controller, scopedApi, state, cred, o.credential) ?: return null
                // The previous permission list is empty here, so every wanted permission is
                // applied to the new or adopted credential.
                scopedApi.updateCredentialWithPermissions(newId, o, CredentialWithPermissions(o.credential, emptyList()))
                id?.let { superseded.add(it) }
                return newId
            }
            val mainId = sync(element?.remoteTag, main)
            val oldCodeId = DormakabaEvoOwnership.codeCredentialId(element?.remoteExtra)
            val codeId = code?.let { sync(oldCodeId, it) }
            // When either credential fails, nothing is written for this cred, so its recorded ids
            // stay unchanged and the next pass tries again.
            if (mainId == null || (code != null && codeId == null)) {
                logger.warn("${scopedApi.logPrefix}syncCreds: cred ${cred.unid} skipped")
                continue
            }
            // A code credential that is no longer wanted is queued for deletion.
            if (code == null) oldCodeId?.let { superseded.add(it) }
            // Superseded ids are recorded and committed before any deletion, so if a delete throws
            // they remain in remoteExtra for the next pass to retry.
            syncState.putSyncStateElement(session, SyncObjType.CRED, cred.unid, mainId, DormakabaEvoOwnership.credRemoteExtra(codeId, superseded))
            savedIds += listOfNotNull(mainId, codeId)
            if (superseded.isNotEmpty()) {
                DbFacade.flushAndCommit(session)
                DbFacade.beginTransactionIfNotActive(session)
                superseded.forEach { scopedApi.deleteCredential(it) }
                // Rewritten with an empty superseded list once every deletion has succeeded.
                syncState.putSyncStateElement(session, SyncObjType.CRED, cred.unid, mainId, DormakabaEvoOwnership.credRemoteExtra(codeId, emptyList()))
            }
        }

        val wantedUnids = wanted.keys.map { it.unid }.toSet()
        // A recorded cred that is no longer wanted loses its main, code and superseded
        // credentials, but only those this controller owns; the element is removed either way.
        for (element in recorded.values) {
            if (element.objUnid in wantedUnids) continue
            val ids = listOfNotNull(element.remoteTag, DormakabaEvoOwnership.codeCredentialId(element.remoteExtra)) +
                DormakabaEvoOwnership.supersededCredentialIds(element.remoteExtra)
            ids.filter { scopedApi.ownsCredential(it) }.forEach { scopedApi.deleteCredential(it) }
            syncState.removeSyncStateElement(session, element)
        }
        return savedIds
    }

    /** Creates the credential, or adopts the existing one when no controller, other cred or earlier step of this pass holds it. */
    private fun createOrAdopt(
        session: Session, controller: Controller, scopedApi: DormakabaEvoScopedApi, state: DormakabaEvoControllerStateExtension,
        cred: Cred, credential: Credential,
    ): String? {
        val id = try {
            // A new credential whose content already exists in the tenant raises the exception
            // below, carrying the existing id when the API supplies it.
            scopedApi.createCredential(credential)
        } catch (e: DormakabaEvoAlreadyExistsException) {
            val existingId = e.existingId
            // Adoption needs four things: a known id, no owning controller in the database, no
            // other cred of this controller recording it, and no earlier use in this pass. For
            // example, when two creds carry the same credential in one pass, the first creates it
            // and the second finds the id in credentialIdsTakenThisPass and is skipped.
            if (existingId == null || DormakabaEvoOwnership.credentialOwner(session, existingId) != null ||
                existingId in DormakabaEvoOwnership.credRemoteTagsExcept(session, controller.unid, cred.unid) ||
                existingId in state.credentialIdsTakenThisPass) {
                logger.warn("${scopedApi.logPrefix}createOrAdopt: cred ${cred.unid}: credential $existingId already exists and is held")
                return null
            }
            scopedApi.adoptCredential(existingId)
            existingId
        }
        // Recorded so that later creds in the same pass cannot adopt the same id.
        state.credentialIdsTakenThisPass.add(id)
        return id
    }

    /** Invites the account's lock administrators with the controller's sites, and releases those no longer converting. */
    private fun syncAdministrators(
        session: Session, controller: Controller, scopedApi: DormakabaEvoScopedApi, syncState: SyncStateTracker,
        toDomain: Domain2DormakabaEvo, state: DormakabaEvoControllerStateExtension,
    ) {
        // Only sites this controller owns are handed to the conversion, so invites and site
        // changes stay within them.
        val ownedSiteIds = scopedApi.getOwnedSiteIds()
        val criteria = session.createCriteria(CredHolder::class.java)
            .add(Restrictions.eq("doorAccessModifiers.administrator", true)).add(ofAccountOf(controller))
        val recorded = syncState.getSyncStateElements(session, SyncObjType.CRED_HOLDER).associateBy { it.objUnid }
        val converted = HashSet<Int>()
        for (holder in criteria.list() as List<CredHolder>) {
            val user = try {
                toDomain.toAppUser(holder, ownedSiteIds)
            } catch (e: SkipDomainObjectException) {
                continue
            }
            converted.add(holder.unid)
            val userId = recorded[holder.unid]?.remoteTag
            // A holder with no recorded user is invited and recorded; its sites are then left
            // alone until the next pass.
            if (userId == null) {
                val id = try {
                    scopedApi.inviteUser(UserInviteRequest(user.email, user.firstName, user.lastName, user.siteIds.toList()))
                } catch (e: DormakabaEvoUserElsewhereException) {
                    logger.warn("${scopedApi.logPrefix}syncAdministrators: ${user.email} is a user outside the tenant: $e")
                    continue
                }
                syncState.putSyncStateElement(session, SyncObjType.CRED_HOLDER, holder.unid, id, null)
                state.appUserLinksThisPass[holder.unid] = id
                continue
            }
            // A user whose sites cannot be read is skipped for this pass.
            val current = scopedApi.getUserSites(userId) ?: continue
            scopedApi.addUserSites(userId, user.siteIds - current.toSet())
            // Only sites this controller owns are removed. For example, with current [s1, s2, s3],
            // wanted [s1, s4] and s3 owned elsewhere, s4 is added and s2 removed while s3 stays.
            scopedApi.removeUserSites(userId, current.filter { it !in user.siteIds && scopedApi.ownsSite(it) })
        }
        for (element in recorded.values) {
            if (element.objUnid in converted) continue
            val userId = element.remoteTag
            // add returns false for a user already released this pass, so two recorded holders
            // sharing one user release it only once.
            if (userId != null && scopedApi.ownsUser(userId) && state.appUsersReleasedThisPass.add(userId)) {
                // A user still held by another controller, or by another holder of this
                // controller, only loses this controller's sites and is forgotten; otherwise it is
                // deleted.
                if (DormakabaEvoOwnership.userHolders(session, userId).any { it != controller.unid } ||
                    DormakabaEvoOwnership.userHolderUnids(session, controller.unid, userId).any { it != element.objUnid }) {
                    scopedApi.removeUserSites(userId, ownedSiteIds)
                    scopedApi.forgetUser(userId)
                } else {
                    scopedApi.deleteUser(userId)
                }
            }
            // The element is removed even when the user is not owned or was already released.
            syncState.removeSyncStateElement(session, element)
        }
    }

    /** Deletes the tenant's credentials that no controller owns and that were already candidates at the previous sweep. */
    fun sweep(tenant: DormakabaEvoTenant) {
        // Owners are read in a fresh session on the background thread, so they reflect what the
        // passes have committed so far.
        val owners = dbFacade.openSession().use { DormakabaEvoOwnership.credentialOwners(it) }
        val candidates = tenant.api.getAllCredentialSummary().map { it.id }
            .filter { it !in owners && !tenant.isInFlight(it) }.toMutableSet()
        // A credential is deleted only when it was an orphan at two sweeps in a row. For example,
        // X is unowned at sweep 1 and kept; if it is still unowned at sweep 2, it is deleted.
        for (id in candidates.intersect(tenant.sweepCandidateCredentialIds)) {
            logger.info("${tenant.logPrefix}sweep: deleting orphan credential $id")
            tenant.api.deleteCredential(id)
            candidates.remove(id)
        }
        // Deleted ids are taken out first, so the stored candidates are the orphans seen for the
        // first time in this sweep.
        tenant.sweepCandidateCredentialIds = candidates
    }

    private fun syncSites(
        session: Session, controller: Controller, scopedApi: DormakabaEvoScopedApi, syncState: SyncStateTracker, toDomain: Domain2DormakabaEvo,
    ) {
        val tenant = scopedApi.tenant
        // Sites of this platform in the controller's account; another controller in the same
        // account sees the same sites, and ownership decides which one acts.
        val criteria = session.createCriteria(z9.om.Site::class.java).add(Restrictions.eq("devPlatform", PLATFORM)).add(ofAccountOf(controller))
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
            // A site with no external id is created and recorded with a null extra, which marks it
            // as created rather than adopted.
            if (externalId == null) {
                val id = scopedApi.createSite(wanted)
                site.externalId = id
                syncState.putSyncStateElement(session, SyncObjType.SITE, site.unid, id, null)
                continue
            }
            // A site that the tenant does not list is skipped for this pass.
            val current = tenant.getSite(externalId) ?: continue
            if (recorded[site.unid]?.remoteTag != externalId) {
                // A tenant site that this controller did not create: adopted when no other controller owns it.
                val owner = DormakabaEvoOwnership.siteOwners(session, listOf(externalId))[externalId]
                if (owner != null && owner != controller.unid) continue
                scopedApi.adoptSite(current)
                syncState.putSyncStateElement(session, SyncObjType.SITE, site.unid, externalId, SITE_ADOPTED)
            }
            // The id is cleared before comparing, so only a change in content triggers an update.
            if (current.copy(id = null) != wanted) scopedApi.updateSite(externalId, wanted)
        }

        val siteUnids = sites.map { it.unid }.toSet()
        for (element in recorded.values) {
            if (element.objUnid in siteUnids) continue
            val id = element.remoteTag
            // A site that was removed is released when it was adopted and deleted when it was
            // created; sites this controller does not own are left alone.
            if (id != null && scopedApi.ownsSite(id)) {
                if (element.remoteExtra == SITE_ADOPTED) scopedApi.releaseSite(id) else scopedApi.deleteSite(id)
            }
            syncState.removeSyncStateElement(session, element)
        }
    }

    private fun syncDoors(session: Session, controller: Controller, scopedApi: DormakabaEvoScopedApi, toDomain: Domain2DormakabaEvo) {
        // Only enabled doors whose physical parent is this controller.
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
                // The new device id is stored on the Door and reaches the database at the pass's
                // commit.
                door.externalId = scopedApi.createAccessDevice(wanted)
                continue
            }
            val current = scopedApi.tenant.getAccessDevice(externalId) ?: continue
            // Only the fields in the update request are compared, so differences outside them
            // never cause an update.
            val request = wanted.configuration.toUpdateRequest()
            if (current.configuration.toUpdateRequest() != request) {
                scopedApi.updateAccessDevice(externalId, request)
                scopedApi.getAccessDevice(externalId)
            }
        }
    }

    /** Records of the controller's account; for an accountless controller, the records with no account. */
    private fun ofAccountOf(controller: Controller) =
        controller.account?.let { Restrictions.eq("account.unid", it.unid) } ?: Restrictions.isNull("account")

    /**
     * oneTouchRelock maps ON to true, any other value to false, and null to null.
     */
    private fun AccessDeviceConfiguration.toUpdateRequest() = UpdateAccessDeviceRequest(
        name, oneTouchRelock?.let { it == OneTouchRelock.ON }, volume, autoRelockTime, timeZone, credentialOperationMode)

    /** Registers the tenant's webhook once, then gives the controller the identifier of its callback key. */
    private fun registerWebhook(controller: Controller, tenant: DormakabaEvoTenant) {
        // Without a callback URL no webhook is registered and the controller's key identifier is
        // left unchanged.
        val callbackUrl = driverConfig.callbackUrl ?: return
        synchronized(tenant.webhookLock) {
            if (tenant.webhookKeyIdentifier == null) {
                // 32 random bytes, as 64 hex characters; only their hash is kept below.
                val key = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
                // Webhooks with the same URL are deleted first, so a restarted driver, which has
                // no stored identifier, replaces a webhook whose key it no longer holds.
                tenant.api.listWebhooks().filter { it.callbackUrl == callbackUrl }.forEach { tenant.api.deleteWebhook(it.webhookId!!) }
                tenant.api.createWebhook(callbackUrl, key)
                tenant.webhookKeyIdentifier = computeWebhookKeyIdentifier(key)
            }
        }
        // Every controller of the tenant receives the same identifier.
        controller.controllerConfig.encryptionKeyRef.keyIdentifier = tenant.webhookKeyIdentifier
    }
}
