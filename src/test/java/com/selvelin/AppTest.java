package com.selvelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Each test runs on a fresh device: the sample centre database provisioned, the permissions
 * granted, the server stand-in listening; and it works the screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	protected AndroidHost host;

	/**
	 * Runs before every test, so each starts from the sample database with all permissions
	 * granted; a test that needs a permission refused must deny it after this.
	 */
	@Before
	public void provisionDevice() throws Exception {
		host = new AndroidHost();
		host.provision("src/test/resources/sample.sql");
		host.grantAll();
	}

	@After
	public void closeApp() {
		host.stop();
	}

	/** Starts the app and taps a main menu button; answers the screen it opens. */
	protected <T extends Activity> T openFromMenu(int button) {
		host.startApp().findViewById(button).performClick();
		host.pump();
		return host.startNext();
	}

	/**
	 * Matches the item's toString text exactly; an item not in the list fails the test rather than
	 * leaving the old selection in place.
	 */
	protected static void select(Activity screen, int spinner, String item) {
		Spinner list = screen.findViewById(spinner);
		for (int position = 0; position < list.getCount(); position++) {
			if (list.getItemAtPosition(position).toString().equals(item)) {
				list.setSelection(position);
				// Runs the selection listener now, so lists filled from this choice are ready
				// before the next select.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(item + " is not offered");
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The first column of the first row the query answers on the centre database, or null. */
	protected String query(String sql) {
		// Opens the file afresh on each call and closes it, so each query sees what the app has
		// written by then.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(host.databases, "fulldb.db3").getPath(), null, 0);
		Cursor cursor = db.rawQuery(sql, null);
		// Null when no row matches, which tests use to assert that nothing was written.
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		db.close();
		return value;
	}
}
