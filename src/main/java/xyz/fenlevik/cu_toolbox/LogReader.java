/*
 * Shows a text log from shared storage in a disabled EditText and rereads it every two seconds
 * while the activity lives. onCreate applies the saved theme the same way as the other screens,
 * loads the log once and then starts a Timer. The timer's task hops onto the UI thread through
 * runOnUiThread, because views may only be changed there. onDestroy cancels and drops the timer so
 * no further refreshes are scheduled.
 */
package xyz.fenlevik.cu_toolbox;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class LogReader extends AppCompatActivity {
  String filesDir = "";
  Timer refreshTimer = null;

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

  /**
   * Rebuilds the full text on every call with a newline after each line, so each reload costs time
   * in proportion to the log's size. A missing file or a read failure only prints the trace and
   * keeps the old text.
   */
  public void reloadLog() {
    try {
      File logFile = new File("/sdcard/Android/data/xyz.example.cu_toolbox/files/Cuprum_Log.txt");
      InputStreamReader isr = new InputStreamReader(new FileInputStream(logFile), "UTF-8");
      BufferedReader br = new BufferedReader(isr);
      String logText = "";
      String line;
      while ((line = br.readLine()) != null) {
        logText += line + "\n";
      }
      br.close();
      EditText editText = findViewById(R.id.log);
      editText.setText(logText);
      // Disabling the field keeps the log read-only; this is repeated on every reload.
      editText.setEnabled(false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void go_back(View view) {
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    filesDir = getApplicationContext().getFilesDir().getAbsolutePath();
    String currentTheme = readFirstLine(filesDir + "/setting/theme.txt");
    if (currentTheme.contains("white")) {
      setTheme(R.style.WhiteTheme);
    } else if (currentTheme.contains("blue")) {
      setTheme(R.style.BlueTheme);
    } else if (currentTheme.contains("pink")) {
      setTheme(R.style.PinkTheme);
    } else if (currentTheme.contains("yellow")) {
      setTheme(R.style.YellowTheme);
    }
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.tool);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_2);
    TextView title = findViewById(R.id.app_title);
    title.setText("日志查看");
    reloadLog();
    refreshTimer = new Timer();
    // The first run, at delay 0, repeats the load just done above; after that the log is reloaded
    // every 2000 ms.
    refreshTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            reloadLog();
          }
        });
      }
    }, 0L, 2000L);
  }

  @Override
  protected void onDestroy() {
    // cancel ends future runs, purge drops cancelled tasks from the queue, and nulling releases
    // the timer.
    refreshTimer.cancel();
    refreshTimer.purge();
    refreshTimer = null;
    super.onDestroy();
  }
}
