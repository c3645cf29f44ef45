/*
 * Shows alerts and toasts for one Context and keeps at most one dialog open, held in the dialog
 * field. Each show method takes the fair lock, dismisses any dialog still open, then builds, shows
 * and stores a new AlertDialog, so a newer dialog always replaces an older one. The overloads that
 * take resource ids resolve their strings through the context and then delegate. dismissDialog and
 * destroy clear the field under the same lock. destroy must be the last call, because every other
 * method needs the context it sets to null.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AlertDialogController {
	/**
	 * Every read and write of the dialog field happens while this lock is held.
	 */
	private Lock lock = new ReentrantLock(true);
	private Context context;
	private Dialog dialog;

	public AlertDialogController(Context context) {
		super();
		this.context = context;
	}

	public void showMessage(int msgId) {
		showToast(context.getString(msgId));
	}

	public void dismissDialog() {
		lock.lock();
		try {
			if (dialog != null) {
				dialog.dismiss();
				// Clearing the field lets a later dismissDialog or destroy skip a dialog that is
				// already gone.
				dialog = null;
			}
		} finally {
			lock.unlock();
		}
	}

	public void showTwoButtonDialog(int title, int msgTxt, int btn1Txt,
			DialogInterface.OnClickListener listener1, int btn2Txt,
			DialogInterface.OnClickListener listener2) {
		showButtonsDialog(context.getString(title),
				context.getString(msgTxt), context.getString(btn1Txt),
				listener1, context.getString(btn2Txt), listener2);
	}

	public void showNeutralDialog(int title, int msgTxt, int btn1Txt) {
		lock.lock();
		try {
			if (dialog != null) {
				// The old dialog is only dismissed here, not nulled, because the field is
				// overwritten right after.
				dialog.dismiss();
			}
			dialog = new AlertDialog.Builder(context)
					.setTitle(context.getString(title))
					.setMessage(context.getString(msgTxt))
					.setNeutralButton(context.getString(btn1Txt), null).show();
		} finally {
			lock.unlock();
		}
	}

	public void showMessageDialog(int title, String msg, int okTxt) {
		lock.lock();
		try {
			if (dialog != null) {
				dialog.dismiss();
			}

			dialog = new AlertDialog.Builder(context)
					.setTitle(context.getString(title)).setMessage(msg)
					.setNeutralButton(context.getString(okTxt), null).show();

		} finally {
			lock.unlock();
		}
	}

	/**
	 * This method doesn't touch the dialog field, so it takes no lock; the toast is long and
	 * centered on screen.
	 */
	public void showToast(String message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void showButtonsDialog(String title, String msg, String btn1Txt,
			DialogInterface.OnClickListener btn1Listener, String btn2Txt,
			DialogInterface.OnClickListener btn2Listener) {
		lock.lock();
		try {
			if (dialog != null) {
				dialog.dismiss();
			}

			dialog = new AlertDialog.Builder(context).setTitle(title)
					.setMessage(msg).setPositiveButton(btn1Txt, btn1Listener)
					.setNegativeButton(btn2Txt, btn2Listener).show();

		} finally {
			lock.unlock();
		}
	}

	public void destroy() {
		dismissDialog();
		context = null;
	}
}
