/*
 * Drives the per-app mode feature end to end: DynamicMode builds a list of packages with their
 * modes and saves it to setting/dynamic_mode_list.txt as "package mode label" lines,
 * BackgroundService reads that list to write the foreground app's mode to
 * adjustment/Cuprum_Custom/cur_mode, and FloatActivity switches modes on the spot and can add
 * entries to the same list. Packages come from the shadow package manager and foreground windows
 * from built accessibility windows. The tests also cover blank lines, empty labels, missing files
 * and a list that is already full.
 */
package xyz.fenlevik.cu_toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class ModesTest extends AppTestBase {
	/**
	 * Registers a package with the given label, so searching by label and the panel's app name can
	 * find it.
	 */
	private void install(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	/**
	 * Joins every row's text with '|': a plain TextView row is a message, while an app row is a
	 * LinearLayout whose second child holds the label and mode.
	 */
	private static String rows(DynamicMode screen) {
		LinearLayout list = screen.findViewById(R.id.app_list_layout);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			android.view.View row = list.getChildAt(i);
			text.append(row instanceof TextView ? ((TextView) row).getText() : ((TextView) ((LinearLayout) row).getChildAt(1)).getText()).append('|');
		}
		return text.toString();
	}

	private static void search(DynamicMode screen, String key) {
		EditText field = screen.findViewById(R.id.dynamic_et);
		field.setText(key);
		// Fires the search action as the keyboard would, without any key event.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void dynamicModeListsAppsWithTheirModes() throws Exception {
		install("com.example.alpha", "Alpha Game");
		install("com.example.beta", "Beta");
		MainActivity main = firstStart();
		ActivityController<DynamicMode> controller = open(main, R.id.open_dynamic_mode, DynamicMode.class);
		DynamicMode screen = controller.get();
		// Opening the screen creates the list file, empty.
		assertEquals("", read("setting/dynamic_mode_list.txt"));
		assertTrue(file("setting/dynamic_mode_list.txt").exists());
		assertTrue(rows(screen).startsWith("尚未添加任何应用的自动设定"));

		search(screen, "Alpha");
		// A found app is added with balance as its mode before any choice is made.
		assertEquals("Alpha Game\n运行时调度模式设定为 balance|", rows(screen));
		search(screen, "NoSuchApp");
		assertEquals("未找到目标app", ShadowToast.getTextOfLatestToast());

		LinearLayout list = screen.findViewById(R.id.app_list_layout);
		list.getChildAt(0).performClick();
		// The test idles 250 ms after a single tap before looking for the picker, the same wait
		// that follows the pair of taps below.
		ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(FloatSeekbar.class.getName(), picker.getComponent().getClassName());
		// The picker is handed the row's current mode; result code 3 carrying "performance" then
		// changes that row.
		assertEquals("balance", picker.getStringExtra("mode"));
		shadowOf(screen).receiveResult(picker, 3, new Intent().putExtra("mode", "performance"));
		assertEquals("Alpha Game\n运行时调度模式设定为 performance|", rows(screen));

		search(screen, "Beta");
		assertTrue(rows(screen).endsWith("Beta\n运行时调度模式设定为 balance|"));
		list.getChildAt(1).performClick();
		// Two quick taps on the Beta row, with no idle between them, remove it and leave only
		// Alpha.
		list.getChildAt(1).performClick();
		ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals("Alpha Game\n运行时调度模式设定为 performance|", rows(screen));
		controller.pause().stop();
		// The list is written when the screen stops, one "package mode label" line per row.
		assertEquals("com.example.alpha performance Alpha Game\n", read("setting/dynamic_mode_list.txt"));
		DynamicMode again = open(main, R.id.open_dynamic_mode, DynamicMode.class).get();
		// A new screen reads the saved line back, so the chosen mode survives.
		assertEquals("Alpha Game\n运行时调度模式设定为 performance|", rows(again));
		assertEquals(0, openFiles(app().getFilesDir()));
	}

	@Test
	public void dynamicModeKeepsNamelessEntriesUpToItsLimit() throws Exception {
		install("com.example.alpha", "Alpha Game");
		install("com.example.beta", "Beta");
		MainActivity main = firstStart();
		// One nameless entry with a trailing space plus 198 named ones make 199 lines.
		StringBuilder list = new StringBuilder("com.example.gamma fast \n");
		for (int i = 1; i < 199; i++) {
			list.append("com.example.p").append(i).append(" balance P").append(i).append('\n');
		}
		write("setting/dynamic_mode_list.txt", list.toString());
		ActivityController<DynamicMode> controller = open(main, R.id.open_dynamic_mode, DynamicMode.class);
		DynamicMode screen = controller.get();
		// The nameless entry shows an empty label ahead of its mode.
		assertTrue(rows(screen).startsWith("\n运行时调度模式设定为 fast|"));
		search(screen, "Alpha");
		search(screen, "Beta");
		controller.pause().stop();
		// With 199 entries already, the two found apps are not kept and the file is written back
		// unchanged, nameless entry included.
		assertEquals(list.toString(), read("setting/dynamic_mode_list.txt"));
	}

	@Test
	public void floatSeekbarMarksAndReturnsTheMode() {
		Intent start = new Intent(app(), FloatSeekbar.class).putExtra("mode", "performance");
		FloatSeekbar picker = Robolectric.buildActivity(FloatSeekbar.class, start).setup().get();
		for (int id : new int[]{R.id.powersave_btn, R.id.balance_btn, R.id.performance_btn, R.id.fast_btn}) {
			Button button = picker.findViewById(id);
			// Only the button of the mode passed in is black and bold; the others are light grey.
			boolean chosen = id == R.id.performance_btn;
			assertEquals(chosen ? Color.BLACK : Color.LTGRAY, button.getCurrentTextColor());
			assertEquals(chosen, button.getTypeface() == Typeface.DEFAULT_BOLD);
		}
		// The result is already code 3 with the passed mode before any click, so leaving at once
		// returns the current mode.
		assertEquals(3, shadowOf(picker).getResultCode());
		assertEquals("performance", shadowOf(picker).getResultIntent().getStringExtra("mode"));
		picker.findViewById(R.id.fast_btn).performClick();
		assertEquals(3, shadowOf(picker).getResultCode());
		// A click replaces the result with the new mode and restyles the buttons.
		assertEquals("fast", shadowOf(picker).getResultIntent().getStringExtra("mode"));
		assertEquals(Color.BLACK, ((Button) picker.findViewById(R.id.fast_btn)).getCurrentTextColor());
	}

	/**
	 * A window whose root node belongs to pkg and covers width by height pixels from the top-left
	 * corner.
	 */
	private static AccessibilityWindowInfo window(String pkg, int width, int height) {
		AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
		root.setPackageName(pkg);
		root.setBoundsInScreen(new Rect(0, 0, width, height));
		AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
		shadowOf(window).setRoot(root);
		return window;
	}

	private Notification showWindow(BackgroundService service, AccessibilityWindowInfo window) {
		shadowOf(service).setWindows(Arrays.asList(window));
		// Setting the windows alone does nothing; the window-state event makes the service look at
		// them.
		service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
		// The service posts and updates its notification under id 2070.
		return shadowOf((NotificationManager) app().getSystemService(NotificationManager.class)).getNotification(2070);
	}

	@Test
	public void backgroundServiceAppliesTheForegroundAppsMode() throws Exception {
		firstStart();
		// The blank first line must be skipped, and com.example.alpha.lite, listed first, must not
		// match com.example.alpha, so only the exact package counts.
		write("setting/dynamic_mode_list.txt", "\ncom.example.alpha.lite fast Lite\ncom.example.alpha performance Alpha\n");
		BatteryManager battery = app().getSystemService(BatteryManager.class);
		// Worked: -350000 appears as -350mA in the notification text, divided by 1000.
		shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -350000);
		shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
		ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class).create();
		BackgroundService service = controller.get();
		service.onServiceConnected();
		// Connecting the service marks the screen as on.
		assertEquals("1", read("adjustment/Cuprum_Custom/screen_on"));
		assertTrue(BackgroundService.isServiceRunning());
		int width = app().getResources().getDisplayMetrics().widthPixels;
		int height = app().getResources().getDisplayMetrics().heightPixels;

		Notification notification = showWindow(service, window("com.example.alpha", width, height));
		assertEquals("performance", read("adjustment/Cuprum_Custom/cur_mode"));
		assertEquals("com.example.alpha", read("bin/foreground_pkg.txt"));
		// A listed app gets one title prefix and an unlisted one, below, the global-default
		// prefix; tapping the notification opens FloatActivity for the same package.
		assertEquals("动态模式 | com.example.alpha", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("模式：performance  电流：-350mA", notification.extras.getString(Notification.EXTRA_TEXT));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(FloatActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("com.example.alpha", tap.getStringExtra("foreground_pkg"));

		// Swapped width and height, as in landscape, still count as full screen; beta is not
		// listed, so it gets the default mode, balance here.
		notification = showWindow(service, window("com.example.beta", height, width));
		assertEquals("balance", read("adjustment/Cuprum_Custom/cur_mode"));
		assertEquals("全局默认 | com.example.beta", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("模式：balance  电流：-350mA", notification.extras.getString(Notification.EXTRA_TEXT));

		// A half-width window and the system UI are ignored: mode and foreground package stay
		// those of beta.
		showWindow(service, window("com.example.alpha", width / 2, height));
		showWindow(service, window("com.android.systemui", width, height));
		assertEquals("balance", read("adjustment/Cuprum_Custom/cur_mode"));
		assertEquals("com.example.beta", read("bin/foreground_pkg.txt"));
		assertEquals(0, openFiles(app().getFilesDir()));

		// Screen-off and screen-on broadcasts rewrite screen_on as "0" and "1" once the looper has
		// run.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		assertEquals("0", read("adjustment/Cuprum_Custom/screen_on"));
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		assertEquals("1", read("adjustment/Cuprum_Custom/screen_on"));
		// the 2 s timer refreshes the current; once it has, stop the service
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(NotificationManager.class));
		shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -200000);
		until(() -> notifications.getNotification(2070).extras.getString(Notification.EXTRA_TEXT).endsWith("-200mA"));
		controller.destroy();
		assertFalse(BackgroundService.isServiceRunning());
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The 2.5 s wait outlasts the 2 s refresh period, so the checks below also cover a timer
		// left running.
		Thread.sleep(2500);
		ShadowLooper.idleMainLooper();
		assertNull(notifications.getNotification(2070));
		// After destroy the screen receiver no longer acts, so screen-off leaves "1", and the
		// Setting screen's noti_sw switch shows unchecked.
		assertEquals("1", read("adjustment/Cuprum_Custom/screen_on"));
		assertFalse(((Switch) Robolectric.buildActivity(Setting.class).setup().get().findViewById(R.id.noti_sw)).isChecked());
	}

	@Test
	public void backgroundServiceBearsAMissingFolderAndAnEmptyDefault() throws Exception {
		// No firstStart here, so the files folder is empty and creating the service neither makes
		// it nor fails.
		ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class).create();
		assertFalse(file("adjustment/Cuprum_Custom/screen_on").exists());
		file("adjustment/Cuprum_Custom").mkdirs();
		// An empty default mode is written as an empty cur_mode for an unlisted app.
		write("setting/default_mode.txt", "");
		BackgroundService service = controller.get();
		service.onServiceConnected();
		int width = app().getResources().getDisplayMetrics().widthPixels;
		int height = app().getResources().getDisplayMetrics().heightPixels;
		Notification notification = showWindow(service, window("com.example.beta", width, height));
		assertTrue(file("adjustment/Cuprum_Custom/cur_mode").exists());
		assertEquals("", read("adjustment/Cuprum_Custom/cur_mode"));
		assertEquals("全局默认 | com.example.beta", notification.extras.getString(Notification.EXTRA_TITLE));
		controller.destroy();
	}

	private ActivityController<FloatActivity> quickPanel(String pkg) {
		Intent start = new Intent(app(), FloatActivity.class).putExtra("foreground_pkg", pkg);
		return Robolectric.buildActivity(FloatActivity.class, start).setup();
	}

	@Test
	public void quickPanelSwitchesAndRecordsModes() throws Exception {
		install("com.example.alpha", "Alpha Game");
		firstStart();
		// Beta is listed and alpha is not, so a later save must append alpha after beta.
		write("setting/dynamic_mode_list.txt", "com.example.beta fast Beta\n");
		ActivityController<FloatActivity> controller = quickPanel("com.example.alpha");
		FloatActivity panel = controller.get();
		assertEquals("com.example.alpha", ((TextView) panel.findViewById(R.id.pkg_name)).getText().toString());
		assertEquals("Alpha Game", ((TextView) panel.findViewById(R.id.app_name)).getText().toString());

		TextView roridash = panel.findViewById(R.id.roridash_btn);
		// The first tap writes roridash and relabels the button; the second returns to the default
		// mode, balance, with a toast.
		roridash.performClick();
		assertEquals("roridash", read("adjustment/Cuprum_Custom/cur_mode"));
		assertEquals("Roridash游戏模式已生效", roridash.getText().toString());
		roridash.performClick();
		assertEquals("balance", read("adjustment/Cuprum_Custom/cur_mode"));
		assertEquals("模式临时切换到balance", ShadowToast.getTextOfLatestToast());
		assertEquals("点击开启RoriDash游戏模式", roridash.getText().toString());

		// With the switches below off, a mode button only changes cur_mode for now.
		panel.findViewById(R.id.set_performance).performClick();
		assertEquals("performance", read("adjustment/Cuprum_Custom/cur_mode"));
		assertEquals("模式临时切换到performance", ShadowToast.getTextOfLatestToast());
		((Switch) panel.findViewById(R.id.set_dynamic_mode)).setChecked(true);
		((Switch) panel.findViewById(R.id.set_default_mode)).setChecked(true);
		// With both switches on, the choice also becomes the global default in default_mode.txt.
		panel.findViewById(R.id.set_powersave).performClick();
		assertEquals("powersave", read("setting/default_mode.txt"));
		assertEquals("全局默认模式切换到powersave", ShadowToast.getTextOfLatestToast());

		panel.findViewById(R.id.close_float).performClick();
		assertTrue(panel.isFinishing());
		controller.pause().stop().destroy();
		// Once the panel is destroyed, the list holds alpha after beta with the chosen mode and
		// its package label.
		assertEquals("com.example.beta fast Beta\ncom.example.alpha powersave Alpha Game\n", read("setting/dynamic_mode_list.txt"));
		assertEquals(0, openFiles(app().getFilesDir()));
	}

	@Test
	public void quickPanelReadsOddFilesAndKeepsItsListWhole() throws Exception {
		firstStart();
		// An empty cur_mode, no default_mode.txt and a list that starts with a blank line and
		// holds 199 entries, one with an empty label.
		write("adjustment/Cuprum_Custom/cur_mode", "");
		file("setting/default_mode.txt").delete();
		StringBuilder list = new StringBuilder("com.example.beta fast Beta Game\ncom.example.gamma balance \n");
		for (int i = 2; i < 199; i++) {
			list.append("com.example.p").append(i).append(" balance P").append(i).append('\n');
		}
		write("setting/dynamic_mode_list.txt", "\n" + list);
		ActivityController<FloatActivity> controller = quickPanel("com.example.alpha");
		FloatActivity panel = controller.get();
		TextView roridash = panel.findViewById(R.id.roridash_btn);
		roridash.performClick();
		roridash.performClick();
		// Even with default_mode.txt missing, leaving roridash falls back to balance.
		assertEquals("balance", read("adjustment/Cuprum_Custom/cur_mode"));
		assertEquals("模式临时切换到balance", ShadowToast.getTextOfLatestToast());
		((Switch) panel.findViewById(R.id.set_dynamic_mode)).setChecked(true);
		panel.findViewById(R.id.set_performance).performClick();
		controller.pause().stop().destroy();
		// The full list gains no alpha entry and loses only its leading blank line.
		assertEquals(list.toString(), read("setting/dynamic_mode_list.txt"));
	}

	@Test
	public void quickPanelOpensOverlaysOnlyWhenAllowed() throws Exception {
		firstStart();
		// The static isServiceCreated flag is set by reflection, so both answers can be tested
		// without running the service.
		java.lang.reflect.Field running = BackgroundService.class.getDeclaredField("isServiceCreated");
		running.setAccessible(true);
		FloatActivity panel = quickPanel("com.example.alpha").get();
		// Without overlay permission the panel shows a toast, opens the app's details settings and
		// starts no service.
		ShadowSettings.setCanDrawOverlays(false);
		panel.findViewById(R.id.show_debug_float).performClick();
		assertEquals("请授权悬浮窗权限", ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(panel).getNextStartedActivity().getAction());
		assertNull(shadowOf(app()).getNextStartedService());

		ShadowSettings.setCanDrawOverlays(true);
		panel.findViewById(R.id.show_debug_float).performClick();
		assertEquals(InfoFloatService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		running.set(null, false);
		panel.findViewById(R.id.show_fps_recorder).performClick();
		// The FPS recorder is refused while the flag says the background service is not running.
		assertEquals("后台服务未运行！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedService());
		running.set(null, true);
		panel.findViewById(R.id.show_fps_recorder).performClick();
		assertEquals(FPSRecorderService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		// Reset so the static flag is not left true for later tests.
		running.set(null, false);

		panel.findViewById(R.id.goto_app).performClick();
		// goto_app opens the launcher screen.
		assertEquals(MainActivity.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
	}
}
