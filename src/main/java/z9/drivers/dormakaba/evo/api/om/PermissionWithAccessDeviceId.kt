package z9.drivers.dormakaba.evo.api.om

/**
 * Pairs a [Permission] with the id of the access device it applies to.
 */
data class PermissionWithAccessDeviceId(
    val accessDeviceId: String,
    val permission: Permission
)
