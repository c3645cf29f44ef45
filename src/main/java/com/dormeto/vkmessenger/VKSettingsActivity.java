/*
 * Activity that only calls through to Activity.onCreate and sets no content view.
 */
package com.dormeto.vkmessenger;

import android.app.Activity;
import android.os.Bundle;

public class VKSettingsActivity extends Activity {
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }
}
