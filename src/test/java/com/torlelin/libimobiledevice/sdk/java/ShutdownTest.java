package com.torlelin.libimobiledevice.sdk.java;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Apart from DeviceTest: the shutdown lasts for the rest of this JVM.
 */
public class ShutdownTest {

	@Test
	public void connectFailsAfterShutdown() {
		Device device = new Device();
		assertTrue(device.shutdown());
		assertThrows(MobileDeviceException.class, device::connect);
		assertThrows(MobileDeviceException.class, () -> new Device("test-udid"));
	}
}
