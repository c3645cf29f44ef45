package com.dormeto.vkmessenger;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * The host's part: on a device, killProcess of the app's own pid ends the process there, so the
 * call never returns and nothing after it runs (AppRestarter.killApp's System.exit included).
 * Robolectric's own shadow only records the kill and returns, and the System.exit after it would
 * end the test JVM. Here the kill ends the app's running call with Death, and Host does what the
 * system does after the process has died.
 */
@Implements(Process.class)
public class ProcessKill extends ShadowProcess {

	/** Thrown where the app's process dies; caught by Host. */
	public static class Death extends Error {
		Death() {
			super("the app's process was killed");
		}
	}

	@Implementation
	protected static void killProcess(int pid) {
		ShadowProcess.killProcess(pid);
		if (pid == Process.myPid()) {
			throw new Death();
		}
	}
}
