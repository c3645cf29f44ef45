package com.dormeto.vkmessenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import unnamed.MessengerApp;
import unnamed.AudioPlayer;
import unnamed.CallStateListener;

/**
 * Pauses the audio player during phone calls and resumes it afterwards.
 *
 * @see unnamed.CallStateListener
 * @see unnamed.AudioPlayer
 */
public class TelephonyServiceReceiver extends BroadcastReceiver {

    /**
     * Set only when this receiver paused playback, so a resume never starts a player the user had
     * stopped.
     */
    private boolean paused;

    /** The one call state listener of the process, registered by the first broadcast. */
    private static CallStateListener callStateListener;

    private void pausePlayer() {
        MessengerApp app = MessengerApp.getInstance();
        if(app != null) {
            AudioPlayer player = app.getAudioPlayer();
            if(player != null && player.isPlaying()) {
                paused = true;
                try {
                    // Pausing uses the same play(null) call as resuming; the isPlaying check and
                    // the paused flag decide which one is meant.
                    player.play(null);
                } catch (Throwable e) {
                    Log.e("TelephonyServiceReceiver", "Failed to pause player on the phone call!", e);
                }
            }
        }
    }

    public static void resumePlayerOf(TelephonyServiceReceiver receiver) {
        receiver.resumePlayer();
    }

    private void resumePlayer() {
        // The flag is cleared before the call, so a failed resume is not retried.
        if(paused) {
            paused = false;
            try {
                MessengerApp app = MessengerApp.getInstance();
                if (app != null) {
                    AudioPlayer player = app.getAudioPlayer();
                    if (player != null) {
                        player.play(null);
                    }
                }
            } catch (Throwable e) {
                Log.e("TelephonyServiceReceiver", "Failed to resume player after phone call!", e);
            }
        }
    }

    public static void pausePlayerOf(TelephonyServiceReceiver receiver) {
        receiver.pausePlayer();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager telephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Only the first broadcast registers a call state listener, bound to its receiver; the
        // listener then hears every later call state change itself.
        if (callStateListener == null) {
            callStateListener = new CallStateListener(this);
            telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
