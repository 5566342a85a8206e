// The phone's part: runs the app's MainActivity under Robolectric on a phone with NFC present and
// on, holds each card image given on the command line to it, and prints what the screen shows.
//   mvn -q -o test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=phone.Launcher \
//       -Dexec.args="stubs/cards/transit.txt"
package phone;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import jp.co.lanlelia.ICCardReader.MainActivity;

public final class Launcher {

	private static final String CARDS = "phone.launcher.cards";

	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("usage: phone.Launcher CARD_IMAGE...");
			return;
		}
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// The run happens in Robolectric's own class loader, which does not see this class's fields.
		System.setProperty(CARDS, String.join(File.pathSeparator, args));
		Result result = JUnitCore.runClasses(Screen.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Robolectric leaves non-daemon looper threads behind, which exec:java would wait for.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(sdk = 35, shadows = ShadowFelicaTag.class)
	public static class Screen {

		@Test
		public void show() {
			ActivityController<MainActivity> c = Phone.startMain();
			for (String path : System.getProperty(CARDS).split(File.pathSeparator)) {
				Phone.tap(c, path);
				System.out.println("== " + path);
				System.out.println("残高: " + Phone.balance(c.get()));
				if (ShadowToast.getLatestToast() != null) {
					System.out.println("トースト: " + ShadowToast.getTextOfLatestToast());
					ShadowToast.reset();
				}
				for (String row : Phone.rows(c.get())) {
					System.out.println(row);
					System.out.println();
				}
			}
		}
	}
}
