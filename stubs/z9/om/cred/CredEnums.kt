// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.om.cred

enum class CredLifecycle { ACTIVE, COMMAND_CODE }

enum class CredTechnology { DORMAKABA_EVO_RFID, DORMAKABA_EVO_MOBILE }
