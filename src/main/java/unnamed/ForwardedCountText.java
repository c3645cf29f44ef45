/*
 * Builds the forwarded-messages label from three plural forms read from resources, and leaves
 * PluralUtil to choose the form for a count.
 */
package unnamed;

import android.content.res.Resources;

import com.dormeto.vkmessenger.R;

/**
 * The "N forwarded messages" text. init must run before format.
 */
public class ForwardedCountText {
	/**
	 * These are static and stay null until init has run.
	 */
	private static String one;
	private static String two;
	private static String many;

	public static void init(Resources res) {
		one = res.getString(R.string.forwarded_messages1);
		two = res.getString(R.string.forwarded_messages2);
		many = res.getString(R.string.forwarded_messages5);
	}

	public static String format(int count) {
		return PluralUtil.pluralize(count, one, two, many);
	}
}
