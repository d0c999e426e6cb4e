// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.tools

import java.net.HttpURLConnection
import java.net.URL
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

object Z9HealthCheck {
    /** GETs [url]; fails unless it answers 200. A local https listener's self-signed certificate is accepted. */
    @JvmStatic
    fun healthCheck(url: String) {
        val c = URL(url).openConnection() as HttpURLConnection
        if (c is HttpsURLConnection) {
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }
            c.sslSocketFactory = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), null) }.socketFactory
            c.setHostnameVerifier { _, _ -> true }
        }
        c.connectTimeout = 5000
        c.readTimeout = 5000
        try {
            if (c.responseCode != 200) throw IllegalStateException("health check $url answered ${c.responseCode}")
        } finally {
            c.disconnect()
        }
    }
}
