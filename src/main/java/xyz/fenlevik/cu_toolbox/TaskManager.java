/*
 * Shows a list of running processes that refreshes itself, and kills a process when its row is
 * tapped. onCreate applies a theme from a settings file, restarts a background shell script, then
 * loads and draws the list once. A Timer posts message 1 every 2000 ms to the handler, which
 * reloads the list file and rebuilds the rows on the UI thread. The parallel arrays are shared
 * state: loadTaskList fills slots 1..taskCount, populateTaskList reads them, and each row's view
 * id is its slot so the click listener can find the pid. onStop stops the script, cancels the
 * timer and closes the screen.
 */
package xyz.fenlevik.cu_toolbox;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import shell.ShellCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class TaskManager extends AppCompatActivity {
    String filesDir = "";
    /**
     * Parallel arrays share one slot index; slot 0 is never filled, so at most 999 processes are
     * held.
     */
    int[] pids = new int[1000];
    String[] processNames = new String[1000];
    String[] users = new String[1000];
    float[] cpuUsage = new float[1000];
    float[] memUsage = new float[1000];
    String[] resSizes = new String[1000];
    /**
     * Count of filled slots; 0 makes populateTaskList show an error message instead of rows.
     */
    int taskCount = 0;
    Timer refreshTimer = null;
    /**
     * The no-argument Handler binds to the looper of the thread building the activity, so timer
     * messages are handled on the UI thread.
     */
    Handler handler = new MessageHandler();

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the script started in onCreate before the refresh timer is cancelled.
        ShellCommand.create("kill $(pgrep -f taskmanager.sh)").execute();
        refreshTimer.cancel();
        finish();
    }

    public static int dpToPx(float scale, int dpValue) {
        // Rounds to the nearest pixel, e.g. scale 2.75 and 5 dp gives 13.75 + 0.5 = 14.25, cast to
        // 14.
        return (int) (dpValue * scale + 0.5f);
    }

    final void populateTaskList() {
        LinearLayout layout = findViewById(R.id.task_list_layout);
        Context context = getApplicationContext();
        float displayScale = context.getResources().getDisplayMetrics().density;
        // Old rows are cleared so each refresh rebuilds the list from the current arrays.
        layout.removeAllViews();
        if (taskCount != 0) {
            // Entries are stored from index 1 up to taskCount
            for (int i = 1; i <= taskCount; i++) {
                TextView textView = new TextView(this);
                // The id equals the array slot, which ClickListener uses to look up the pid.
                textView.setId(i);
                textView.setWidth(layout.getWidth());
                textView.setHeight(dpToPx(displayScale, 50));
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                textView.setPadding(dpToPx(displayScale, 5), dpToPx(displayScale, 5), dpToPx(displayScale, 5), dpToPx(displayScale, 5));
                textView.setTextSize(14);
                textView.setLineHeight(dpToPx(displayScale, 20));
                String processName = processNames[i].length() > 30 ? processNames[i].substring(0, 30) : processNames[i];
                // Colour bands by CPU percent: 100 or more red, 50 up to 100 amber, 1 up to 50
                // black, below 1 green; e.g. 73.5 is amber.
                if (cpuUsage[i] >= 100) {
                    textView.setTextColor(Color.parseColor("#EA4335"));
                } else if (cpuUsage[i] >= 50) {
                    textView.setTextColor(Color.parseColor("#FBB305"));
                } else if (cpuUsage[i] >= 1) {
                    textView.setTextColor(Color.parseColor("#000000"));
                } else {
                    textView.setTextColor(Color.parseColor("#66DD66"));
                }
                textView.setText(processName + " [" + users[i] + "] \nPID: " + pids[i] + "  CPU: " + cpuUsage[i] + "%  MEM: " + memUsage[i] + "%  RES: " + resSizes[i]);
                layout.addView(textView);
                // Layout params exist only once the view is added, so the top margin is set after
                // addView.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
                layoutParams.topMargin = dpToPx(displayScale, 5);
                textView.setLayoutParams(layoutParams);
                textView.setOnClickListener(new ClickListener());
            }
        } else {
            TextView textView = new TextView(this);
            textView.setWidth(layout.getWidth());
            textView.setHeight(dpToPx(displayScale, 120));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(14);
            textView.setTextColor(Color.RED);
            textView.setText("无法读取到进程信息");
            layout.addView(textView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        filesDir = getApplicationContext().getFilesDir().getAbsolutePath();
        // A missing file yields the string "null", which matches no colour, so the default theme
        // stays.
        String theme = readFirstLine(filesDir + "/setting/theme.txt");
        if (theme.contains("white")) {
            setTheme(R.style.WhiteTheme);
        } else if (theme.contains("blue")) {
            setTheme(R.style.BlueTheme);
        } else if (theme.contains("pink")) {
            setTheme(R.style.PinkTheme);
        } else if (theme.contains("yellow")) {
            setTheme(R.style.YellowTheme);
        }
        // setTheme must come before super.onCreate for the theme to apply to the inflated views.
        super.onCreate(savedInstanceState);
        // The custom title must be requested before setContentView, and its layout set only after
        // it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.taskmanager);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_2);
        // Any running copy of the script is killed first, then a new one is started detached, so
        // only one copy runs.
        ShellCommand.create("kill $(pgrep -f taskmanager.sh)", "nohup sh " + filesDir + "/scripts/taskmanager.sh >/dev/null 2>&1 &").execute();
        loadTaskList();
        populateTaskList();
        refreshTimer = new Timer();
        // The first tick runs at once, so the list is reloaded right after the synchronous first
        // load.
        refreshTimer.schedule(new ScheduledTask(), 0, 2000);
    }

    /**
     * Returns the file's first line, "" for an empty file, the literal "null" when the file is
     * missing; on an exception the trace is printed and the value held so far returned.
     */
    public String readFirstLine(String filePath) {
        String firstLine = "";
        try {
            File file = new File(filePath);
            if (file.exists()) {
                InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(reader);
                firstLine = bufferedReader.readLine();
                bufferedReader.close();
                if (firstLine == null) {
                    firstLine = "";
                }
            } else {
                firstLine = "null";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return firstLine;
    }

    public void loadTaskList() {
        // Fresh arrays on every reload, so entries from the previous read never linger past
        // taskCount.
        taskCount = 0;
        pids = new int[1000];
        processNames = new String[1000];
        users = new String[1000];
        cpuUsage = new float[1000];
        memUsage = new float[1000];
        resSizes = new String[1000];
        try {
            File file = new File(filesDir + "/scripts/task_list.txt");
            InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(reader);
            String str;
            while ((str = bufferedReader.readLine()) != null) {
                // Line format: pid user name cpu% mem% res
                StringTokenizer st = new StringTokenizer(str, " ");
                // Lines without exactly six space-separated tokens, such as headers, are skipped;
                // a token that is not a number throws and ends the read, keeping the rows parsed
                // so far.
                if (st.countTokens() == 6) {
                    int pid = Integer.parseInt(st.nextToken());
                    String userName = st.nextToken();
                    String procname = st.nextToken();
                    float cpuUsage = Float.parseFloat(st.nextToken());
                    float memUsage = Float.parseFloat(st.nextToken());
                    String resSize = st.nextToken();
                    // Slot 0 is unused and the arrays hold 1000, so rows past the 999th are
                    // dropped.
                    if (taskCount < 999) {
                        taskCount++;
                        pids[taskCount] = pid;
                        users[taskCount] = userName;
                        processNames[taskCount] = procname;
                        this.cpuUsage[taskCount] = cpuUsage;
                        this.memUsage[taskCount] = memUsage;
                        resSizes[taskCount] = resSize;
                    }
                }
            }
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void killProcess(int pid) {
        // Sends SIGKILL, then reloads and redraws at once instead of waiting for the next tick.
        ShellCommand.create("kill -9 " + pid).execute();
        loadTaskList();
        populateTaskList();
    }

    public void go_back(View view) {
        finish();
    }

    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only what 1 is handled, the value ScheduledTask sends.
            if (msg.what == 1) {
                loadTaskList();
                populateTaskList();
            }
        }
    }

    class ScheduledTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread, which may not touch views, so the work is handed to
            // the handler.
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }

    class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The row's id is its array slot, so this picks the pid shown in that row.
            killProcess(pids[view.getId()]);
        }
    }
}
