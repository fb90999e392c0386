/*
 * Robolectric tests of where Splash leads: the licence screen on first launch, the main menu once
 * the setup flag is false, and nowhere when the user has left. Each waits for the splash thread to
 * end rather than for the splash delay.
 */
package com.cymeren.android.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.cymeren.android.MSecureActivity;
import com.cymeren.android.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	private String nextScreen() throws InterruptedException {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Clearing _active ends the splash wait early; join then waits up to 5 s for the thread.
		splash._active = false;
		splash.splashTread.join(5000);
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void opensLicenceOnFirstLaunchAndMenuOnceSetUp() throws Exception {
		assertEquals(LicenceScreen.class.getName(), nextScreen());
		Prefs.setSetupState(RuntimeEnvironment.getApplication(), false);
		assertEquals(MSecureActivity.class.getName(), nextScreen());
	}

	@Test
	public void leftSplashOpensNothing() throws Exception {
		ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
		Splash rotated = controller.get();
		// After recreate the first instance's thread is joined; the new instance is then left by
		// back, and neither may start a screen.
		controller.recreate();
		rotated.splashTread.join(5000);
		Splash left = controller.get();
		left.onBackPressed();
		left._active = false;
		left.splashTread.join(5000);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
