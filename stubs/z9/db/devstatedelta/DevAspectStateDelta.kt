// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.db.devstatedelta

import z9.om.dev.state.BatteryState
import z9.om.dev.state.DevAspect
import z9.om.dev.state.DevAspectState

/** One change to a dev's aspect state. */
abstract class DevAspectStateDelta(val aspect: DevAspect) {
    abstract fun applyTo(state: DevAspectState)
}

class BatteryStateDelta(val batteryState: BatteryState) : DevAspectStateDelta(DevAspect.BATTERY_STATE) {
    override fun applyTo(state: DevAspectState) { state.state = batteryState.name }
}

class CookedValueDelta(aspect: DevAspect, val value: Double) : DevAspectStateDelta(aspect) {
    override fun applyTo(state: DevAspectState) { state.cookedValue = value }
}

class DataDelta(aspect: DevAspect, val data: String) : DevAspectStateDelta(aspect) {
    override fun applyTo(state: DevAspectState) { state.data = data }
}

class OnlineDelta(val online: Boolean) : DevAspectStateDelta(DevAspect.ONLINE) {
    override fun applyTo(state: DevAspectState) { state.state = if (online) "ONLINE" else "OFFLINE" }
}
