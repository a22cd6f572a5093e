/*
 * Stand-in for the Android device (not part of the app): the phone-sized session that DeviceMain
 * runs inside Robolectric. It launches the app and carries out the commands typed on standard input.
 */
package stub.device;


import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Locale;

/**
 * Launches the app through Device, then reads standard input line by line until end of input or
 * quit, hands each command to the Device and prints the current activity's class name after it. A
 * RuntimeException from a command is printed and the loop goes on, and Device.quit runs once the
 * loop ends. The locale command sets both the default Locale and a configuration change.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceSession {
	static final String HELP = "commands: views | type <view> <text> | type <view or field title> = <text> | click <view> | "
			+ "longclick <view> | choose <text> | swipe left|right <view> | doubletap <view> | back | screenshot <file.png> | "
			+ "answer <image file>|cancel | open <file> | broadcast <action> | locale <language-country> | wait <ms> | quit   "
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
				else if (command.equals("type") && arg.contains(" = "))
					device.type(arg.substring(0, arg.indexOf(" = ")), arg.substring(arg.indexOf(" = ") + 3));
				else if (command.equals("type"))
					device.type(words[1], words.length > 2 ? words[2] : "");
				else if (command.equals("click") || command.equals("choose"))
					device.click(arg);
				else if (command.equals("longclick"))
					device.longClick(arg);
				else if (command.equals("swipe") && words.length == 3 && words[1].matches("left|right"))
					device.swipe(words[2], words[1].equals("left"));
				else if (command.equals("doubletap"))
					device.doubleTap(arg);
				else if (command.equals("open"))
					device.deliver(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(arg).getAbsoluteFile())));
				else if (command.equals("broadcast"))
					device.broadcast(new Intent(arg.contains(".") ? arg : "android.intent.action." + arg));
				else if (command.equals("locale"))
					locale(device, Locale.forLanguageTag(arg));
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

	/** Another language chosen in the system settings: the default locale and the configuration change. */
	private static void locale(Device device, Locale locale) {
		Configuration config = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		config.setLocale(locale);
		Locale.setDefault(locale);
		device.configurationChange(config);
	}
}
