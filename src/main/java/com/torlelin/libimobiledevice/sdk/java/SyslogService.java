/*
 * Streams the device's system log one byte per callback through a native syslog-service session
 * opened on a Device's handle. The constructor copies the handle and connects, and connect and
 * disconnect create and free the session under a lock shared by all SyslogService objects.
 * startCapture registers a JNA callback that forwards each byte to an ICaptureHandler, and
 * stopCapture ends capture and drops that callback.
 */
package com.torlelin.libimobiledevice.sdk.java;

import com.torlelin.libimobiledevice.sdk.jna.raw.IMobileDeviceSDKWrapperLibrary;
import com.torlelin.libimobiledevice.sdk.jna.raw.ImobiledeviceSdkLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public class SyslogService implements IDisposable, IConnectable {

	private static Object lock=new Object();

	ImobiledeviceSdkLibrary.sdk_idevice_t device;
	ImobiledeviceSdkLibrary.sdk_idevice_syslog_service_t service;

	/**
	 * Kept in a field for as long as capture runs, so the JNA callback is not garbage collected
	 * while native code still calls it.
	 */
	protected SyslogServiceReadCallback captureCallback;

	public SyslogService(Device device){
		if(device==null){
			throw new IllegalArgumentException("device cannot be null");
		}
		this.device = device.device;
		this.connect();
	}

	@Override
	public boolean isConnected() {
		if(this.service!=null){
			return true;
		}
		return false;
	}

	@Override
	public void connect() {
		if(!isConnected()){
			int err;
			PointerByReference serviceref=new PointerByReference(); 
			synchronized(lock){
				err = IMobileDeviceSDKWrapperLibrary.syslog_service_new(device, serviceref);
				if(err!=0){
					throw new MobileDeviceException("Unable to connect to syslog service.");
				}
			}
			this.service = new ImobiledeviceSdkLibrary.sdk_idevice_syslog_service_t(serviceref.getValue());
		}
	}

	@Override
	public void disconnect() {
		if(isConnected()){
			synchronized(lock){			
				IMobileDeviceSDKWrapperLibrary.syslog_service_free(this.service);
			}
			this.service=null;
		}
	}

	@Override
	public void dispose() {
		this.disconnect();
	};

	public interface ICaptureHandler {
		void onSyslogServiceCharacterCaptured(char ch);
	}

	protected class SyslogServiceReadCallback implements ImobiledeviceSdkLibrary.sdk_idevice_syslog_service_read_cb_t{

		public ICaptureHandler handler;

		@Override
		public void apply(byte character, Pointer user_data) {
			// Masking turns the signed byte into a value from 0 to 255, so byte -61 becomes 195
			// rather than a negative char. Each byte maps to one char, so multi-byte text arrives
			// split across calls.
			char ch = (char)(character & 0xFF);
			handler.onSyslogServiceCharacterCaptured(ch);
		}

	}

	@SuppressWarnings("static-access")
	public void startCapture(final ICaptureHandler handler){
		if(handler==null){
			throw new IllegalArgumentException("handler can not be null.");
		}

		// A second startCapture replaces the stored callback with a new one.
		this.captureCallback = new SyslogServiceReadCallback();
		this.captureCallback.handler = handler;
		int err = IMobileDeviceSDKWrapperLibrary.syslog_service_start_capture(this.service, this.captureCallback, null);
		if(err!=0){
			throw new MobileDeviceException("Unable to start syslog capture.");
		}
	}

	public void stopCapture(){
		int err = IMobileDeviceSDKWrapperLibrary.syslog_service_stop_capture(this.service);
		if(err!=0){
			throw new MobileDeviceException("Unable to stop syslog capture.");
		}
		// Cleared only after the native stop succeeds; if the stop throws, the callback stays
		// referenced.
		this.captureCallback = null;
	}
}
