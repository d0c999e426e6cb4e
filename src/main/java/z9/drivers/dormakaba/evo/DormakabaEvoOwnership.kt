package z9.drivers.dormakaba.evo

import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.db.DbFacade
import z9.om.ObjPropertyAuto
import z9.om.Site
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.util.NullSafe

/**
 * Works out which EVO controller owns which remote entities, from each controller's DEV sync state:
 *
 *  - **Credentials** by [SyncObjType.CRED] remote tags and the `code:` / `superseded:` markers
 *    in their `remote_extra`.
 *  - **Users** by [SyncObjType.CRED_HOLDER] remote tags.
 *  - **Sites** by [SyncObjType.SITE] remote tags, falling back to the account of the external [Site] record.
 */
object DormakabaEvoOwnership {

    /** The EVO API controller [DevMod] and all dev mods whose parent it is. */
    val EVO_CONTROLLER_DEV_MODS: Set<DevMod> =
        setOf(DevMod.IO_CONTROLLER_DORMAKABA_EVO_API) +
            DevMod.entries.filter { it.parentDevMod == DevMod.IO_CONTROLLER_DORMAKABA_EVO_API }

    /** @see findEvoControllers */
    fun isEvoController(controller: Controller): Boolean {
        return controller.devPlatform === DevPlatform.DORMAKABA_EVO && EVO_CONTROLLER_DEV_MODS.contains(controller.devMod)
    }

    /** @see isEvoController */
    fun findEvoControllers(session: Session): List<Controller> = session.createCriteria(Controller::class.java)
        .add(Restrictions.eq(ObjPropertyAuto.Controller.devPlatform.propertyName, DevPlatform.DORMAKABA_EVO))
        .add(Restrictions.`in`(ObjPropertyAuto.Controller.devMod.propertyName, EVO_CONTROLLER_DEV_MODS))
        .list() as List<Controller>

    /** All remote_tags for sync state entities of objType owned by ctrl. */
    fun remoteTags(session: Session, controllerUnid: Int, objType: SyncObjType): Set<String> {
        // Sync state is keyed by the controller unid as a string. A controller with no DEV sync
        // state owns nothing.
        val state = DbFacade.getSyncState(session, SyncDestinationType.DEV, controllerUnid.toString()) ?: return emptySet()

        val hql =
            "select e.remoteTag from ${SyncStateElement::class.java.simpleName} as e " +
                    "where e.parent is null and e.syncState.unid=?0 and e.objType=?1 and e.remoteTag is not null"
        // objType is bound by ordinal, so stored rows must hold ordinals. Reordering SyncObjType
        // changes what matches.
        val tags = session.createQuery(hql).setInteger(0, state.unid).setInteger(1, objType.ordinal).list() as List<String>
        return tags.toSet()
    }

    // --- credential ownership ----------------------------------------------------------------

    // Owning controller unid per credential id, read from each controller's sync state.
    fun credentialOwners(session: Session): Map<String, Int?> {
        val owner = HashMap<String, Int?>()
        for (ctrl in findEvoControllers(session)) {
            for (id in supersededCredentialIds(session, ctrl.unid)) {
                // Later writes win, so a controller's CRED remote tag overrides its code id, which
                // overrides its superseded id, and a later controller overrides an earlier one.
                // Values are never null here.
                owner[id] = ctrl.unid
            }
            for (id in codeCredentialIds(session, ctrl.unid)) {
                owner[id] = ctrl.unid
            }
            for (id in remoteTags(session, ctrl.unid, SyncObjType.CRED)) {
                owner[id] = ctrl.unid
            }
        }
        return owner
    }

    /**
     * CRED remote tags this controller holds for creds other than the given [credUnid].
     */
    fun credRemoteTagsExcept(session: Session, controllerUnid: Int, credUnid: Int): Set<String> {
        val state = DbFacade.getSyncState(session, SyncDestinationType.DEV, controllerUnid.toString()) ?: return emptySet()
        val hql =
            "select e.remoteTag from ${SyncStateElement::class.java.simpleName} as e " +
                    "where e.parent is null and e.syncState.unid=?0 " +
                    "and e.objType=?1 and e.remoteTag is not null and e.objUnid<>?2"
        // Rows of credUnid itself are excluded. A tag that credUnid shares with another cred is
        // still returned.
        return (session.createQuery(hql)
            .setInteger(0, state.unid)
            .setInteger(1, SyncObjType.CRED.ordinal)
            .setInteger(2, credUnid)
            .list() as List<String>
                ).toSet()
    }

    /**
     * Separator of the optional segments in a cred link's `remote_extra`, e.g. `code:IDd;superseded:IDa,IDb`:
     *
     * - `superseded:` a comma-separated list of credential ids the link marks as superseded.
     * - `code:` the credential id of the cred's separate code node.
     */
    private const val CRED_REMOTE_EXTRA_SEPARATOR = ";"

    /** @see supersededCredentialIds */
    const val CRED_SUPERSEDED_PREFIX = "superseded:"

    /** @see codeCredentialId */
    const val CRED_CODE_PREFIX = "code:"

    private fun credRemoteExtraSegment(remoteExtra: String?, prefix: String): String? {
        // no remote_extra or no segment with this prefix --> null
        val segment = remoteExtra?.split(CRED_REMOTE_EXTRA_SEPARATOR)?.firstOrNull { it.startsWith(prefix) }
        // "code:" with nothing after it yields "", which the callers treat as absent.
        return segment?.substring(prefix.length)
    }

    /** Credential ids a cred link's `remote_extra` marks as superseded (see [CRED_REMOTE_EXTRA_SEPARATOR]). */
    fun supersededCredentialIds(remoteExtra: String?): Set<String> =
        credRemoteExtraSegment(remoteExtra, CRED_SUPERSEDED_PREFIX)?.split(',')
            ?.filter { it.isNotEmpty() }?.toCollection(LinkedHashSet()) ?: emptySet()

    /** The code-node credential id marked by `remote_extra`, or null (see [CRED_CODE_PREFIX]). */
    fun codeCredentialId(remoteExtra: String?): String? =
        credRemoteExtraSegment(remoteExtra, CRED_CODE_PREFIX)?.takeIf { it.isNotEmpty() }

    /** Builds a `remote_extra`: the code tag plus the superseded list, or null when both are empty. */
    fun credRemoteExtra(codeCredentialId: String?, supersededCredentialIds: Collection<String>): String? {
        val segments = ArrayList<String>()
        // Example: ("IDd", [IDa, IDb]) gives "code:IDd;superseded:IDa,IDb". Ids must not contain
        // ';' or ',' to parse back the same.
        codeCredentialId?.let { segments.add(CRED_CODE_PREFIX + it) }
        if (supersededCredentialIds.isNotEmpty()) segments.add(CRED_SUPERSEDED_PREFIX + supersededCredentialIds.joinToString(","))
        // null code and empty list give null, not "".
        return if (segments.isEmpty()) null else segments.joinToString(CRED_REMOTE_EXTRA_SEPARATOR)
    }

    /** This controller's CRED-link `remote_extra` values (un-parsed; see [supersededCredentialIds]/[codeCredentialId]). */
    private fun credRemoteExtras(session: Session, controllerUnid: Int): List<String> {
        val state = DbFacade.getSyncState(session, SyncDestinationType.DEV, controllerUnid.toString()) ?: return emptyList()

        val hql =
            "select e.remoteExtra from ${SyncStateElement::class.java.simpleName} as e " +
                    "where e.parent is null and e.syncState.unid=?0 and e.objType=?1 and e.remoteExtra is not null"
        return session.createQuery(hql).setInteger(0, state.unid).setInteger(1, SyncObjType.CRED.ordinal).list() as List<String>
    }

    /**
     * Credential ids this controller's CRED links mark as superseded (see [CRED_REMOTE_EXTRA_SEPARATOR]).
     */
    fun supersededCredentialIds(session: Session, controllerUnid: Int): Set<String> =
        credRemoteExtras(session, controllerUnid).flatMap { supersededCredentialIds(it) }.toSet()

    /**
     * Credential ids this controller's CRED links mark as held on a separate code node (see [CRED_CODE_PREFIX]).
     */
    fun codeCredentialIds(session: Session, controllerUnid: Int): Set<String> =
        credRemoteExtras(session, controllerUnid).mapNotNull { codeCredentialId(it) }.toSet()

    /** CRED unid on [controllerUnid] whose link marks [credentialId] as its code credential, or null. */
    fun codeCredentialCredUnid(session: Session, controllerUnid: Int, credentialId: String): Int? {
        val state = DbFacade.getSyncState(session, SyncDestinationType.DEV, controllerUnid.toString()) ?: return null

        val hql =
            "select e.objUnid, e.remoteExtra from ${SyncStateElement::class.java.simpleName} as e " +
                    "where e.parent is null and e.syncState.unid=?0 and e.objType=?1 and e.remoteExtra like ?2"
        val rows = session.createQuery(hql).setInteger(0, state.unid).setInteger(1, SyncObjType.CRED.ordinal)
            .setString(2, "%$CRED_CODE_PREFIX$credentialId%").list() as List<Array<Any?>>
        // LIKE is only a substring prefilter ("code:ID1" also matches "code:ID12", and % or _ in
        // the id act as wildcards), so the parsed code id must match exactly.
        return rows.firstOrNull { codeCredentialId(it[1] as String) == credentialId }?.get(0) as Int?
    }

    /** EVO controllers whose CRED_HOLDER sync state carries userId. */
    fun userHolders(session: Session, userId: String): Set<Int> {
        // This runs one sync state lookup and query per EVO controller.
        return findEvoControllers(session)
            .filter { ctrl -> remoteTags(session, ctrl.unid, SyncObjType.CRED_HOLDER).contains(userId) }
            .map { it.unid }.toSet()
    }

    /** This controller's local CRED_HOLDER ids carrying userId. */
    fun userHolderUnids(session: Session, controllerUnid: Int, userId: String): Set<Int> {
        val state = DbFacade.getSyncState(session, SyncDestinationType.DEV, controllerUnid.toString()) ?: return emptySet()

        val hql =
            "select e.objUnid from ${SyncStateElement::class.java.simpleName} as e " +
                    "where e.parent is null and e.syncState.unid=?0 and e.objType=?1 and e.remoteTag=?2"
        val ids = session.createQuery(hql).setInteger(0, state.unid).setInteger(1, SyncObjType.CRED_HOLDER.ordinal)
            .setString(2, userId).list() as List<Int>
        return ids.toSet()
    }

    /** This controller's local CRED ids carrying credentialId. */
    fun credentialHolderUnids(session: Session, controllerUnid: Int, credentialId: String): Set<Int> {
        val state = DbFacade.getSyncState(session, SyncDestinationType.DEV, controllerUnid.toString()) ?: return emptySet()

        val hql =
            "select e.objUnid from ${SyncStateElement::class.java.simpleName} as e " +
                    "where e.parent is null and e.syncState.unid=?0 and e.objType=?1 and e.remoteTag=?2"
        val ids = session.createQuery(hql).setInteger(0, state.unid).setInteger(1, SyncObjType.CRED.ordinal)
            .setString(2, credentialId).list() as List<Int>
        return ids.toSet()
    }

    /** First controller whose sync state records credentialId (as tag, code or superseded id), or null. */
    fun credentialOwner(session: Session, credentialId: String): Int? {
        for (ctrl in findEvoControllers(session)) {
            if (remoteTags(session, ctrl.unid, SyncObjType.CRED).contains(credentialId) ||
                credRemoteExtras(session, ctrl.unid).any {
                    // A credential counts as owned even when it appears only as a code or
                    // superseded id.
                    codeCredentialId(it) == credentialId || supersededCredentialIds(it).contains(credentialId)
                }
            ) {
                // The first controller in query order wins, whereas credentialOwners keeps the
                // last.
                return ctrl.unid
            }
        }
        return null
    }

    // --- site ownership -----------------------------------------------------------------------

    /**
     * Resolves which [DevPlatform.DORMAKABA_EVO] controller owns each tenant site id. A site is claimed by:
     *  - the controllers whose [SyncObjType.SITE] sync state carries its id, otherwise
     *  - the controller of its external [Site] record's account (or the accountless controller
     *    when the site has no account).
     *
     *  Sites with more than one claim get no owner. When no controller has an account, the
     *  remaining ids go to the accountless controller.
     */
    fun siteOwners(session: Session, tenantSiteIds: Collection<String>): Map<String, Int> {
        val owners = HashMap<String, Int>()
        // Empty input returns an empty map without querying.
        if (tenantSiteIds.isEmpty()) return owners
        val want = tenantSiteIds.toSet()
        val ctrls = findEvoControllers(session)

        val byAccount = HashMap<Int, Controller>()
        var grandfathered: Controller? = null
        for (ctrl in ctrls) {
            val accountUnid = ctrl.account?.unid
            if (accountUnid != null) {
                // The first controller listed for an account keeps it. Later controllers with the
                // same account never win the account fallback.
                byAccount.putIfAbsent(accountUnid, ctrl)
            } else if (grandfathered == null) {
                // Only the first accountless controller is used as the fallback.
                grandfathered = ctrl
            }
        }

        // A site can be ambiguous: it can be claimed by more than one controller
        val claims = HashMap<String, HashSet<Int>>()

        // sync state rows
        for (ctrl in ctrls) {
            for (identifier in remoteTags(session, ctrl.unid, SyncObjType.SITE)) {
                if (identifier in want) claims.getOrPut(identifier) { HashSet() }.add(ctrl.unid)
            }
        }
        // Snapshot taken before Site records add claims, so the ambiguity pass below skips only
        // ids that sync state claimed.
        val syncStateClaimed = HashSet(claims.keys)

        // external Site records
        val sites = session.createCriteria(Site::class.java)
            .add(Restrictions.`in`(ObjPropertyAuto.Site.externalId.propertyName, want))
            .add(Restrictions.eq(ObjPropertyAuto.Site.devPlatform.propertyName, DevPlatform.DORMAKABA_EVO))
            .list() as List<Site>
        for (site in sites) {
            // A sync state claim, even an ambiguous one, means Site records are not consulted for
            // this id.
            if (site.externalId in claims) continue  // trust sync state
            val siteAccountUnid = site.account?.unid
            // an account without a controller gives no owner
            val owner = if (siteAccountUnid != null) byAccount[siteAccountUnid] else grandfathered
            if (owner != null) claims.getOrPut(site.externalId) { HashSet() }.add(owner.unid)
        }

        // A site id not claimed by sync state that is found under more than one account is ambiguous: no owner
        for (site in sites) {
            val siteId = site.externalId
            if (siteId in syncStateClaimed) continue
            // A null account counts as its own value, e.g. "S1" under account 5 and under no
            // account gives {5, null}, which is ambiguous.
            val providedUnderAccounts = sites.filter { it.externalId == siteId }.map { it.account?.unid }.toSet()
            if (providedUnderAccounts.size > 1) {
                // -1 is an extra claim that keeps the set above one, so the final pass assigns no
                // owner. It only applies when a Site record already claimed the id.
                claims[siteId]?.add(-1)
            }
        }

        for ((siteId, owningControllers) in claims) {
            if (owningControllers.size == 1) {
                // Only unambiguous claims become owners. A claim set is never empty.
                owners[siteId] = owningControllers.first()
            }
        }
        // Ids with no claim at all go to the accountless controller. Ids with several claims stay
        // unowned.
        if (grandfathered != null && byAccount.isEmpty()) {
            for (tenantSiteId in tenantSiteIds) {
                if (tenantSiteId !in claims) owners.putIfAbsent(tenantSiteId, grandfathered.unid)
            }
        }
        return owners
    }

    /** Subset of [tenantSiteIds] owned by [controllerUnid] (see [siteOwners]). */
    fun ownedSiteIds(session: Session, controllerUnid: Int, tenantSiteIds: Collection<String>): Set<String> =
        siteOwners(session, tenantSiteIds).filterValues { owner -> NullSafe.equals(owner, controllerUnid) }.keys
}
