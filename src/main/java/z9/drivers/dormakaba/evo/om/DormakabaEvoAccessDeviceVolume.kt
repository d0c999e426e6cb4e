/*
 * Three volume levels; JPA stores them by constant name, so renaming one breaks saved rows.
 */
package z9.drivers.dormakaba.evo.om

enum class DormakabaEvoAccessDeviceVolume {
    LOW,
    MEDIUM,
    HIGH
}
