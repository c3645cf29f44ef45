/*
 * Registers the device for GCM on a background thread, using the first context passed to execute.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class GcmRegistrationTask extends AsyncTask<Context, Void, Void> {

    protected Void registerGcm(Context... contexts) {
        try {
            Context ctx = contexts[0];
            GCMRegistrar.checkDevice(ctx);
            GCMRegistrar.checkManifest(ctx);
            String regId = GCMRegistrar.getRegistrationId(ctx);
            // An empty id means no registration yet, so register is called. A stored id is passed
            // to RegisterDeviceTask only when it is not yet recorded on the server.
            if (regId.equals("")) {
                GCMRegistrar.register(ctx, new String[]{"YOUR_GCM_SENDER_ID"});
            } else {
                Log.v("GCMRegistrationTask", "GCM already registered");
                if (!GCMRegistrar.isRegisteredOnServer(ctx)) {
                    new RegisterDeviceTask(ctx, regId).execute(new Boolean[]{true});
                }
            }

        } catch (Throwable e) {
            // error occurred during GCM Registration.
            Log.e("GCMRegistrationTask", "Failed to initialize GCM!", e);
        }
        return null;
    }

    @Override
    protected Void doInBackground(Context... params) {
        return registerGcm(params);
    }
}
