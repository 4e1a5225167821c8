/*
 * Walks one device through each service wrapper in turn. It reads and renames the device, installs
 * the .ipa named by args[1] while printing progress, then takes the first user application's
 * bundle identifier, launches it and uninstalls it. It then saves a screenshot and captures half a
 * second of syslog. Every service is built on the same Device and disposed in reverse order of
 * creation, with the Device last. Both args[0] and args[1] must be given, or indexing args throws.
 */
import com.torlelin.libimobiledevice.sdk.java.DebugService;
import com.torlelin.libimobiledevice.sdk.java.Device;
import com.torlelin.libimobiledevice.sdk.java.InformationService;
import com.torlelin.libimobiledevice.sdk.java.InstallationService;
import com.torlelin.libimobiledevice.sdk.java.InstallationService.ApplicationInformation;
import com.torlelin.libimobiledevice.sdk.java.InstallationService.ApplicationType;
import com.torlelin.libimobiledevice.sdk.java.ScreenshotService;
import com.torlelin.libimobiledevice.sdk.java.SyslogService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Connects to the attached device, prints what it is and renames it, then installs an .ipa,
 * lists the user applications, launches it and uninstalls it again, writes a screenshot to a file
 * and prints a moment of the device's syslog.
 * Arguments: the new name, the .ipa.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Device device = new Device();
		InformationService information = new InformationService(device);
		System.out.println("Name: " + information.getDeviceName());
		System.out.println("Type: " + information.getDeviceType());
		System.out.println("Product version: " + information.getProductVersion());
		System.out.println("Developer mode: " + information.isDeveloperModeEnabled());
		// The name is read again afterwards so the output shows whether the rename took effect.
		information.setDeviceName(args[0]);
		System.out.println("Renamed to: " + information.getDeviceName());

		InstallationService installation = new InstallationService(device);
		// The lambda receives each progress report of the install as operation, message and
		// percentage.
		installation.installApplication(new File(args[1]), (operation, message, percentage) ->
				System.out.println(operation + ": " + message + " (" + percentage + "%)"));
		List<ApplicationInformation> applications = installation.getApplicationsByType(ApplicationType.USER);
		System.out.println("User applications: " + applications);
		// get(0) throws IndexOutOfBoundsException on an empty list, and it is the just-installed
		// application only when that is the sole user application.
		String bundleIdentifier = applications.get(0).bundleIdentifier;

		DebugService debug = new DebugService(device);
		// The environment array is read as name/value pairs, here GREETING=hello, and the second
		// array is passed as launch arguments.
		int status = debug.launchApplicationByBundleIdentifier(bundleIdentifier,
				new String[] { "GREETING", "hello" }, new String[] { "--verbose" });
		System.out.println("Launched " + bundleIdentifier + ", status " + status);
		installation.uninstallApplication(bundleIdentifier);
		System.out.println("Uninstalled " + bundleIdentifier);

		ScreenshotService screenshot = new ScreenshotService(device);
		// createTempFile gives a unique name such as screenshot123.tiff in the system temp folder;
		// nothing here deletes it.
		File image = File.createTempFile("screenshot", ".tiff");
		Files.write(image.toPath(), screenshot.takeScreenshot());
		System.out.println("Screenshot written to " + image);

		SyslogService syslog = new SyslogService(device);
		// StringBuffer is synchronized, so the capture callback can append while the main thread
		// later reads it.
		StringBuffer log = new StringBuffer();
		syslog.startCapture(log::append);
		// Only output that arrives during this 500 ms window is kept; after stopCapture the buffer
		// stops growing.
		Thread.sleep(500);
		syslog.stopCapture();
		System.out.print("Syslog:\n" + log);

		syslog.dispose();
		screenshot.dispose();
		debug.dispose();
		installation.dispose();
		information.dispose();
		device.dispose();
	}
}
