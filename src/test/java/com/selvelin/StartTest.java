package com.selvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.example.selvelin.MainMenuActivity;
import com.example.selvelin.R;
import com.selvelin.dbcontoller.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	AndroidHost host;

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost();
		host.provision("src/test/resources/sample.sql");
		host.grantAll();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void startOpensTheMainMenuAfterTheSplash() {
		MainMenuActivity menu = host.startApp();
		assertTrue(((TextView) menu.findViewById(R.id.lblVersion)).getText().toString().startsWith("App_Version:-"));
		assertEquals(566, Global.getInstance().getSetting().getCountryID());
	}
}
