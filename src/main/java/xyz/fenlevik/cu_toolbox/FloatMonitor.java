/*
 * Runs as a service that shows a small draggable overlay panel filled with text read from a file.
 * onCreate starts the ct_monitor program from the app's files directory through ShellCommand, adds
 * the overlay and starts a Timer. Each second the timer posts message 1 to refreshHandler, so
 * updateInfoText runs on the handler's thread instead of the timer thread and rereads
 * bin/monitor.txt into the float_info view. DragTouchListener moves the window by editing the
 * shared layoutParams and counts taps; a double tap calls stopSelf. onDestroy then cancels the
 * timer, removes the view and kills processes matching ct_monitor.
 */
package xyz.fenlevik.cu_toolbox;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import shell.ShellCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class FloatMonitor extends Service {
  private WindowManager windowManager;
  private WindowManager.LayoutParams layoutParams;
  private LinearLayout floatView;

  /**
   * Shared by the touch listener, which increments it, and the delayed check, which reads it and
   * resets it to zero.
   */
  private int clickCount = 0; //连续点击次数
  /**
   * Runs the delayed double-tap check; its whole queue is cleared after each check.
   */
  private Handler handler = new Handler();

  /**
   * Absolute path of the app's internal files directory, set in onCreate before any path is built
   * from it.
   */
  String filesDir = "";

  Timer refreshTimer = null;
  /**
   * Created while the service is being constructed, so messages sent from the timer thread are
   * handled on the creating thread; only what == 1 triggers a refresh.
   */
  private Handler refreshHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 1) {
        updateInfoText();
      }
    }
  };

  /**
   * Rounds to the nearest pixel, e.g. 190 dp at density 2.75 gives 522.5 + 0.5 = 523.
   */
  public static int dpToPx(float screenDensity, int dp) {
    return (int) (dp * screenDensity + 0.5f);
  }

  /**
   * Without overlay permission nothing happens, and windowManager and floatView stay null, which
   * onDestroy checks for.
   */
  public void addFloatView() {
    if (Settings.canDrawOverlays(this)) {
      windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
      layoutParams = new WindowManager.LayoutParams();
      layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
      // FLAG_NOT_FOCUSABLE lets key input go to the windows beneath the panel.
      layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
      layoutParams.format = PixelFormat.RGBA_8888;
      layoutParams.width = dpToPx(getApplicationContext().getResources().getDisplayMetrics().density, 120);
      layoutParams.height = dpToPx(getApplicationContext().getResources().getDisplayMetrics().density, 190);
      // TOP|LEFT gravity makes x and y offsets from the top-left corner, which the drag listener
      // changes.
      layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
      layoutParams.x = 100;
      layoutParams.y = 100;
      LayoutInflater inflater = LayoutInflater.from(getApplication());
      floatView = (LinearLayout) inflater.inflate(R.layout.floatwindow, null);
      floatView.setOnTouchListener(new DragTouchListener());
      // Alpha 100 out of 255 leaves the background mostly see-through.
      floatView.getBackground().setAlpha(100);
      windowManager.addView(floatView, layoutParams);
    }
  }

  public void runShellCommand(String command) {
    ShellCommand.create(command).execute();
  }

  /**
   * Reads the whole file, appending a newline after each line, and replaces the panel text. A
   * missing file or read error is only printed, and the previous text stays.
   */
  public void updateInfoText() {
    if (Settings.canDrawOverlays(this)) {
      try {
        File monitorFile = new File(filesDir + "/bin/monitor.txt");
        InputStreamReader isr = new InputStreamReader(new FileInputStream(monitorFile), "UTF-8");
        BufferedReader br = new BufferedReader(isr);
        String monitorText = "";
        String line;
        while ((line = br.readLine()) != null) {
          monitorText += line + "\n";
        }
        br.close();
        TextView textView = floatView.findViewById(R.id.float_info);
        textView.setText(monitorText);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    filesDir = getApplicationContext().getFilesDir().getAbsolutePath();
    // Started once per service creation; onDestroy stops it by matching its name with pgrep -f.
    runShellCommand(filesDir + "/bin/ct_monitor");
    addFloatView();
    refreshTimer = new Timer();
    // Delay 0 gives an immediate refresh, then one every 1000 ms. The task runs on the Timer's own
    // thread, so it only posts a message.
    refreshTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        Message msg = new Message();
        msg.what = 1;
        refreshHandler.sendMessage(msg);
      }
    }, 0L, 1000L);
  }

  @Override
  public void onDestroy() {
    // Cancelling first stops new refresh messages from being queued while the view is torn down.
    refreshTimer.cancel();
    // The view is only added when the overlay permission was granted
    if (windowManager != null && floatView != null) {
      windowManager.removeViewImmediate(floatView);
    }
    // pgrep -f matches against full command lines, so every process whose command line contains
    // ct_monitor is killed.
    runShellCommand("kill $(pgrep -f ct_monitor)");
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
  }

  /**
   * Keeps the last raw screen position to move the window by each step's difference, and the down
   * position to tell taps from drags.
   */
  private class DragTouchListener implements View.OnTouchListener {
    private int lastRawX;
    private int lastRawY;
    private int deltaX;
    private int deltaY;
    private int rawX;
    private int rawY;
    private int downRawX;
    private int downRawY;

    /**
     * Example: down at (200,300) and a move to (210,305) shift the window by (10,5). An up at
     * (212,306) differs from the down point by (12,6), so no tap is counted. The method always
     * returns false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        lastRawX = (int) event.getRawX();
        lastRawY = (int) event.getRawY();
        downRawX = lastRawX;
        downRawY = lastRawY;
        deltaX = 0;
        deltaY = 0;
      } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        rawX = (int) event.getRawX();
        rawY = (int) event.getRawY();
        deltaX = rawX - lastRawX;
        deltaY = rawY - lastRawY;
        lastRawX = rawX;
        lastRawY = rawY;
        layoutParams.x += deltaX;
        layoutParams.y += deltaY;
        windowManager.updateViewLayout(floatView, layoutParams);
      } else if (event.getAction() == MotionEvent.ACTION_UP) {
        rawX = (int) event.getRawX();
        rawY = (int) event.getRawY();
        // Measured from where the touch began, so a drag is never a tap.
        deltaX = rawX - downRawX;
        deltaY = rawY - downRawY;
        // A tap without movement; two taps within 500 ms close the monitor
        if (Math.abs(deltaX) < 5 && Math.abs(deltaY) < 5) {
          clickCount++; //连续点击次数加一
          // Each tap posts its own check. The first check to run after 500 ms stops the service
          // only if the count is exactly 2, then removes the other pending checks and resets the
          // count. Three quick taps give 3 and do nothing.
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (clickCount == 2) {
                stopSelf();
              }
              handler.removeCallbacksAndMessages(null);
              clickCount = 0;
            }
          }, 500L);
        }
      }
      return false;
    }
  }
}
