/*
 * Pairs one Credential with its list of PermissionWithAccessDeviceId entries.
 */
package z9.drivers.dormakaba.evo.api.om

data class CredentialWithPermissions(
    val credential: Credential,
    val permissions: List<PermissionWithAccessDeviceId>
)
