package com.torlelin.libimobiledevice.sdk.java;

/**
 * The implementations here connect in their constructors, so a new object starts connected.
 */
public interface IConnectable {
	boolean isConnected();
	void connect(); // Does nothing if already connected.
	void disconnect(); // Does nothing if already disconnected.
}
