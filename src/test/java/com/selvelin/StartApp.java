package com.selvelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app on Robolectric, its Android, from the launcher
 * intent on the sample centre database, and saves a PNG of each screen it reaches under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Not an AppTest, so it provisions the host itself and must stop it at the end.
		AndroidHost host = new AndroidHost();
		host.provision("src/test/resources/sample.sql");
		host.grantAll();
		Activity splash = host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		save(splash, "target/splash.png");
		// Five seconds of main-looper time lets the splash hand over to the main menu.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		save(host.startNext(), "target/main-menu.png");
		host.stop();
	}

	private static void save(Activity screen, String png) throws Exception {
		View window = screen.getWindow().getDecorView();
		// Sized to the window as laid out; target/ must exist, since FileOutputStream creates no
		// folders.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
