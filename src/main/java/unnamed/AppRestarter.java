/*
 * Restarts the app. It schedules the Launcher activity through AlarmManager about 100 ms ahead,
 * then kills the current process, and the alarm held by the system starts a fresh process.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dormeto.vkmessenger.Launcher;

public class AppRestarter {

    public static void killApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @SuppressWarnings({"deprecation"})
    public static void restartApp(Context context) {
        Intent intent = new Intent().setClass(context, Launcher.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent startIntent = PendingIntent.getActivity(context, 0, intent, 0);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 100, startIntent);
        // This must come after the alarm is set, because killApp does not return and only the
        // already scheduled PendingIntent survives the process.
        killApp();
    }

}
