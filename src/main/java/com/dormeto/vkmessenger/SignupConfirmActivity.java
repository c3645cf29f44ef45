/*
 * Second signup step, collecting the confirmation code and a password typed twice for the phone
 * passed in by SignupActivity. SignupConfirmFieldWatcher updates each field's status icon.
 * ConfirmClickListener calls confirmSignup, which runs SignupConfirmTask with phone, code and
 * password, and the other-package classes reach private state through the static accessors.
 * returnResultOf finishes with RESULT_FIRST_USER and the password, which SignupActivity forwards
 * with the phone.
 */
package com.dormeto.vkmessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import unnamed.AlertDialogController;
import unnamed.ButtonStyler;
import unnamed.ConfirmClickListener;
import unnamed.FieldStatus;
import unnamed.SignupConfirmFieldWatcher;
import unnamed.ProgressDialogController;
import unnamed.SignupConfirmTask;
import unnamed.TypefaceUtil;

/**
 * Signup confirmation screen. Allows user to input the confirmation code and a password.
 * Validates input and uses background task for submitting form.
 *
 */
public class SignupConfirmActivity extends Activity {

    /**
     * Taken from the launching intent's "signupPhone" extra, or from saved state when the intent
     * has none.
     */
    private String phone;

    //---------------------------------------------------------------------------------------------

    //                                   own fields

    //---------------------------------------------------------------------------------------------

    private EditText codeField;
    private EditText passwordField;
    private EditText password2Field;
    private ImageView codeStatusIcon;
    private ImageView passwordStatusIcon;
    private ImageView password2StatusIcon;
    private Button confirmButton;

    private AlertDialogController alertController;
    private ProgressDialogController progressController;

    private void initViews() {
        alertController = new AlertDialogController(this);
        progressController = new ProgressDialogController(this);

        codeField = (EditText) findViewById(R.id.signup_code);
        passwordField = (EditText) findViewById(R.id.signup_password);
        password2Field = (EditText) findViewById(R.id.signup_password2);
        confirmButton = (Button) findViewById(R.id.signup_confirm_btn);
        codeStatusIcon = (ImageView) findViewById(R.id.signup_code_status);
        passwordStatusIcon = (ImageView) findViewById(R.id.signup_password_status);
        password2StatusIcon = (ImageView) findViewById(R.id.signup_password_confirm_status);

        bindField(codeField, codeStatusIcon);
        bindField(passwordField, passwordStatusIcon);
        bindField(password2Field, password2StatusIcon);

        ButtonStyler.applyStyle(this, confirmButton);
        confirmButton.setOnClickListener(new ConfirmClickListener(this));

        Intent data = getIntent();
        // Read here in initViews, before restorePhone runs in onCreate, so the intent value takes
        // precedence.
        phone = data.getStringExtra("signupPhone");

        codeField.setText("");    // triggers the text watcher to set the initial status icon
    }

    private void restorePhone(Bundle state) {
        // Falls back to the saved bundle's "signupPhone" entry only when the intent supplied no
        // phone.
        if(phone == null && state != null) {
            phone = (String) state.get("signupPhone");
        }
    }

    private void bindField(EditText field, ImageView icon) {
        TypefaceUtil.applyRegular(this, field);
        // Same pattern as SignupActivity, but with the confirm screen's own watcher.
        field.addTextChangedListener(new SignupConfirmFieldWatcher(this, icon));
    }

    /**
     * UNKNOWN uses INVISIBLE so the icon keeps its place; ERROR and OK set the drawable before
     * showing it.
     */
    private void setStatusIcon(ImageView icon, FieldStatus status) {
        switch (status) {
            case UNKNOWN: {
                icon.setVisibility(View.INVISIBLE);
                break;
            }
            case ERROR: {
                icon.setBackgroundResource(R.drawable.signup_error);
                icon.setVisibility(View.VISIBLE);
                break;
            }
            case OK: {
                icon.setBackgroundResource(R.drawable.signup_ok);
                icon.setVisibility(View.VISIBLE);
                break;
            }
        }
    }


    /**
     * Static accessors give the listener, watchers and task in another package access to private
     * members.
     */
    public static void confirmSignup(SignupConfirmActivity ac) {
        ac.submitCode();
    }

    public static void setStatusIconOf(SignupConfirmActivity ac, ImageView icon, FieldStatus status) {
        ac.setStatusIcon(icon, status);
    }

    private String getCodeText() {
        // Field text is used untrimmed, so spaces count toward the length rules and must match
        // between the two passwords.
        return codeField.getText().toString();
    }

    private String getPasswordText() {
        return passwordField.getText().toString();
    }

    private String getPassword2Text() {
        return password2Field.getText().toString();
    }

    private boolean isCodeValid() {
        // At least 4 characters: "123" fails and "1234" passes; the content itself is not checked.
        return getCodeText().length() >= 4;
    }

    public static boolean isFormValid(SignupConfirmActivity ac) {
        return ac.isFormValidNow();
    }

    public static Button getConfirmButton(SignupConfirmActivity ac) {
        return ac.confirmButton;
    }

    public static String getPasswordTextOf(SignupConfirmActivity ac) {
        return ac.getPasswordText();
    }

    public static boolean isPasswordsMatchOf(SignupConfirmActivity ac) {
        return ac.isPasswordsMatch();
    }

    public static String getPassword2TextOf(SignupConfirmActivity ac) {
        return ac.getPassword2Text();
    }

    private boolean isPasswordValid() {
        // At least 6 characters, so "abcde" fails and "abcdef" passes.
        return getPasswordText().length() >= 6;
    }

    public static ImageView getPassword2StatusIcon(SignupConfirmActivity ac) {
        return ac.password2StatusIcon;
    }

    private boolean isPasswordsMatch() {
        // Exact, case-sensitive comparison: "secret" and "Secret" do not match.
        return getPasswordText().equals(getPassword2Text());
    }

    private boolean isFormValidNow() {
        // All three rules must hold. Code "1234" with "secret" typed twice passes, while a
        // five-letter password fails even when both copies match.
        return isCodeValid() && isPasswordValid() && isPasswordsMatch();
    }

    public static boolean isPasswordValidOf(SignupConfirmActivity ac) {
        return ac.isPasswordValid();
    }

    public static ProgressDialogController getProgressController(SignupConfirmActivity ac) {
        return ac.progressController;
    }

    private void submitCode() {
        // Array order is phone, code, password; phone may be null if neither the intent nor saved
        // state had it.
        new SignupConfirmTask(this).execute(new String[]{phone,getCodeText(),getPasswordText()});
    }

    private void returnResult() {
        // The password travels under "signupPassword", the key SignupActivity reads when request 1
        // returns RESULT_FIRST_USER.
        Intent i = new Intent();
        i.putExtra("signupPassword", getPasswordText());
        setResult(Activity.RESULT_FIRST_USER, i);
        finish();
    }

    public static void returnResultOf(SignupConfirmActivity ac) {
        ac.returnResult();
    }

    public static AlertDialogController getAlertController(SignupConfirmActivity ac) {
        return ac.alertController;
    }

    public static EditText getCodeFieldOf(SignupConfirmActivity ac) {
        return ac.codeField;
    }

    public static ImageView getCodeStatusIcon(SignupConfirmActivity ac) {
        return ac.codeStatusIcon;
    }

    //---------------------------------------------------------------------------------------------

    //                                   super class implementations


    //---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.signup_confirm);
        initViews();
        restorePhone(state);
    }
}
