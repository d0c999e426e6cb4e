// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.om.dev.state

enum class BatteryState { BATTERY_OK, BATTERY_LOW }

enum class DevAspect { BATTERY_STATE, BATTERY_LEVEL, EXTERNAL_0, ONLINE }
