// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
// The launcher: reads a daemon config, opens the database, registers the dev platforms and runs the drivers.
package z9.daemon

import com.google.gson.Gson
import org.apache.logging.log4j.LogManager
import org.hibernate.SessionFactory
import z9.config.DaemonConfig
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.diagnostics.HealthCheckHandler
import z9.platform.DevPlatformMgr
import java.io.File

private val logger = LogManager.getLogger("z9.daemon.Z9Daemon")

class Z9DaemonGlobals(val daemonConfig: DaemonConfig) {
    val sessionFactory: SessionFactory by lazy { DbFacade.buildSessionFactory(daemonConfig.jdbcUrl) }
    val healthCheckHandler = HealthCheckHandler()
}

object Z9Daemon {
    /** Registers the configured dev platforms and runs each configured driver; a driver that fails to start is stopped. */
    fun start(globals: Z9DaemonGlobals): List<DriverBase> {
        DevPlatformMgr.registerHolders(globals.daemonConfig.devPlatformInfoHolders)
        return globals.daemonConfig.drivers.mapNotNull { name ->
            val driver = Class.forName(name).getDeclaredConstructor().newInstance() as DriverBase
            try {
                driver.run(globals, ThreadGroup(name))
                logger.info("started $name")
                driver
            } catch (e: Exception) {
                logger.error("$name did not start: $e")
                driver.stop()
                null
            }
        }
    }

    /** The host's door commands: `unlock <door unid>` hands a momentary unlock to the running drivers. */
    fun command(drivers: List<DriverBase>, line: String): String {
        val doorUnid = Regex("unlock (\\d+)").matchEntire(line.trim())?.groupValues?.get(1)?.toInt() ?: return "unknown command: $line"
        return "unlock $doorUnid: " + if (drivers.any { it.momentaryUnlock(doorUnid) }) "done" else "refused"
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val config = Gson().fromJson(File(args[0]).readText(), DaemonConfig::class.java)
        val drivers = start(Z9DaemonGlobals(config))
        Runtime.getRuntime().addShutdownHook(Thread { drivers.forEach { it.stop(); it.join(5000) } })
        if (drivers.isEmpty()) logger.warn("no driver is running")
        System.`in`.bufferedReader().forEachLine { logger.info(command(drivers, it)) }
    }
}
