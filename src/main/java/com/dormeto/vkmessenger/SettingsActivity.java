/*
 * Settings screen with a language spinner, push and vibrate checkboxes and an exit button. Its
 * listeners and SettingsHandler live in another package and act on the activity through the static
 * accessors, which expose private state and actions such as logout and exit. Logging out registers
 * the service callback first, then starts LOGOUT and shows progress. Exiting stops the service,
 * resets the app instance and kills the process. The saved language is applied again on each
 * configuration change.
 */
package com.dormeto.vkmessenger;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.dormeto.vkmessenger.service.VKService;

import java.util.Locale;

import unnamed.AppRestarter;
import unnamed.MessengerApp;
import unnamed.ButtonStyler;
import unnamed.ActionType;
import unnamed.PushCheckListener;
import unnamed.ExitClickListener;
import unnamed.VibrateCheckListener;
import unnamed.SettingsHandler;
import unnamed.SettingsSpinnerListener;

/**
 * Settings screen.
 *
 */
public class SettingsActivity extends ServiceActivity {

    /**
     * Language values loaded in onCreate; the spinner's initial position is an index into this
     * array.
     */
    private String[] languageCodes;

    /**
     * Set false by the constructor and otherwise read and written through the static accessors
     * that SettingsSpinnerListener can reach.
     */
    private boolean initialSelectionSeen;

    public SettingsActivity() {
        super();
        initialSelectionSeen = false;
    }

    public static boolean isInitialSelectionSeen(SettingsActivity activity) {
        return activity.initialSelectionSeen;
    }

    public static boolean setInitialSelectionSeen(SettingsActivity activity, boolean value) {
        return activity.initialSelectionSeen = value;
    }

    public static String[] getLanguageCodes(SettingsActivity activity) {
        return activity.languageCodes;
    }

    public static void performLogout(SettingsActivity activity) {
        activity.logout();
    }

    private void logout() {
        // Registering before LOGOUT starts lets the reply reach SettingsHandler through the
        // Messenger.
        registerCallback();

        startService(VKService.newIntent(this, ActionType.LOGOUT));

        progressController.showProgress(R.string.logout_started);
    }

    public static void performExit(SettingsActivity activity) {
        activity.exitApp();
    }

    private void exitApp() {
        // The intent carries no action and serves to name the service to stop; the service is
        // stopped before the process is killed.
        Intent i = VKService.newIntent(this, null);
        stopService(i);
        MessengerApp.resetInstance();
        AppRestarter.killApp();

    }

    public static void showExitError(SettingsActivity activity) {
        activity.showExitErrorDialog();
    }

    private void showExitErrorDialog() {
        alertController.showNeutralDialog(R.string.error, R.string.error_exit, R.string.ok);
    }

    @Override
    protected Handler createHandler() {
        return new SettingsHandler(this);
    }

    //---------------------------------------------------------------------------------------------

    //                        super class overridden methods.

    //---------------------------------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The saved language is applied again after every configuration change; "default" keeps
        // the system's. The new Configuration carries only the locale.
        String code = MessengerApp.getInstance().getPrefs().getLocale();
        Locale l = code.equals("default") ? newConfig.locale : new Locale(code);
        Locale.setDefault(l);
        Configuration c = new Configuration();
        c.locale = l;
        // With null display metrics, updateConfiguration changes the configuration and keeps the
        // current metrics.
        getBaseContext().getResources().updateConfiguration(c,null);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.settings_form);
        ((Top)findViewById(R.id.settings_top)).setText(getString(R.string.tab_settings));

        Spinner spinner = (Spinner) findViewById(R.id.language_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( this,R.array.language_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        String c = Locale.getDefault().getLanguage();
        int pos = 0;
         // The loop below picks the first value starting with the current language. With no match,
         // pos runs to the array length and falls back by one, so a three-entry array selects
         // index 2, its last entry.
         languageCodes = getResources().getStringArray(R.array.langaugevalues_array);
        while(pos < languageCodes.length && !languageCodes[pos].startsWith(c)) pos++;
        if(pos == languageCodes.length) pos--;
        spinner.setSelection(pos);
        spinner.setOnItemSelectedListener(new SettingsSpinnerListener(this));

        CheckBox push = (CheckBox) findViewById(R.id.push_btn);
        // Each checkbox is set from the preferences before its listener is attached, so the
        // initial value does not fire the listener.
        push.setChecked(MessengerApp.getInstance().getPrefs().isPushEnabled());
        push.setOnCheckedChangeListener(new PushCheckListener(this));

        CheckBox vibrate = (CheckBox) findViewById(R.id.vibrate_btn);
        vibrate.setChecked(MessengerApp.getInstance().getPrefs().isVibrate());
        vibrate.setOnCheckedChangeListener(new VibrateCheckListener(this));

        Button exit = (Button) findViewById(R.id.exit_btn);
        ButtonStyler.applyStyle(this, exit);
        exit.setOnClickListener(new ExitClickListener(this));
    }
}
