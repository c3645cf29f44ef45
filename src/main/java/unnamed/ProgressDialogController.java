/*
 * Keeps at most one indeterminate ProgressDialog for a Context, guarded by a fair lock.
 * showProgressDialog dismisses any open dialog before building a new one with an optional button
 * and an optional dismiss listener. updateProgressMessage changes the open dialog's text, or opens
 * a dialog if none is showing. The variants that take resource ids resolve their strings and
 * delegate. destroy dismisses the dialog and drops the context.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ProgressDialogController {
	/**
	 * The lock is reentrant, so updateProgressMessage can call showProgressDialog while it already
	 * holds it.
	 */
	private Lock lock = new ReentrantLock(true);
	private Context context;
	private ProgressDialog progressDialog;

	public ProgressDialogController(Context context) {
		super();
		this.context = context;
	}

	public void showProgress(int msgId) {
		showProgressDialog(context.getString(msgId), null, null, null);
	}

	public void showProgressMessage(int msgId) {
		updateProgressMessage(context.getString(msgId));
	}

	public void showProgressWithOption(int msgId, Integer buttonId,
			DialogInterface.OnClickListener btnListener) {
		showProgressDialog(context.getString(msgId),
				buttonId != null ? context.getString(buttonId) : null,
				btnListener, null);
	}

	public void updateProgressMessage(String message) {
		lock.lock();
		try {
			if (progressDialog != null) {
				progressDialog.setMessage(message);
			} else {
				showProgressDialog(message, null, null, null);
			}
		} finally {
			lock.unlock();
		}
	}

	public void dismissProgress() {
		lock.lock();
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				// Nulling the field makes the next updateProgressMessage open a fresh dialog
				// instead of editing a dismissed one.
				progressDialog = null;
			}
		} finally {
			lock.unlock();
		}
	}

	public void showProgressDialog(String message, String btnTxt,
			DialogInterface.OnClickListener btnListener,
			DialogInterface.OnDismissListener dismissListener) {
		lock.lock();
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			// The button is added only when both its text and its listener are given;
			// showProgressWithOption with a null buttonId gets no button.
			if (btnTxt != null && btnListener != null) {
				progressDialog.setButton(btnTxt, btnListener);
			}

			// This listener also fires when a later show call dismisses this dialog to replace it,
			// not only when the user closes it.
			if (dismissListener != null) {
				progressDialog.setOnDismissListener(dismissListener);
			}
			progressDialog.show();

		} finally {
			lock.unlock();
		}
	}

	public void destroy() {
		dismissProgress();
		context = null;

	}
}
