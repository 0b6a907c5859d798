/*
 * An Android accessibility service keeps an ongoing notification showing the current performance
 * mode and keeps state files under the app's files directory. On creation it copies an asset
 * script into that directory and launches it through su. On connection it registers receivers for
 * the notification's mode actions and for screen on/off, then posts the notification. Every
 * accessibility event refreshes the notification, and a window change to a new full-screen package
 * picks a mode from dynamic_mode_list.txt or default_mode.txt and writes it to cur_mode. The
 * fields DataUrl, views, now_pkg_name, now_mode and dynamic_worked carry state between these
 * callbacks.
 */
package xyz.fenlevik.cu_toolbox;

import adrt.ADRTLogCatReader;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.TimerTask;

public class ServiceNotification extends AccessibilityService {

    /**
     * On screen on it writes "1" to screen_on, then rebuilds the notification with
     * start_notification before refreshing its text. On screen off it only writes "0", and the
     * notification is left as it was.
     */
    class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                saveData("1", DataUrl + "/adjustment/Cuprum_Custom/screen_on");
                start_notification();
                update_notification();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                saveData("0", DataUrl + "/adjustment/Cuprum_Custom/screen_on");
            }
        }
    }

    /**
     * Static, so isServiceRunning reports it to callers without a service instance; it is set true
     * in onServiceConnected.
     */
    private static boolean isServiceCreated = false;
    private ModeReceiver modeReceiver = new ModeReceiver();
    private Notification notification;
    private NotificationManager notificationManager;
    /**
     * Absolute files directory, set in both onCreate and onServiceConnected; every state path is
     * built by appending to it.
     */
    String DataUrl = "";
    RemoteViews views = null;
    /**
     * True only when the last run_dynamic_mode found the foreground package in the list;
     * update_notification uses it to choose the mode label.
     */
    Boolean dynamic_worked = new Boolean(false);
    Handler handler = new UpdateHandler();
    /**
     * Last full-screen package handled, so repeated events from the same app do not rerun the mode
     * lookup.
     */
    String now_pkg_name = "";
    /**
     * Mode last written by run_dynamic_mode; update_notification compares cur_mode against it to
     * tell a manual change from an automatic one.
     */
    String now_mode = "";

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        isServiceCreated = true;
        DataUrl = getApplicationContext().getFilesDir().getAbsolutePath();
        // saveData writes only to a file that already exists, so this has no effect until
        // screen_on has been created.
        saveData("1", DataUrl + "/adjustment/Cuprum_Custom/screen_on");
        IntentFilter intentFilter = new IntentFilter();
        IntentFilter filter = new IntentFilter();
        intentFilter.addAction("set_performance");
        intentFilter.addAction("set_balance");
        intentFilter.addAction("set_powersave");
        intentFilter.addAction("noti_onClick");
        registerReceiver(modeReceiver, intentFilter);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(new ScreenReceiver(), filter);
        // start_notification must run first because update_notification writes into the views it
        // creates.
        start_notification();
        update_notification();
    }

    public static boolean isServiceRunning() {
        return isServiceCreated;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Runs for every event type, so the label follows cur_mode changes made outside this
        // service.
        update_notification();
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            windowManager.getDefaultDisplay().getRealSize(size);
            AccessibilityNodeInfo rootInfo = getRootInActiveWindow();
            if (rootInfo != null) {
                Rect rect = new Rect(0, 0, 0, 0);
                String pkg_name = rootInfo.getPackageName().toString();
                rootInfo.getBoundsInParent(rect);
                // The root must cover the whole real display, e.g. bounds 0,0,1080,2340 on a
                // 1080x2340 screen, so smaller windows such as dialogs are ignored, as are the
                // system UI package and a repeat of the current package.
                if (rect.right == size.x && rect.bottom == size.y && rect.left == 0 && rect.top == 0
                        && !pkg_name.equals(now_pkg_name) && !pkg_name.contains("com.android.systemui")) {
                    now_pkg_name = pkg_name;
                    run_dynamic_mode(pkg_name);
                    // The package is written to foreground_pkg only after the mode lookup has
                    // updated cur_mode.
                    saveData(pkg_name, DataUrl + "/adjustment/Cuprum_Custom/foreground_pkg");
                }
            }
        }
    }

    /**
     * For a list line "com.example.game performance" and pkg_name "com.example.game", cur_mode
     * gets "performance" and dynamic_worked becomes true. With no match, or a list that cannot be
     * read, the first line of default_mode.txt is written instead.
     */
    public void run_dynamic_mode(String pkg_name) {
        try {
            String dynamic_path = DataUrl + "/setting/dynamic_mode_list.txt";
            File file = new File(dynamic_path);
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            // Reset before reading so a match from an earlier package cannot carry over; if
            // opening the file throws, it stays false and the default path runs.
            dynamic_worked = new Boolean(false);
            // Each line holds "<package> <mode>"
            while ((line = bufferedReader.readLine()) != null) {
                // A line needs two space-separated tokens. A shorter line is skipped.
                StringTokenizer stringTokenizer = new StringTokenizer(line, " ");
                if (stringTokenizer.countTokens() < 2) continue;
                String pkg = stringTokenizer.nextToken();
                String mode = stringTokenizer.nextToken();
                // A list entry matches when it is the foreground package name. The first
                // match wins.
                if (pkg.equals(pkg_name)) {
                    saveData(mode, DataUrl + "/adjustment/Cuprum_Custom/cur_mode");
                    now_mode = mode;
                    dynamic_worked = new Boolean(true);
                    break;
                }
            }
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!dynamic_worked) {
            String Mode = getData(DataUrl + "/setting/default_mode.txt");
            saveData(Mode, DataUrl + "/adjustment/Cuprum_Custom/cur_mode");
            now_mode = Mode;
        }
    }

    @Override
    public void onCreate() {
        ADRTLogCatReader.onContext(this,"com.aide.ui");
        super.onCreate();
        DataUrl = getApplicationContext().getFilesDir().getAbsolutePath();
        // The script lands at DataUrl + "/run_adj.sh", the path passed to su_sh on the next line.
        copyData("scripts/run_adj.sh", "/run_adj.sh");
        su_sh(DataUrl + "/run_adj.sh");
        saveData("1", DataUrl + "/adjustment/Cuprum_Custom/screen_on");
    }

    @Override
    public void onDestroy() {
        saveData("1", DataUrl + "/adjustment/Cuprum_Custom/screen_on");
        // 2070 is the same id used by startForeground and notify, so this removes the mode
        // notification.
        notificationManager.cancel(2070);
        unregisterReceiver(modeReceiver);
        System.exit(0);
        super.onDestroy();
    }

    /**
     * Starts a root shell and writes one command that runs the script detached with nohup,
     * discarding its output. Closing the stream ends the shell's input, and the method returns
     * without waiting for the process.
     */
    public void su_sh(String Dir) {
        Process process = null;
        DataOutputStream os;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("nohup sh " + Dir + " > /dev/null 2>&1 &");
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs update_notification on the looper the handler was created on, which is the thread that
     * built the service.
     */
    class UpdateHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                update_notification();
            }
        }
    }

    /**
     * Sends message 1 to the handler, so the refresh happens on the handler's thread rather than
     * the timer's thread.
     */
    class UpdateTask extends TimerTask {

        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }

    public void start_notification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel("channelId", "ModeSwitcher", NotificationManager.IMPORTANCE_DEFAULT);
        Class notificationManagerClass = null;
        try {
            notificationManagerClass = Class.forName("android.app.NotificationManager");
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        ((NotificationManager) getSystemService(notificationManagerClass)).createNotificationChannel(notificationChannel);
        views = new RemoteViews(getPackageName(), R.layout.notification);
        // Each button sends its own action broadcast. All four requests use code 0, but their
        // actions differ, so the PendingIntents remain distinct. The actions match those
        // registered for modeReceiver.
        views.setOnClickPendingIntent(R.id.performance_button, PendingIntent.getBroadcast(this, 0, new Intent().setAction("set_performance"), 0));
        views.setOnClickPendingIntent(R.id.balance_button, PendingIntent.getBroadcast(this, 0, new Intent().setAction("set_balance"), 0));
        views.setOnClickPendingIntent(R.id.powersave_button, PendingIntent.getBroadcast(this, 0, new Intent().setAction("set_powersave"), 0));
        views.setOnClickPendingIntent(R.id.noti_layout, PendingIntent.getBroadcast(this, 0, new Intent().setAction("noti_onClick"), 0));
        views.setTextViewText(R.id.noti_info, "CuToolbox Mode Switcher");
        notification = new NotificationCompat.Builder(this, "channelId")
                .setSmallIcon(R.drawable.noti_icon)
                .setOnlyAlertOnce(true)
                .setCustomContentView(views)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();
        // The notification uses id 2070, the same id that update_notification later reposts under,
        // so the refresh replaces it instead of adding another.
        startForeground(2070, notification);
    }

    public void update_notification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel("channelId", "ModeSwitcher", NotificationManager.IMPORTANCE_DEFAULT);
        Class notificationManagerClass = null;
        try {
            notificationManagerClass = Class.forName("android.app.NotificationManager");
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        ((NotificationManager) getSystemService(notificationManagerClass)).createNotificationChannel(notificationChannel);
        String cur_mode = getData(DataUrl + "/adjustment/Cuprum_Custom/cur_mode");
        // The labels read "current mode", then global default, dynamic mode, or manual setting. If
        // now_mode is "balance", dynamic_worked is false and cur_mode is "balance", it shows
        // global default; if cur_mode is "performance", the contains check fails and it shows
        // manual setting. An empty now_mode is contained in any string.
        if(!dynamic_worked && cur_mode.contains(now_mode)) views.setTextViewText(R.id.noti_info, "当前模式：" + cur_mode + "  [全局默认]");
        else if(dynamic_worked && cur_mode.contains(now_mode)) views.setTextViewText(R.id.noti_info, "当前模式：" + cur_mode + "  [动态模式]");
        else views.setTextViewText(R.id.noti_info, "当前模式：" + cur_mode + "  [手动设定]");
        notification = new NotificationCompat.Builder(this, "channelId")
                .setSmallIcon(R.drawable.noti_icon)
                .setOnlyAlertOnce(true)
                .setCustomContentView(views)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();
        notificationManager.notify(2070, notification);
    }

    @Override
    public void onInterrupt() {
    }

    
    /**
     * `to` must begin with "/" since it is appended directly to DataUrl. The asset is copied in
     * 1024-byte chunks, and any failure is printed and ends the copy.
     */
    public void copyData(String from, String to) {
        InputStream isF = null;
        FileOutputStream fosT = null;
        File dirT = new File(DataUrl);
        File file = new File(DataUrl + to);
        if(!dirT.exists()) {
            dirT.mkdir();
        }
        try {
            isF = getAssets().open(from);
            fosT = new FileOutputStream(file);
            int readLen = 0;
            byte[] buf = new byte[1024];
            while ((readLen = isF.read(buf)) != -1) {
                fosT.write(buf, 0, readLen);
            }
            fosT.flush();
            fosT.close();
            isF.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * It overwrites an existing file completely, using the platform default charset. If the file
     * is missing, nothing is created and nothing is written.
     */
    public void saveData(String data, String dir) {
        FileOutputStream fos = null;
        File file = new File(dir);
        if(file.exists()) {
            try {
                fos = new FileOutputStream(dir);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            try {
                fos.write(data.getBytes());
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns only the first line ("" for an empty file), or the text "File not found" when the
     * file is absent.
     */
    public String getData(String dir) {
        // If opening or decoding the file fails, the error is printed and "" is returned.
        String data = "";
        try {
            File file = new File(dir);
            if (file.exists()) {
                InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                data = bufferedReader.readLine();
                bufferedReader.close();
                if (data == null) data = "";
            } else {
                data = "File not found";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
    
}
