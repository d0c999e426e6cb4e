/*
 * Holds an app user's email, name and the distinct site IDs linked to them.
 */
package z9.drivers.dormakaba.evo.api.om

data class AppUser(
    val email: String,
    val firstName: String,
    val lastName: String,
    val siteIds: Set<String>
)
