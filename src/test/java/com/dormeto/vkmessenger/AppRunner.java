package com.dormeto.vkmessenger;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on the Robolectric host against the API server whose address is given in the
 * system property api.url, and prints what the screen then shows. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

	@Test
	public void run() {
		Host host = new Host();
		host.useServer(System.getProperty("api.url", "https://localhost:8443"));
		Activity screen = host.launch();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		for (String text : Host.texts(screen)) {
			System.out.println("  " + text);
		}
		host.shutdown();
	}
}
