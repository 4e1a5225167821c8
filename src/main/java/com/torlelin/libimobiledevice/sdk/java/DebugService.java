/*
 * Opens a native debug-service session on a device and launches installed apps through it. The
 * constructor copies the Device's native handle as it is at that moment and connects at once.
 * connect and disconnect create and free the session handle under a lock shared by all
 * DebugService objects, and isConnected only tests whether that handle is set. A failed open
 * throws MobileDeviceException.
 */
package com.torlelin.libimobiledevice.sdk.java;

import com.torlelin.libimobiledevice.sdk.jna.raw.IMobileDeviceSDKWrapperLibrary;
import com.torlelin.libimobiledevice.sdk.jna.raw.ImobiledeviceSdkLibrary;
import com.sun.jna.StringArray;
import com.sun.jna.ptr.PointerByReference;

import java.nio.IntBuffer;

public class DebugService implements IDisposable, IConnectable {

	/**
	 * Static, so native create and free calls are serialized across all DebugService instances,
	 * but not against other service classes, which each have their own lock.
	 */
	private static Object lock=new Object();

	ImobiledeviceSdkLibrary.sdk_idevice_t device;
	ImobiledeviceSdkLibrary.sdk_idevice_debug_service_t service;

	public DebugService(Device device){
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
				err = IMobileDeviceSDKWrapperLibrary.debug_service_new(device, serviceref);
				if(err!=0){
					throw new MobileDeviceException("Unable to connect to debug service. Device must be in developer mode.");
				}
			}
			// The handle is wrapped only after the error check, so a failed open leaves service
			// null and connect can be retried.
			this.service = new ImobiledeviceSdkLibrary.sdk_idevice_debug_service_t(serviceref.getValue());
		}
	}

	@Override
	public void disconnect() {
		if(isConnected()){
			synchronized(lock){			
				IMobileDeviceSDKWrapperLibrary.debug_service_free(this.service);
			}
			this.service=null;
		}
	}
	
	@Override
	public void dispose() {
		this.disconnect();
	}

	/**
	 * environment is a flat list of name and value pairs: {"A","1","B","2"} sets two variables,
	 * while three entries throw. Either array may be null and is then sent as a null pointer;
	 * JNA's StringArray adds a terminating null entry. The int the native side writes into the
	 * one-element buffer is returned as the status.
	 */
	public int launchApplicationByBundleIdentifier(String bundleIdentifier, String[] environment, String[] arguments){
		PointerByReference env=new PointerByReference();
		env.setPointer(null);

		if(environment!=null){
			if((environment.length%2)!=0){
				throw new IllegalArgumentException("Environment variables must be passed in tuples.");
			}
			env.setPointer(new StringArray(environment));
		}

		PointerByReference args=new PointerByReference();
		args.setPointer(null);
		if(arguments != null){
			args.setPointer(new StringArray(arguments));
		}

		IntBuffer statusBuffer = IntBuffer.allocate(1);
		IMobileDeviceSDKWrapperLibrary.debug_service_launch_application_by_bundle_identifier(
				this.service, 
				bundleIdentifier, 
				env, 
				args, 
				statusBuffer);

		return statusBuffer.get();
	}

}
