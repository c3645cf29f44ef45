/*
 * Maps telephony call-state changes onto the receiver's player: ringing and off-hook pause it,
 * idle resumes it, and any other state is ignored.
 */
package unnamed;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dormeto.vkmessenger.TelephonyServiceReceiver;

public class CallStateListener extends PhoneStateListener {
	/**
	 * This receiver is passed to the static pause and resume helpers on every state change.
	 */
	final TelephonyServiceReceiver receiver;

	public CallStateListener(TelephonyServiceReceiver receiver) {
		super();
		this.receiver = receiver;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		// A call pauses on ringing and again on offhook, so pausePlayerOf can run twice before
		// resumePlayerOf.
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			TelephonyServiceReceiver.resumePlayerOf(receiver);
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			TelephonyServiceReceiver.pausePlayerOf(receiver);
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			TelephonyServiceReceiver.pausePlayerOf(receiver);
			break;
		default:
			break;
		}
	}
}
