package unnamed;

import android.content.Context;
import android.widget.Button;

/** Gives the screens' buttons one look. */
public class ButtonStyler {

	/**
	 * Button captions use the bold Roboto face, like the other titles on these screens.
	 */
	public static void applyStyle(Context context, Button button) {
		TypefaceUtil.applyBold(context, button);
	}
}
