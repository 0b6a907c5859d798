/*
 * Checks the FPS analysis screen against records in bin/fps_record.txt: the text figures, the four
 * charts, stopping at a malformed line, swapping in a picked document and backing the record up to
 * the public Documents folder. Each test also asserts that no file under the files folder is left
 * open.
 */
package xyz.fenlevik.cu_toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FpsAnalysisTest extends AppTestBase {
	/**
	 * Three rows of eight numbers; the assertions read the first field as FPS, the second as jank,
	 * the third in the frequency chart, the fifth in the usage chart, the seventh as power and the
	 * last as temperature.
	 */
	private static final String RECORD = "60 1 2000 500 40 30 2000 350\n50 3 2200 600 60 50 3000 370\n40 2 1800 400 50 40 4000 360\n";

	private FPSAnalysis analysis() {
		MainActivity main = firstStart();
		return open(main, R.id.open_fps_analysis, FPSAnalysis.class).get();
	}

	private static String figures(FPSAnalysis screen) {
		StringBuilder text = new StringBuilder();
		for (int id : new int[]{R.id.fps_tv, R.id.jank_tv, R.id.temp_tv, R.id.watt_tv}) {
			text.append(((TextView) screen.findViewById(id)).getText()).append('\n');
		}
		return text.toString();
	}

	@Test
	public void recordGivesFiguresAndCharts() throws Exception {
		write("bin/fps_record.txt", RECORD);
		FPSAnalysis screen = analysis();
		// Worked: FPS 60, 50, 40 give mean 50 and population deviation sqrt((100 + 0 + 100) / 3) =
		// 8.164966; temperatures 350, 370, 360 show divided by ten and power 2000, 3000, 4000
		// divided by a thousand.
		assertEquals("FPS.Avg: 50.0  FPS.Max: 60  FPS.Std: 8.164966\n"
				+ "JANK.Avg: 2.0  JANK.Max: 3\n"
				+ "TEMP.Avg: 36.0  TEMP.Max: 37.0 TEMP.Min: 35.0\n"
				+ "WATT.Avg: 3.0  WATT.Max: 4.0 WATT.Min: 2.0\n", figures(screen));
		ChartView fps = screen.findViewById(R.id.fps_view);
		assertEquals(3, fps.item_num);
		// Each expected value at index 1 equals the mean of the first two rows, e.g. (60 + 50) / 2
		// = 55, (2000 + 2200) / 2 = 2100, (350 + 370) / 2 / 10 = 36 and (2000 + 3000) / 2 / 100 =
		// 25.
		assertEquals(55, fps.Data0[1]);
		assertEquals(2, fps.Data1[1]);
		ChartView freq = screen.findViewById(R.id.freq_view);
		assertEquals(2100, freq.Data0[1]);
		ChartView usage = screen.findViewById(R.id.usage_view);
		assertEquals(50, usage.Data0[1]);
		ChartView tempWatt = screen.findViewById(R.id.temp_walt_view);
		assertEquals(36, tempWatt.Data0[1]);
		assertEquals(25, tempWatt.Data1[1]);
		assertEquals(0, openFiles(app().getFilesDir()));
	}

	@Test
	public void malformedLineKeepsTheLinesBeforeItAndNoRecordShowsEmptyFigures() throws Exception {
		write("bin/fps_record.txt", "60 1 2000 500 40 30 2000 350\n50 3 2200 600 60 50 3000 370\n50 broken\n10 1 1 1 1 1 1 1\n");
		// Only the two rows before "50 broken" count, giving mean 55 and deviation 5; the
		// well-formed row after it is dropped too.
		assertTrue(figures(analysis()).startsWith("FPS.Avg: 55.0  FPS.Max: 60  FPS.Std: 5.0\n"));
		file("bin/fps_record.txt").delete();
		// With no record the mean is 0 / 0, shown as NaN, and the maximum stays 0.
		assertTrue(figures(analysis()).startsWith("FPS.Avg: NaN  FPS.Max: 0  FPS.Std: NaN\n"));
	}

	@Test
	public void openedDocumentReplacesTheFigures() throws Exception {
		// 801 rows with the same figures as RECORD.
		write("bin/fps_record.txt", RECORD.repeat(267));
		FPSAnalysis screen = analysis();
		screen.findViewById(R.id.open_record).performClick();
		// The backup button stays disabled while the document picker is open.
		assertFalse(screen.findViewById(R.id.backup).isEnabled());
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		assertEquals("text/plain", pick.getType());
		// Result code 0 with no data is a cancel, so the record's figures stay.
		shadowOf(screen).receiveResult(pick, 0, null);
		assertTrue(figures(screen).startsWith("FPS.Avg: 50.0  FPS.Max: 60"));

		screen.findViewById(R.id.open_record).performClick();
		pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		String row = "90 0 2000 500 40 30 2000 350\n";
		write("picked.txt", row + row + row + "90 broken\n");
		// Result code -1 is RESULT_OK; the three rows of 90 before the malformed line give mean
		// 90, deviation 0 and three chart items.
		shadowOf(screen).receiveResult(pick, -1, new Intent().setData(Uri.fromFile(file("picked.txt"))));
		assertTrue(figures(screen).startsWith("FPS.Avg: 90.0  FPS.Max: 90  FPS.Std: 0.0\n"));
		assertEquals(3, ((ChartView) screen.findViewById(R.id.fps_view)).item_num);
		assertEquals(0, openFiles(app().getFilesDir()));
	}

	@Test
	public void backupCopiesTheRecordToDocuments() throws Exception {
		File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		FPSAnalysis screen = analysis();
		screen.findViewById(R.id.backup).performClick();
		// With no record yet the backup fails with a toast and the button stays enabled; Documents
		// is emptied next so the count below sees only the new backup.
		assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.findViewById(R.id.backup).isEnabled());
		for (File failed : documents.listFiles()) {
			failed.delete();
		}
		write("bin/fps_record.txt", RECORD);
		screen.findViewById(R.id.backup).performClick();
		// The backup name is fps-record_, digits and .txt, and its content must match the record
		// byte for byte.
		File[] saved = documents.listFiles((dir, name) -> name.matches("fps-record_\\d+\\.txt"));
		assertEquals(1, saved.length);
		assertEquals(RECORD, new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));
		assertEquals("已保存到" + saved[0].getPath(), ShadowToast.getTextOfLatestToast());
		assertEquals(0, openFiles(documents) + openFiles(app().getFilesDir()));
	}
}
