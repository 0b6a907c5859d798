/*
 * Robolectric tests for the settings and help screens, each starting from firstStart() of
 * AppTestBase and reaching screens by clicking main-screen buttons through open(). They check that
 * choosing the blue theme writes the theme file and restyles every screen in SCREENS, and that an
 * empty theme file or a removed setting folder breaks no screen. They also check that the
 * notification switch mirrors BackgroundService's static flag and toggles accessibility through
 * the faked settings program, the battery request, and the rendered help document.
 */
package xyz.fenlevik.cu_toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {
	/**
	 * Returns the resource id that the theme's windowBackground resolves to, following references,
	 * so tests compare against R.color ids rather than drawn colours.
	 */
	private static int background(Activity activity) {
		TypedValue value = new TypedValue();
		activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
		return value.resourceId;
	}

	/**
	 * Every screen expected to follow the saved theme; a screen is only checked if it is listed
	 * here.
	 */
	private static final Class<?>[] SCREENS = {MainActivity.class, Setting.class, Helper.class, DynamicMode.class,
			ExtraFunction.class, LogReader.class, TaskManager.class, FPSAnalysis.class};

	/**
	 * Runs a screen through setup() (create, start, resume) and drops the controller, so the
	 * screen is never destroyed; the cast is unchecked because callers hold a Class<?>.
	 */
	private static Activity build(Class<?> screen) {
		@SuppressWarnings("unchecked")
		org.robolectric.android.controller.ActivityController<Activity> controller =
				Robolectric.buildActivity((Class<Activity>) screen).setup();
		return controller.get();
	}

	@Test
	public void themeButtonRestylesEveryScreen() throws Exception {
		MainActivity main = firstStart();
		// Discards the warning popup intent that the first start queues (see StartTest).
		shadowOf(main).getNextStartedActivity();
		assertEquals(R.color.white_bg, background(main));
		Setting setting = open(main, R.id.go_setting, Setting.class).get();
		setting.findViewById(R.id.blue_theme).performClick();
		// The choice is saved as the word, a space and a newline, and the exact text is compared.
		assertEquals("blue \n", read("setting/theme.txt"));
		assertEquals("主题切换成功", ShadowToast.getTextOfLatestToast());

		// Each screen is created after the theme file was written, so this checks what it applies
		// when starting; a failure names the screen.
		for (Class<?> screen : SCREENS) {
			@SuppressWarnings("unchecked")
			org.robolectric.android.controller.ActivityController<Activity> controller =
					Robolectric.buildActivity((Class<Activity>) screen).setup();
			assertEquals(screen.getSimpleName(), R.color.blue_bg, background(controller.get()));
			// openFiles must report 0 for the files folder once each screen has started, and
			// destroying each controller keeps screens from piling up.
			assertEquals(screen.getSimpleName(), 0, openFiles(app().getFilesDir()));
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void emptyThemeAndMissingSettingFolderLeaveScreensWorking() throws Exception {
		firstStart();
		// An empty theme file must give the white default on every screen rather than an error.
		write("setting/theme.txt", "");
		for (Class<?> screen : SCREENS) {
			assertEquals(screen.getSimpleName(), R.color.white_bg, background(build(screen)));
		}

		// Files are removed first because File.delete fails on a folder that is not empty;
		// listFiles is not null because the first start made the folder.
		for (File setting : file("setting").listFiles()) {
			setting.delete();
		}
		file("setting").delete();
		// With the folder gone, choosing a theme, opening DynamicMode and resetting the current
		// factor must neither throw nor recreate the folder.
		build(Setting.class).findViewById(R.id.blue_theme).performClick();
		build(DynamicMode.class);
		build(CurrentEditor.class).findViewById(R.id.reset_current).performClick();
		assertFalse(file("setting").exists());
	}

	@Test
	public void switchShowsServiceStateAndTogglesItThroughTheRootShell() throws Exception {
		// isServiceCreated is a static flag of BackgroundService, set by reflection; it is false
		// before the first start, so the switch starts unchecked.
		Field running = BackgroundService.class.getDeclaredField("isServiceCreated");
		running.setAccessible(true);
		running.set(null, false);
		MainActivity main = firstStart();
		Setting setting = open(main, R.id.go_setting, Setting.class).get();
		Switch sw = setting.findViewById(R.id.noti_sw);
		assertFalse(sw.isChecked());
		running.set(null, true);
		// A Setting built after the flag turns true shows the switch checked, so the switch
		// follows the flag when the screen is set up.
		assertTrue(((Switch) Robolectric.buildActivity(Setting.class).setup().get().findViewById(R.id.noti_sw)).isChecked());
		running.set(null, false);

		// fakeProgram gives the file that gathers the settings commands the root shell runs; until
		// polls for the line instead of asserting at once.
		File settings = fakeProgram("settings");
		sw.performClick();
		assertEquals("无障碍服务已启动", ShadowToast.getTextOfLatestToast());
		until(() -> text(settings).contains("put secure enabled_accessibility_services xyz.fenlevik.cu_toolbox/xyz.fenlevik.cu_toolbox.BackgroundService"));

		// Set up again before the second click; the same file is then polled for the delete
		// command that turns the service off.
		fakeProgram("settings");
		sw.performClick();
		assertEquals("无障碍服务已关闭", ShadowToast.getTextOfLatestToast());
		until(() -> text(settings).contains("delete secure enabled_accessibility_services"));
	}

	@Test
	public void batteryButtonAsksToIgnoreOptimisation() {
		Setting setting = open(firstStart(), R.id.go_setting, Setting.class).get();
		setting.findViewById(R.id.ignoreBatteryOptimization).performClick();
		Intent request = shadowOf(setting).getNextStartedActivity();
		// The request names the app's own package as a package: URI.
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
		assertEquals("package:xyz.fenlevik.cu_toolbox", request.getDataString());
		setting.findViewById(R.id.go_back).performClick();
		assertTrue(setting.isFinishing());
	}

	@Test
	public void helpShowsTheRenderedDocument() {
		Helper helper = open(firstStart(), R.id.go_about, Helper.class).get();
		CharSequence text = ((TextView) helper.findViewById(R.id.help_text)).getText();
		// The text starts with the document's title and holds no # or ** markers, which shows that
		// the Markdown was rendered and not shown raw.
		assertTrue(text.toString().startsWith("CuToolbox 帮助"));
		assertFalse(text.toString().contains("#") || text.toString().contains("**"));
		Spanned spanned = (Spanned) text;
		boolean bold = false;
		// Any one bold StyleSpan covering exactly the asserted phrase is enough; |= keeps a match
		// once it is found.
		for (StyleSpan span : spanned.getSpans(0, text.length(), StyleSpan.class)) {
			bold |= span.getStyle() == Typeface.BOLD && text.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals("Root 权限");
		}
		assertTrue(bold);
		helper.findViewById(R.id.go_back).performClick();
		assertTrue(helper.isFinishing());
	}

	@Test
	public void missingHelpLeavesTheTextEmpty() {
		MainActivity main = firstStart();
		// With the help document deleted, the screen shows empty text and stays open instead of
		// finishing.
		file("docs/help_doc.md").delete();
		Helper helper = open(main, R.id.go_about, Helper.class).get();
		assertEquals("", ((TextView) helper.findViewById(R.id.help_text)).getText().toString());
		assertFalse(helper.isFinishing());
	}
}
