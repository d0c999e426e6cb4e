/*
 * Groups the main credential with an optional code credential, null when absent.
 */
package z9.drivers.dormakaba.evo.api.om

data class CredentialsOfCred(
    val main: CredentialWithPermissions, val code: CredentialWithPermissions?
)
