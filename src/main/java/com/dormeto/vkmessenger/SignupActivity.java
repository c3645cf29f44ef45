/*
 * Signup form for phone, first and last name. Each field gets a SignupFieldWatcher that updates
 * its status icon, and the watchers and tasks in the other package reach this activity's fields
 * and actions through the static accessors. The button starts a CheckPhoneTask with the trimmed
 * phone. openConfirm then launches SignupConfirmActivity with request code 1, and a
 * RESULT_FIRST_USER reply is passed on to this activity's caller with the phone and returned
 * password before finishing. A string map survives recreation through the instance state, and
 * running tasks are cancelled on destroy.
 */
package com.dormeto.vkmessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.AlertDialogController;
import unnamed.ButtonStyler;
import unnamed.CheckPhoneTask;
import unnamed.SignupFieldWatcher;
import unnamed.FieldStatus;
import unnamed.ProgressDialogController;
import unnamed.SignupTask;
import unnamed.TypefaceUtil;

/**
 * Signup screen. Allows user to input phone number, first and last name.
 * Validates input and uses background task for submitting form.
 *
 */
public class SignupActivity extends Activity implements View.OnClickListener {

    /**
     * Map saved with the instance state, created lazily under the lock.
     */
    private HashMap sidMap;
    /**
     * Fair lock held only while getSidMap creates the map; reading and writing entries happen
     * after it is released.
     */
    private final Lock sidLock = new ReentrantLock(true);

    /**
     * Assigned from outside through setSignupTask and cancelled in onDestroy.
     */
    private SignupTask signupTask;

    /**
     * Replaced by each click on the signup button; onDestroy cancels only the latest one.
     */
    private CheckPhoneTask checkPhoneTask;

    private EditText phoneField;
    private EditText firstNameField;
    private EditText lastNameField;
    private ImageView phoneStatusIcon;
    private ImageView firstNameStatusIcon;
    private ImageView lastNameStatusIcon;
    private Button signupButton;

    private AlertDialogController alertController;
    private ProgressDialogController progressController;

    /**
     * Static accessors let classes in another package use this activity's private fields and
     * methods.
     */
    public static SignupTask setSignupTask(SignupActivity ac, SignupTask value) {
        return ac.signupTask = value;
    }

    public static String getSid(SignupActivity ac, String key) {
        return ac.getSidValue(key);
    }

    public static String putSid(SignupActivity ac, String key, String value) {
        return ac.putSidValue(key, value);
    }

    /**
     * Entries are stored and read as String; put returns the previous value for the key, or null.
     */
    private String getSidValue(String key) {
        return (String) getSidMap().get(key);
    }

    private String putSidValue(String key, String value) {
        return (String) getSidMap().put(key, value);
    }

    /**
     * Runs after initViews in onCreate, so a saved map replaces any created earlier. When the
     * bundle lacks "sidMap", getSerializable yields null and getSidMap later creates an empty map.
     */
    private void restoreSidMap(Bundle state) {
        if (state != null) {
            sidMap = (HashMap) state.getSerializable("sidMap");
        }
    }


    /**
     * Sets the regular typeface and ties a watcher to the field's own status icon.
     */
    private void bindField(EditText field, ImageView icon) {
        TypefaceUtil.applyRegular(this, field);
        field.addTextChangedListener(new SignupFieldWatcher(this, icon));
    }

    private void setStatusIcon(ImageView icon, FieldStatus status) {
        switch (status) {
            case UNKNOWN: {
                // INVISIBLE rather than GONE keeps the icon's space in the layout, so the field
                // does not shift.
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

    public static void setStatusIconOf(SignupActivity ac, ImageView icon, FieldStatus status) {
        ac.setStatusIcon(icon, status);
    }

    public static boolean isFormValid(SignupActivity ac) {
        return ac.isFormFilled();
    }

    public static Button getSignupButton(SignupActivity ac) {
        return ac.signupButton;
    }

    public static CheckPhoneTask getCheckPhoneTask(SignupActivity ac) {
        return ac.checkPhoneTask;
    }

    private void initViews() {
        alertController = new AlertDialogController(this);
        progressController = new ProgressDialogController(this);

        phoneField = (EditText) findViewById(R.id.signup_phone);
        firstNameField = (EditText) findViewById(R.id.signup_first_name);
        lastNameField = (EditText) findViewById(R.id.signup_last_name);
        signupButton = (Button) findViewById(R.id.signup_btn);
        phoneStatusIcon = (ImageView) findViewById(R.id.signup_phone_status);
        firstNameStatusIcon = (ImageView) findViewById(R.id.signup_first_name_status);
        lastNameStatusIcon = (ImageView) findViewById(R.id.signup_last_name_status);

        bindField(phoneField, phoneStatusIcon);
        bindField(firstNameField, firstNameStatusIcon);
        bindField(lastNameField, lastNameStatusIcon);

        ButtonStyler.applyStyle(this, signupButton);
        signupButton.setOnClickListener(this);
        phoneField.setText("");    // triggers the text watcher to set the initial status icon
    }

    public static ProgressDialogController getProgressController(SignupActivity ac) {
        return ac.progressController;
    }


    /**
     * Creates the map on first use, and again after a restore has set it to null.
     */
    private HashMap getSidMap() {
        sidLock.lock();
        try {
            if (sidMap == null) sidMap = new HashMap();
        } finally {
            sidLock.unlock();
        }
        return sidMap;
    }

    public static ImageView getPhoneStatusIcon(SignupActivity ac) {
        return ac.phoneStatusIcon;
    }

    private String getPhoneText() {
        // Trimmed, so "  123 " becomes "123" and a field holding only spaces counts as empty in
        // isFormFilled.
        return phoneField.getText().toString().trim();
    }

    public static ImageView getFirstNameStatusIcon(SignupActivity ac) {
        return ac.firstNameStatusIcon;
    }


    private void showFieldErrors() {
        // Focuses and selects the phone text so typing replaces it, marks the phone as wrong and
        // hides both name icons.
        phoneField.requestFocus();
        phoneField.selectAll();
        setStatusIcon(phoneStatusIcon, FieldStatus.ERROR);
        setStatusIcon(firstNameStatusIcon, FieldStatus.UNKNOWN);
        setStatusIcon(lastNameStatusIcon, FieldStatus.UNKNOWN);
    }

    public static ImageView getLastNameStatusIcon(SignupActivity ac) {
        return ac.lastNameStatusIcon;
    }

    private String getFirstNameText() {
        return firstNameField.getText().toString().trim();
    }

    private String getLastNameText() {
        return lastNameField.getText().toString().trim();
    }

    public static String getPhoneTextOf(SignupActivity ac) {
        return ac.getPhoneText();
    }

    public static String getFirstNameTextOf(SignupActivity ac) {
        return ac.getFirstNameText();
    }

    public static String getLastNameTextOf(SignupActivity ac) {
        return ac.getLastNameText();
    }

    private boolean isFormFilled() {
        // Exposed as isFormValid; it checks only that all three trimmed fields are non-empty, with
        // no format rules.
        return getPhoneText().length() > 0 &&
                getFirstNameText().length() > 0 &&
                getLastNameText().length() > 0;
    }

    public static SignupTask getSignupTask(SignupActivity ac) {
        return ac.signupTask;
    }

    public static AlertDialogController getAlertController(SignupActivity ac) {
        return ac.alertController;
    }

    public static void showFieldErrorsOf(SignupActivity ac) {
        ac.showFieldErrors();
    }


    //---------------------------------------------------------------------------------------------

    //                                     own methods

    //---------------------------------------------------------------------------------------------


    public void startSignup() {
        checkPhoneTask = new CheckPhoneTask(this);
        // The three-slot array holds the trimmed phone first and leaves the other two null.
        checkPhoneTask.execute(new String[]{getPhoneText(), null, null});
    }

    public void openConfirm() {
        Intent i = new Intent(this, SignupConfirmActivity.class);
        // SignupConfirmActivity reads the phone under the same "signupPhone" key; request code 1
        // is what onActivityResult matches.
        i.putExtra("signupPhone", getPhoneText());
        startActivityForResult(i, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results return before data is touched, as data may be null then.
        if (resultCode == Activity.RESULT_CANCELED) return;
        switch (requestCode) {
            case 1: {
                // RESULT_FIRST_USER is what SignupConfirmActivity sets along with
                // "signupPassword"; other codes are ignored.
                if (resultCode == Activity.RESULT_FIRST_USER) {
                    Intent i = new Intent();
                    i.putExtra("signupPhone", getPhoneText());
                    i.putExtra("signupPassword", data.getStringExtra("signupPassword"));
                    setResult(Activity.RESULT_FIRST_USER, i);
                    finish();
                }
                break;
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    //                                   super class implementations

    //---------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signup_btn: {
                startSignup();
                break;
            }
        }

    }


    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.signup);
        initViews();
        restoreSidMap(state);
    }

    @Override
    public void onDestroy() {
        if (checkPhoneTask != null) {
            // keeps the task result from being delivered after destroy
            checkPhoneTask.cancel(true);
        }
        if (signupTask != null) {
            // keeps the task result from being delivered after destroy
            signupTask.cancel(false);
        }
        // Open dialogs are dismissed while the window still exists, before super.onDestroy.
        alertController.dismissDialog();
        progressController.dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved only when non-empty; calling getSidMap here creates an empty map if none exists
        // yet.
        if (getSidMap().size() > 0) {
            state.putSerializable("sidMap", getSidMap());
        }
    }
}
