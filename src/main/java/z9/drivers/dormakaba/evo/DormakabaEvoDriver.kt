package z9.drivers.dormakaba.evo

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    DormakabaEvoDriver::class.java,
    "z9.drivers.dormakaba.evo",
    "DormakabaEvoDriver"
)

const val READ_ONLY = false

/** Value marking a site as adopted. */
const val SITE_ADOPTED = "adopted"
