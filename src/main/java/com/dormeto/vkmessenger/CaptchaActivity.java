/*
 * A captcha prompt hosted by an otherwise blank activity with no transition animation. onCreate
 * reads the image URL and sid from the intent, shows an alert dialog with an input field, and
 * starts a background task to load the image. The dialog buttons, the input's key listener and the
 * loader call back through the static submit, cancel and show-image helpers, which reach the
 * private methods. The static active flag is raised in onCreate and lowered in onDestroy, and one
 * static HttpFetcher is shared by every instance.
 */
package com.dormeto.vkmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.CaptchaKeyListener;
import unnamed.CancelListener;
import unnamed.SubmitListener;
import unnamed.CaptchaLoadTask;
import unnamed.HttpFetcher;

/**
 * Shows the captcha in a dialog. Submit returns RESULT_OK with captchaKey and captchaSid. Cancel
 * returns code 1 and clears captchaKey. Both values are also kept in statics.
 */
public class CaptchaActivity extends Activity
{
    /**
     * Thread-safe flag that is true from onCreate until onDestroy, so other code can tell whether
     * a captcha prompt is open.
     */
    public static final AtomicBoolean active = new AtomicBoolean(false);
    public static String captchaKey = null;
    public static String captchaSid = null;
    private ProgressBar progressBar;
    private ImageView captchaImage;
    private EditText captchaInput;
    private String captchaUrl;
    private android.app.AlertDialog dialog;
    private static HttpFetcher fetcher;

    public static HttpFetcher getFetcher()
    {
        return fetcher;
    }

    public static HttpFetcher setFetcher(HttpFetcher fetcher)
    {
        CaptchaActivity.fetcher = fetcher;
        return fetcher;
    }

    private void showCaptchaImage(Bitmap bitmap)
    {
        captchaImage.setImageBitmap(bitmap);
        captchaImage.setVisibility(View.VISIBLE);
        // The spinner stays until the image arrives, and then the image takes its place.
        progressBar.setVisibility(View.GONE);
    }
    
    public static void cancelCaptchaFrom(CaptchaActivity activity)
    {
        activity.cancelCaptcha();
    }

    public static void showImageFrom(CaptchaActivity activity, Bitmap bitmap)
    {
        activity.showCaptchaImage(bitmap);
    }

    
    private void cancelCaptcha()
    {
        captchaKey = null;
        setResult(RESULT_FIRST_USER, new Intent());
        finish();
    }

    public static void submitCaptchaFrom(CaptchaActivity activity)
    {
        activity.submitCaptcha();
    }

    public static String getCaptchaUrl(CaptchaActivity activity)
    {
        return activity.captchaUrl;
    }

    private void submitCaptcha()
    {
        // Whatever was typed is returned as it is, including an empty string.
        captchaKey = captchaInput.getText().toString();
        Intent i = new Intent();
        i.putExtra("captchaKey", captchaKey);
        i.putExtra("captchaSid", captchaSid);
        setResult(RESULT_OK, i);
        finish();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        // An empty view as content leaves the dialog as the only visible UI.
        setContentView(new View(this));
        View v = LayoutInflater.from(this).inflate(R.layout.captcha, null);
        progressBar = (ProgressBar) v.findViewById(R.id.captcha_progress);
        captchaImage = (ImageView) v.findViewById(R.id.captcha_image);
        captchaInput = (EditText) v.findViewById(R.id.captcha_input);
        captchaInput.setOnKeyListener(new CaptchaKeyListener(this));
        captchaUrl = getIntent().getStringExtra("captchaUrl");
        captchaSid = getIntent().getStringExtra("captchaSid");
        // Resetting the key drops any answer left over from an earlier prompt.
        captchaKey = null;
        active.set(true);
        dialog = (new android.app.AlertDialog.Builder(this)).setView(v).setTitle(R.string.captcha_dialog_caption).setPositiveButton(R.string.ok, new SubmitListener(this)).setNegativeButton(R.string.cancel, new CancelListener(this)).show();
        (new CaptchaLoadTask(this)).execute(new Void[0]);
    }

    public void onDestroy()
    {
        // The dialog is dismissed before the activity is destroyed, so it does not outlive its
        // window.
        dialog.dismiss();
        super.onDestroy();
        active.set(false);
    }

}
