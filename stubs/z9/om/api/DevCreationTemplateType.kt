// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.om.api

enum class DevCreationTemplateType { DOOR_DORMAKABA_EVO, IO_CONTROLLER_DORMAKABA_EVO_API }
