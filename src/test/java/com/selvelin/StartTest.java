/*
 * Checks how the app starts and how its main menu behaves. It covers the version label the menu
 * shows and the settings the start loads into Global. It also checks that the splash still posts a
 * device tracker when reading the device id throws, and that each menu button opens its screen,
 * finishes the menu and carries the search flag only where it belongs.
 */
package com.selvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.example.selvelin.CaptureMalpracticeActivity;
import com.example.selvelin.MainMenuActivity;
import com.example.selvelin.R;
import com.selvelin.dbcontoller.Global;
import com.selvelin.main.LaunchActivity;
import com.selvelin.main.SplashScreenActivity;
import com.selvelin.main.VerificationActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The start and the main menu. */
public class StartTest extends AppTest {

	@Test
	public void startOpensTheMainMenuAfterTheSplash() {
		// The menu builds its version label from these two values stored under "Versions"; commit
		// writes them before the app starts.
		host.app.getSharedPreferences("Versions", Context.MODE_PRIVATE).edit().putString("app", "2.1.0").putString("db", "0.0.0.9").commit();
		MainMenuActivity menu = host.startApp();
		assertEquals("App_Version:-2.1.0\nDb_Version:-0.0.0.9", ((TextView) menu.findViewById(R.id.lblVersion)).getText().toString());
		assertEquals(566, Global.getInstance().getSetting().getCountryID());
		assertEquals(2026, Global.getInstance().getSetting().getExamYear());
	}

	/** Android 10 and later refuse the device id to ordinary apps, whatever they were granted. */
	@Implements(TelephonyManager.class)
	public static class IdRefusingTelephony extends ShadowTelephonyManager {
		/**
		 * Refuses every call with a SecurityException, whatever permissions the app holds.
		 */
		@Implementation
		protected String getDeviceId() {
			throw new SecurityException("getDeviceId: The user does not meet the requirements to access device identifiers.");
		}
	}

	@Test
	@Config(shadows = IdRefusingTelephony.class)
	public void startGoesOnWhenTheDeviceIdIsRefused() {
		host.startApp();
		SplashScreenActivity splash = host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		// Calls the permission result directly, as if the user had just granted phone state, so
		// that the splash goes on to post the tracker.
		splash.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_PHONE_STATE }, new int[] { PackageManager.PERMISSION_GRANTED });
		host.waitFor(() -> host.server.deviceTrackers.size() == 1);
		// The refusal must not stop the post: the tracker still arrives, just without a Deviceid
		// field.
		assertFalse(host.server.deviceTrackers.get(0).has("Deviceid"));
	}

	@Test
	public void menuButtonsOpenTheirScreensAndExitCloses() {
		MainMenuActivity menu = host.startApp();
		Object[][] buttons = { { R.id.btnVerification, LaunchActivity.class }, { R.id.btnMalpractice, CaptureMalpracticeActivity.class },
				{ R.id.btnExamSearch, VerificationActivity.class } };
		for (Object[] button : buttons) {
			menu.findViewById((Integer) button[0]).performClick();
			// Each button finishes the menu, so a new menu is started at the end of each pass for
			// the next button.
			host.pump();
			Intent opened = shadowOf(host.app).getNextStartedActivity();
			assertEquals(((Class<?>) button[1]).getName(), opened.getComponent().getClassName());
			// Only the exam search button should put search=true on the VerificationActivity
			// intent.
			assertEquals(button[1] == VerificationActivity.class, opened.getBooleanExtra("search", false));
			assertTrue(menu.isFinishing());
			menu = host.start(new Intent(host.app, MainMenuActivity.class));
		}
		menu.findViewById(R.id.btnmenuexit).performClick();
		assertTrue(menu.isFinishing());
		// Exit finishes the menu without starting another screen.
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}
}
