package z9.drivers.dormakaba.evo

data class DormakabaEvoCredentials(
    val tenantId: String,
    val clientId: String,
    val clientSecret: String,
    val apiKey: String,
    /** Which source produced these credentials. */
    val source: DormakabaEvoCredsSource,
)
