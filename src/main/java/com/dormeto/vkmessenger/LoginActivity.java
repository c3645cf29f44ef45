/*
 * Login screen: phone and password fields share one LoginFieldWatcher and each gets focus and key
 * listeners, and the login button starts a LoginTask with the current field values. The handler
 * from createHandler and the static helpers at the end give outside classes the button, the
 * running task, the credentials check and the success step, which clears the password and opens
 * MessengerActivity. Request code 1 opens signup, whose result refills the fields; request code 2
 * returns a captcha sid and key and retries login with them.
 */
package com.dormeto.vkmessenger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.ButtonStyler;
import unnamed.LoginFieldWatcher;
import unnamed.LoginFocusListener;
import unnamed.LoginHandler;
import unnamed.LoginKeyListener;
import unnamed.LoginTask;
import unnamed.MessengerApp;
import unnamed.AppRestarter;
import unnamed.PromoStyles;
import unnamed.TypefaceUtil;

public class LoginActivity extends ServiceActivity implements View.OnClickListener {

	private EditText phoneField;
	private ImageView phoneIcon;
	private EditText passwordField;
	private ImageView passwordIcon;
	private Button loginButton;
	private View signupPromo;
	private TextView signupPromoTitle;
	private TextView signupPromoDescription;
	
	private boolean isLandscape;
	
	private LoginTask loginTask;

	/**
	 * Gives a field the regular typeface and its listeners; the focus listener receives the
	 * field's icon.
	 */
	private void setupField(EditText field, View icon, LoginFieldWatcher watcher) {
		TypefaceUtil.applyRegular(this, field);
		field.addTextChangedListener(watcher);
		field.setOnFocusChangeListener(new LoginFocusListener(this, icon));
		field.setOnKeyListener(new LoginKeyListener(this));
	}
	
	/**
	 * Both captcha arguments are null on a plain attempt. Each call replaces loginTask, so
	 * onDestroy cancels only the latest task.
	 */
	private void startLogin(String captchaSid, String captchaKey) {
		this.loginTask = new LoginTask(this, this.getPhone(), this.getPassword(), captchaSid, captchaKey);
		this.loginTask.execute(null, null, null);
	}
	
	private void initViews() {
		//detect screen orientation
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int height = outMetrics.heightPixels;
		// Landscape means strictly wider than tall, e.g. 800x480 gives true while a square screen
		// counts as portrait; the flag feeds PromoStyles here and in onResume.
		this.isLandscape = outMetrics.widthPixels > height;
		
		//screen initialization
		this.phoneField = (EditText) this.findViewById(R.id.login_phone);
		this.phoneIcon = (ImageView) this.findViewById(R.id.login_phone_icon);
		this.passwordField = (EditText) this.findViewById(R.id.login_password);
		this.passwordIcon = (ImageView) this.findViewById(R.id.login_password_icon);
		this.loginButton = (Button) this.findViewById(R.id.login_btn);
		this.signupPromo = this.findViewById(R.id.signup_promo);
		this.signupPromoTitle = (TextView) this.findViewById(R.id.signup_promo_title);
		this.signupPromoDescription = (TextView) this.findViewById(R.id.signup_promo_description);
		
		//typeface styling
		TypefaceUtil.applyBold(this, (TextView) this.findViewById(R.id.signup_promo_title));
		TypefaceUtil.applyRegular(this, (TextView) this.findViewById(R.id.signup_promo_description));
		
		// A single watcher instance is shared by both fields.
		LoginFieldWatcher fieldWatcher = new LoginFieldWatcher(this);
		this.setupField(this.phoneField, this.phoneIcon, fieldWatcher);
		this.setupField(this.passwordField, this.passwordIcon, fieldWatcher);

		//style the login button
		ButtonStyler.applyStyle(this, this.loginButton);
		//appropriate styling for Signup promo
		PromoStyles.applyStyle(this, this.signupPromo, this.signupPromoTitle, signupPromoDescription, this.isLandscape);
		
		//register click listeners
		this.signupPromo.setOnClickListener(this);
		this.loginButton.setOnClickListener(this);
		
		//restart preferences if they are not initialized
		if (MessengerApp.getInstance() == null || 
				MessengerApp.getInstance().getPrefs() == null) {
			AppRestarter.restartApp(this);
		}
		//fill in the saved phone
		this.phoneField.setText(MessengerApp.getInstance().getPrefs().getLogin());
	}
	
	private void goToMessenger() {
		//clear sensitive data in activity fields
		this.passwordField.setText("");
		this.startActivity(new Intent(this, MessengerActivity.class));
	}
	
	private String getPhone() {
		// Only the phone is trimmed, so a phone of spaces counts as empty in hasCredentials while
		// spaces in the password are kept.
		return this.phoneField.getText().toString().trim();
	}
	
	private String getPassword() {
		return this.passwordField.getText().toString();
	}
	
	private boolean hasCredentials() {
		return (this.getPhone().length() > 0 && this.getPassword().length() > 0);
	}
	
	private void openSignup() {
		//highlight the signup promo
		PromoStyles.setSelectedStyle(this, this.signupPromo, this.signupPromoTitle, this.signupPromoDescription);
		// Request code 1 is matched by case 1 in onActivityResult.
		this.startActivityForResult(new Intent(this, SignupActivity.class), 1);
	}

	@Override
	protected Handler createHandler() {
		return new LoginHandler(this);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result is ignored for every request code.
		if (resultCode == RESULT_CANCELED) {
			//do nothing when subactivity finishes without a result
		} else {
			switch (requestCode) {
				case 1: {
					// Signup reports success with RESULT_FIRST_USER, not RESULT_OK; any other code
					// leaves the fields unchanged.
					if (resultCode == RESULT_FIRST_USER) {
						//After successful signup request was handled, return to Login screen
						String phone = data.getStringExtra("signupPhone");
						String password = data.getStringExtra("signupPassword");
						//set newly entered values into text fields
						this.phoneField.setText(phone);
						this.passwordField.setText(password);
					}
					break;
				}
				case 2: {
					// The captcha request needs RESULT_OK; its sid and key are passed straight
					// into a new login attempt.
					if (resultCode == RESULT_OK) {
						String captchaSid = data.getStringExtra("captchaSid");
						String captchaKey = data.getStringExtra("captchaKey");
						this.startLogin(captchaSid, captchaKey);
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			// The button path always starts without captcha values.
			this.startLogin(null, null);
			break;
		case R.id.signup_promo:
			this.openSignup();
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login);
		this.initViews();
	}
	
	@Override
    public void onDestroy() {
		if (loginTask != null) {
			// cancel(true) may interrupt the task's worker thread if it is running.
			this.loginTask.cancel(true);
		}
        super.onDestroy();
    }
    
	@Override
    public void onResume() {
		super.onResume();
		
		if (MessengerApp.getInstance() == null) {
			this.finish();
		}
		
		//restyling signup promo to apply styles on screen orientation change
        PromoStyles.applyStyle(this, this.signupPromo, this.signupPromoTitle, this.signupPromoDescription, this.isLandscape);
    }
	
	/**
	 * Static accessors give outside helpers access to private state; onLoginSuccess runs
	 * goToMessenger.
	 */
	public static Button getLoginButton(LoginActivity activity) {
		return activity.loginButton;
	}
	
	public static LoginTask getLoginTask(LoginActivity activity) {
		return activity.loginTask;
	}
	
	public static boolean canLogin(LoginActivity activity) {
		return activity.hasCredentials();
	}
	
	public static void onLoginSuccess(LoginActivity activity) {
		activity.goToMessenger();
	}

}
