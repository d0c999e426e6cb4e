// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.drivers

import org.apache.logging.log4j.Logger
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.om.dev.Dev
import z9.om.sched.Sched
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class SkipDomainObjectException(message: String) : Exception(message)

class UnconvertableDomainObjectException(message: String) : Exception(message)

/** What the host runs: run starts the driver, stop and join end it. */
abstract class DriverBase(private val baseLogger: Logger) {
    protected lateinit var daemonGlobals: Z9DaemonGlobals
    protected lateinit var dbFacade: DbFacade

    abstract fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup)

    abstract fun stop()

    abstract fun join(millis: Int)

    abstract fun getThreads(): List<Thread>?

    open fun healthCheck() {}

    /** The host's momentary-unlock request for a door: true when this driver unlocked it. */
    open fun momentaryUnlock(doorUnid: Int): Boolean = false

    /** Fails when the executor has been shut down. */
    fun healthCheck(executor: RoundRobinScheduledExecutorService) {
        if (executor.isShutdown) throw IllegalStateException("executor is shut down")
    }

    companion object {
        @JvmStatic
        fun logPrefix(dev: Dev): String = "[${dev.name} unid=${dev.unid}] "
    }
}

/** Single-thread scheduled executors in [threadGroup], handed work in turn. */
class RoundRobinScheduledExecutorService(threadGroup: ThreadGroup, name: String, numThreads: Int) {
    val allThreads: MutableList<Thread> = Collections.synchronizedList(ArrayList())
    private val next = AtomicInteger()
    private val executors: List<ScheduledExecutorService> = List(numThreads) { i ->
        Executors.newSingleThreadScheduledExecutor { r -> Thread(threadGroup, r, "$name-$i").also { allThreads.add(it) } }
    }

    val isShutdown: Boolean get() = executors.all { it.isShutdown }

    fun scheduleWithFixedDelay(command: Runnable, initialDelay: Long, delay: Long, unit: TimeUnit) =
        executors[Math.floorMod(next.getAndIncrement(), executors.size)].scheduleWithFixedDelay(command, initialDelay, delay, unit)

    fun shutdownNow() = executors.forEach { it.shutdownNow() }

    fun join(millis: Int) = executors.forEach { it.awaitTermination(millis.toLong(), TimeUnit.MILLISECONDS) }
}

object SchedHardwareSupport {
    /** A basic weekly schedule: elements with days and a start before the stop. */
    @JvmStatic
    fun requireBasicWeeklySched(sched: Sched) {
        if (sched.elements.isEmpty()) throw UnconvertableDomainObjectException("sched has no elements")
        for (e in sched.elements) {
            if (e.schedDays.isEmpty() || !e.start.before(e.stop)) {
                throw UnconvertableDomainObjectException("sched element ${e.unid} is not a basic weekly interval")
            }
        }
    }
}
