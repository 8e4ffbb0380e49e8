package com.selvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.example.selvelin.CaptureMalpracticeActivity;
import com.example.selvelin.MainMenuActivity;
import com.example.selvelin.R;
import com.selvelin.dbcontoller.Global;
import com.selvelin.main.LaunchActivity;
import com.selvelin.main.VerificationActivity;

import org.junit.Test;

/** Jobs 1 and 3: the start and the main menu. */
public class StartTest extends AppTest {

	@Test
	public void startOpensTheMainMenuAfterTheSplash() {
		MainMenuActivity menu = host.startApp();
		assertTrue(((TextView) menu.findViewById(R.id.lblVersion)).getText().toString().startsWith("App_Version:-"));
		assertEquals(566, Global.getInstance().getSetting().getCountryID());
		assertEquals(2026, Global.getInstance().getSetting().getExamYear());
	}

	@Test
	public void menuButtonsOpenTheirScreensAndExitCloses() {
		MainMenuActivity menu = host.startApp();
		Object[][] buttons = { { R.id.btnVerification, LaunchActivity.class }, { R.id.btnMalpractice, CaptureMalpracticeActivity.class },
				{ R.id.btnExamSearch, VerificationActivity.class } };
		for (Object[] button : buttons) {
			menu.findViewById((Integer) button[0]).performClick();
			host.pump();
			Intent opened = shadowOf(host.app).getNextStartedActivity();
			assertEquals(((Class<?>) button[1]).getName(), opened.getComponent().getClassName());
			assertEquals(button[1] == VerificationActivity.class, opened.getBooleanExtra("search", false));
			assertTrue(menu.isFinishing());
			menu = host.start(new Intent(host.app, MainMenuActivity.class));
		}
		menu.findViewById(R.id.btnmenuexit).performClick();
		assertTrue(menu.isFinishing());
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}
}
