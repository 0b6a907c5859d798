/*
 * Prints, for reading rather than asserting, each visible text of the main screen after a first
 * start, with buttons tagged, then the short class name of the popup the start opened, or none.
 * print walks the view tree depth first from the decor view, so texts come out in layout order.
 */
package xyz.fenlevik.cu_toolbox;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start, run by name (see README): launches MainActivity as the launcher does on a first start
 * and prints what its screen shows.
 */
public class StartExample extends AppTestBase {
	@Test
	public void start() {
		MainActivity main = firstStart();
		System.out.println("== " + main.getClass().getSimpleName() + " ==");
		print(main.getWindow().getDecorView());
		Intent popup = shadowOf(main).getNextStartedActivity();
		System.out.println("popup opened: " + (popup == null ? "none" : popup.getComponent().getShortClassName()));
	}

	private void print(View view) {
		// Buttons are TextViews too, so they are printed here and only get the tag.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			String kind = view instanceof android.widget.Button ? "[button] " : "";
			System.out.println(kind + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
