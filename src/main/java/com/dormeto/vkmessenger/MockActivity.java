/*
 * Empty activity that only runs the default onCreate and sets no content view.
 */
package com.dormeto.vkmessenger;

import android.app.Activity;
import android.os.Bundle;

public class MockActivity extends Activity {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
