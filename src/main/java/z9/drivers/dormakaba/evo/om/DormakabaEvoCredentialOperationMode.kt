/*
 * Two credential operation modes; JPA stores them by name, so keep the names stable.
 */
package z9.drivers.dormakaba.evo.om

enum class DormakabaEvoCredentialOperationMode {
    ONLINE,
    OFFLINE
}
