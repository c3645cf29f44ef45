// Stand-in for the Plus1 ad SDK's ru.melterel.plus1.sdk.Plus1BannerView: the banner container, named only as a type by unnamed.BannerListener.
package ru.melterel.plus1.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class Plus1BannerView extends FrameLayout {

	public Plus1BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
