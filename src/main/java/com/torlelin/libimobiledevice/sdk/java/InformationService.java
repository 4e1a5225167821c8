/*
 * Reads and changes device properties through a native information-service session opened on a
 * Device's handle. The constructor copies that handle and connects, and connect and disconnect
 * create and free the session under a lock shared by all InformationService objects. For each
 * string getter, the native side allocates a C string, the code copies it into a Java String, and
 * the pointer then goes back to the native free function. Nonzero error codes become
 * MobileDeviceException.
 */
package com.torlelin.libimobiledevice.sdk.java;

import com.torlelin.libimobiledevice.sdk.jna.raw.IMobileDeviceSDKWrapperLibrary;
import com.torlelin.libimobiledevice.sdk.jna.raw.ImobiledeviceSdkLibrary;
import com.sun.jna.ptr.PointerByReference;

import java.nio.IntBuffer;

public class InformationService implements IDisposable, IConnectable {
	
	private static Object lock=new Object();
	
	ImobiledeviceSdkLibrary.sdk_idevice_t device;
	ImobiledeviceSdkLibrary.sdk_idevice_information_service_t service;
	
	public InformationService(Device device){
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
				err = IMobileDeviceSDKWrapperLibrary.information_service_new(device, serviceref);
				if(err!=0){
					throw new MobileDeviceException("Unable to connect to information service.");
				}
			}
			this.service = new ImobiledeviceSdkLibrary.sdk_idevice_information_service_t(serviceref.getValue());
		}
	}

	@Override
	public void disconnect() {
		if(isConnected()){
			synchronized(lock){			
				IMobileDeviceSDKWrapperLibrary.information_service_free(this.service);
			}
			this.service=null;
		}
	}
	
	@Override
	public void dispose() {
		this.disconnect();
	}

	public String getDeviceName(){
		String result=null;
		int err;
		PointerByReference cstring = new PointerByReference();
		
		err = IMobileDeviceSDKWrapperLibrary.information_service_get_device_name(this.service, cstring);
		if(err!=0){
			throw new MobileDeviceException("Unable to retrieve device name.");
		}
		// The copy must happen before the free on the next line, since the Java String is the only
		// thing that survives it; getString uses JNA's default native encoding.
		result=cstring.getValue().getString(0);
		IMobileDeviceSDKWrapperLibrary.sdk_idevice_free_string(cstring.getValue());

		return result;
	}

	public void setDeviceName(String name){
		int err;
		
		// name goes to native code as a C string converted by JNA, and any nonzero code throws.
		err = IMobileDeviceSDKWrapperLibrary.information_service_set_device_name(this.service, name);
		if(err!=0){
			throw new MobileDeviceException("Unable to set device name.");
		}
	}
	
	public String getDeviceType(){
		String result=null;
		int err;
		PointerByReference cstring = new PointerByReference();
		
		err = IMobileDeviceSDKWrapperLibrary.information_service_get_device_type(this.service, cstring);
		if(err!=0){
			throw new MobileDeviceException("Unable to retrieve device name.");
		}
		// Same copy-then-free order as getDeviceName: the String is built before the native memory
		// is released.
		result=cstring.getValue().getString(0);
		IMobileDeviceSDKWrapperLibrary.sdk_idevice_free_string(cstring.getValue());

		return result;
	}
	
	public String getProductVersion(){
		String result=null;
		int err;
		PointerByReference cstring = new PointerByReference();
		
		err = IMobileDeviceSDKWrapperLibrary.information_service_get_product_version(this.service, cstring);
		if(err!=0){
			throw new MobileDeviceException("Unable to retrieve device name.");
		}
		result=cstring.getValue().getString(0);
		IMobileDeviceSDKWrapperLibrary.sdk_idevice_free_string(cstring.getValue());

		return result;
	}
	
	public boolean isDeveloperModeEnabled(){
		IntBuffer benabled=IntBuffer.allocate(1);
		
		IMobileDeviceSDKWrapperLibrary.information_service_is_developer_mode_enabled(this.service, benabled);
		
		// The buffer starts at zero, so the result is true only when the native side writes
		// exactly 1; a 0, a 2 or an unwritten buffer all give false.
		return benabled.get()==1;
	}
	
}
