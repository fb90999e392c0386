package com.cymeren.android.setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.cymeren.android.MSecureActivity;
import com.cymeren.android.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	private String nextScreen() throws InterruptedException {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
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
}
