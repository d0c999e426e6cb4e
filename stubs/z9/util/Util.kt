// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.util

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import z9.config.KeystoreConfig
import z9.om.evt.Evt
import java.io.File

object UnobfuscatedLoggerFactory {
    @JvmStatic
    fun getLogger(clazz: Class<*>, packageName: String, className: String): Logger = LogManager.getLogger("$packageName.$className")
}

object NullSafe {
    @JvmStatic
    fun equals(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun isNullOrBlank(s: String?): Boolean = s.isNullOrBlank()
}

object Logging {
    @JvmStatic
    fun evtToString(evt: Evt): String =
        "Evt[code=${evt.evtCode} subCode=${evt.evtSubCode} modifier=${evt.evtModifier} externalId=${evt.externalId} " +
            "dev=${evt.evtDevRef?.unid ?: evt.evtDevRef?.externalId} controller=${evt.evtControllerRef?.unid} at=${evt.hwDateTime}]"
}

object KeystoreUtil {
    /** Makes a self-signed PKCS12 keystore with the JDK's keytool when the file is missing. */
    @JvmStatic
    fun generateKeystoreIfMissing(kc: KeystoreConfig) {
        val path = kc.keystore ?: return
        if (File(path).exists()) return
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "z9", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", path,
            "-storepass", kc.keystorePassword, "-keypass", kc.keystorePassword).inheritIO().start()
        if (p.waitFor() != 0) throw IllegalStateException("keytool failed making $path")
    }
}
