/*
 * Stand-in for the Android device (not part of the app): the same session on a tablet-sized screen.
 */
package stub.device;

import org.robolectric.annotation.Config;

@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class TabletSession extends DeviceSession {
}
