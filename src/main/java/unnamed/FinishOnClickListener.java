package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Back button of a top bar: closes the activity whose context the bar was built with.
 */
public class FinishOnClickListener implements View.OnClickListener {
	private final Context context;

	public FinishOnClickListener(View view, Context context) {
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		((Activity) context).finish();
	}
}
