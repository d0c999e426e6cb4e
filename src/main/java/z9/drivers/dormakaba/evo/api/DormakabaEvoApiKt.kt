/*
 * Defines the package's shared logger, compiled into a facade class named DormakabaEvoApiKt.
 */
@file:JvmName("DormakabaEvoApiKt")

package z9.drivers.dormakaba.evo.api

import org.apache.logging.log4j.Logger

import z9.util.UnobfuscatedLoggerFactory

/**
 * Internal, so only this module sees it; it is named after DormakabaEvoApi.
 */
internal val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    DormakabaEvoApi::class.java,
    "z9.drivers.dormakaba.evo.api",
    "DormakabaEvoApi",
)
