/*
 * Supplies one Log4j logger, visible only inside this module, for the scoped API code.
 */
@file:JvmName("DormakabaEvoScopedApiKt")

package z9.drivers.dormakaba.evo

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

internal val scopedApiLogger: Logger = UnobfuscatedLoggerFactory.getLogger(DormakabaEvoScopedApi::class.java, "z9.drivers.dormakaba.evo", "DormakabaEvoScopedApi")
