// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.obfuscation

enum class NoObfuscateReason { REFLECTION }

/** Marks a class the host loads by name. */
annotation class NoObfuscate(val reason: NoObfuscateReason)
