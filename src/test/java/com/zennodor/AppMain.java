package com.zennodor;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** main() for exec:java: runs LaunchApp (a Robolectric-run class) with JUnitCore, then exits the JVM. */
public final class AppMain {
	public static void main(String[] args) {
		// A value given on the command line is kept; otherwise Robolectric instruments at runtime
		// instead of using preinstrumented jars.
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		}
		Result result = new JUnitCore().run(LaunchApp.class);
		// JUnitCore prints nothing itself, so failures are written out here.
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTestHeader() + ": " + f.getTrace());
		}
		System.out.println("AppMain: " + result.getRunCount() + " run, " + result.getFailureCount() + " failed");
		// Robolectric leaves non-daemon threads behind; exec:java would wait for them forever.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
