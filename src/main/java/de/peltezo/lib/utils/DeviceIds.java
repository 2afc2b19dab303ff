package de.peltezo.lib.utils;

/**
 * A process-wide switch, default off. When on, device ids are collected even when the advertising
 * id is used.
 */
class DeviceIds {
    private static boolean enabled = false;

    /**
     * Enable logging of device id's on this device.<br>
     * <br>
     * If this is not set, the library will automatically check if google play services are
     * installed on the device and will use them for logging. If google play services are not
     * installed the library will use device id's instead.
     * @param enabled
     */
    public static void setEnabled(boolean enabled) {
        DeviceIds.enabled = enabled;
    }

    /**
     * Check if using of device id's for logging is enabled.
     * @return
     */
    public static boolean getEnabled() {
        return DeviceIds.enabled;
    }
}
