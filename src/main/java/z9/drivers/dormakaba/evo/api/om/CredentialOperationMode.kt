/*
 * The two modes a credential can operate in: online or offline.
 */
package z9.drivers.dormakaba.evo.api.om

enum class CredentialOperationMode {
    ONLINE,
    OFFLINE
}
