/*
 * Checks that a freshly started app shows the demo-and-sign-in page with both its buttons visible.
 */
package com.renvilia.mpa.app;

import static com.renvilia.mpa.app.Constants.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsDemoAndSignIn() throws Exception {
		AppRun app = new AppRun();
		assertEquals(DEMO_SIGN_SCREEN, MainActivity.getCurrentPage());
		assertEquals(View.VISIBLE, app.view(R.id.demobutton).getVisibility());
		assertEquals(View.VISIBLE, app.view(R.id.signinbutton).getVisibility());
		app.finish();
	}
}
