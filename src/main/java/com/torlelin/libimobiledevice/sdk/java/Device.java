/*
 * Owns the native device handle that each service class copies when it is built. A udid picks the
 * device, and the no-argument constructor passes a null udid to the native open. connect and
 * disconnect open and free the handle under a lock shared by all Device instances. restart and
 * shutdown free the handle after sending their command.
 */
package com.torlelin.libimobiledevice.sdk.java;

import com.torlelin.libimobiledevice.sdk.jna.raw.IMobileDeviceSDKWrapperLibrary;
import com.torlelin.libimobiledevice.sdk.jna.raw.ImobiledeviceSdkLibrary;
import com.sun.jna.ptr.PointerByReference;

public class Device implements IDisposable, IConnectable {

	protected String udid;
	private static Object lock=new Object();

	ImobiledeviceSdkLibrary.sdk_idevice_t device;

	public Device(String udid){
		if(udid==null){
			throw new IllegalArgumentException("udid cannot be null");
		}
		this.udid=udid;
		this.connect();
	}

	public Device(){
		this.udid=null;
		this.connect();
	}

	@Override
	public boolean isConnected(){
		if(this.device != null){
			return true;
		}
		return false;
	}

	@Override
	public void connect(){
		if(!isConnected()){
			int err;
			PointerByReference pdevice = new PointerByReference();
			synchronized(lock){
				err=IMobileDeviceSDKWrapperLibrary.sdk_idevice_new(pdevice, this.udid);
				if(err!=0){
					throw new MobileDeviceException("Failed to connect to device.");
				}
			}
			this.device=new ImobiledeviceSdkLibrary.sdk_idevice_t(pdevice.getValue());
		}
	}

	@Override
	public void disconnect(){
		if(this.device==null){
			return;
		}
		synchronized(lock){			
			IMobileDeviceSDKWrapperLibrary.sdk_idevice_free(this.device);
		}
		this.device = null;
	}
	
	@Override
	public void dispose() {
		this.disconnect();
	}

	public void setDebugModeEnabled(boolean enabled){
		// Passes level 1 or 0 to a native call that takes no device handle, so it does not depend
		// on this object's connection.
		IMobileDeviceSDKWrapperLibrary.sdk_idevice_set_debug_level((enabled)?1:0);
	}

	public boolean restart(){
		boolean result=IMobileDeviceSDKWrapperLibrary.sdk_idevice_restart(device)==0;
		
		// The handle is freed and cleared whether or not the call succeeded, so isConnected turns
		// false and a later connect opens a new handle.
		this.disconnect();
		return result;
	}

	public boolean shutdown(){
		// Success means the native call returned zero, and the handle is freed on the next line
		// either way.
		boolean result=IMobileDeviceSDKWrapperLibrary.sdk_idevice_shutdown(device)==0;
		this.disconnect();
		return result;
	}
	
}
