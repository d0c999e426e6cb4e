package z9.drivers.dormakaba.evo

/**
 * Which source produced the resolved credentials.
 */
enum class DormakabaEvoCredsSource {
    DB,

    DRIVER_CONFIG,
}
