/*
 * Keeps local copies of sites, access devices, device summaries and credentials with permissions,
 * each in its own SingleTypeCache, filled from a DormakabaEvoScopedApi. load first refreshes sites
 * and devices, then fetches each requested credential one at a time and reports the ids the API
 * could not return. Device summaries are derived from access devices, so each device create,
 * update and delete also writes the matching summary to keep the two caches in step. The remaining
 * methods pass straight through to the cache for their type.
 */
package z9.drivers.dormakaba.evo

import z9.drivers.dormakaba.evo.api.om.AccessDevice
import z9.drivers.dormakaba.evo.api.om.AccessDeviceSummary
import z9.drivers.dormakaba.evo.api.om.CredentialWithPermissions
import z9.drivers.dormakaba.evo.api.om.Site
import z9.util.UnobfuscatedLoggerFactory

/**
 * Caches the sites, access devices and credentials owned by a [DormakabaEvoScopedApi].
 * ~~~
 * lateinit var api: DormakabaEvoScopedApi
 * lateinit var cache: DormakabaEvoApiCache
 * cache.load(api, credentialIds)
 * cache.getAllSite()
 * ~~~
 */
class DormakabaEvoApiCache {

    /**
     * Four separate caches; the device and summary caches share keys, since a summary takes its
     * device's deviceId as its id.
     */
    private val singleTypeCache_Site = SingleTypeCache<Site>()
    private val singleTypeCache_AccessDevice = SingleTypeCache<AccessDevice>()
    private val singleTypeCache_AccessDeviceSummary = SingleTypeCache<AccessDeviceSummary>()
    private val singleTypeCache_CredentialWithPermissions = SingleTypeCache<CredentialWithPermissions>()

    /**
     * Returns the credential ids for which the API returned null; e.g. ids ["a","b"] where only
     * "a" exists loads one credential and returns {"b"}. A duplicated id is fetched once per
     * occurrence.
     */
    fun load(api: DormakabaEvoScopedApi, credentialIds: Collection<String>): Set<String> {
        reloadSitesAndAccessDevices(api)
        val missing = HashSet<String>()
        val credentials = ArrayList<CredentialWithPermissions>()
        for (id in credentialIds) {
            val credentialWithPermissions = api.getCredentialWithPermissions(id)
            if (credentialWithPermissions == null) {
                missing.add(id)
            } else {
                credentials.add(credentialWithPermissions)
            }
        }
        // Only credentials that were actually found reach the cache; the missing ids are reported
        // to the caller instead.
        singleTypeCache_CredentialWithPermissions.load(credentials)
        return missing
    }

    fun reloadSitesAndAccessDevices(api: DormakabaEvoScopedApi) {
        // Keeps only the sites this scoped api owns; a site with a null id throws
        // NullPointerException here.
        val sites = api.tenant.getSites().filter { (api.ownsSite(it.id!!)) }
        singleTypeCache_Site.load(sites)
        val accessDevices = api.ownedAccessDevices()
        singleTypeCache_AccessDevice.load(accessDevices)
        // Summaries are built from the same device list, with the name falling back to an empty
        // string when the configuration has none; a null deviceId throws.
        val summaries = accessDevices.map { AccessDeviceSummary(id = it.deviceId!!, name = it.configuration.name ?: "") }
        singleTypeCache_AccessDeviceSummary.load(summaries)
    }

    fun getAllSite(): List<Site> = singleTypeCache_Site.getAll()

    fun getSite(id: String): Site? = singleTypeCache_Site.get(id)

    fun createSite(o: Site) { singleTypeCache_Site.create(o) }

    fun updateSite(o: Site): Boolean = singleTypeCache_Site.update(o)

    fun deleteSite(id: String) { singleTypeCache_Site.delete(id) }

    fun getAllAccessDeviceSummary(): List<AccessDeviceSummary> = singleTypeCache_AccessDeviceSummary.getAll()

    fun getAllAccessDevice(): List<AccessDevice> = singleTypeCache_AccessDevice.getAll()

    fun getAccessDevice(id: String): AccessDevice? = singleTypeCache_AccessDevice.get(id)

    fun createAccessDevice(o: AccessDevice) {
        singleTypeCache_AccessDevice.create(o)
        singleTypeCache_AccessDeviceSummary.create(
            AccessDeviceSummary(
            id = o.deviceId!!,
            name = o.configuration.name ?: "",
        )
        )
    }
    fun updateAccessDevice(o: AccessDevice): Boolean {
        // The summary update runs whatever the device update returns, and the returned Boolean
        // reflects only the device cache.
        return singleTypeCache_AccessDevice.update(o).also {
            singleTypeCache_AccessDeviceSummary.update(AccessDeviceSummary(
                id = o.deviceId!!,
                name = o.configuration.name ?: "",
            ))
        }
    }
    /**
     * Deletes from both caches so the summary is dropped together with its device.
     */
    fun deleteAccessDevice(id: String) {
        singleTypeCache_AccessDevice.delete(id)
        singleTypeCache_AccessDeviceSummary.delete(id)
    }

    fun getAllCredentialWithPermissions(): List<CredentialWithPermissions> = singleTypeCache_CredentialWithPermissions.getAll()

    fun getCredentialWithPermissions(id: String): CredentialWithPermissions? = singleTypeCache_CredentialWithPermissions.get(id)

    fun createCredentialWithPermissions(o: CredentialWithPermissions) { singleTypeCache_CredentialWithPermissions.create(o) }

    fun updateCredentialWithPermissions(o: CredentialWithPermissions): Boolean = singleTypeCache_CredentialWithPermissions.update(o)

    fun deleteCredentialWithPermissions(id: String) { singleTypeCache_CredentialWithPermissions.delete(id)}


    companion object {
        private val logger = UnobfuscatedLoggerFactory.getLogger(DormakabaEvoApiCache::class.java, "z9.drivers.dormakaba.evo", "DormakabaEvoApiCache")
    }
}
