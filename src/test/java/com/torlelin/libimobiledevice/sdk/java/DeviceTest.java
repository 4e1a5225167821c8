package com.torlelin.libimobiledevice.sdk.java;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Runs on the stand-in device of stubs/, with the settings that pom.xml gives it.
 */
public class DeviceTest {

	@Test
	public void connectsByUdidOrByDefaultAndRefusesAnotherUdid() {
		assertTrue(new Device("test-udid").isConnected());
		assertTrue(new Device().isConnected());
		assertThrows(MobileDeviceException.class, () -> new Device("another-udid"));
	}

	@Test
	public void restartsAndReconnects() {
		Device device = new Device();
		assertTrue(device.restart());
		assertFalse(device.isConnected());
		assertFalse(device.restart());
		device.connect();
		assertTrue(device.isConnected());
	}
}
