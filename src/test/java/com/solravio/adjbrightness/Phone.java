/*
 * Test helpers shared by the Robolectric tests: light files kept under the folder named by
 * STUB_SYS_ROOT, the stored preferences, clicks on preference rows, broadcasts, and checks on
 * service start and stop requests. Every action that can set the app working ends by idling the
 * main looper and waiting for the app's own threads, so assertions read settled files. Start and
 * stop requests come from Robolectric's queues, and each read consumes one.
 */
package com.solravio.adjbrightness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.Preference;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Test support: the stand-in's light files, the user's clicks and the app's worker threads. */
final class Phone {

	static final String[] FILES = { AdjBrightness.LCD_BACKLIGHT, AdjBrightness.LCD_BUTTON_BACKLIGHT,
			AdjBrightness.LCD_AMBER_BLINK, AdjBrightness.LCD_AMBER_LIGHT, AdjBrightness.LCD_GREEN_BLINK,
			AdjBrightness.LCD_GREEN_LIGHT, AdjBrightness.LCD_ACTUAL_BACKLIGHT };

	/** Lays every light file anew under the stand-in's folder: "255", mode 644. */
	static void resetFiles() throws Exception {
		for (String path : FILES) {
			File f = file(path);
			f.getParentFile().mkdirs();
			// Deleting before writing lets a file left read-only, or an empty directory a test put
			// in its place, be laid again.
			f.delete();
			Files.write(f.toPath(), "255\n".getBytes());
			Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
		}
	}

	static File file(String path) {
		return new File(System.getenv("STUB_SYS_ROOT"), path);
	}

	static String value(String path) throws Exception {
		// Trimmed so the trailing newline of a value such as "255\n" stays out of comparisons.
		return new String(Files.readAllBytes(file(path).toPath())).trim();
	}

	static String mode(String path) throws Exception {
		String perms = PosixFilePermissions.toString(Files.getPosixFilePermissions(file(path).toPath()));
		// Only the two modes the app sets become octal; any other mode is returned as is so a
		// failed assertion shows it.
		return perms.equals("r--r--r--") ? "444" : perms.equals("rw-r--r--") ? "644" : perms;
	}

	static SharedPreferences stored() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("perference", Context.MODE_PRIVATE);
	}

	/** A click on the preference's row, as the user taps it; then the app's threads finish. */
	static void click(PreferenceActivity screen, int keyRes) throws Exception {
		String key = screen.getString(keyRes);
		ListAdapter adapter = screen.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Categories are rows too, so the index counts them; the click goes through the list
			// as a tap does, with no view.
			if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
				screen.getListView().performItemClick(null, i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				// Idling runs the click handling on the main thread; the wait then lets any
				// threads it started finish.
				awaitWorkers();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Runs the service whose start the app asked for last, as the system would. */
	static ServiceController<BkService> runStartedService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BkService.class.getName(), intent.getComponent().getClassName());
		// getNextStartedService consumes the request, so each call runs the next one; the service
		// is created and given a single start command.
		return Robolectric.buildService(BkService.class, intent).create().startCommand(0, 1);
	}

	static void assertStopped() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(BkService.class.getName(), intent.getComponent().getClassName());
	}

	static void assertNotStopped() {
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}

	/** Sends the system's broadcast and waits for the receivers' threads. */
	static void broadcast(String action) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		awaitWorkers();
		// The second idle runs anything the threads posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until no thread of the app's own classes is left running. */
	static void awaitWorkers() throws InterruptedException {
		// Rescans until none are left, since a thread may start another; fails after ten seconds
		// and joins each thread for at most a second per pass.
		long end = System.currentTimeMillis() + 10000;
		for (List<Thread> workers = workers(); !workers.isEmpty(); workers = workers()) {
			assertTrue("app threads still running", System.currentTimeMillis() < end);
			for (Thread t : workers) {
				t.join(1000);
			}
		}
	}

	private static List<Thread> workers() {
		List<Thread> workers = new ArrayList<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only threads whose class is declared in the app's package match, so threads of the
			// plain Thread class are never awaited.
			if (t.isAlive() && t.getClass().getName().startsWith(Phone.class.getPackage().getName() + ".")) {
				workers.add(t);
			}
		}
		return workers;
	}
}
