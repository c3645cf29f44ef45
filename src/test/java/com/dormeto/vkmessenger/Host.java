package com.dormeto.vkmessenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import apiserver.ApiServer;
import unnamed.InvitesFetcher;
import unnamed.MessengerApp;

/**
 * The host's part under Robolectric: does what the device would do for the app. It delivers
 * started activities and services, hands activity results back to their callers, runs the main
 * looper and reads what the screen shows.
 */
public class Host {

	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private final Map<Activity, Activity> callers = new HashMap<>();
	private final Map<Activity, Intent> requests = new HashMap<>();
	/** Activities the system starts again after the app's process died. */
	private final List<Intent> restarts = new ArrayList<>();
	/** Intents the app sent to other apps (dialer, SMS), in order; no app here takes them. */
	public final List<Intent> outside = new ArrayList<>();
	/** Runs the app's AsyncTasks one at a time, as AsyncTask's serial executor does, for this run only. */
	private final ExecutorService tasks = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "AsyncTask");
		thread.setDaemon(true);
		return thread;
	});
	/** The app's AsyncTasks started and not yet done. */
	private final AtomicInteger tasksInFlight = new AtomicInteger();

	public Host() {
		// On the devices of the app's time, the app and all its activities shared one Resources, so
		// the language that the app sets on it (VKApplication, Settings) showed on every screen. Here
		// the tabs' activities, started by LocalActivityManager, get resources of their own, made from
		// the system's configuration: they take the app's before they are created.
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPreCreated(Activity activity, Bundle state) {
				activity.getResources().updateConfiguration(app.getResources().getConfiguration(), null);
			}

			public void onActivityCreated(Activity activity, Bundle state) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasksInFlight.incrementAndGet();
			tasks.execute(() -> {
				try {
					task.run();
				} finally {
					tasksInFlight.decrementAndGet();
				}
			});
		});
		// An ActivityGroup's tabs are launched through ActivityThread.startActivityNow, which asks
		// the system context about SDK sandbox activities; Robolectric's ActivityThread has no
		// system context, and no app here runs in an SDK sandbox.
		try {
			FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
			flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
			Field featureFlags = Flags.class.getDeclaredField("FEATURE_FLAGS");
			featureFlags.setAccessible(true);
			featureFlags.set(null, flags);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Points the app at the API server on this machine. */
	public void useServer(ApiServer server) {
		useServer("https://localhost:" + server.getPort());
	}

	public void useServer(String address) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_url", address).commit();
	}

	/** Starts the app as the launcher icon would, and returns the screen it then shows. */
	public Activity launch() {
		start(new Intent(app, Launcher.class));
		return settle();
	}

	public Activity start(Intent intent) {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) load(intent.getComponent());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		// Listed before it is created, so a process death during its creation finds it on top.
		activities.add(controller);
		controller.create();
		// One that finishes in onCreate is destroyed without being started, as on a device.
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		}
		return controller.get();
	}

	/** Delivers everything the app has started and runs the looper until the app is idle. */
	public Activity settle() {
		while (true) {
			try {
				return deliver();
			} catch (ProcessKill.Death death) {
				processDied();
			}
		}
	}

	/**
	 * What the system does when the app's process has died: its services end (destroyed here, as
	 * the JVM cannot end their threads), the activity on top, resumed and so without saved state,
	 * is dropped, the one below it is created again in a new process, and the app's alarms go off.
	 */
	private void processDied() {
		while (shadowOf(app).getNextStoppedService() != null) {
		}
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
		MessengerApp.resetInstance();
		if (!activities.isEmpty()) {
			activities.remove(activities.size() - 1);
		}
		if (!activities.isEmpty()) {
			restarts.add(activities.remove(activities.size() - 1).get().getIntent());
		}
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			restarts.add(shadowOf(alarm.operation).getSavedIntent());
			alarms.cancel(alarm.operation);
		}
	}

	private Activity deliver() {
		ShadowApplication shadowApp = shadowOf(app);
		boolean busy = true;
		while (busy) {
			busy = false;
			while (!restarts.isEmpty()) {
				busy = true;
				start(restarts.remove(0));
			}
			idle();
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) {
				busy = true;
				startService(intent);
			}
			while ((intent = shadowApp.getNextStoppedService()) != null) {
				busy = true;
				ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
				if (controller != null) {
					controller.destroy();
				}
			}
			ShadowActivity.IntentForResult started;
			while ((started = nextStarted()) != null) {
				busy = true;
				shadowApp.getNextStartedActivity();
				if (started.intent.getComponent() == null) {
					outside.add(started.intent);
					continue;
				}
				Activity caller = current();
				if (caller instanceof ActivityGroup && ((ActivityGroup) caller).getCurrentActivity() != null) {
					// Its shown tab asked (here the group itself never asks): ActivityGroup hands the result to it.
					caller = ((ActivityGroup) caller).getCurrentActivity();
				}
				Activity child = start(started.intent);
				if (started.requestCode >= 0 && caller != null) {
					callers.put(child, caller);
					requests.put(child, started.intent);
				}
			}
			for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
				if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
					busy = true;
					finish(controller);
				}
			}
		}
		return current();
	}

	private ShadowActivity.IntentForResult nextStarted() {
		Activity any = current();
		return any == null ? null : shadowOf(any).getNextStartedActivityForResult();
	}

	private void finish(ActivityController<? extends Activity> controller) {
		Activity activity = controller.get();
		if (activity.isResumed()) {
			controller.pause().stop();
		}
		controller.destroy();
		activities.remove(controller);
		Activity caller = callers.remove(activity);
		if (caller != null) {
			ShadowActivity shadow = shadowOf(activity);
			shadowOf(caller).receiveResult(requests.remove(activity), shadow.getResultCode(), shadow.getResultIntent());
		}
	}

	private void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) load(intent.getComponent());
			controller = Robolectric.buildService(type, intent).create();
			services.put(name, controller);
		}
		controller.withIntent(intent).startCommand(0, 1);
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		return controller == null ? null : (T) controller.get();
	}

	/** The activity on top: the last one started that is still alive. */
	public Activity current() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the app until the condition holds, for at most 20 seconds. */
	public void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			settle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; screen: " + texts(current()));
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Ends the app's process state between runs, as a process end does: nothing that this run left
	 * running or queued reaches the next one.
	 */
	public void shutdown() {
		// The app's tasks still in flight finish while their screens are still alive.
		waitFor("the app's tasks", () -> tasksInFlight.get() == 0);
		for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
			controller.pause().stop().destroy();
		}
		activities.clear();
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
		// What the destroyed screens queued ends with the process: their service starts and stops,
		// and the results of the tasks that their destruction started.
		ShadowApplication shadowApp = shadowOf(app);
		while (shadowApp.getNextStartedService() != null || shadowApp.getNextStoppedService() != null) {
		}
		try {
			long end = System.currentTimeMillis() + 20000;
			while (tasksInFlight.get() > 0 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			Method mainHandler = AsyncTask.class.getDeclaredMethod("getMainHandler");
			mainHandler.setAccessible(true);
			((Handler) mainHandler.invoke(null)).removeCallbacksAndMessages(null);
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
		MessengerApp.resetInstance();
		// A new process starts without the last seen friend-request count.
		try {
			Field invitesCounter = InvitesFetcher.class.getDeclaredField("lastInvitesCounter");
			invitesCounter.setAccessible(true);
			invitesCounter.set(null, null);
			// ... and without MusicActivity's one-load-per-4-s window.
			Field musicWindow = MusicActivity.class.getDeclaredField("lastSearchTime");
			musicWindow.setAccessible(true);
			musicWindow.setLong(null, 0L);
			// ... and without its call state listener.
			Field callListener = TelephonyServiceReceiver.class.getDeclaredField("callStateListener");
			callListener.setAccessible(true);
			callListener.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// ... and without recently opened chats.
		ChatActivity.getRecentUids().clear();
	}

	/** The texts a person sees on the activity's screen, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<>();
		if (activity != null) {
			collect(activity.getWindow().getDecorView(), out);
		}
		return out;
	}

	/** The visible texts within one view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	private static Class<?> load(ComponentName component) {
		try {
			return Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
