/*
 * Vibrates for 500 ms, but only when the vibrate preference is on and a Vibrator has been assigned
 * to the public static field; otherwise it does nothing.
 */
package unnamed;

import android.os.Vibrator;

public class VibrationUtil {

    public static Vibrator vibrator;

    public static void vibrate() {
        if (MessengerApp.getInstance().getPrefs().isVibrate()) {
            if (vibrator != null) {
                vibrator.vibrate(500);
            }
        }
    }

}
