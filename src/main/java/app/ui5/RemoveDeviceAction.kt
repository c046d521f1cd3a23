package app.ui5

import app.util2.DeviceListAction

/**
 * Device list action removing the device identified by [keyId] and [name].
 */
data class RemoveDevice(val keyId: String, val name: String) : DeviceListAction()
