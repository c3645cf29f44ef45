// Stand-in for the Plus1 ad SDK's ru.melterel.plus1.sdk.AdView: the HTML banner WebView; it does
// not scroll (unnamed.AdTouchListener takes its move events).
package ru.melterel.plus1.sdk;

import android.content.Context;
import android.webkit.WebView;

import unnamed.AdTouchListener;

public class AdView extends WebView {

	public AdView(Context context) {
		super(context);
		setOnTouchListener(new AdTouchListener(this));
	}
}
