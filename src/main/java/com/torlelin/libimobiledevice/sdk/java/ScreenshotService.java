/*
 * Captures the device screen through a native screenshot-service session opened on a Device's
 * handle. The constructor copies the handle and connects, and connect and disconnect create and
 * free the session under a lock shared by all ScreenshotService objects. takeScreenshot returns
 * the image bytes the native call produces.
 */
package com.torlelin.libimobiledevice.sdk.java;

import com.torlelin.libimobiledevice.sdk.jna.raw.IMobileDeviceSDKWrapperLibrary;
import com.torlelin.libimobiledevice.sdk.jna.raw.ImobiledeviceSdkLibrary;
import com.sun.jna.ptr.PointerByReference;

import java.nio.LongBuffer;

public class ScreenshotService implements IDisposable, IConnectable {

	private static Object lock=new Object();

	ImobiledeviceSdkLibrary.sdk_idevice_t device;
	ImobiledeviceSdkLibrary.sdk_idevice_screenshot_service_t service;

	public ScreenshotService(Device device){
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
				err = IMobileDeviceSDKWrapperLibrary.screenshot_service_new(device, serviceref);
				if(err!=0){
					throw new MobileDeviceException("Unable to connect to screenshot service.");
				}
			}
			this.service = new ImobiledeviceSdkLibrary.sdk_idevice_screenshot_service_t(serviceref.getValue());
		}
	}

	@Override
	public void disconnect() {
		if(isConnected()){
			synchronized(lock){			
				IMobileDeviceSDKWrapperLibrary.screenshot_service_free(this.service);
			}
			this.service=null;
		}
	}
	
	@Override
	public void dispose() {
		this.disconnect();
	}

	public byte[] takeScreenshot(){
		PointerByReference imageData = new PointerByReference();
		// The native call reports the image length as a 64-bit value through this one-element
		// buffer.
		LongBuffer imageSize = LongBuffer.allocate(1);

		int err = IMobileDeviceSDKWrapperLibrary.screenshot_service_take_screenshot(this.service, imageData, imageSize);
		if(err!=0){
			throw new MobileDeviceException("Unable to retrieve screenshot.");
		}

		// Copies exactly imageSize bytes from the native pointer into a new Java array, so a
		// reported size of 2048 gives a 2048-byte array; the bytes are in whatever format the
		// native side returns.
		return imageData.getValue().getByteArray(0, (int)imageSize.get());
	}

}
