// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.db

import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.boot.model.naming.ImplicitNamingStrategyComponentPathImpl
import org.hibernate.cfg.Configuration
import org.hibernate.criterion.Restrictions
import z9.daemon.Z9DaemonGlobals
import z9.db.devstatedelta.DevAspectStateDelta
import z9.om.cred.Cred
import z9.om.cred.priv.PrivBinding
import z9.om.dev.Dev
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.DevAspectState
import z9.om.evt.Evt
import z9.om.sched.Sched
import z9.om.sched.SchedElement
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncState

/** The host's database: Hibernate sessions on the H2 database the daemon config names. */
class DbFacade(private val logger: Logger, private val daemonGlobals: Z9DaemonGlobals) {

    fun openSession(): Session = daemonGlobals.sessionFactory.openSession()

    fun saveEvt(logPrefix: String, session: Session, builder: EvtBuilder) {
        beginTransactionIfNotActive(session)
        session.save(builder.evt)
    }

    /** Applies [deltas] to [dev]'s aspect states, one row per aspect. */
    fun changeDevAspectState(logPrefix: String, session: Session, dev: Dev, vararg deltas: DevAspectStateDelta) {
        beginTransactionIfNotActive(session)
        for (delta in deltas) {
            val state = session.createQuery("from DevAspectState s where s.dev.unid=:d and s.aspect=:a")
                .setParameter("d", dev.unid).setParameter("a", delta.aspect).uniqueResult() as DevAspectState?
                ?: DevAspectState().also { it.dev = dev; it.aspect = delta.aspect }
            delta.applyTo(state)
            session.saveOrUpdate(state)
            if (logger.isDebugEnabled) logger.debug("${logPrefix}changeDevAspectState: ${dev.unid} ${delta.aspect}")
        }
    }

    companion object {
        /** The domain classes the database holds. */
        val ENTITY_CLASSES: List<Class<*>> = listOf(
            z9.om.Account::class.java, z9.om.Site::class.java, Dev::class.java, z9.om.dev.types.Controller::class.java,
            z9.om.dev.types.Door::class.java, z9.om.dev.types.DevGroup::class.java, z9.om.dev.DevModConfig::class.java,
            z9.drivers.dormakaba.evo.om.DormakabaEvoDoorDevModConfig::class.java, DevAspectState::class.java,
            Cred::class.java, z9.om.cred.CredTemplate::class.java, z9.om.credholder.CredHolder::class.java,
            PrivBinding::class.java, z9.om.cred.priv.Priv::class.java, z9.om.cred.priv.DoorAccessPriv::class.java,
            z9.om.cred.priv.DoorAccessPrivElement::class.java, Sched::class.java, SchedElement::class.java,
            Evt::class.java, SyncState::class.java, z9.om.sync.SyncStateElement::class.java,
        )

        /** Opens the database at [jdbcUrl], Hibernate making the schema. */
        fun buildSessionFactory(jdbcUrl: String): SessionFactory = Configuration().apply {
            setProperty("hibernate.connection.driver_class", "org.h2.Driver")
            setProperty("hibernate.connection.url", jdbcUrl)
            setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
            setProperty("hibernate.hbm2ddl.auto", "update")
            setImplicitNamingStrategy(ImplicitNamingStrategyComponentPathImpl.INSTANCE)
            ENTITY_CLASSES.forEach { addAnnotatedClass(it) }
        }.buildSessionFactory()

        @JvmStatic
        fun closeSession(logger: Logger, session: Session?) {
            try {
                session?.transaction?.takeIf { it.isActive }?.rollback()
                session?.close()
            } catch (e: Exception) {
                logger.warn("closeSession: $e")
            }
        }

        @JvmStatic
        fun beginTransactionIfNotActive(session: Session) {
            if (!session.transaction.isActive) session.beginTransaction()
        }

        @JvmStatic
        fun flushAndCommit(session: Session) {
            session.flush()
            if (session.transaction.isActive) session.transaction.commit()
        }

        @JvmStatic
        fun findDevByExternalId(session: Session, externalId: String, devPlatform: DevPlatform, devType: DevType): Dev? =
            session.createCriteria(Dev::class.java)
                .add(Restrictions.eq("externalId", externalId))
                .add(Restrictions.eq("devPlatform", devPlatform))
                .add(Restrictions.eq("devType", devType))
                .setMaxResults(1).uniqueResult() as Dev?

        @JvmStatic
        fun getSyncState(session: Session, destType: SyncDestinationType, destId: String): SyncState? =
            session.createQuery("from SyncState s where s.destType=:t and s.destId=:d")
                .setParameter("t", destType).setParameter("d", destId).setMaxResults(1).uniqueResult() as SyncState?

        /** A saved Evt with the same external id and event code from the same controller. */
        @JvmStatic
        fun findDuplicateEvt(session: Session, evt: Evt): Evt? =
            session.createQuery("from Evt e where e.externalId=:x and e.evtCode=:c and e.evtControllerRef.unid=:u")
                .setParameter("x", evt.externalId).setParameter("c", evt.evtCode).setParameter("u", evt.evtControllerRef?.unid)
                .setMaxResults(1).uniqueResult() as Evt?

        @JvmStatic
        fun getTimeZone(dev: Dev, defaultTimeZone: String): String = dev.timeZone ?: defaultTimeZone

        @JvmStatic
        fun getPin(cred: Cred): String? = cred.pin

        @JvmStatic
        fun getPinUnique(cred: Cred): Boolean? = cred.pinUnique

        @JvmStatic
        fun getPrivBindings(cred: Cred): List<PrivBinding> = cred.privBindings

        @JvmStatic
        fun getSortedElements(sched: Sched): List<SchedElement> = sched.elements.sortedBy { it.start }
    }
}
