/*
 * Covers the overlay services FloatMonitor, InfoFloatService and FPSRecorderService and the
 * ExtraFunction screen that starts them. Each overlay is a window holding a float_info text that
 * shows a file under bin/, refreshed by timers and closed by taps; the helpers send raw touch
 * events and then idle the main looper past the tap window. Tests write small shell scripts into
 * bin/ and a magisk program into target/test-bin, so they can see whether each program ran and
 * whether it stopped.
 */
package xyz.fenlevik.cu_toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class OverlaysTest extends AppTestBase {
	@Before
	public void allowOverlays() {
		// Every test starts with overlay permission granted; tests that need it denied turn it off
		// themselves.
		ShadowSettings.setCanDrawOverlays(true);
	}

	/** The windows added that hold a float_info text: the overlays, not the screens. */
	private List<View> overlays() {
		ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(WindowManager.class));
		List<View> overlays = new ArrayList<>();
		for (View view : windows.getViews()) {
			// Activity windows have no float_info view, so only overlays are kept.
			if (view.findViewById(R.id.float_info) != null) {
				overlays.add(view);
			}
		}
		return overlays;
	}

	private static String overlayText(View overlay) {
		return ((TextView) overlay.findViewById(R.id.float_info)).getText().toString();
	}

	/** Taps the overlay `count` times and lets the tap counter's half second run out. */
	private static void tap(View overlay, int count) {
		for (int i = 0; i < count; i++) {
			// Down and up carry the same time, so each pair is a quick tap and not a press.
			long now = SystemClock.uptimeMillis();
			overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
			overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		}
		// 600 ms is past the half-second window, so the next call starts a fresh count.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
	}

	/** Drags the overlay 50 px and lets go, then taps it once at once. */
	private static void dragThenTap(View overlay) {
		long now = SystemClock.uptimeMillis();
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 60, 0));
		// Moving 50 px makes this a drag; the one tap after it must not be counted with it as a
		// double tap.
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 61, 61, 0));
		tap(overlay, 1);
	}

	/** A drag and a tap leave the service running; a double tap stops it and its overlay goes. */
	private void closesOnDoubleTapOnly(View overlay, ServiceController<? extends Service> controller) {
		dragThenTap(overlay);
		// A drag plus one tap must not stop the service; two taps must.
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		tap(overlay, 2);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		// Destroying the service removes its overlay window.
		assertTrue(overlays().isEmpty());
	}

	private <T extends Service> ServiceController<T> startService(Class<T> expected) {
		Intent intent = shadowOf(app()).getNextStartedService();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// Builds the service from the very intent the app sent and runs onStartCommand once with
		// start id 1.
		return Robolectric.buildService(expected, intent).create().startCommand(0, 1);
	}

	@Test
	public void extraFunctionOpensMonitorEditorAndInstallsTheModule() throws Exception {
		ExtraFunction extra = open(firstStart(), R.id.open_extra_function, ExtraFunction.class).get();
		// Without permission the button shows a toast and opens the app's details settings instead
		// of the monitor.
		ShadowSettings.setCanDrawOverlays(false);
		extra.findViewById(R.id.show_float_monitor).performClick();
		assertEquals("请授权悬浮窗权限", ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(extra).getNextStartedActivity().getAction());
		ShadowSettings.setCanDrawOverlays(true);
		extra.findViewById(R.id.show_float_monitor).performClick();
		assertEquals(FloatMonitor.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		extra.findViewById(R.id.flash_module).performClick();
		assertEquals(CustomEditor.class.getName(), shadowOf(extra).getNextStartedActivity().getComponent().getClassName());

		File magisk = fakeProgram("magisk");
		extra.findViewById(R.id.flash_system_app).performClick();
		// Cancelling the dialog must not run magisk, so no log file appears.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(magisk.exists());
		extra.findViewById(R.id.flash_system_app).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("安装", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming runs magisk once with --install-module and the path of system_app.zip in the
		// files folder; exit status 0 gives the success toast.
		assertEquals("--install-module " + file("system_app.zip") + "\n", text(magisk));
		assertEquals("模块安装成功,重启生效", ShadowToast.getTextOfLatestToast());
		// A magisk that exits 1 turns the same steps into the failure toast, so the exit status
		// decides.
		java.nio.file.Files.write(new File(TEST_BIN, "magisk").toPath(), "#!/bin/sh\nexit 1\n".getBytes("UTF-8"));
		extra.findViewById(R.id.flash_system_app).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("模块安装失败", ShadowToast.getTextOfLatestToast());
		extra.findViewById(R.id.go_back).performClick();
		assertTrue(extra.isFinishing());
	}

	@Test
	public void floatMonitorShowsTheMonitorFileUntilDoubleTapped() throws Exception {
		ExtraFunction extra = open(firstStart(), R.id.open_extra_function, ExtraFunction.class).get();
		// The script forks a loop tagged ct_monitor_test, so pgrep can tell whether the monitor is
		// alive.
		script("bin/ct_monitor", "sh -c 'while true; do sleep 1; done' ct_monitor_test >/dev/null 2>&1 &");
		write("bin/monitor.txt", "CPU 50%\nGPU 20%\n");
		extra.findViewById(R.id.show_float_monitor).performClick();
		ServiceController<FloatMonitor> controller = startService(FloatMonitor.class);
		assertTrue(running("ct_monitor_test"));
		assertEquals(1, overlays().size());
		View overlay = overlays().get(0);
		// The overlay shows monitor.txt whole and picks up a rewrite on a later refresh.
		until(() -> overlayText(overlay).equals("CPU 50%\nGPU 20%\n"));
		write("bin/monitor.txt", "CPU 75%\n");
		until(() -> overlayText(overlay).equals("CPU 75%\n"));
		assertEquals(0, openFiles(app().getFilesDir()));
		closesOnDoubleTapOnly(overlay, controller);
		// Closing the overlay also ends the tagged loop.
		assertFalse(running("ct_monitor_test"));
	}

	@Test
	public void debugOverlayShowsInfoOfThreeLinesOrMore() throws Exception {
		firstStart();
		File started = file("bin/dumpinfo.log");
		// The script leaves a mark showing that the service ran it.
		script("bin/float_dumpinfo", "echo started > " + started);
		write("bin/float_info.txt", "CPU 1.8GHz\nGPU 600MHz\nTEMP 38\n");
		app().startService(new Intent(app(), InfoFloatService.class));
		ServiceController<InfoFloatService> controller = startService(InfoFloatService.class);
		until(() -> text(started).equals("started\n"));
		View overlay = overlays().get(0);
		until(() -> overlayText(overlay).equals("CPU 1.8GHz\nGPU 600MHz\nTEMP 38\n"));
		write("bin/float_info.txt", "CPU 2.4GHz\nGPU 700MHz\n");
		Thread.sleep(1200);
		ShadowLooper.idleMainLooper();
		// A two-line rewrite is not shown: after 1.2 s the overlay still holds the three-line
		// text.
		assertEquals("CPU 1.8GHz\nGPU 600MHz\nTEMP 38\n", overlayText(overlay));
		assertEquals(0, openFiles(app().getFilesDir()));
		// A repeated start command returns START_NOT_STICKY.
		assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(null, 0, 2));
		closesOnDoubleTapOnly(overlay, controller);
	}

	@Test
	public void fpsRecorderStartsAndStopsTheDaemonOnDoubleTaps() throws Exception {
		firstStart();
		File started = file("bin/daemon.log");
		script("bin/fps_daemon", "echo started > " + started + "\nwhile true; do sleep 1; done");
		write("bin/fps_output", "FPS 60\nJANK 0\n");
		app().startService(new Intent(app(), FPSRecorderService.class));
		ServiceController<FPSRecorderService> controller = startService(FPSRecorderService.class);
		View overlay = overlays().get(0);
		// Before recording, the overlay shows a prompt and no daemon runs.
		assertEquals("双击开始记录", overlayText(overlay));
		assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(null, 0, 2));
		dragThenTap(overlay);
		// A drag followed by one tap toggles nothing, so no toast appears.
		assertEquals(0, ShadowToast.shownToastCount());

		// Two taps start recording: the daemon script runs and the overlay shows only the first
		// line of bin/fps_output.
		tap(overlay, 2);
		assertEquals("帧率记录开始", ShadowToast.getTextOfLatestToast());
		until(() -> text(started).equals("started\n"));
		assertTrue(running("bin/fps_daemon"));
		until(() -> overlayText(overlay).equals("FPS 60"));
		assertEquals(0, openFiles(app().getFilesDir()));

		// Two more taps end recording, restore the prompt and end the daemon process.
		tap(overlay, 2);
		assertEquals("帧率记录结束", ShadowToast.getTextOfLatestToast());
		assertEquals("双击开始记录", overlayText(overlay));
		until(() -> !running("bin/fps_daemon"));

		// Three taps stop the service itself.
		tap(overlay, 3);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		assertTrue(overlays().isEmpty());

		// stopped from outside while recording: the overlay's refresh stops with it
		controller = Robolectric.buildService(FPSRecorderService.class).create();
		// Created without any start command, the service still puts up its overlay.
		View second = overlays().get(0);
		tap(second, 2);
		until(() -> overlayText(second).equals("FPS 60"));
		controller.destroy();
		write("bin/fps_output", "FPS 30\n");
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		assertEquals("FPS 60", overlayText(second));
		// Kills the daemon started by the second overlay so it does not outlive the test.
		new ProcessBuilder("pkill", "-f", "bin/fps_daemon").start().waitFor();
	}

	@Test
	public void overlayServicesStopWithoutOverlayPermission() throws Exception {
		firstStart();
		ShadowSettings.setCanDrawOverlays(false);
		// Without permission, creating either service puts up no overlay.
		Robolectric.buildService(FPSRecorderService.class).create().destroy();
		Robolectric.buildService(InfoFloatService.class).create().destroy();
		assertTrue(overlays().isEmpty());
	}
}
