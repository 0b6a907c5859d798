/*
 * Shared helpers for the Robolectric tests: they start MainActivity through its full lifecycle so
 * its first-start setup runs, follow taps to the screens they launch, and read and write paths
 * relative to the app's files folder. Further helpers poll the main looper, write executable shell
 * scripts, look for running processes and count open file descriptors, so tests can drive code
 * that runs shell commands and timers on other threads.
 */
package xyz.fenlevik.cu_toolbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as its launcher does and reads and writes its files folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Relative to the working directory of the test run; fakeProgram keeps its programs and logs
	 * here.
	 */
	static final File TEST_BIN = new File("target/test-bin");

	Application app() {
		return RuntimeEnvironment.getApplication();
	}

	MainActivity firstStart() {
		// setup() runs create, start and resume, so the first-start branch of onCreate runs while
		// the files folder is still empty.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Taps a view of the activity and builds the screen that the tap asked for. */
	<T extends Activity> ActivityController<T> open(Activity from, int viewId, Class<T> expected) {
		from.findViewById(viewId).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails the test if the tap started some other screen, before anything is built.
		org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** Runs the main looper until the condition holds, for work that timers post from their own threads. */
	void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of 50 ms, about ten seconds; each round idles the main looper so work
		// posted there from timer threads actually runs.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		org.junit.Assert.assertTrue("condition not met in time", condition.getAsBoolean());
	}

	File file(String path) {
		return new File(app().getFilesDir(), path);
	}

	String read(String path) {
		return text(file(path));
	}

	void write(String path, String text) throws IOException {
		// Missing parent folders are created, so tests can write where the app has not made a
		// folder yet.
		file(path).getParentFile().mkdirs();
		Files.write(file(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** An executable script in the files folder. */
	File script(String path, String body) throws IOException {
		write(path, "#!/bin/sh\n" + body + "\n");
		file(path).setExecutable(true);
		return file(path);
	}

	/** Puts a program on the root shell's PATH that records each call's arguments in target/test-bin/NAME.log. */
	File fakeProgram(String name) throws IOException {
		TEST_BIN.mkdirs();
		// Absolute because the script may run from another directory; the old log is deleted so a
		// test sees only its own calls, and since the script appends "$*", each call adds one
		// line.
		File log = new File(TEST_BIN, name + ".log").getAbsoluteFile();
		log.delete();
		File program = new File(TEST_BIN, name);
		Files.write(program.toPath(), ("#!/bin/sh\necho \"$*\" >> " + log + "\n").getBytes(StandardCharsets.UTF_8));
		program.setExecutable(true);
		return log;
	}

	/** Whether a process whose command line holds the pattern is running. */
	static boolean running(String pattern) {
		try {
			// pgrep exits 0 only when at least one process's command line matches.
			return new ProcessBuilder("pgrep", "-f", pattern).start().waitFor() == 0;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** How many files under the folder this process holds open, from /proc/self/fd. */
	static long openFiles(File folder) throws IOException {
		// The trailing slash keeps a sibling folder whose name merely starts the same from
		// counting.
		String prefix = folder.getCanonicalPath() + "/";
		try (java.util.stream.Stream<java.nio.file.Path> fds = Files.list(new File("/proc/self/fd").toPath())) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().startsWith(prefix);
				} catch (IOException e) {
					// A descriptor closed between the listing and this read counts as not
					// matching.
					return false;
				}
			}).count();
		}
	}

	/** The file's text, or "" while it is missing. */
	static String text(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}
}
