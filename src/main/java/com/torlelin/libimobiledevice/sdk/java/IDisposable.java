package com.torlelin.libimobiledevice.sdk.java;

/**
 * Only disconnects; connect can be called again afterwards.
 */
public interface IDisposable {
	void dispose(); // Calls disconnect on the object.
}
