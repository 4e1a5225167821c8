/*
 * Declares JNA direct-mapped native functions for a device SDK: creating a device handle from a
 * UDID, opening information, installation, debug, syslog and screenshot services on an
 * sdk_idevice_t, calling their operations, and freeing each handle. Most calls return an int
 * status code. Results are written back by native code into PointerByReference, IntBuffer or
 * LongBuffer arguments instead of being returned.
 */
package com.torlelin.libimobiledevice.sdk.jna.raw;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.IntBuffer;
import java.nio.LongBuffer;

public class IMobileDeviceSDKWrapperLibrary extends ImobiledeviceSdkLibrary {
    static {
        // Binds every native method of this class to the named library when the class is
        // initialized; if the library cannot be loaded, class initialization fails and none of
        // these methods can be called.
        Native.register("imobiledevice-sdk");
    }

    public static native int information_service_new(sdk_idevice_t dev, PointerByReference service);

    /**
     * Native code writes the flag as a 32-bit int into this buffer, so it needs room for at least
     * one int.
     */
    public static native int information_service_is_developer_mode_enabled(sdk_idevice_information_service_t client, IntBuffer isDeveloperModeEnabled);

    public static native int installation_service_new(sdk_idevice_t dev, PointerByReference service);

    /**
     * Takes the list pointer and element count that installation_service_get_application_list
     * writes into its applicationList and size arguments.
     */
    public static native int installation_service_application_list_free(sdk_idevice_installation_service_t client, Pointer applicationList, int size);

    public static native int debug_service_new(sdk_idevice_t dev, PointerByReference service);

    /**
     * The outcome is written as an int into the status buffer, separately from the returned code.
     */
    public static native int debug_service_launch_application_by_bundle_identifier(sdk_idevice_debug_service_t client, String bundleIdentifier, PointerByReference environment, PointerByReference arguments, IntBuffer status);

    /**
     * On success, native code stores the new device pointer in deviceRef; JNA converts udid to a C
     * string.
     */
    public static native int sdk_idevice_new(PointerByReference deviceRef, String udid);

    public static native void sdk_idevice_free_string(Pointer str);

    public static native int syslog_service_new(sdk_idevice_t dev, PointerByReference service);

    public static native int screenshot_service_new(sdk_idevice_t dev, PointerByReference service);

    public static native int information_service_free(sdk_idevice_information_service_t client);

    public static native int information_service_get_device_name(sdk_idevice_information_service_t client, PointerByReference name);

    public static native int information_service_set_device_name(sdk_idevice_information_service_t client, String name);

    public static native int information_service_get_device_type(sdk_idevice_information_service_t client, PointerByReference type);

    public static native int information_service_get_product_version(sdk_idevice_information_service_t client, PointerByReference version);

    public static native int installation_service_free(sdk_idevice_installation_service_t client);

    /**
     * JNA callbacks stop working once the Java callback object is garbage collected, so the
     * callback must stay reachable for as long as native code may invoke it.
     */
    public static native int installation_service_install_application_from_archive_with_callback(sdk_idevice_installation_service_t client, String archivePath, sdk_idevice_installation_service_status_cb_t callback, Pointer user_data);

    public static native int installation_service_uninstall_application_with_callback(sdk_idevice_installation_service_t client, String bundleIdentifier, sdk_idevice_installation_service_status_cb_t callback, Pointer user_data);

    public static native int installation_service_get_application_list(sdk_idevice_installation_service_t client, int applicationType, PointerByReference applicationList, IntBuffer size);

    public static native int debug_service_free(sdk_idevice_debug_service_t client);

    public static native int sdk_idevice_free(sdk_idevice_t device);

    public static native void sdk_idevice_set_debug_level(int level);

    public static native int sdk_idevice_restart(sdk_idevice_t device);

    public static native int sdk_idevice_shutdown(sdk_idevice_t device);

    public static native int syslog_service_free(sdk_idevice_syslog_service_t client);

    /**
     * The same reachability rule holds for this read callback until capture is stopped with
     * syslog_service_stop_capture.
     */
    public static native int syslog_service_start_capture(sdk_idevice_syslog_service_t client, sdk_idevice_syslog_service_read_cb_t callback, Pointer user_data);

    public static native int syslog_service_stop_capture(sdk_idevice_syslog_service_t client);

    public static native int screenshot_service_free(sdk_idevice_screenshot_service_t client);

    /**
     * imageSize is a LongBuffer because the byte count comes back as a 64-bit value alongside the
     * data pointer.
     */
    public static native int screenshot_service_take_screenshot(sdk_idevice_screenshot_service_t client, PointerByReference imageData, LongBuffer imageSize);

}
