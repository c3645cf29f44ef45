/*
 * AsyncTask that registers the push token with the API when its first argument is true and
 * unregisters it when false, keeping PushRegistrationPrefs in step with the outcome.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class RegisterDeviceTask extends AsyncTask<Boolean, Void, Void> {
    private static String TAG = "VKGCMRegistrator";
    private Context context;
    private String pushToken;

    public RegisterDeviceTask(Context context, String pushToken) {
        this.context = context;
        this.pushToken = pushToken;
    }

    protected Void registerInBackground(Boolean... register) {
        // execute() needs at least one non-null Boolean: with none, ArrayIndexOutOfBoundsException
        // is thrown, and a null throws NullPointerException.
        if (register[0].booleanValue()) {
            try {
                MessengerApp.getInstance().getApi().registerDevice(this.pushToken, null, null, Integer.valueOf(1));
                PushRegistrationPrefs.setRegistered(this.context, true);
            } catch (Throwable t) {
                // After a failed registration, unregistering is attempted and the stored
                // registration state is cleared whether or not that works.
                try {
                    MessengerApp.getInstance().getApi().unregisterDevice(this.pushToken);
                } catch (Throwable t1) {
                    Log.e(TAG, "Failed to unregister device after unsuccessful registration!");
                    t1.printStackTrace();
                }
                PushRegistrationPrefs.clear(this.context);
                Log.e(TAG, "Failed to register device in VK push!", t);
            }
        } else {
            try {
                MessengerApp.getInstance().getApi().unregisterDevice(this.pushToken);
                // Cleared only after a successful unregister, so a failure leaves the stored state
                // as it was.
                PushRegistrationPrefs.clear(this.context);
            } catch (Throwable t2) {
                Log.e(TAG, "Failed to unregister device from VK push!", t2);
            }
        }
        // Drops the Context so the finished task does not keep a reference to it.
        this.context = null;
        return null;
    }

    @Override
    protected Void doInBackground(Boolean... params) {
        return registerInBackground(params);
    }
}
