/*
 * Declares the JNA mappings for the native SDK's types: one PointerType per opaque handle (the
 * device and five services), a Structure for one application-information entry, and two Callback
 * interfaces for install progress and syslog output. Each handle class holds nothing but a native
 * address. The Pointer constructors wrap a known address, and JNA needs the no-argument form to
 * instantiate the type itself.
 */
package com.torlelin.libimobiledevice.sdk.jna.raw;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;

/**
 * The types of the native library imobiledevice-sdk: opaque handles, the application information
 * struct and the callbacks. IMobileDeviceSDKWrapperLibrary holds its functions.
 */
public class ImobiledeviceSdkLibrary {

	/**
	 * Wraps the native device handle; the service handles below follow the same pattern for each
	 * service.
	 */
	public static class sdk_idevice_t extends PointerType {
		public sdk_idevice_t(Pointer address) { super(address); }
		public sdk_idevice_t() { super(); }
	}

	public static class sdk_idevice_information_service_t extends PointerType {
		public sdk_idevice_information_service_t(Pointer address) { super(address); }
		public sdk_idevice_information_service_t() { super(); }
	}

	public static class sdk_idevice_installation_service_t extends PointerType {
		public sdk_idevice_installation_service_t(Pointer address) { super(address); }
		public sdk_idevice_installation_service_t() { super(); }
	}

	public static class sdk_idevice_debug_service_t extends PointerType {
		public sdk_idevice_debug_service_t(Pointer address) { super(address); }
		public sdk_idevice_debug_service_t() { super(); }
	}

	public static class sdk_idevice_screenshot_service_t extends PointerType {
		public sdk_idevice_screenshot_service_t(Pointer address) { super(address); }
		public sdk_idevice_screenshot_service_t() { super(); }
	}

	public static class sdk_idevice_syslog_service_t extends PointerType {
		public sdk_idevice_syslog_service_t(Pointer address) { super(address); }
		public sdk_idevice_syslog_service_t() { super(); }
	}

	/**
	 * One entry of the native application list; each field is a char * that may be NULL.
	 */
	@Structure.FieldOrder({"bundle_identifier", "display_name", "version"})
	public static class sdk_idevice_app_info_t extends Structure {
		// FieldOrder fixes the layout to these three pointers in this order, so reordering the
		// fields or the annotation list would misread native memory.
		public Pointer bundle_identifier;
		public Pointer display_name;
		public Pointer version;

		public sdk_idevice_app_info_t() { super(); }
		// Maps the struct at an existing native address instead of allocating new memory.
		public sdk_idevice_app_info_t(Pointer peer) { super(peer); }

		// Marking a field or parameter with this subtype makes JNA pass a pointer to the struct
		// rather than the struct by value.
		public static class ByReference extends sdk_idevice_app_info_t implements Structure.ByReference {
			public ByReference() { super(); }
			public ByReference(Pointer peer) { super(peer); }
		}
	}

	/**
	 * The operation and message arguments arrive as raw native string pointers and must be turned
	 * into Java Strings before use; percent_complete is a plain int.
	 */
	public interface sdk_idevice_installation_service_status_cb_t extends Callback {
		void apply(Pointer operation, Pointer message, int percent_complete, Pointer user_data);
	}

	/**
	 * The callback is invoked once per byte, so a log line arrives as a run of calls. JNA only
	 * keeps the callback alive while the Java object stays strongly reachable.
	 */
	public interface sdk_idevice_syslog_service_read_cb_t extends Callback {
		void apply(byte character, Pointer user_data);
	}
}
