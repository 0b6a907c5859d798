/*
 * A settings screen that changes the app theme, switches a background service through a shell
 * script and opens the system battery-optimization prompt. Theme buttons write a color name as the
 * first line of setting/theme.txt and call recreate. onCreate then runs again, rereads the file
 * and applies the matching style before super.onCreate; the other screens read the same file the
 * same way. The service switch starts from BackgroundService.isServiceRunning. Tapping it runs
 * bg_service_switcher.sh detached, so the toast shows without waiting for the script.
 */
package xyz.fenlevik.cu_toolbox;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import shell.ShellCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class Setting extends AppCompatActivity {
  String filesDir = "";

  /**
   * Returns the first line without its terminator, " " if the file does not exist, and "" when it
   * is empty or reading throws.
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
   * Overwrites the whole file. The text is encoded with the platform default charset. If the
   * setting directory is absent, creation fails, is only logged and nothing is written.
   */
  public void writeText(String text, String filePath) {
    File file = new File(filePath);
    // The result of createNewFile is ignored; opening the FileOutputStream below also creates the
    // file when its directory exists.
    if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(filePath);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      // If the stream cannot be opened, the method returns without writing.
      return;
    }
    try {
      out.write(text.getBytes());
      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Wraps cmd as "nohup sh <cmd> >/dev/null 2>&1 &", so the script runs in the background with all
   * output discarded. cmd may carry arguments after the script path.
   */
  public void runShellAsync(String cmd) {
    ShellCommand.create("nohup sh " + cmd + " >/dev/null 2>&1 &").execute();
  }

  /**
   * Reads the switch state after the toggle: checked passes enable and unchecked passes disable.
   * The toast reports the requested state, not the script's outcome.
   */
  public void NotiSwitch_onClick(View view) {
    String notice = "";
    boolean outputFlag = ((Switch) view).isChecked();
    if (outputFlag) {
      runShellAsync(filesDir + "/scripts/bg_service_switcher.sh enable");
      notice = "无障碍服务已启动";
    } else {
      runShellAsync(filesDir + "/scripts/bg_service_switcher.sh disable");
      notice = "无障碍服务已关闭";
    }
    Toast.makeText(this, notice, Toast.LENGTH_LONG).show();
  }

  public void blue_theme(View view) {
    // The trailing space and newline do no harm, because readers only test the first line with
    // contains.
    writeText("blue \n", filesDir + "/setting/theme.txt");
    Toast.makeText(this, "主题切换成功", Toast.LENGTH_LONG).show();
    recreate();
  }

  public void go_back(View view) {
    finish();
  }

  /**
   * Opens the system dialog asking to exempt this package from battery optimization; the user
   * makes the choice there.
   */
  public void ignoreBatteryOptimization(View view) {
    Intent it1 = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    it1.setData(Uri.parse("package:" + getPackageName()));
    startActivity(it1);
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
    setContentView(R.layout.setting);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_2);
    TextView title = findViewById(R.id.app_title);
    title.setText("CuToolbox 设置");
    // setChecked does not fire click handlers, so restoring the switch state here does not run the
    // script.
    boolean serviceRunning = BackgroundService.isServiceRunning();
    Switch notiSwitch = findViewById(R.id.noti_sw);
    notiSwitch.setChecked(serviceRunning);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  public void pink_theme(View view) {
    writeText("pink \n", filesDir + "/setting/theme.txt");
    Toast.makeText(this, "主题切换成功", Toast.LENGTH_LONG).show();
    recreate();
  }

  public void white_theme(View view) {
    writeText("white \n", filesDir + "/setting/theme.txt");
    Toast.makeText(this, "主题切换成功", Toast.LENGTH_LONG).show();
    recreate();
  }

  public void yellow_theme(View view) {
    writeText("yellow \n", filesDir + "/setting/theme.txt");
    Toast.makeText(this, "主题切换成功", Toast.LENGTH_LONG).show();
    recreate();
  }
}
