/*
 * Checks the first start: the folders it creates, that five bundled assets are copied unchanged,
 * that the warning popup opens on the first start only, and that each main-screen button starts
 * its own screen.
 */
package xyz.fenlevik.cu_toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void firstStartLaysOutFilesAndWarnsOnce() throws Exception {
		MainActivity main = firstStart();
		for (String dir : new String[]{"setting", "adjustment/Cuprum_Custom", "bin", "scripts", "docs"}) {
			assertTrue(dir, file(dir).isDirectory());
		}
		for (String asset : new String[]{"docs/help_doc.md", "adjustment/config.json", "setting/default_mode.txt", "scripts/bg_service_switcher.sh", "scripts/taskmanager.sh"}) {
			// Each copy is compared as UTF-8 text with the asset it came from; try-with-resources
			// closes the asset stream.
			try (InputStream in = app().getAssets().open(asset)) {
				assertEquals(asset, new String(in.readAllBytes(), StandardCharsets.UTF_8), read(asset));
			}
		}
		Intent warning = shadowOf(main).getNextStartedActivity();
		assertEquals(FloatWarning.class.getName(), warning.getComponent().getClassName());

		// A second firstStart must queue no intent, so the warning is shown only once.
		MainActivity again = firstStart();
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void buttonsOpenTheirScreens() {
		MainActivity main = firstStart();
		shadowOf(main).getNextStartedActivity();
		int[] ids = {R.id.go_setting, R.id.go_about, R.id.open_dynamic_mode, R.id.open_extra_function, R.id.open_fps_analysis,
				R.id.open_current_editor, R.id.open_task_manager, R.id.open_log_reader};
		Class<?>[] screens = {Setting.class, Helper.class, DynamicMode.class, ExtraFunction.class, FPSAnalysis.class,
				CurrentEditor.class, TaskManager.class, LogReader.class};
		// ids and screens are paired by index, and each intent is read right after its click so
		// the pairs line up.
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
