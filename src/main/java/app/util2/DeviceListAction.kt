package app.util2

/**
 * An action on the licence's device list; [app.ui5.RemoveDevice] removes one device.
 */
abstract class DeviceListAction
