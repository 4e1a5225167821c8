import com.torlelin.libimobiledevice.sdk.java.Device;
import com.torlelin.libimobiledevice.sdk.java.InformationService;

/**
 * Connects to the attached device, prints what it is and renames it.
 * Arguments: the new name.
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

		information.dispose();
		device.dispose();
	}
}
