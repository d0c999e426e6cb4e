package z9.drivers.dormakaba.evo

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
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

class DormakabaEvoDriver {
    companion object {
        /** The identifier kept for a webhook's callback key: a fixed prefix, then the key's SHA-256 in hex, never the key. */
        fun computeWebhookKeyIdentifier(callbackApiKey: String): String =
            "DORMAKABA_EVO_WH_" + MessageDigest.getInstance("SHA-256").digest(callbackApiKey.toByteArray(StandardCharsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
