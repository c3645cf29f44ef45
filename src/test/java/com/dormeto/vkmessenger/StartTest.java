package com.dormeto.vkmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private ApiServer server;
	private final Host host = new Host();

	@Before
	public void setUp() throws Exception {
		server = ApiServer.start(0);
		host.useServer(server);
	}

	@After
	public void tearDown() {
		host.shutdown();
		server.stop();
	}

	@Test
	public void loginOpensMessenger() {
		Activity login = host.launch();
		assertEquals(LoginActivity.class, login.getClass());
		Button button = login.findViewById(R.id.login_btn);
		((EditText) login.findViewById(R.id.login_phone)).setText("+79001110001");
		assertFalse(button.isEnabled());
		((EditText) login.findViewById(R.id.login_password)).setText("anna123");
		assertTrue(button.isEnabled());
		button.performClick();
		host.waitFor("messenger", () -> host.current() instanceof MessengerActivity);
		MessengerActivity messenger = (MessengerActivity) host.current();
		host.waitFor("the dialogs tab", () -> Host.texts(messenger).contains("Weekend trip"));
	}
}
