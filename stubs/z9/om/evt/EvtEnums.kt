// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.om.evt

enum class EvtCode {
    DOOR_ONLINE, DOOR_OFFLINE, EXTERNAL, LOCK_STARTUP, BATTERY_LOW, BATTERY_OK, DOOR_ACCESS_GRANTED, DOOR_ACCESS_DENIED,
    MOMENTARY_UNLOCK, DOOR_HELD, SOFTWARE_UPDATE, DOOR_LOCAL_PRIVACY, DOOR_LOCAL_NOT_PRIVACY, KEY_OVERRIDE,
    DEADBOLT_ACTIVE, DEADBOLT_INACTIVE
}

enum class EvtSubCode { EXTERNAL }

enum class EvtModifier { USED_PIN, USED_CARD }

/** An event code with no sub code, one for each [EvtCode]. */
enum class EvtCodeAndSubCode {
    DOOR_ONLINE, DOOR_OFFLINE, EXTERNAL, LOCK_STARTUP, BATTERY_LOW, BATTERY_OK, DOOR_ACCESS_GRANTED, DOOR_ACCESS_DENIED,
    MOMENTARY_UNLOCK, DOOR_HELD, SOFTWARE_UPDATE, DOOR_LOCAL_PRIVACY, DOOR_LOCAL_NOT_PRIVACY, KEY_OVERRIDE,
    DEADBOLT_ACTIVE, DEADBOLT_INACTIVE;

    val evtCode: EvtCode get() = EvtCode.valueOf(name)
    val evtSubCode: EvtSubCode? get() = null
}
