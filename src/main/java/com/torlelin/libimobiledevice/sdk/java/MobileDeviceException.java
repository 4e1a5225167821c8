/*
 * Unchecked exception the wrappers throw when a native call reports failure.
 */
package com.torlelin.libimobiledevice.sdk.java;

public class MobileDeviceException  extends RuntimeException{
	public MobileDeviceException(String message){
		super(message);
	}
}
