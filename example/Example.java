import com.torlelin.libimobiledevice.sdk.java.Device;
import com.torlelin.libimobiledevice.sdk.java.InformationService;
import com.torlelin.libimobiledevice.sdk.java.InstallationService;
import com.torlelin.libimobiledevice.sdk.java.InstallationService.ApplicationInformation;
import com.torlelin.libimobiledevice.sdk.java.InstallationService.ApplicationType;

import java.io.File;
import java.util.List;

/**
 * Connects to the attached device, prints what it is and renames it, then installs an .ipa,
 * lists the user applications and uninstalls it again.
 * Arguments: the new name, the .ipa.
 */
public class Example {

	public static void main(String[] args) {
		Device device = new Device();
		InformationService information = new InformationService(device);
		System.out.println("Name: " + information.getDeviceName());
		System.out.println("Type: " + information.getDeviceType());
		System.out.println("Product version: " + information.getProductVersion());
		System.out.println("Developer mode: " + information.isDeveloperModeEnabled());
		information.setDeviceName(args[0]);
		System.out.println("Renamed to: " + information.getDeviceName());

		InstallationService installation = new InstallationService(device);
		installation.installApplication(new File(args[1]), (operation, message, percentage) ->
				System.out.println(operation + ": " + message + " (" + percentage + "%)"));
		List<ApplicationInformation> applications = installation.getApplicationsByType(ApplicationType.USER);
		System.out.println("User applications: " + applications);
		String bundleIdentifier = applications.get(0).bundleIdentifier;

		installation.uninstallApplication(bundleIdentifier);
		System.out.println("Uninstalled " + bundleIdentifier);

		installation.dispose();
		information.dispose();
		device.dispose();
	}
}
