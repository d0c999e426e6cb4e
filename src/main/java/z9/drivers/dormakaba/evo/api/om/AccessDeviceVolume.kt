/*
 * A fixed set of three access device volume levels, declared from lowest to highest.
 */
package z9.drivers.dormakaba.evo.api.om

enum class AccessDeviceVolume {
    LOW,
    MEDIUM,
    HIGH
}
