/*
 * Stand-in for the Android device (not part of the app): the phone-sized session that DeviceMain
 * runs inside Robolectric. It launches the app and carries out the commands typed on standard input.
 */
package stub.device;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceSession {
	static final String HELP = "commands: views | type <view> <text> | click <view> | longclick <view> | back | "
			+ "choose <text> | screenshot <file.png> | answer <image file>|cancel | wait <ms> | quit   "
			+ "(<view> = id name or visible text)";

	@Test
	public void run() throws Exception {
		PrintStream out = System.out;
		Device device = Device.launch(out);
		out.println("started " + device.current().getClass().getSimpleName() + "; " + HELP);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split("\\s+", 3);
			String command = words[0];
			String arg = line.trim().contains(" ") ? line.trim().substring(command.length()).trim() : "";
			try {
				if (command.isEmpty())
					continue;
				else if (command.equals("quit"))
					break;
				else if (command.equals("views"))
					device.views().forEach(out::println);
				else if (command.equals("type"))
					device.type(words[1], words.length > 2 ? words[2] : "");
				else if (command.equals("click") || command.equals("choose"))
					device.click(arg);
				else if (command.equals("longclick"))
					device.longClick(arg);
				else if (command.equals("back"))
					device.back();
				else if (command.equals("screenshot"))
					out.println("saved " + device.screenshot(new File(arg)).getAbsolutePath());
				else if (command.equals("answer"))
					device.answer(new File(arg));
				else if (command.equals("cancel"))
					device.answer(null);
				else if (command.equals("wait"))
					device.waitFor(() -> false, Long.parseLong(arg));
				else
					out.println(HELP);
				out.println("> " + (device.current() == null ? "(no activity)" : device.current().getClass().getSimpleName()));
			} catch (RuntimeException e) {
				out.println("error: " + e);
			}
		}
		device.quit();
	}
}
