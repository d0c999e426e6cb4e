/*
 * Wraps one user identifier in an immutable value compared by content.
 */
package z9.drivers.dormakaba.evo.api.om

data class AppUserDelete(
    val userId: String
)
