package z9.drivers.dormakaba.evo

import java.util.Collections

import z9.drivers.dormakaba.evo.api.DormakabaEvoAlreadyExistsException
import z9.drivers.dormakaba.evo.api.DormakabaEvoApi
import z9.drivers.dormakaba.evo.api.DormakabaEvoApiInvocationException
import z9.drivers.dormakaba.evo.api.DormakabaEvoUserElsewhereException
import z9.drivers.dormakaba.evo.api.om.AccessDevice
import z9.drivers.dormakaba.evo.api.om.Credential
import z9.drivers.dormakaba.evo.api.om.CredentialWithPermissions
import z9.drivers.dormakaba.evo.api.om.Permission
import z9.drivers.dormakaba.evo.api.om.PermissionWithAccessDeviceId
import z9.drivers.dormakaba.evo.api.om.Site
import z9.drivers.dormakaba.evo.api.om.UpdateAccessDeviceRequest
import z9.drivers.dormakaba.evo.api.om.User
import z9.drivers.dormakaba.evo.api.om.UserInviteRequest
import z9.webserver.HttpStatusCodeException

/**
 * A [DormakabaEvoApi] facade that allows this controller to act on the specific entities
 * (sites, access devices, credentials, users) that it owns. Any references to ones not owned by
 * this controller will throw [DormakabaEvoOwnershipException].
 */
class DormakabaEvoScopedApi(
    val tenant: DormakabaEvoTenant,
    val controllerUnid: Int,
    val logPrefix: String,
) {
    private val api: DormakabaEvoApi = tenant.api

    private val ownedSiteIds: MutableSet<String> = Collections.synchronizedSet(java.util.HashSet())

    private val ownedCredentialIds: MutableSet<String> = Collections.synchronizedSet(java.util.HashSet())

    private val ownedUserIds: MutableSet<String> = Collections.synchronizedSet(java.util.HashSet())

    fun setOwnedSiteIds(siteIds: Collection<String>) {
        // The lock is the set's own mutex, so contains() on other threads waits and never sees the
        // set half-replaced between clear and addAll.
        synchronized(ownedSiteIds) {
            ownedSiteIds.clear()
            ownedSiteIds.addAll(siteIds)
        }
    }

    /**
     * Iterating a synchronized set needs its lock, so the copy is taken under it and callers get a
     * snapshot they can iterate freely.
     */
    fun getOwnedSiteIds(): Set<String> = synchronized(ownedSiteIds) { HashSet(ownedSiteIds) }

    fun ownsSite(siteId: String): Boolean {
        return ownedSiteIds.contains(siteId)
    }

    fun ownsAccessDevice(deviceId: String): Boolean {
        // A device missing from the tenant cache counts as not owned.
        val accessDevice = tenant.getAccessDevice(deviceId) ?: return false
        return ownsSite(accessDevice.siteId)
    }

    fun ownedAccessDevices(): List<AccessDevice> {
        return tenant.getAccessDevices().filter { ownsSite(it.siteId) }
    }

    fun setOwnedCredentialIds(credentialIds: Collection<String>) {
        synchronized(ownedCredentialIds) {
            ownedCredentialIds.clear()
            ownedCredentialIds.addAll(credentialIds)
        }
    }

    fun addOwnedCredentialId(credentialId: String) {
        ownedCredentialIds.add(credentialId)
    }

    fun ownsCredential(credentialId: String): Boolean {
        return ownedCredentialIds.contains(credentialId)
    }

    private fun checkSite(siteId: String, what: String) {
        if (!ownsSite(siteId)) {
            throw DormakabaEvoOwnershipException("${logPrefix}$what: site $siteId is not owned by controller $controllerUnid")
        }
    }

    private fun checkAccessDevice(deviceId: String, what: String) {
        if (!ownsAccessDevice(deviceId)) {
            throw DormakabaEvoOwnershipException("${logPrefix}$what: access device $deviceId is not owned by controller $controllerUnid")
        }
    }

    private fun checkCredential(credentialId: String, what: String) {
        if (!ownsCredential(credentialId)) {
            throw DormakabaEvoOwnershipException("${logPrefix}$what: credential $credentialId is not owned by controller $controllerUnid")
        }
    }

    // --- User management.
    // Users held by this controller are tracked in their own set; user operations require the
    // user to be held.

    fun setOwnedUserIds(userIds: Collection<String>) {
        synchronized(ownedUserIds) {
            ownedUserIds.clear()
            ownedUserIds.addAll(userIds)
        }
    }

    fun ownsUser(userId: String): Boolean {
        return ownedUserIds.contains(userId)
    }

    fun getOwnedUserIds(): Set<String> = synchronized(ownedUserIds) { HashSet(ownedUserIds) }

    private fun checkUser(userId: String, what: String) {
        if (!ownsUser(userId)) {
            throw DormakabaEvoOwnershipException("${logPrefix}$what: user $userId is not held by controller $controllerUnid")
        }
    }

    private fun checkSites(siteIds: Collection<String>, what: String) {
        for (siteId in siteIds) {
            checkSite(siteId, what)
        }
    }

    // --- Site management.
    fun getSite(id: String): Site? {
        checkSite(id, "getSite")
        return api.getSite(id)
    }

    fun createSite(o: Site): String {
        val id = api.createSite(o)
        // The site is cached under the id the API returned, since o may carry no id.
        ownedSiteIds.add(id)
        tenant.putSite(Site(id, o.name, o.country, o.state, o.postCode))
        return id
    }

    fun adoptSite(site: Site) {
        // A site without an id throws here before anything is recorded.
        ownedSiteIds.add(site.id!!)
        tenant.putSite(site)
    }

    fun releaseSite(id: String) {
        checkSite(id, "releaseSite")
        // Only ownership is dropped; the site stays in the API and in the tenant cache.
        ownedSiteIds.remove(id)
    }

    fun updateSite(id: String, o: Site) {
        checkSite(id, "updateSite")
        api.updateSite(id, o)
        tenant.putSite(Site(id, o.name, o.country, o.state, o.postCode))
    }

    fun deleteSite(id: String) {
        checkSite(id, "deleteSite")
        api.deleteSite(id)
        // Ownership and the cache entry are dropped only after the API delete succeeds; if it
        // throws, the site stays owned.
        ownedSiteIds.remove(id)
        tenant.removeSite(id)
    }

    // --- Access device management.
    fun getAccessDevice(id: String): AccessDevice? {
        checkAccessDevice(id, "getAccessDevice")
        val item = api.getAccessDevice(id)
        // A successful read refreshes the tenant cache, which ownsAccessDevice relies on.
        if (item != null) tenant.putAccessDevice(item)
        return item
    }

    fun createAccessDevice(o: AccessDevice): String {
        // A device's ownership follows its site, so creating one requires owning the site.
        checkSite(o.siteId, "createAccessDevice")
        val id = api.createAccessDevice(o)
        // The device is cached under the new id, so ownsAccessDevice recognises it at once.
        tenant.putAccessDevice(AccessDevice(id, o.siteId, o.model, o.configuration, o.status))
        return id
    }

    fun updateAccessDevice(id: String, request: UpdateAccessDeviceRequest) {
        checkAccessDevice(id, "updateAccessDevice")
        api.updateAccessDevice(id, request)
    }

    fun remoteOpen(deviceId: String) {
        checkAccessDevice(deviceId, "remoteOpen")
        api.remoteOpen(deviceId)
    }

    // --- User management.
    /**
     * Invites a user into the tenant and records it as held by this controller. When the invite
     * is refused with [DormakabaEvoAlreadyExistsException], the existing user's id is taken from
     * [DormakabaEvoAlreadyExistsException.existingId]; failing that, the user is looked up by
     * email via [DormakabaEvoApi.getAllUser] and adopted rather than re-invited. A refusal naming
     * a user that cannot be found in this tenant is rethrown as
     * [DormakabaEvoUserElsewhereException].
     */
    fun inviteUser(o: UserInviteRequest): String {
        var refused: DormakabaEvoAlreadyExistsException? = null
        // The chain runs whenever the try expression yields null: first the refusal's existingId,
        // then a case-insensitive email match across all tenant users.
        val id =
            try {
                api.inviteUser(o)
            } catch (e: DormakabaEvoAlreadyExistsException) {
                refused = e
                e.existingId
            }
                ?: api.getAllUser().firstOrNull { u -> u.email.equals(o.email, ignoreCase = true) }?.id
                // Refused but not found in this tenant: cannot adopt.
                ?: refused?.let { e -> throw DormakabaEvoUserElsewhereException(e.content) }
                ?: throw DormakabaEvoApiInvocationException(Exception("invite answered but no user id was found for the invited address"))

        // The user is recorded as held only once an id is known; any throw above leaves the set
        // unchanged.
        ownedUserIds.add(id)
        return id
    }

    fun forgetUser(userId: String) {
        // No API call is made; the user remains in the tenant.
        ownedUserIds.remove(userId)
    }

    fun getUser(userId: String): User? {
        checkUser(userId, "getUser")
        return api.getUser(userId)
    }

    fun getUserSites(userId: String): List<String>? {
        checkUser(userId, "getUserSites")
        return api.getUserSites(userId)
    }

    fun addUserSites(userId: String, siteIds: Collection<String>) {
        checkUser(userId, "addUserSites")
        checkSites(siteIds, "addUserSites")
        // Every site is checked even for an empty list; the API call is skipped only when there is
        // nothing to send.
        if (siteIds.isNotEmpty()) api.addUserSites(userId, siteIds.toList())
    }

    fun removeUserSites(userId: String, siteIds: Collection<String>) {
        checkUser(userId, "removeUserSites")
        checkSites(siteIds, "removeUserSites")
        if (siteIds.isNotEmpty()) api.removeUserSites(userId, siteIds.toList())
    }

    fun deleteUser(userId: String) {
        checkUser(userId, "deleteUser")
        // If the delete throws, the user stays held.
        api.deleteUser(userId)
        ownedUserIds.remove(userId)
    }

    // --- Credential management.
    fun createCredential(o: Credential): String {
        val id = api.createCredential(o)
        // The new id is recorded on the tenant as well as in this controller's owned set.
        tenant.addInFlightCredentialId(id)
        ownedCredentialIds.add(id)
        return id
    }

    /**
     * Reads the complete, tenant-wide permission set for [credentialId]. Runs against the shared
     * [api], not ownership-scoped.
     */
    fun readPermissionsAcrossTenant(credentialId: String): List<PermissionWithAccessDeviceId> {
        // A null answer is treated as no permissions.
        return api.getPermissions(credentialId) ?: emptyList()
    }

    /**
     * Records that [credentialId] now exists and is owned by this controller, without
     * creating it.
     */
    fun adoptCredential(credentialId: String) {
        tenant.addInFlightCredentialId(credentialId)
        ownedCredentialIds.add(credentialId)
    }

    /**
     * Reads [id]'s permissions from the API and returns only the ones whose
     * [PermissionWithAccessDeviceId.accessDeviceId] this controller owns.  Permissions on
     * devices owned by other controllers are filtered out before returning and logged.
     */
    fun getCredentialWithPermissions(id: String): CredentialWithPermissions? {
        checkCredential(id, "getCredentialWithPermissions")
        // Permissions are split by device ownership, so a credential owned here can still hold
        // grants on other controllers' devices.
        val raw = api.getCredentialWithPermissions(id) ?: return null

        val (mine, others) =
            raw.permissions.partition { ownsAccessDevice(it.accessDeviceId) }

        if (others.isNotEmpty()) {
            scopedApiLogger.warn(
                "${logPrefix}getCredentialWithPermissions: credential $id has permissions on access " +
                    "devices this controller does not own: ${others.map { it.accessDeviceId }}"
            )
        }

        return CredentialWithPermissions(raw.credential, mine)
    }

    fun deleteCredential(id: String) {
        checkCredential(id, "deleteCredential")
        // Ownership is dropped only after the API delete succeeds.
        api.deleteCredential(id)
        ownedCredentialIds.remove(id)
    }

    fun updatePermission(deviceId: String, credentialId: String, o: Permission) {
        // The credential is checked first, so when both are unowned the error names the
        // credential.
        checkCredential(credentialId, "updatePermission")
        // Both the credential and the access device must be owned.
        checkAccessDevice(deviceId, "updatePermission")
        api.updatePermission(deviceId, credentialId, o)
    }

    fun deletePermission(deviceId: String, credentialId: String) {
        checkCredential(credentialId, "deletePermission")
        // Both the credential and the access device must be owned.
        checkAccessDevice(deviceId, "deletePermission")
        api.deletePermission(deviceId, credentialId)
    }

    /**
     * Reconciles [id]'s permissions from [cached] to [o], firing [onApplied] after every
     * successful grant/revoke.
     *
     * Non-transactional (one write per permission). Changes to the credential contents are
     * NOT supported: they are only logged, and the caller must delete and recreate.
     *
     * ### Failure semantics
     *
     * Attempts EVERY change rather than aborting on the first [HttpStatusCodeException]: a failed
     * mutation is logged and recorded but the remaining changes are still applied. Recorded
     * failures are rethrown at the end if any occurred, aggregated as suppressed exceptions — a
     * failure with a status other than 400 is preferred as the primary. Success callbacks are
     * still fired for the changes that did apply.
     *
     * @param onApplied called with the current state of recorded permissions after every successful permission write.
     *
     * @return the cached credential with the permissions that were successfully written.
     */
    fun updateCredentialWithPermissions(
        id: String,
        o: CredentialWithPermissions,
        cached: CredentialWithPermissions,
        onApplied: (List<PermissionWithAccessDeviceId>) -> Unit = {},
    ):
        CredentialWithPermissions {

        // Credential contents are not updated here.
        if (o.credential != cached.credential) {
            scopedApiLogger.warn(
                "${logPrefix}updateCredentialWithPermissions: credential contents changed, " +
                    "update not supported, id=$id; caller must delete and recreate",
            )
        }

        // If two cached entries share an access device id, associateBy keeps the last one.
        val current = cached.permissions.associateBy { it.accessDeviceId }.toMutableMap()
        val desired = o.permissions.associateBy { it.accessDeviceId }
        val errors = mutableListOf<HttpStatusCodeException>()

        // The keys are copied because current is modified inside the loop.
        for (deviceId in current.keys.toList()) {
            if (desired.containsKey(deviceId)) continue
            try {
                // Goes through the ownership checks, so an unowned device or credential throws
                // before any API call. Only HttpStatusCodeException is collected; any other
                // exception ends the reconcile at once, and earlier writes stay applied.
                deletePermission(deviceId, id)
            } catch (e: HttpStatusCodeException) {
                scopedApiLogger.info(
                    "${logPrefix}updateCredentialWithPermissions: removing permission of credential $id " +
                        "on access device $deviceId refused (${e.statusCode}), " +
                        "continuing with the others: ${e.content}",
                )

                errors += e
                continue
            }
            // The entry is dropped only after a successful delete, so the returned list reflects
            // what was actually written.
            current.remove(deviceId)
            onApplied(current.values.toList())
        }

        // Grant every wanted permission that isn't already held as desired.
        for ((deviceId, perm) in desired) {
            // Compares the whole entry, so a grant already held with the same value costs no API
            // call.
            if (current[deviceId] == perm) continue
            try {
                updatePermission(deviceId, id, perm.permission)
            } catch (e: HttpStatusCodeException) {
                scopedApiLogger.info(
                    "${logPrefix}updateCredentialWithPermissions: setting permission of credential $id " +
                        "on access device $deviceId refused (${e.statusCode}), " +
                        "continuing with the others: ${e.content}",
                )

                errors += e
                continue
            }
            // A failed grant leaves the old cached entry, if any, in place.
            current[deviceId] = perm
            onApplied(current.values.toList())
        }

        if (errors.isNotEmpty()) {
            // For example, with errors [400, 403, 400], the 403 becomes primary and both 400s are
            // added as suppressed.
            val primary = errors.firstOrNull { it.statusCode != 400 }
                ?: errors.first()

            // Compared by identity so the primary is never added to itself;
            // Throwable.addSuppressed rejects self-suppression.
            for (e in errors) if (e !== primary) primary.addSuppressed(e)
            throw primary
        }

        // The cached credential is returned even when o.credential differs, because content
        // changes are never written here.
        return CredentialWithPermissions(cached.credential, current.values.toList())
    }
}
