/*
 * Robolectric tests for the tool screens reached from the main screen: the current popup and its
 * stored correction factor, and the config editor, which saves on close and exchanges configs
 * through the clipboard. Further tests cover the task manager, driven by its shell script and list
 * file, the log viewer, and the boot path through BootReceiver and AutoRunService. Battery
 * readings come from the shadow BatteryManager, and shell programs from scripts set up with
 * AppTestBase helpers. Results that arrive later are polled with until.
 */
package xyz.fenlevik.cu_toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.BatteryManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ToolsTest extends AppTestBase {
	/**
	 * Sets both the current reading and the charging status on the shadow BatteryManager, which
	 * the popup reads.
	 */
	private void battery(int current, int status) {
		BatteryManager battery = app().getSystemService(BatteryManager.class);
		shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, current);
		shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, status);
	}

	private static String shown(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks one popup button and returns the stored factor file, so each assertion sees the
	 * factor after that click alone; stored values end in a newline.
	 */
	private String factorAfter(CurrentEditor popup, int button) {
		popup.findViewById(button).performClick();
		return read("setting/current_fix_value.txt");
	}

	@Test
	public void currentPopupShowsAndCalibratesTheCurrent() throws Exception {
		battery(-2500, BatteryManager.BATTERY_STATUS_DISCHARGING);
		ActivityController<CurrentEditor> controller = open(firstStart(), R.id.open_current_editor, CurrentEditor.class);
		CurrentEditor popup = controller.get();
		// At -2500 while discharging, the form shows -2500 × 10 ÷ 1, which gives the -25000mA
		// asserted next; until waits because the figure appears later.
		until(() -> shown(popup, R.id.current_form).equals("Current (mA) = -2500 × 10 ÷ 1"));
		assertEquals("-25000mA", shown(popup, R.id.current));

		battery(-2500, BatteryManager.BATTERY_STATUS_CHARGING);
		// Worked sequence while charging at -2500: reset stores -10, divide makes it -100,
		// multiply brings it back to -10, reverse flips it to 10, dual battery halves it to 5, and
		// single battery doubles it back to 10.
		assertEquals("-10\n", factorAfter(popup, R.id.reset_current));
		assertEquals("-100\n", factorAfter(popup, R.id.current_divide));
		assertEquals("-10\n", factorAfter(popup, R.id.current_multiply));
		assertEquals("10\n", factorAfter(popup, R.id.current_reverse));
		assertEquals("5\n", factorAfter(popup, R.id.dual_battery));
		assertEquals("10\n", factorAfter(popup, R.id.single_battery));
		// With the factor at 10, the shown current becomes -2500mA, and openFiles must then report
		// 0.
		until(() -> shown(popup, R.id.current).equals("-2500mA"));
		assertEquals(0, openFiles(app().getFilesDir()));

		popup.findViewById(R.id.close_float).performClick();
		assertTrue(popup.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void currentFactorStaysWithinItsLimits() throws Exception {
		// A reading of 1,500,000 while discharging makes reset store -10000.
		battery(1500000, BatteryManager.BATTERY_STATUS_DISCHARGING);
		ActivityController<CurrentEditor> controller = open(firstStart(), R.id.open_current_editor, CurrentEditor.class);
		CurrentEditor popup = controller.get();
		assertEquals("-10000\n", factorAfter(popup, R.id.reset_current));
		// Each case writes a factor that the next button must leave unchanged: 1 for dual battery,
		// -5 for multiply, and 5,000,000 for both divide and single battery.
		write("setting/current_fix_value.txt", "1\n");
		assertEquals("1\n", factorAfter(popup, R.id.dual_battery));
		write("setting/current_fix_value.txt", "-5\n");
		assertEquals("-5\n", factorAfter(popup, R.id.current_multiply));
		write("setting/current_fix_value.txt", "5000000\n");
		assertEquals("5000000\n", factorAfter(popup, R.id.current_divide));
		assertEquals("5000000\n", factorAfter(popup, R.id.single_battery));
		controller.pause().stop().destroy();
	}

	/**
	 * Opens ExtraFunction from main, then the config editor through its flash_module button, and
	 * returns the editor's controller so a test can end its lifecycle, which is when the editor
	 * saves.
	 */
	private ActivityController<CustomEditor> configEditor(MainActivity main) {
		ExtraFunction extra = open(main, R.id.open_extra_function, ExtraFunction.class).get();
		return open(extra, R.id.flash_module, CustomEditor.class);
	}

	private static EditText field(CustomEditor editor, int id) {
		return editor.findViewById(id);
	}

	@Test
	public void configEditorLoadsSavesAndReloads() throws Exception {
		MainActivity main = firstStart();
		ActivityController<CustomEditor> controller = configEditor(main);
		CustomEditor editor = controller.get();
		assertEquals("Cuprum默认配置", field(editor, R.id.json_name).getText().toString());
		assertEquals("15", field(editor, R.id.balance_sc_perf_margin).getText().toString());
		assertEquals("4-7", field(editor, R.id.multi_perf_boost_cpu_set_t).getText().toString());
		assertEquals("2", field(editor, R.id.heavyload_governor_boost).getText().toString());
		field(editor, R.id.json_author).setText("tester");
		field(editor, R.id.balance_sc_perf_margin).setText("18");
		editor.findViewById(R.id.go_back).performClick();
		assertTrue(editor.isFinishing());
		// Ending the lifecycle writes the fields to custom_config.json and shows the saved toast.
		controller.pause().stop().destroy();

		// Both sides are parsed and re-serialised before comparing, so the saved file must hold
		// the shipped config with only the author and the int margin changed, in the same key
		// order.
		JSONObject expected = new JSONObject(read("adjustment/config.json"));
		expected.put("author", "tester");
		expected.getJSONObject("governor_config").getJSONObject("balance").put("sc_perf_margin", 18);
		assertEquals(expected.toString(), new JSONObject(read("adjustment/custom_config.json")).toString());
		assertEquals("配置文件保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, openFiles(app().getFilesDir()));
		// config.json is emptied before reopening, so the values seen next can only come from
		// custom_config.json.
		write("adjustment/config.json", "{}");
		CustomEditor again = configEditor(main).get();
		assertEquals("tester", field(again, R.id.json_author).getText().toString());
		assertEquals("18", field(again, R.id.balance_sc_perf_margin).getText().toString());
	}

	@Test
	public void configEditorExportsAndImportsThroughTheClipboard() throws Exception {
		CustomEditor editor = configEditor(firstStart()).get();
		ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
		editor.findViewById(R.id.shareConfig).performClick();
		assertEquals("配置已导出到剪贴板", ShadowToast.getTextOfLatestToast());
		// Export puts the config on the clipboard under the ct_config label, equal to the shipped
		// file after re-serialising.
		ClipData clip = clipboard.getPrimaryClip();
		assertEquals("ct_config", clip.getDescription().getLabel().toString());
		JSONObject shipped = new JSONObject(read("adjustment/config.json"));
		assertEquals(shipped.toString(), clip.getItemAt(0).getText().toString());

		// Text that is not a config must give the import-failure toast and leave the fields as
		// they were.
		clipboard.setPrimaryClip(ClipData.newPlainText("text", "not a config"));
		editor.findViewById(R.id.loadConfig).performClick();
		assertEquals("配置导入失败", ShadowToast.getTextOfLatestToast());
		assertEquals("Cuprum默认配置", field(editor, R.id.json_name).getText().toString());

		shipped.put("name", "Imported");
		shipped.getJSONObject("governor_config").getJSONObject("fast").put("comm_limit_pwr", 7777);
		// A valid config under the same label fills the fields on import, nested governor values
		// included; the help button then opens the readme with ACTION_VIEW.
		clipboard.setPrimaryClip(ClipData.newPlainText("ct_config", shipped.toString()));
		editor.findViewById(R.id.loadConfig).performClick();
		assertEquals("Imported", field(editor, R.id.json_name).getText().toString());
		assertEquals("7777", field(editor, R.id.fast_comm_limit_pwr).getText().toString());

		editor.findViewById(R.id.showHelper).performClick();
		Intent readme = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, readme.getAction());
		assertEquals("https://scheduler-docs.example/custom_config/readme.md", readme.getDataString());
	}

	@Test
	public void configEditorReportsBadNumbersAndFailedSaves() throws Exception {
		MainActivity main = firstStart();
		ActivityController<CustomEditor> controller = configEditor(main);
		CustomEditor editor = controller.get();
		// An empty numeric field makes export fail with the invalid-value toast and leaves the
		// clipboard empty; the save on destroy then fails the same way and writes no custom file.
		field(editor, R.id.balance_sc_perf_margin).setText("");
		editor.findViewById(R.id.shareConfig).performClick();
		assertEquals("配置导出失败：数值无效", ShadowToast.getTextOfLatestToast());
		assertFalse(app().getSystemService(ClipboardManager.class).hasPrimaryClip());
		controller.pause().stop().destroy();
		assertEquals("配置文件保存失败：数值无效", ShadowToast.getTextOfLatestToast());
		assertFalse(file("adjustment/custom_config.json").exists());

		// With config.json deleted, just opening and closing the editor reports a save failure,
		// without the invalid-value reason.
		file("adjustment/config.json").delete();
		configEditor(main).pause().stop().destroy();
		assertEquals("配置文件保存失败", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Returns the first list row whose text contains the string, or null; every child is cast to
	 * TextView. Callers add a space after the PID so that 10 cannot match 101.
	 */
	private static View row(TaskManager screen, String text) {
		LinearLayout list = screen.findViewById(R.id.task_list_layout);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i)).getText().toString().contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void taskManagerListsAndKillsProcesses() throws Exception {
		// A real sleep process gives the task list a known PID; it needs a host with a sleep
		// program and is forcibly ended in finally whatever the outcome.
		Process sleeper = new ProcessBuilder("sleep", "300").start();
		try {
			ActivityController<TaskManager> controller = open(firstStart(), R.id.open_task_manager, TaskManager.class);
			TaskManager screen = controller.get();
			// Opening the screen must start scripts/taskmanager.sh, and the sleeper's row appears
			// once the script has listed it; clicking that row must end the process within five
			// seconds.
			assertTrue(running("scripts/taskmanager.sh"));
			until(() -> row(screen, "PID: " + sleeper.pid() + " ") != null);
			TextView row = (TextView) row(screen, "PID: " + sleeper.pid() + " ");
			assertTrue(row.getText().toString().startsWith("sleep ["));
			row.performClick();
			assertTrue(sleeper.waitFor(5, TimeUnit.SECONDS));

			screen.findViewById(R.id.go_back).performClick();
			assertTrue(screen.isFinishing());
			// After back and pause/stop, the script must stop running, which until polls for.
			controller.pause().stop();
			until(() -> !running("scripts/taskmanager.sh"));
		} finally {
			sleeper.destroyForcibly();
		}
	}

	@Test
	public void taskListSkipsOddLinesAndColoursByCpu() throws Exception {
		MainActivity main = firstStart();
		// The script is replaced by one that only runs true, so the list shows a single row saying
		// that process info could not be read.
		script("scripts/taskmanager.sh", "true");
		ActivityController<TaskManager> controller = open(main, R.id.open_task_manager, TaskManager.class);
		assertEquals("无法读取到进程信息", ((TextView) row(controller.get(), "无法")).getText().toString());
		controller.pause().stop();

		// With the script still doing nothing, the second open shows these lines. Five lines give
		// four rows, because 102's name holds a space and so has an extra field. Text colour
		// follows the CPU column: 120.0 red, 60.0 amber, 5.0 black, 0.5 green.
		write("scripts/task_list.txt", "101 root init 120.0 0.1 2048K\n102 u0_a1 some app 1.0 0.1 1K\n"
				+ "103 shell sh 60.0 0.2 10K\n104 system binder 5.0 0.1 20K\n105 nobody idle 0.5 0 1K\n");
		controller = open(main, R.id.open_task_manager, TaskManager.class);
		TaskManager screen = controller.get();
		assertEquals(4, ((LinearLayout) screen.findViewById(R.id.task_list_layout)).getChildCount());
		assertEquals(Color.parseColor("#EA4335"), ((TextView) row(screen, "PID: 101 ")).getCurrentTextColor());
		assertEquals(Color.parseColor("#FBB305"), ((TextView) row(screen, "PID: 103 ")).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) row(screen, "PID: 104 ")).getCurrentTextColor());
		assertEquals(Color.parseColor("#66DD66"), ((TextView) row(screen, "PID: 105 ")).getCurrentTextColor());
		controller.pause().stop();
		assertEquals(0, openFiles(app().getFilesDir()));
	}

	@Test
	public void logViewerShowsTheSchedulerLogReadOnly() throws Exception {
		// The app's log file on shared storage; created becomes the highest missing ancestor, so
		// finally can walk back up to it.
		File log = new File("/sdcard/Android/data/xyz.example.cu_toolbox/files/Cuprum_Log.txt");
		File created = log.getParentFile();
		while (!created.getParentFile().exists()) {
			created = created.getParentFile();
		}
		log.delete();
		try {
			ActivityController<LogReader> controller = open(firstStart(), R.id.open_log_reader, LogReader.class);
			LogReader screen = controller.get();
			// Without the file, the view is empty; after writing, the text appears with no action
			// from the test, hence until.
			assertEquals("", shown(screen, R.id.log));
			log.getParentFile().mkdirs();
			Files.write(log.toPath(), "mode balance\nmode fast\n".getBytes("UTF-8"));
			until(() -> shown(screen, R.id.log).equals("mode balance\nmode fast\n"));
			// A direct reload must leave openFiles at 0 for the log folder, and the view is
			// disabled so the log cannot be edited.
			screen.reloadLog();
			assertEquals(0, openFiles(log.getParentFile()));
			assertFalse(screen.findViewById(R.id.log).isEnabled());
			screen.findViewById(R.id.go_back).performClick();
			assertTrue(screen.isFinishing());
			controller.pause().stop().destroy();
		} finally {
			log.delete();
			// Deletes from the log's folder upward and stops at the first ancestor that already
			// existed; delete only succeeds on empty folders.
			for (File dir = log.getParentFile(); !dir.equals(created.getParentFile()); dir = dir.getParentFile()) {
				dir.delete();
			}
		}
	}

	/** Turns System.exit into an exception, so the service's exit does not end the test JVM. */
	static class NoExit extends SecurityManager {
		/**
		 * Stays -1 until an exit is attempted, then holds that exit's status.
		 */
		int status = -1;

		/**
		 * Allows every other check, so the test can install this manager and remove it again.
		 */
		@Override
		public void checkPermission(Permission permission) {
		}

		/**
		 * Throwing here makes System.exit unwind as a SecurityException through its caller instead
		 * of ending the JVM.
		 */
		@Override
		public void checkExit(int status) {
			this.status = status;
			throw new SecurityException("exit " + status);
		}
	}

	@Test
	public void bootStartsTheSchedulerThenExits() throws Exception {
		firstStart();
		File busybox = file("busybox.log");
		// busybox is replaced by a script that writes its arguments to busybox.log, so the command
		// the service runs can be read back.
		script("busybox", "echo \"$*\" > " + busybox);
		// The receiver is called directly with a boot intent and must start AutoRunService, which
		// the application shadow records.
		new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent start = shadowOf(app()).getNextStartedService();
		assertEquals(AutoRunService.class.getName(), start.getComponent().getClassName());

		NoExit noExit = new NoExit();
		System.setSecurityManager(noExit);
		// The service is created from that intent, and its start command must end with
		// System.exit(0), which NoExit turns into an exception.
		org.robolectric.android.controller.ServiceController<AutoRunService> controller = Robolectric.buildService(AutoRunService.class, start).create();
		try {
			controller.startCommand(0, 1);
			fail("the service did not exit");
		} catch (SecurityException e) {
			assertEquals(0, noExit.status);
		} finally {
			// Removing the manager in finally keeps exit from being blocked in later tests.
			System.setSecurityManager(null);
		}
		// Before exiting, the service showed the success toast and stopped itself; the busybox
		// call, polled with until, must be nohup sh on restart_adj.sh in the files folder.
		assertEquals("调度自启动成功", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		until(() -> text(busybox).equals("nohup sh " + file("restart_adj.sh") + "\n"));
	}
}
