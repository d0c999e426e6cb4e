// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.om.dev

enum class DevPlatform { DORMAKABA_EVO }

enum class DevType { IO_CONTROLLER, DOOR, DEV_GROUP }

enum class DevMod(val parentDevMod: DevMod? = null) { IO_CONTROLLER_DORMAKABA_EVO_API, DOOR_DORMAKABA_EVO }

enum class DevModConfigType { DOOR_DORMAKABA_EVO }
