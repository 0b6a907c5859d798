package markdown;

import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Replacement for the Markdown view library: commonmark turns the Markdown into HTML and
 * Html.fromHtml turns that into styled text for the TextView.
 */
public class MarkdownRenderer {
	public static Spanned render(BufferedReader reader, Html.ImageGetter imageGetter, TextView view) throws IOException {
		String html = HtmlRenderer.builder().build().render(Parser.builder().build().parseReader(reader));
		return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
	}
}
