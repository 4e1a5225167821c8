/*
 * Expects fixed name, type, product version and developer-mode values from a freshly connected
 * device, then renames it and checks that reading the name returns the new value.
 */
package com.torlelin.libimobiledevice.sdk.java;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class InformationServiceTest {

	@Test
	public void readsTheDeviceAndRenamesIt() {
		InformationService information = new InformationService(new Device());
		assertEquals("Test Phone", information.getDeviceName());
		assertEquals("iPhone10,3", information.getDeviceType());
		assertEquals("16.7", information.getProductVersion());
		assertTrue(information.isDeveloperModeEnabled());

		information.setDeviceName("Renamed Phone");
		assertEquals("Renamed Phone", information.getDeviceName());
	}
}
