// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.drivers.sync

import org.hibernate.Session
import z9.db.DbFacade
import z9.om.dev.DevPlatform
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncState
import z9.om.sync.SyncStateElement
import z9.xml.ControllerRef

/** A controller's sync state: which local objects stand for which remote ones (remote tag and extra). */
class SyncStateTracker(val controllerRef: ControllerRef, val accountUnid: Int?, val devPlatform: DevPlatform) {
    lateinit var syncState: SyncState

    /** Loads the controller's sync state, creating it when missing. */
    fun open(session: Session) {
        val destId = controllerRef.unid.toString()
        syncState = DbFacade.getSyncState(session, SyncDestinationType.DEV, destId) ?: SyncState().also {
            it.destType = SyncDestinationType.DEV
            it.destId = destId
            DbFacade.beginTransactionIfNotActive(session)
            session.save(it)
        }
    }

    fun getSyncStateElement_MatchingRemoteTag(session: Session, objType: SyncObjType, remoteTag: String): SyncStateElement? =
        session.createQuery("from SyncStateElement e where e.parent is null and e.syncState.unid=:s and e.objType=:t and e.remoteTag=:r")
            .setParameter("s", syncState.unid).setParameter("t", objType).setParameter("r", remoteTag)
            .setMaxResults(1).uniqueResult() as SyncStateElement?

    fun getSyncStateElements(session: Session, objType: SyncObjType): List<SyncStateElement> =
        session.createQuery("from SyncStateElement e where e.parent is null and e.syncState.unid=:s and e.objType=:t", SyncStateElement::class.java)
            .setParameter("s", syncState.unid).setParameter("t", objType).list()

    /** Records that the local [objUnid] stands for [remoteTag] (with [remoteExtra]), replacing an earlier record. */
    fun putSyncStateElement(session: Session, objType: SyncObjType, objUnid: Int, remoteTag: String?, remoteExtra: String?): SyncStateElement {
        val e = session.createQuery("from SyncStateElement e where e.parent is null and e.syncState.unid=:s and e.objType=:t and e.objUnid=:u",
            SyncStateElement::class.java).setParameter("s", syncState.unid).setParameter("t", objType).setParameter("u", objUnid)
            .setMaxResults(1).uniqueResult() ?: SyncStateElement().also {
            it.syncState = syncState
            it.objType = objType
            it.objUnid = objUnid
        }
        e.remoteTag = remoteTag
        e.remoteExtra = remoteExtra
        DbFacade.beginTransactionIfNotActive(session)
        session.saveOrUpdate(e)
        return e
    }

    fun removeSyncStateElement(session: Session, element: SyncStateElement) {
        DbFacade.beginTransactionIfNotActive(session)
        session.delete(element)
    }
}
