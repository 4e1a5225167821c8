/*
 * Checks that syslog capture records device activity (the connect line, then a rename) until it is
 * stopped. After stopping, nothing more is appended, and a second stopCapture throws
 * MobileDeviceException.
 */
package com.torlelin.libimobiledevice.sdk.java;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class SyslogServiceTest {

	/** Waits up to five seconds for the captured log to hold the text; DebugServiceTest uses it too. */
	static void awaitLine(StringBuffer log, String text) throws InterruptedException {
		// The loop runs at most 500 rounds of 10 ms, about five seconds, and exits early once the
		// text appears. The assert repeats the check so that a timeout fails with the whole log as
		// its message.
		for (int i = 0; i < 500 && !log.toString().contains(text); i++) {
			Thread.sleep(10);
		}
		assertTrue(log.toString().contains(text), log.toString());
	}

	@Test
	public void capturesWhatTheDeviceDoesUntilStopped() throws InterruptedException {
		Device device = new Device();
		SyslogService syslog = new SyslogService(device);
		StringBuffer log = new StringBuffer();
		syslog.startCapture(log::append);
		awaitLine(log, "connect test-udid\n");
		new InformationService(device).setDeviceName("Captured Phone");
		awaitLine(log, "rename Test Phone to Captured Phone\n");

		syslog.stopCapture();
		// The length is taken right after stopping; the rename and the 200 ms wait that follow
		// must not add to it.
		int captured = log.length();
		new InformationService(device).setDeviceName("Unseen Phone");
		Thread.sleep(200);
		assertEquals(captured, log.length());
		assertThrows(MobileDeviceException.class, syslog::stopCapture);
	}
}
