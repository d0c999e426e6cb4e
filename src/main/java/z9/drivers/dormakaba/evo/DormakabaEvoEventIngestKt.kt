/*
 * Supplies one Log4j logger, visible only inside this module, for the event ingest code, created
 * when the file's class loads.
 */
@file:JvmName("DormakabaEvoEventIngestKt")

package z9.drivers.dormakaba.evo

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

internal val eventIngestLogger: Logger = UnobfuscatedLoggerFactory.getLogger(DormakabaEvoEventIngest::class.java, "z9.drivers.dormakaba.evo", "DormakabaEvoEventIngest")
