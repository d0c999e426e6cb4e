// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.om.cred.priv

enum class PrivType { DOOR }
