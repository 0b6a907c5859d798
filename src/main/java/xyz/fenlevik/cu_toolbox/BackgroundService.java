/*
 * Watches which app's window fills most of the screen, writes that app's performance mode to files
 * under the app's files directory, and keeps an ongoing notification showing the mode and the
 * battery current. onCreate copies a shell script from the assets and starts it as root.
 * onServiceConnected then works out the window-size threshold, listens for screen on and off, and
 * starts the foreground notification with a two-second timer. Each timer tick and each
 * accessibility event runs reflash and then update_notification on the main thread. These share
 * now_pkg_name, now_mode and dynamic_worked. Turning the screen off cancels the timer, and turning
 * it on starts a new one.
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
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundService extends AccessibilityService {
    /**
     * Made with the no-argument constructor during field setup, so it is tied to the looper of the
     * thread that builds the service. Messages from the Timer thread are therefore handled there.
     */
    private Handler mHandler = new MessageHandler();
	private NotificationManager notificationManager;
	/**
	 * Set in onServiceConnected, set back to false in onDestroy.
	 */
	private static boolean isServiceCreated = false;
	private Notification notification;
	Timer timer = null;
	String DataUrl = "";
	Boolean dynamic_worked = false;
	/**
	 * Package of the last window that passed reflash's checks; a window from the same package is
	 * skipped.
	 */
	String now_pkg_name = "";
	String now_mode = "";
	/**
	 * Smallest short side and long side a window's root bounds need, set in onServiceConnected.
	 */
	int target_width = 0;
	int target_height = 0;
	ScreenReceiver screenReceiver = null;
	
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
		isServiceCreated = true;
		DataUrl = getApplicationContext().getFilesDir().getAbsolutePath();
		saveData("1", DataUrl + "/adjustment/Cuprum_Custom/screen_on");
		DisplayMetrics dm1 = getResources().getDisplayMetrics();
		// Example: on a 1080x2400 display this gives 810 and 1800. A landscape reading would be
		// swapped, so the width is always the short side and the check does not depend on
		// orientation.
		target_width = dm1.widthPixels * 3 / 4;
		target_height = dm1.heightPixels * 3 / 4;
		if (target_width > target_height) {
			int sw = target_width;
			target_width = target_height;
			target_height = sw;
		}
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction(Intent.ACTION_SCREEN_OFF);
		filter1.addAction(Intent.ACTION_SCREEN_ON);
		// Kept in a field so that onDestroy can unregister the same instance.
		registerReceiver(screenReceiver = new ScreenReceiver(), filter1);
		start_notification(); update_notification();
	}
	
	public static boolean isServiceRunning(){
		return isServiceCreated;
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
		// Every accessibility event causes a full window rescan and a rebuilt notification, not
		// only events that change the window.
		reflash();
		update_notification();
	}
	
	/**
	 * Only a window whose root covers at least three quarters of the screen on both sides counts
	 * as the foreground app. Example: a 1080x1200 split-screen window on a 1080x2400 display has a
	 * long side of 1200, which is under 1800, so it is skipped.
	 */
	public void reflash(){
		List<AccessibilityWindowInfo> windows = getWindows();
		for (int i = 0; i < windows.size(); i++) {
			AccessibilityNodeInfo nodeInfo = windows.get(i).getRoot();
			if (nodeInfo == null) continue;
			Rect r = new Rect(0, 0, 0, 0);
			nodeInfo.getBoundsInScreen(r);
			int sw = (r.right - r.left);
			int sh = (r.bottom - r.top);
			if (sw > sh) {
				int shi = sw;
				sw = sh;
				sh = shi;
			}
			if (sw < target_width || sh < target_height) continue;
			String pkg = nodeInfo.getPackageName().toString();
			// A repeat of the current package or a system UI window does not run the mode again.
			// The loop carries on, so if more than one window qualifies, the last new one wins.
			if(pkg.equals(now_pkg_name) || pkg.contains("systemui")) continue;
			now_pkg_name = pkg;
			run_dynamic_mode(pkg);
			saveData(pkg, DataUrl + "/bin/foreground_pkg.txt");
		}
	}
	
	/**
	 * Looks up the package in dynamic_mode_list.txt and writes its mode to cur_mode. When no entry
	 * matches, it writes default_mode.txt instead. dynamic_worked records which of the two
	 * happened, for the notification title.
	 */
	public void run_dynamic_mode(String now_pkg_name){
		try {
			String path = DataUrl + "/setting/dynamic_mode_list.txt";
			File search = new File(path);
			FileInputStream fin = new FileInputStream(search);
			InputStreamReader ins = new InputStreamReader(fin, "UTF-8");
			BufferedReader reader = new BufferedReader(ins);
			String line = "";
			// Cleared only after the list file has opened, so a failure to open it leaves the
			// value from the previous call.
			dynamic_worked = false;
			// each line: "<package> <mode>"
			while ((line = reader.readLine()) != null){
				StringTokenizer st = new StringTokenizer(line, " ");
				// A blank or one-token line is skipped, so the entries after it are still read.
				if (st.countTokens() < 2) continue;
				String pkg = st.nextToken();
				String mode = st.nextToken();
				// The first line whose entry is the package wins.
				if(pkg.equals(now_pkg_name)){
					saveData(mode, DataUrl + "/adjustment/Cuprum_Custom/cur_mode");
					now_mode = mode;
					dynamic_worked = true;
					break;
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(!dynamic_worked){
			// A missing default file gives a single space from getData, and an empty one gives "".
			String defmode = getData(DataUrl + "/setting/default_mode.txt");
			saveData(defmode, DataUrl + "/adjustment/Cuprum_Custom/cur_mode");
			now_mode = defmode;
		}
	}

	@Override
	public void onCreate() {
		// The script is copied over any existing copy before each launch, so the script that runs
		// is always the one in the assets.
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate();
		DataUrl = getApplicationContext().getFilesDir().getAbsolutePath();
		copyData("scripts/run_adj.sh", "/run_adj.sh");
		su_sh(DataUrl + "/run_adj.sh");
		saveData("1", DataUrl + "/adjustment/Cuprum_Custom/screen_on");
	}

	@Override
	public void onDestroy() {
		saveData("1", DataUrl + "/adjustment/Cuprum_Custom/screen_on");
		// The timer here is the last one created; ones cancelled earlier by screen-off are already
		// stopped.
		timer.cancel();
		unregisterReceiver(screenReceiver);
		isServiceCreated = false;
		// Uses the same id as startForeground so that the service's notification is removed.
		notificationManager.cancel(2070);
		super.onDestroy();
	}

	@Override
	public void onInterrupt() {
	}
	
    /**
     * Writes a single command to su's stdin and then closes the stream, which ends su's input.
     * nohup and the trailing & let the script outlive su, and its output is thrown away. The
     * method does not wait for the process or check its result.
     */
    public void su_sh(String url) {
        try
        {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
            String command = "nohup sh " + url + " >/dev/null 2>&1 &";
            outputStream.writeBytes(command);
            outputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
	
	public void start_notification(){
		notificationManager = getSystemService(NotificationManager.class);
		// The builders below use this channel id, so the two must match.
		NotificationChannel mChannel = new NotificationChannel("channelId", "ModeSwitcher", NotificationManager.IMPORTANCE_DEFAULT);
		notificationManager.createNotificationChannel(mChannel);
		Intent notificationIntent = new Intent(this, FloatActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("foreground_pkg", now_pkg_name);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // foreground_pkg extra with the latest value.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification = new NotificationCompat.Builder(this, "channelId")
			.setSmallIcon(R.drawable.noti_icon)
			.setTicker("CuToolbox BackgroundService")
			.setContentTitle("")
			.setContentText("")
			.setDefaults(64)
			.setContentIntent(pendingIntent)
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setPriority(Notification.PRIORITY_MAX)
			.build();
        startForeground(2070, notification);
		// A new Timer is made on every call, including each screen-on. Its first tick runs at once
		// and then every 2000 ms.
		timer = new Timer();
        timer.schedule(new RefreshTask(), 0, 2000);
	}
	
	/**
	 * Rebuilds the notification from the cur_mode file and the live battery current each time it
	 * is called, because the builder has no way to patch a single field.
	 */
	public void update_notification(){
        String cur_mode = getData(DataUrl + "/adjustment/Cuprum_Custom/cur_mode");
        BatteryManager mBatteryManager = (BatteryManager) getApplicationContext().getSystemService(Context.BATTERY_SERVICE);
        int icurrent = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
		int plugged = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
		// charging shows positive, discharging negative, full zero
		if(plugged == BatteryManager.BATTERY_STATUS_CHARGING && icurrent < 0){
			icurrent = 0 - icurrent;
		} else if(plugged == BatteryManager.BATTERY_STATUS_DISCHARGING && icurrent > 0){
			icurrent = 0 - icurrent;
		} else if(plugged == BatteryManager.BATTERY_STATUS_FULL){
			icurrent = 0;
		}
        // values this large are reported in microamperes
        if(icurrent > 9999 || icurrent < -9999 ){
            // Example: 1500000 becomes 1500, while -850 is already in mA and is left as it is.
            icurrent /= 1000;
        }
        String contentTitle = "";
        // If cur_mode still contains now_mode, the title prefix shows whether the mode came from
        // the list or from the default. Otherwise cur_mode was changed by something other than
        // run_dynamic_mode, which gets the third prefix. Before any package is seen, now_mode is
        // "", and every string contains "".
        if(!dynamic_worked && cur_mode.contains(now_mode)){
            contentTitle = "全局默认 | " + now_pkg_name;
        } else if(dynamic_worked && cur_mode.contains(now_mode)){
            contentTitle = "动态模式 | " + now_pkg_name;
        } else {
            contentTitle = "临时切换 | " + now_pkg_name;
        }
        String contentText = "模式：" + cur_mode + "  电流：" + String.valueOf(icurrent) + "mA";
		Intent notificationIntent = new Intent(this, FloatActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("foreground_pkg", now_pkg_name);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification = new NotificationCompat.Builder(this, "channelId")
			.setSmallIcon(R.drawable.noti_icon)
			.setTicker("CuToolbox BackgroundService")
			.setContentTitle(contentTitle)
			.setContentText(contentText)
			.setDefaults(64)
			.setContentIntent(pendingIntent)
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setPriority(Notification.PRIORITY_MAX)
			.build();
	// The same id as startForeground, so the foreground notification is replaced in place.
	notificationManager.notify(2070, notification);
    }
	
	/**
	 * Creates only the files directory itself, not any subfolders of dstUrl. It overwrites the
	 * destination, copying 1024 bytes at a time.
	 */
	public void copyData(String assetsUrl, String dstUrl) {
		File baseDataUrl = new File(DataUrl);
		File file = new File(DataUrl + dstUrl);
		if (!baseDataUrl.exists()) {
			baseDataUrl.mkdir();
		}
		try {
			InputStream is = getAssets().open(assetsUrl);
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int byteCount = 0;
			while ((byteCount = is.read(buffer)) != -1) {
				fos.write(buffer, 0, byteCount);
			}
			fos.flush();
			fos.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void saveData(String value, String Url) {
		FileOutputStream out = null;
		File file = new File(Url);
		// Parent directories are not created here; without them nothing is written.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			out = new FileOutputStream(Url);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		try {
			// Replaces the whole file with the value's bytes in the default charset, with no
			// trailing newline.
			out.write(value.getBytes());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getData(String Url) {
		String value = "";
		try {
			File file = new File(Url);
			if (file.exists()) {
				InputStreamReader fin = new InputStreamReader(new FileInputStream(file), "UTF-8");
				BufferedReader reader = new BufferedReader(fin);
				// Only the first line is read; an empty file gives "".
				value = reader.readLine();
				reader.close();
				if (value == null) value = "";
			} else {
				// A single space, not "", so that a missing file can be told apart from an empty
				// one.
				value = " ";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	class MessageHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            // Only message code 1 is acted on, which is the code RefreshTask sends.
            if (msg.what == 1) {
				reflash();
				update_notification();
			}
		}
	}

	class RefreshTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread, so the work is handed to mHandler instead of being
            // done here.
            Message message = new Message();
            message.what = 1;
            mHandler.sendMessage(message);
        }
    }
	
	class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				saveData("1", DataUrl + "/adjustment/Cuprum_Custom/screen_on");
				// Calls startForeground again and starts a fresh timer, since screen-off cancelled
				// the previous one.
				start_notification(); update_notification();
			}
			else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				saveData("0", DataUrl + "/adjustment/Cuprum_Custom/screen_on");
				// Only the timer stops; the notification stays up, and accessibility events still
				// update it.
				timer.cancel();
			}
		}
	}
}
