// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.drivers.diagnostics

import org.apache.logging.log4j.Logger

/** Answers the host's health-check GETs and remembers when one was last served. */
class HealthCheckHandler {
    @Volatile
    private var lastHandledMillis = 0L

    fun handleGetHealthCheck(logger: Logger): Int {
        lastHandledMillis = System.currentTimeMillis()
        if (logger.isDebugEnabled) logger.debug("handleGetHealthCheck: OK")
        return 200
    }

    /** Whether a health-check GET was served within the last minute. */
    fun handlingGetHealthCheck(): Boolean = System.currentTimeMillis() - lastHandledMillis < 60_000
}
