/*
 * Holds a device's four identifying strings, and toString prints them under a different class
 * label.
 */
package app.license

data class DeviceProfile(val deviceId: String, val deviceName: String, val deviceModel: String, val osVersion: String) {
    override fun toString(): String =
        "ChuteLicenseDeviceProfile(deviceId=$deviceId, deviceName=$deviceName, deviceModel=$deviceModel, osVersion=$osVersion)"
}
