/*
 * Installs, uninstalls and lists apps through a native installation-service session opened on a
 * Device's handle. The constructor copies the handle and connects, and connect and disconnect
 * create and free the session under a lock shared by all InstallationService objects. Install and
 * uninstall can wrap a progress handler in a JNA callback that is stored in a field, which keeps
 * it referenced while native code may call it. Listing copies a native array of app records into
 * Java objects and then frees that array.
 */
package com.torlelin.libimobiledevice.sdk.java;

import com.torlelin.libimobiledevice.sdk.jna.raw.IMobileDeviceSDKWrapperLibrary;
import com.torlelin.libimobiledevice.sdk.jna.raw.ImobiledeviceSdkLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class InstallationService implements IDisposable, IConnectable {
	
	/**
	 * Values are bit flags passed to the native list call: USER is 1, SYSTEM is 2, ALL is 1|2 = 3,
	 * and DEFAULT reuses USER's 1.
	 */
	public enum ApplicationType{
		USER      	(1),
		SYSTEM	  	(2),
		ALL       	(USER.index()|SYSTEM.index()),
		DEFAULT		(USER.index());
		
		protected final int index;
		  
		ApplicationType(int index) {
		    this.index = index;
		}
		public int index() {
			return index;
		}
	}
	
	private static Object lock=new Object();
	
	ImobiledeviceSdkLibrary.sdk_idevice_t device;
	ImobiledeviceSdkLibrary.sdk_idevice_installation_service_t service;
	
	/**
	 * Held in fields rather than locals so the JNA callback objects are not garbage collected
	 * while native code can still invoke them; each new install or uninstall call replaces the
	 * previous one.
	 */
	protected InstallationServiceCallback installProgressCallback;
	protected InstallationServiceCallback uninstallProgressCallback;
	
	public InstallationService(Device device){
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
				err = IMobileDeviceSDKWrapperLibrary.installation_service_new(device, serviceref);
				if(err!=0){
					throw new MobileDeviceException("Unable to connect to installation service.");
				}
			}
			this.service = new ImobiledeviceSdkLibrary.sdk_idevice_installation_service_t(serviceref.getValue());
		}
	}

	@Override
	public void disconnect() {
		if(isConnected()){
			synchronized(lock){			
				IMobileDeviceSDKWrapperLibrary.installation_service_free(this.service);
			}
			this.service=null;
		}
	}
	
	@Override
	public void dispose() {
		this.disconnect();
	}
	
	public interface IOperationProgressHandler {
		void onOperationProgress(String operation, String message, int percentage);
	}
	
	/**
	 * Bridges the native status callback to an IOperationProgressHandler. The install and
	 * uninstall methods set handler right after construction.
	 */
	protected class InstallationServiceCallback implements ImobiledeviceSdkLibrary.sdk_idevice_installation_service_status_cb_t{

		public IOperationProgressHandler handler;
		
		@Override
		public void apply(Pointer coperation, Pointer cmessage, int percent_complete, Pointer user_data) {
			String operation;
			String message;
			
			// A null operation or message pointer throws instead of reaching the handler.
			if((coperation == Pointer.NULL)||(cmessage == Pointer.NULL)){
				throw new MobileDeviceException("Native installation service callback was called with illegal arguments.");
			}
			operation=coperation.getString(0);
			message=cmessage.getString(0);
			
			// Only a message of exactly "Complete" is changed: whatever percentage came with it,
			// the handler sees 100, while other messages keep the native value.
			if(message.equals("Complete")){
				percent_complete=100;
			}
			
			handler.onOperationProgress(operation, message, percent_complete);
		}
		
	}

	@SuppressWarnings("static-access")
	public void installApplication(final File archive){
		this.installApplication(archive, null);
	}
	@SuppressWarnings("static-access")
	public void installApplication(final File archive, final IOperationProgressHandler handler){
		// A null archive fails here with NullPointerException before any native call; the absolute
		// path is what the native side receives.
		String path = archive.getAbsolutePath();
		// With no handler, the native call gets a null callback, and clearing the field means an
		// older callback is no longer kept.
		if(handler==null){
			this.installProgressCallback=null;
		}
		else{
			this.installProgressCallback = new InstallationServiceCallback();
			this.installProgressCallback.handler = handler;
		}

		// The last argument is the native user_data, passed as null because each callback object
		// already carries its handler.
		int err = IMobileDeviceSDKWrapperLibrary.installation_service_install_application_from_archive_with_callback(this.service, path, this.installProgressCallback, null);
		if(err!=0){
			throw new MobileDeviceException("Unable to install application.");
		}
	}
	
	@SuppressWarnings("static-access")
	public void uninstallApplication(final String bundleIdentifier){
		this.uninstallApplication(bundleIdentifier, null);
	}

	@SuppressWarnings("static-access")
	public void uninstallApplication(final String bundleIdentifier, final IOperationProgressHandler handler){
		if(handler==null){
			this.uninstallProgressCallback=null;
		}
		else{
			this.uninstallProgressCallback = new InstallationServiceCallback();
			this.uninstallProgressCallback.handler = handler;
		}

		int err = IMobileDeviceSDKWrapperLibrary.installation_service_uninstall_application_with_callback(this.service, bundleIdentifier, this.uninstallProgressCallback, null);
		if(err!=0){
			throw new MobileDeviceException("Unable to uninstall application "+bundleIdentifier + ".");
		}
	}
	
    /**
     * Non-static, so each record holds a reference to the InstallationService that built it.
     * Fields stay null when the native record has no value, and toString then prints "null" for
     * them.
     */
    public class ApplicationInformation {

    	public String bundleIdentifier;
    	public String displayName;
    	public String version;
    	
    	@Override
    	public String toString() {
    		return displayName + " " + version + " (" + bundleIdentifier + ")";
    	}  	
    }
	
	/**
	 * A null type throws NullPointerException at type.index() before the native call.
	 */
	public ArrayList<ApplicationInformation> getApplicationsByType(ApplicationType type) {
		ArrayList<ApplicationInformation> result = new ArrayList<ApplicationInformation>();
		int err;
		
		IntBuffer bcount = IntBuffer.allocate(1);
		PointerByReference appInfoListRef = new PointerByReference();
		err = IMobileDeviceSDKWrapperLibrary.installation_service_get_application_list(
				this.service, 
				type.index(), 
				appInfoListRef, 
				bcount);
		if(err!=0){
			throw new MobileDeviceException("Unable to retrieve list of applications.");
		}

		int count = bcount.get();
		Pointer appInfoPtr = appInfoListRef.getValue();

		// The native pointer is viewed as the first of count consecutive app-info structs. read
		// copies its fields into Java, and toArray(count) maps the structs that follow, so a count
		// of 3 yields three records.
		ImobiledeviceSdkLibrary.sdk_idevice_app_info_t.ByReference appInfoRef = (ImobiledeviceSdkLibrary.sdk_idevice_app_info_t.ByReference)Structure.newInstance(ImobiledeviceSdkLibrary.sdk_idevice_app_info_t.ByReference.class, appInfoPtr);
		appInfoRef.read();
		// A count of 0 gives an empty array, so the loop adds nothing and an empty list is
		// returned.
		ImobiledeviceSdkLibrary.sdk_idevice_app_info_t.ByReference[] appInfoArray = 
				(count == 0) ? new ImobiledeviceSdkLibrary.sdk_idevice_app_info_t.ByReference[0] : (ImobiledeviceSdkLibrary.sdk_idevice_app_info_t.ByReference[])appInfoRef.toArray(count);

		for(ImobiledeviceSdkLibrary.sdk_idevice_app_info_t appInfo : appInfoArray){
			ApplicationInformation info = new ApplicationInformation();
			// Each string is copied into Java memory here because the native list is freed below,
			// and these pointers must not be read after that.
			if(appInfo.bundle_identifier != Pointer.NULL){
				info.bundleIdentifier = appInfo.bundle_identifier.getString(0);
			}
			if(appInfo.display_name != Pointer.NULL){
				info.displayName = appInfo.display_name.getString(0);
			}
			if(appInfo.version != Pointer.NULL){
				info.version = appInfo.version.getString(0);
			}
			
			result.add(info);
		}

		// Freeing needs the original pointer and count; a nonzero result throws even though the
		// Java list was already built.
		err = IMobileDeviceSDKWrapperLibrary.installation_service_application_list_free(this.service, appInfoPtr, count);
		if(err!=0){
			throw new MobileDeviceException("Unable to retrieve list of applications.");
		}
		
		return result;
	}

}
