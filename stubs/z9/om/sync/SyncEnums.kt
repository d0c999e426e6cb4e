// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.om.sync

enum class SyncDestinationType { DEV }

enum class SyncObjType { SITE, DOOR, CRED, CRED_HOLDER }
