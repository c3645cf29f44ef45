/*
 * Drives the start, login, captcha and signup screens through Robolectric and checks the results
 * against the local API server. Each test launches a screen through host, fills fields with type()
 * and clicks. It then polls host.waitFor until the current activity, an alert message or a status
 * icon changes, because login and signup answer from background work. The helpers build on each
 * other: login() waits for the login task to finish, captcha() also waits for CaptchaActivity, and
 * shownCaptcha() waits for the server's picture. alert() and status() turn the visible dialog and
 * icons into values the asserts can compare.
 */
package com.dormeto.vkmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;

import com.dormeto.vkmessenger.service.VKService;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.AppPreferences;
import unnamed.LoginTask;
import unnamed.MessengerApp;

/** The start, login, captcha and signup, run from Launcher against the local API server. */
public class LoginTest extends AppTestBase {

	/**
	 * Per the tests below, this phone with password "anna123" is user id 1. NEW_PHONE is free for
	 * signup, and the server reports its confirmation code through getSignupCode.
	 */
	private static final String ANNA = "+79001110001";
	private static final String NEW_PHONE = "+79001119999";

	@Test
	public void savedSessionOpensMessengerOnForwardedTabInSavedLanguage() throws Exception {
		// The session is saved before the app is created again, so the start path sees a logged-in
		// user and never shows the login form.
		AppPreferences prefs = saveSession(ANNA, "anna123");
		prefs.setLocale("ru");
		// Running onCreate again makes the app apply the saved "ru" locale. The two asserts check
		// it both as the JVM default and in the app's resource configuration.
		host.app.onCreate(); // the process starts with these settings saved

		assertEquals("ru", Locale.getDefault().getLanguage());
		assertEquals("ru", host.app.getResources().getConfiguration().locale.getLanguage());
		// Launcher passes tabIndex 2 on to MessengerActivity, which opens on that tab instead of
		// its default.
		host.start(new Intent(host.app, Launcher.class).putExtra("tabIndex", 2));
		MessengerActivity messenger = (MessengerActivity) host.settle();
		assertEquals(2, ((TabHost) messenger.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertNotNull(host.service(VKService.class));
		// The saved session restores user id 1 into the app instance without a new login call.
		assertEquals(Long.valueOf(1), MessengerApp.getInstance().getUserId());
	}

	@Test
	public void loginStoresSessionAndOpensMessengerOnContacts() {
		// With no saved session, the launch lands on LoginActivity.
		LoginActivity login = (LoginActivity) host.launch();
		// The fields are in the regular typeface, not bold.
		assertEquals(Typeface.NORMAL, ((EditText) login.findViewById(R.id.login_phone)).getTypeface().getStyle());
		View button = login.findViewById(R.id.login_btn);
		type(login, R.id.login_phone, ANNA);
		// The button stays disabled until both fields have text. Setting the phone to a single
		// space disables it again, so whitespace alone counts as empty.
		assertFalse(button.isEnabled());
		type(login, R.id.login_password, "anna123");
		assertTrue(button.isEnabled());
		type(login, R.id.login_phone, " ");
		assertFalse(button.isEnabled());
		type(login, R.id.login_phone, ANNA);
		button.performClick();

		// The login answers asynchronously, so the test polls for the messenger instead of
		// asserting right after the click.
		host.waitFor("messenger", () -> host.current() instanceof MessengerActivity);
		AppPreferences prefs = MessengerApp.getInstance().getPrefs();
		assertEquals("1", prefs.getUid());
		assertNotNull(prefs.getAccessToken());
		assertNotNull(prefs.getSecret());
		assertNotNull(host.service(VKService.class));
		TabHost tabs = host.current().findViewById(android.R.id.tabhost);
		// After a fresh login the messenger opens on tab 1, while the restored session above
		// opened on the forwarded tab.
		assertEquals(1, tabs.getCurrentTab());
	}

	@Test
	public void wrongPasswordAndNoServerShowTheirErrors() {
		LoginActivity login = (LoginActivity) host.launch();
		type(login, R.id.login_phone, ANNA);
		// login() returns only once the task has finished, so the error alert is already showing
		// when alert() reads it.
		login(login, "wrong");
		assertEquals(login.getString(R.string.error_login), alert());

		// With the server stopped, the same form with the right password gets the network error
		// instead of the login error. The activity stays on the form.
		server.stop();
		login(login, "anna123");
		assertEquals(login.getString(R.string.error_network), alert());
		assertEquals(LoginActivity.class, host.current().getClass());
	}

	@Test
	public void captchaIsShownAndItsAnswerResendsTheLogin() {
		LoginActivity login = (LoginActivity) host.launch();
		type(login, R.id.login_phone, ANNA);
		// After three wrong passwords, the server answers the next attempt, even one with the
		// right password, with a captcha request.
		for (int i = 0; i < 3; i++) {
			login(login, "wrong");
		}
		// Cancel returns to the form without logging in.
		AlertDialog captcha = captcha(login, "anna123");
		// The task is kept so that the assertSame below can prove that Cancel started no new
		// login.
		LoginTask asked = LoginActivity.getLoginTask(login);
		captcha.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.settle();
		assertEquals(LoginActivity.class, host.current().getClass());
		assertSame(asked, LoginActivity.getLoginTask(login));

		// OK with a wrong answer is sent and the server asks again.
		AlertDialog first = captcha(login, "anna123");
		((EditText) first.findViewById(R.id.captcha_input)).setText("0");
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The new dialog must differ from the first one, or the wait would pass at once on the
		// stale dialog.
		host.waitFor("a new captcha", () -> ShadowAlertDialog.getLatestAlertDialog() != first
				&& host.current() instanceof CaptchaActivity);
		AlertDialog second = shownCaptcha();

		// Enter sends the right answer.
		EditText input = second.findViewById(R.id.captcha_input);
		// CaptchaActivity.captchaSid holds the sid of the shown captcha, and the server gives its
		// answer for that sid.
		input.setText(server.getCaptchaAnswer(CaptchaActivity.captchaSid));
		// Pressing Enter in the field submits the answer just as the OK button does.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		host.waitFor("messenger", () -> host.current() instanceof MessengerActivity);
	}

	@Test
	public void signupConfirmsAndReturnsCredentialsToLogin() {
		LoginActivity login = (LoginActivity) host.launch();
		SignupConfirmActivity confirm = signup(login, NEW_PHONE);
		ImageView codeIcon = confirm.findViewById(R.id.signup_code_status);
		ImageView passwordIcon = confirm.findViewById(R.id.signup_password_status);
		ImageView repeatIcon = confirm.findViewById(R.id.signup_password_confirm_status);
		View button = confirm.findViewById(R.id.signup_confirm_btn);
		// "0000" is accepted by the form, but the server later rejects it as the wrong code.
		type(confirm, R.id.signup_code, "0000");
		// "abc" gets the error icon and "secret1" the ok icon, so the password check runs on each
		// change of the text.
		type(confirm, R.id.signup_password, "abc");
		assertEquals(R.drawable.signup_error, status(passwordIcon));
		type(confirm, R.id.signup_password, "secret1");
		assertEquals(R.drawable.signup_ok, status(passwordIcon));
		type(confirm, R.id.signup_password2, "secret2");
		assertEquals(R.drawable.signup_error, status(repeatIcon));
		// The button stays disabled while the repeated password differs, even though every field
		// has text.
		assertFalse(button.isEnabled());
		type(confirm, R.id.signup_password2, "secret1");
		assertEquals(R.drawable.signup_ok, status(repeatIcon));
		assertTrue(button.isEnabled());

		button.performClick();
		// A wrong code shows an alert and also marks the code field's icon as an error.
		host.waitFor("the wrong code message",
				() -> confirm.getString(R.string.error_signup_confirm_code).equals(alert()));
		assertEquals(R.drawable.signup_error, status(codeIcon));

		// With the server's real code, the confirm screen closes and returns to the same
		// LoginActivity instance, with the phone and password filled in.
		type(confirm, R.id.signup_code, server.getSignupCode(NEW_PHONE));
		button.performClick();
		host.waitFor("the login form", () -> host.current() == login);
		assertEquals(NEW_PHONE, ((EditText) login.findViewById(R.id.login_phone)).getText().toString());
		assertEquals("secret1", ((EditText) login.findViewById(R.id.login_password)).getText().toString());
		login.findViewById(R.id.login_btn).performClick();
		host.waitFor("messenger", () -> host.current() instanceof MessengerActivity);
	}

	@Test
	public void phoneCheckShowsInvalidInUseAndBusy() {
		LoginActivity login = (LoginActivity) host.launch();
		login.findViewById(R.id.signup_promo).performClick();
		SignupActivity signup = (SignupActivity) host.settle();
		type(signup, R.id.signup_first_name, "Ivan");
		type(signup, R.id.signup_last_name, "Novikov");
		ImageView phoneIcon = signup.findViewById(R.id.signup_phone_status);
		View button = signup.findViewById(R.id.signup_btn);

		// This phone belongs to an existing account, so the server reports it as already in use.
		type(signup, R.id.signup_phone, "+79001110002");
		button.performClick();
		host.waitFor("in use", () -> signup.getString(R.string.error_phone_already_in_use).equals(alert()));
		assertEquals(R.drawable.signup_error, status(phoneIcon));

		// "12" fails the server's phone check and gets the invalid-phone message.
		type(signup, R.id.signup_phone, "12");
		button.performClick();
		host.waitFor("invalid", () -> signup.getString(R.string.error_phone_invalid).equals(alert()));

		// A second signup within seconds of the first (back from the confirm screen) is refused.
		type(signup, R.id.signup_phone, NEW_PHONE);
		button.performClick();
		host.waitFor("confirm", () -> host.current() instanceof SignupConfirmActivity);
		host.current().onBackPressed();
		host.settle();
		// The form still holds NEW_PHONE after coming back from the confirm screen. Clicking again
		// so soon gets the server-busy message, and the screen stays on signup.
		button.performClick();
		host.waitFor("busy", () -> signup.getString(R.string.error_signup_server_busy).equals(alert()));
		assertEquals(SignupActivity.class, host.current().getClass());
	}

	/**
	 * setText fires the screen's text watchers at once, which is why asserts right after type()
	 * see the updated button and icon states.
	 */
	private void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	/** Sends the login with this password and waits for its answer. */
	private void login(LoginActivity login, String password) {
		type(login, R.id.login_password, password);
		login.findViewById(R.id.login_btn).performClick();
		// The check uses the task's status rather than an alert, so it works both for an answer
		// that shows an error and for one that moves to another screen.
		host.waitFor("the login", () -> LoginActivity.getLoginTask(login).getStatus() == AsyncTask.Status.FINISHED);
	}

	private AlertDialog captcha(LoginActivity login, String password) {
		login(login, password);
		// The captcha comes as CaptchaActivity showing a dialog, so the test first waits for that
		// activity to be current.
		host.waitFor("captcha", () -> host.current() instanceof CaptchaActivity);
		return shownCaptcha();
	}

	/** The captcha dialog, once it shows the picture from the server. */
	private AlertDialog shownCaptcha() {
		// The captcha dialog is taken as the latest AlertDialog Robolectric recorded.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ImageView image = dialog.findViewById(R.id.captcha_image);
		// The image stays hidden until the picture has been downloaded, so the dialog is returned
		// only once it is ready to answer.
		host.waitFor("the captcha picture", () -> image.getVisibility() == View.VISIBLE);
		assertNotNull(image.getDrawable());
		return dialog;
	}

	private SignupConfirmActivity signup(LoginActivity login, String phone) {
		login.findViewById(R.id.signup_promo).performClick();
		Activity signup = host.settle();
		type(signup, R.id.signup_phone, phone);
		type(signup, R.id.signup_first_name, "Ivan");
		View button = signup.findViewById(R.id.signup_btn);
		assertFalse(button.isEnabled());
		type(signup, R.id.signup_last_name, "Novikov");
		button.performClick();
		host.waitFor("confirm", () -> host.current() instanceof SignupConfirmActivity);
		return (SignupConfirmActivity) host.current();
	}

	/** The message of the alert dialog showing, or null. */
	private static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The result is null when no dialog exists or the latest one was dismissed, so waitFor can
		// compare it with equals from the expected string without failing on null.
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
	}

	/** The drawable a status icon shows, or 0 while it is hidden. */
	private static int status(ImageView icon) {
		if (icon.getVisibility() != View.VISIBLE) {
			return 0;
		}
		for (int id : new int[] {R.drawable.signup_ok, R.drawable.signup_error}) {
			// Two drawables loaded from the same resource share a ConstantState, so this finds the
			// resource behind the background. A visible icon that matches neither resource gives
			// -1.
			if (icon.getBackground().getConstantState().equals(icon.getContext().getDrawable(id).getConstantState())) {
				return id;
			}
		}
		return -1;
	}
}
