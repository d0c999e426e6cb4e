// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.config

import com.google.gson.annotations.SerializedName

class KeystoreConfig(var keystore: String? = null, var keystorePassword: String = "changeit")

class WebServerConfig(
    var listenPort: Int = 0,
    @SerializedName("useHttps") var isUseHttps: Boolean = false,
    var keystoreConfig: KeystoreConfig? = null,
)

class DormakabaEvoCallbackPublisherConfig(
    var webServerConfig: WebServerConfig = WebServerConfig(),
    var numExecutorThreads: Int? = null,
)

/** The dormakaba EVO driver's settings: the EVO cloud's addresses, the tenant's sign-in values, the callback URL. */
class DormakabaEvoDriverConfig(
    var apiBaseUrl: String = "https://api.dormakaba.example",
    var oauthBaseUrl: String = "https://auth.dormakaba.example",
    var tenantId: String? = null,
    var clientId: String? = null,
    var clientSecret: String? = null,
    var apiKey: String? = null,
    var callbackUrl: String? = null,
    var passIntervalMillis: Long = 60_000,
)

/** The daemon config file: the database, the dev platform holders, the drivers and their configs. */
class DaemonConfig(
    var jdbcUrl: String = "jdbc:h2:mem:z9;DB_CLOSE_DELAY=-1",
    var devPlatformInfoHolders: List<String> = emptyList(),
    var drivers: List<String> = emptyList(),
    var dormakabaEvoCallbackPublisherConfig: DormakabaEvoCallbackPublisherConfig? = null,
    var dormakabaEvoDriverConfig: DormakabaEvoDriverConfig? = null,
)
