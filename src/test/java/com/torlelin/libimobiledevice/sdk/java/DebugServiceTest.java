/*
 * Checks DebugService. It installs a generated .ipa with bundle identifier com.example.demo,
 * launches it, expects status 0, and expects the syslog to report the environment pairs and
 * arguments. It also checks that an unknown bundle returns a nonzero status and that an odd-length
 * environment array throws IllegalArgumentException.
 */
package com.torlelin.libimobiledevice.sdk.java;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DebugServiceTest {

	@TempDir
	Path folder;

	@Test
	public void launchesAnInstalledApplication() throws IOException, InterruptedException {
		Device device = new Device();
		new InstallationService(device).installApplication(
				InstallationServiceTest.ipa(folder, "CFBundleIdentifier", "com.example.demo"));
		DebugService debug = new DebugService(device);
		// The flat array A,1,B,2 pairs up as A=1 and B=2, which is exactly what the awaited log
		// line spells out.
		assertEquals(0, debug.launchApplicationByBundleIdentifier("com.example.demo",
				new String[] { "A", "1", "B", "2" }, new String[] { "--verbose" }));

		SyslogService syslog = new SyslogService(device);
		StringBuffer log = new StringBuffer();
		syslog.startCapture(log::append);
		// The log is polled because captured output arrives asynchronously after the launch
		// returns.
		SyslogServiceTest.awaitLine(log, "launch com.example.demo environment A=1 B=2 arguments --verbose\n");
		syslog.stopCapture();
	}

	@Test
	public void refusesAnUnknownApplicationOrAnOddEnvironment() {
		DebugService debug = new DebugService(new Device());
		assertNotEquals(0, debug.launchApplicationByBundleIdentifier("com.example.unknown", null, null));
		// {"A"} has a name without a value, so no pair can be formed.
		assertThrows(IllegalArgumentException.class,
				() -> debug.launchApplicationByBundleIdentifier("com.apple.camera", new String[] { "A" }, null));
	}
}
