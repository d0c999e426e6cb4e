package z9.drivers.dormakaba.evo

data class DormakabaEvoControllerStateExtension(
    val credentials: DormakabaEvoCredentials,
) {
    var importedRefreshGeneration: Long = -1L
    var lastStatusPollMillis: Long = 0L

    /**
     * User id -> cloud appUser id linked during the current pass.
     */
    val appUserLinksThisPass: MutableMap<Int, String> = HashMap()

    /**
     * Cloud appUser ids this pass has already released.
     */
    val appUsersReleasedThisPass: MutableSet<String> = HashSet()

    /**
     * Credential ids this pass has already assigned.
     */
    val credentialIdsTakenThisPass: MutableSet<String> = HashSet()
}
