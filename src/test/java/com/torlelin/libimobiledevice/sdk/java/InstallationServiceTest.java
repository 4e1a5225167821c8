/*
 * Exercises InstallationService end to end. A new device has no user applications and some system
 * ones; installing a generated .ipa adds exactly one user entry and reports progress ending in
 * "Complete 100". Uninstalling reports "Complete" and empties the user list again. Archives that
 * are not zips, plists without CFBundleIdentifier, and unknown bundle identifiers all raise
 * MobileDeviceException.
 */
package com.torlelin.libimobiledevice.sdk.java;

import static org.junit.jupiter.api.Assertions.*;

import com.torlelin.libimobiledevice.sdk.java.InstallationService.ApplicationType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class InstallationServiceTest {

	@TempDir
	Path folder;

	/** Writes an .ipa whose Info.plist holds the given key/string pairs, and is used by DebugServiceTest. */
	static File ipa(Path folder, String... keysAndValues) throws IOException {
		// Consecutive arguments become key/string pairs, so ("CFBundleIdentifier",
		// "com.example.demo") yields one key and one string element. An odd count makes
		// keysAndValues[i + 1] throw ArrayIndexOutOfBoundsException.
		StringBuilder plist = new StringBuilder("<?xml version=\"1.0\"?>\n<plist version=\"1.0\">\n<dict>\n");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			plist.append("\t<key>").append(keysAndValues[i]).append("</key>\n\t<string>").append(keysAndValues[i + 1]).append("</string>\n");
		}
		// The fixed name app.ipa means a second call with the same folder overwrites the first
		// archive.
		File archive = folder.resolve("app.ipa").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			zip.putNextEntry(new ZipEntry("Payload/Demo.app/Info.plist"));
			// The closing dict and plist tags are appended only here, after all pairs. The plist
			// is the archive's only entry.
			zip.write(plist.append("</dict>\n</plist>\n").toString().getBytes("UTF-8"));
		}
		return archive;
	}

	@Test
	public void installsListsAndUninstallsAnApplication() throws IOException {
		InstallationService installation = new InstallationService(new Device());
		// The user list must start empty for the later single-entry and count checks to hold.
		assertTrue(installation.getApplicationsByType(ApplicationType.USER).isEmpty());
		int systemCount = installation.getApplicationsByType(ApplicationType.SYSTEM).size();
		assertTrue(systemCount > 0);

		List<String> reports = new ArrayList<>();
		installation.installApplication(ipa(folder, "CFBundleIdentifier", "com.example.demo",
				"CFBundleDisplayName", "Demo", "CFBundleShortVersionString", "1.2"),
				(operation, message, percentage) -> reports.add(message + " " + percentage));
		// Each report is message plus percentage, so the final report of a successful install
		// reads "Complete 100".
		assertTrue(reports.size() > 1);
		assertEquals("Complete 100", reports.get(reports.size() - 1));

		// An entry prints as display name, version and bundle identifier in parentheses, here
		// "Demo 1.2 (com.example.demo)".
		assertEquals("[Demo 1.2 (com.example.demo)]", installation.getApplicationsByType(ApplicationType.USER).toString());
		assertEquals(systemCount, installation.getApplicationsByType(ApplicationType.SYSTEM).size());
		// ALL holds system and user applications together, so it is one more than the unchanged
		// system count.
		assertEquals(systemCount + 1, installation.getApplicationsByType(ApplicationType.ALL).size());

		reports.clear();
		installation.uninstallApplication("com.example.demo", (operation, message, percentage) -> reports.add(message));
		assertEquals("Complete", reports.get(reports.size() - 1));
		assertTrue(installation.getApplicationsByType(ApplicationType.USER).isEmpty());
	}

	@Test
	public void refusesABadArchiveOrAnUnknownApplication() throws IOException {
		InstallationService installation = new InstallationService(new Device());
		// Files.writeString returns the path it wrote, turned into a File here.
		File notZip = Files.writeString(folder.resolve("bad.ipa"), "not a zip").toFile();
		assertThrows(MobileDeviceException.class, () -> installation.installApplication(notZip));
		File noIdentifier = ipa(folder, "CFBundleName", "Demo");
		assertThrows(MobileDeviceException.class, () -> installation.installApplication(noIdentifier));
		assertThrows(MobileDeviceException.class, () -> installation.uninstallApplication("com.example.unknown"));
	}
}
