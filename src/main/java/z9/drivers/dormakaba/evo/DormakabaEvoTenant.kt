package z9.drivers.dormakaba.evo

import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import z9.drivers.dormakaba.evo.api.DormakabaEvoApi
import z9.drivers.dormakaba.evo.api.om.AccessDevice
import z9.drivers.dormakaba.evo.api.om.Site
import z9.util.UnobfuscatedLoggerFactory

private val logger = UnobfuscatedLoggerFactory.getLogger(DormakabaEvoTenant::class.java, "z9.drivers.dormakaba.evo", "DormakabaEvoTenant")

class DormakabaEvoTenant(
        val key: String,
        credentials: DormakabaEvoCredentials,

        val api: DormakabaEvoApi,
) {
    @Volatile
    var credentials = credentials
        private set

    @Volatile
    private var credentialsChanged = false

    private val authLock = Object()

    /** Webhook subscription lifecycle — register/renew/delete check-then-act sequences. */
    val webhookLock = Object()

    private val viewLock = Object()

    /** Redacted tenant id, safe to log. */
    val tenantRef = tenantRef(credentials.tenantId)
    val logPrefix = "[dormakaba EVO tenant=${tenantRef}] "

    /** Site id -> site, for the tenant's sites. */
    @Volatile
    private var sites: Map<String, Site> = emptyMap()

    /** Access device id -> access device, for the sites' access devices. */
    @Volatile
    private var accessDevices: Map<String, AccessDevice> = emptyMap()

    @Volatile
    private var lastRefreshMillis = 0L

    private val refreshInProgress = AtomicBoolean(false)

    /** Writes made while a refresh is in flight: replayed on its fresh view (last write wins). */
    private val writesDuringRefresh = ArrayList<() -> Unit>()

    /** Monotonic across the tenant's lifetime: increments once per completed [refreshIfDue] run. */
    @Volatile
    var refreshGeneration = 0L
        private set

    /** The tenant's webhook key id; `null` while not known. */
    @Volatile
    var webhookKeyIdentifier: String? = null

    /** Single-flight guard for background `pollEvts` runs. */
    val pollEvtsInProgress = AtomicBoolean(false)

    /** The saved pollEvts position while it runs on the background executor. */
    @Volatile
    var pollEvtsIterator: DormakabaEvoPollEvtsIterator? = null

    /** When the last pollEvts run finished; `0` = never ran. */
    @Volatile
    var lastPollEvtsMillis = 0L

    /** Single-flight guard for the background credential sweep. */
    val sweepInProgress = AtomicBoolean(false)

    /** When the last credential sweep finished; `0` = never ran. */
    @Volatile
    var lastSweepMillis = 0L

    /** Credential ids the sweep intends to terminate but has not yet confirmed. */
    @Volatile
    var sweepCandidateCredentialIds: Set<String> = emptySet()

    /** Single daemon thread for the tenant's background work. */
    val background: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "dormakaba EVO tenant $tenantRef background").apply { isDaemon = true }
    }

    fun updateCredentials(newCredentials: DormakabaEvoCredentials) {
        synchronized(authLock) {
            if (newCredentials != credentials) {
                logger.info("${logPrefix}updateCredentials: credentials changed, will sign in again")
                credentials = newCredentials
                credentialsChanged = true
            }
        }
    }

    /**
     * Guarantees a valid bearer token: reuses the cached one while it is still comfortably within its validity,
     * and authenticates again when the cache is empty, its expiry is imminent,
     * or the credential set changed via [updateCredentials] since the last authentication.
     * Serialized with [updateCredentials] so the flag can never be lost between reading and resetting it.
     */
    fun ensureAuthenticated() {
        synchronized(authLock) {
            val expiresAtMillis = api.accessTokenExpiresAtMillis
            if (credentialsChanged
                    || expiresAtMillis == null
                    || expiresAtMillis <= System.currentTimeMillis() + REAUTHENTICATE_BEFORE_EXPIRY_MS) {
                logger.info("${logPrefix}ensureAuthenticated: authenticating")
                val current = credentials
                api.authenticate(current.apiKey, current.tenantId, current.clientId, current.clientSecret)
                credentialsChanged = false
            }
        }
    }

    /**
     * Refreshes the tenant's sites and access devices when [intervalMs] has elapsed since the last successful refresh.
     * Returns whether a refresh actually ran.
     * At most one refresh runs per tenant at a time, other callers return immediately.
     * Public GET failures propagate to the caller and leave the previous view in place.
     */
    fun refreshIfDue(intervalMs: Long): Boolean {
        if (lastRefreshMillis != 0L && (System.currentTimeMillis() - lastRefreshMillis) < intervalMs) {
            return false
        }
        if (!refreshInProgress.compareAndSet(false, true)) {
            return false
        }
        try {
            val newSites = LinkedHashMap<String, Site>()
            for (site in api.getAllSite()) newSites[site.id!!] = site
            val knownDevices = accessDevices
            val newDevices = LinkedHashMap<String, AccessDevice>()
            var fetched = 0
            for (siteId in newSites.keys) {
                for (summary in api.getAllAccessDeviceSummaryInSite(siteId)) {
                    val known = knownDevices[summary.id]
                    if (known != null) {
                        newDevices[summary.id] = if (known.siteId == siteId) known else known.copy(siteId = siteId)
                        continue
                    }
                    val device = api.getAccessDevice(summary.id)
                    fetched++
                    if (device == null) {
                        // Listed above but gone now (deleted mid-refresh). Don't fail the refresh over one vanished device.
                        logger.info("${logPrefix}refresh: access device ${summary.id} listed but no longer found, skipping")
                        continue
                    }
                    newDevices[summary.id] = device
                }
            }
            synchronized(viewLock) {
                sites = newSites
                accessDevices = newDevices
                // Last write wins: writes made during the fetch override the possibly stale fetched state.
                for (write in writesDuringRefresh) write()
                writesDuringRefresh.clear()
                lastRefreshMillis = System.currentTimeMillis()
                refreshGeneration++
                viewLock.notifyAll()
            }
            logger.info("${logPrefix}refresh: sites=${newSites.size} accessDevices=${newDevices.size} fetched=$fetched")
            return true
        } finally {
            // Defensive: if anything between the guard and the publish threw, drop buffered writes (attributable to the failed refresh) so they can't leak into a later one.
            synchronized(viewLock) {
                writesDuringRefresh.clear()
                refreshInProgress.set(false)
                // Wake `refreshOrAwaitFirst` callers blocked for the first generation.
                viewLock.notifyAll()
            }
        }
    }

    /**
     * Makes sure the tenant's sites and access devices are available for the current request:
     * refreshes when [intervalMs] has elapsed,
     * then returns immediately once any generation exists -- stale or fresh.
     * When no generation exists yet (e.g. the first refresh is still in flight elsewhere),
     * waits up to [waitMs] for it instead of running a duplicate refresh.
     * Throws if no generation is available or becomes available within the timeout.
     */
    fun refreshOrAwaitFirst(intervalMs: Long, waitMs: Long) {
        refreshIfDue(intervalMs)
        if (refreshGeneration > 0) return
        val deadline = System.currentTimeMillis() + waitMs
        synchronized(viewLock) {
            while (refreshGeneration == 0L && refreshInProgress.get()) {
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) break
                viewLock.wait(remaining)
            }
        }
        if (refreshGeneration == 0L) refreshIfDue(intervalMs)
        if (refreshGeneration == 0L) {
            throw IllegalStateException("${logPrefix}no completed refresh of the tenant's sites and locks yet")
        }
    }

    fun getSites(): List<Site> = ArrayList(sites.values)

    fun getSite(id: String): Site? = sites[id]

    /**
     * Records a single site in the local view, for callers that just created it through the API and don't want
     * to wait for the next refresh to see their own write. Refresh-replaced maps may pick up the same site later.
     * Published atomically (copy-on-write under the view lock); during an in-flight refresh it is also buffered
     * for replay onto the fresh view.
     */
    fun putSite(site: Site) {
        write {
            sites = LinkedHashMap(sites).apply { put(site.id!!, site) }
        }
    }

    /**
     * Forgets a site in the local view, for callers that just deleted it through the API and don't want to wait
     * for the next refresh to notice.
     * Published atomically (copy-on-write under the view lock); during an in-flight refresh it is also buffered
     * for replay onto the fresh view.
     */
    fun removeSite(id: String) {
        write {
            sites = LinkedHashMap(sites).apply { remove(id) }
        }
    }

    fun getAccessDevices(): List<AccessDevice> = ArrayList(accessDevices.values)

    fun getAccessDevice(id: String): AccessDevice? = accessDevices[id]

    /**
     * Records a single access device in the local view, for callers that just created it through the API and don't want
     * to wait for the next refresh to see their own write. Refresh-replaced maps may pick up the same access device later.
     * Published atomically (copy-on-write under the view lock); during an in-flight refresh it is also buffered
     * for replay onto the fresh view.
     */
    fun putAccessDevice(accessDevice: AccessDevice) {
        write {
            accessDevices = LinkedHashMap(accessDevices).apply { put(accessDevice.deviceId!!, accessDevice) }
        }
    }

    /**
     * Applies a map mutation under the view lock; during an in-flight refresh the write is also buffered so the
     * finisher replays it onto the fresh view (last write wins).
     */
    private fun write(apply: () -> Unit) {
        synchronized(viewLock) {
            apply()
            if (refreshInProgress.get()) writesDuringRefresh.add(apply)
        }
    }

    /** Credential ids with writes still in flight. */
    private val inFlightCredentialIds: MutableSet<String> = Collections.synchronizedSet(HashSet())

    fun addInFlightCredentialId(id: String) {
        inFlightCredentialIds.add(id)
    }

    fun removeInFlightCredentialIds(ids: Collection<String>) {
        inFlightCredentialIds.removeAll(ids.toSet())
    }

    fun getInFlightCredentialIds(): Set<String> = synchronized(inFlightCredentialIds) { HashSet(inFlightCredentialIds) }

    fun isInFlight(id: String): Boolean = inFlightCredentialIds.contains(id)

    fun shutdown() {
        background.shutdownNow()
    }

    companion object {
        /** Re-authenticate when the token expires within this many milliseconds. */
        const val REAUTHENTICATE_BEFORE_EXPIRY_MS = 60_000L

        /**
         * Stable non-secret handle for logs: first 32 hex chars of SHA-256(tenant id).
         */
        fun tenantRef(tenantId: String): String =
                MessageDigest.getInstance("SHA-256").digest(tenantId.toByteArray()).joinToString("") { "%02x".format(it) }.substring(0, 32)
    }
}
