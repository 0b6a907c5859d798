/*
 * Shows the Markdown help file docs/help_doc.md from the app files directory as rendered text
 * under a custom title bar. Before super.onCreate, the first line of setting/theme.txt picks one
 * of four styles by substring. The order of the checks matters, because a line containing several
 * names takes the first match.
 */
package xyz.fenlevik.cu_toolbox;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import markdown.MarkdownRenderer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class Helper extends AppCompatActivity {
  String filesDir = "";

  /**
   * Returns the first line, " " when the file is missing, "" when reading fails or the file is
   * empty.
   */
  public String readFirstLine(String filePath) {
    String firstLine = "";
    try {
      File file = new File(filePath);
      if (file.exists()) {
        InputStreamReader isr = new InputStreamReader(new FileInputStream(file), "UTF-8");
        BufferedReader br = new BufferedReader(isr);
        // readLine strips the line terminator, so "blue \n" as written by Setting comes back as
        // "blue ", which contains still matches.
        firstLine = br.readLine();
        br.close();
        if (firstLine == null) firstLine = "";
      } else {
        firstLine = " ";
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return firstLine;
  }

  public void go_back(View view) {
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    filesDir = getApplicationContext().getFilesDir().getAbsolutePath();
    String currentTheme = readFirstLine(filesDir + "/setting/theme.txt");
    // A missing file gives " " and an empty one gives "". Neither matches any name, so the default
    // theme stays.
    if (currentTheme.contains("white")) {
      setTheme(R.style.WhiteTheme);
    } else if (currentTheme.contains("blue")) {
      setTheme(R.style.BlueTheme);
    } else if (currentTheme.contains("pink")) {
      setTheme(R.style.PinkTheme);
    } else if (currentTheme.contains("yellow")) {
      setTheme(R.style.YellowTheme);
    }
    // setTheme has to come before super.onCreate and setContentView for the style to reach the
    // inflated views.
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to come before setContentView, and the title layout can only be set
    // after it.
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.helper);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_2);
    TextView title = findViewById(R.id.app_title);
    title.setText("帮助文档");
    TextView helpText = findViewById(R.id.help_text);
    try {
      File helpFile = new File(filesDir + "/docs/help_doc.md");
      InputStreamReader isr = new InputStreamReader(new FileInputStream(helpFile), "UTF-8");
      BufferedReader br = new BufferedReader(isr);
      // br is closed only after render returns. A missing file or a failure only prints the stack
      // trace, and the view keeps its inflated text.
      helpText.setText(MarkdownRenderer.render(br, null, helpText));
      br.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
