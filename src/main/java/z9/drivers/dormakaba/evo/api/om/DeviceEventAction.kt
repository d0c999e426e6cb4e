/*
 * Enumerates device event actions read from JSON by Gson, each constant bound to its wire string
 * through @SerializedName. An action string not listed here deserializes to null, and
 * DeviceEventDescription declares its action as nullable to hold that.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

enum class DeviceEventAction {
    @SerializedName("batteryThreshold")
    BATTERY_THRESHOLD,
    @SerializedName("changesWiFiSettings")
    CHANGES_WIFI_SETTINGS,
    @SerializedName("deviceRestarted")
    DEVICE_RESTARTED,
    @SerializedName("hasCompletedFirmwareUpdate")
    HAS_COMPLETED_FIRMWARE_UPDATE,
    @SerializedName("isReceivingFirmwareUpdate")
    IS_RECEIVING_FIRMWARE_UPDATE,
    @SerializedName("retractsDeadbolt")
    RETRACTS_DEADBOLT,
    @SerializedName("projectsDeadbolt")
    PROJECTS_DEADBOLT,
    @SerializedName("presentsCredentialFailed")
    PRESENTS_CREDENTIAL_FAILED,
    @SerializedName("presentsCredentialAccepted")
    PRESENTS_CREDENTIAL_ACCEPTED,
    @SerializedName("remoteOpen")
    REMOTE_OPEN,
    /**
     * The wire value "open" maps to DOOR_AJAR, so the constant name differs from the JSON string.
     */
    @SerializedName("open")
    DOOR_AJAR,
    @SerializedName("privacyEnabled")
    PRIVACY_ENABLED,
    @SerializedName("privacyDisabled")
    PRIVACY_DISABLED,
    /**
     * Gson matches "MKO" case-sensitively, so other casings give null.
     */
    @SerializedName("MKO")
    MECHANICAL_KEY_OVERRIDE,
    @SerializedName("requestingFactoryReset")
    REQUESTING_FACTORY_RESET
}
