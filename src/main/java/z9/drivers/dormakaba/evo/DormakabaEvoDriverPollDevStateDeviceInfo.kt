/*
 * Holds an access device status with an optional model string, as one value type.
 */
package z9.drivers.dormakaba.evo

import z9.drivers.dormakaba.evo.api.om.AccessDeviceStatus

data class DormakabaEvoDriverPollDevStateDeviceInfo(
    val status: AccessDeviceStatus,
    /** Device model, if known. */
    val model: String?,
) {
    /**
     * Overrides the generated data-class text with a shorter DeviceInfo label; a null model prints
     * as "null".
     */
    override fun toString(): String = "DeviceInfo(status=$status, model=$model)"
}
