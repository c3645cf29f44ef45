/*
 * Static helpers that color a promo row and its title and subtitle. setSelectedStyle gives the
 * pressed look; applyStyle gives the normal or highlighted look, chosen by a flag. Both give the
 * texts a shadow with radius 1 that sits 1 pixel below them.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dormeto.vkmessenger.R;

public class PromoStyles {
	public static void setSelectedStyle(Context context, View view,
			TextView titleView, TextView subtitleView) {
		view.setBackgroundResource(R.drawable.signup_background_pressed);
		// In the pressed style the title and subtitle share one foreground color and one shadow
		// color.
		int fg = context.getResources().getColor(R.color.signup_promo_selected_fg);
		int shadow = context.getResources().getColor(R.color.signup_promo_selected_shadow);
		titleView.setTextColor(fg);
		titleView.setShadowLayer(1, 0, 1, shadow);

		subtitleView.setTextColor(fg);
		subtitleView.setShadowLayer(1, 0, 1, shadow);
	}

	public static void applyStyle(Context context, View view,
			TextView titleView, TextView subtitleView, boolean selected) {
		if (selected) {
			view.setBackgroundResource(R.drawable.signup_background_h);
		} else {
			view.setBackgroundResource(R.drawable.signup_background);
		}

		// applyStyle resets both texts to the unpressed colors, which undoes setSelectedStyle.
		int shadow = context.getResources().getColor(R.color.signup_promo_shadow);
		titleView.setTextColor(context.getResources().getColor(
				R.color.signup_promo_title_fg));
		titleView.setShadowLayer(1, 0, 1, shadow);

		subtitleView.setTextColor(context.getResources().getColor(
				R.color.hint_fg));
		subtitleView.setShadowLayer(1, 0, 1, shadow);
	}
}
