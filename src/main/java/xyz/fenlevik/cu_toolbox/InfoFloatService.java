/*
 * Shows a small draggable, translucent overlay window whose text comes from a file kept up to date
 * in the background. onCreate starts a helper program under su in the background, adds the overlay
 * and starts a one-second Timer. Each timer tick posts message 1 to a main-thread Handler, which
 * rereads bin/float_info.txt into the overlay's TextView. Two taps within 500 ms stop the service,
 * and onDestroy cancels the timer, removes the view and kills the helper by process name.
 */
package xyz.fenlevik.cu_toolbox;

import adrt.ADRTLogCatReader;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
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

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class InfoFloatService extends Service {
	private WindowManager windowManager;
	private LinearLayout floatView;
	private WindowManager.LayoutParams layoutParams;
	private int clickCount = 0;
	/**
	 * Created with the service on the main thread, so tap-reset runnables run on the same thread
	 * that changes clickCount.
	 */
	private Handler count_handler = new Handler();
	/**
	 * Set in onCreate to the app's files directory; the helper and its output file both sit in its
	 * bin subdirectory.
	 */
	String DataUrl = "";
	Timer timer = null;
	/**
	 * Bound to the main thread at construction, so updateWindow touches views there and not on the
	 * Timer's thread.
	 */
	private Handler mHandler = new UpdateHandler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

	@Override
	public void onCreate() {
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate();
		DataUrl = getApplicationContext().getFilesDir().getAbsolutePath();
		su_nohup(DataUrl + "/bin/float_dumpinfo");
		initWindow();
		timer = new Timer();
		// Zero delay and a 1000 ms period give one refresh at once and then one each second; a
		// missing file is caught in updateWindow.
		timer.schedule(new UpdateTimerTask(), 0, 1000);
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		// windowManager is only assigned when overlay permission was granted in initWindow.
		if (windowManager != null) windowManager.removeViewImmediate(floatView);
		// Stops the helper started in onCreate by matching its process name, off the main thread
		// so that a slow root shell cannot freeze the UI.
		new Thread(new Runnable() {
			public void run() {
				su_exec("kill $(ps -eo pid,name | grep 'float_dumpinfo' | awk '{print $1}')");
			}
		}).start();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	public static int dp2px(float density, int dp) {
		// Adding 0.5 before truncating rounds positive values to the nearest pixel: density 2.75
		// and 100 dp give 275.5, which becomes 275.
		return (int) (dp * density + 0.5f);
	}

	public void initWindow() {
        if (Settings.canDrawOverlays(this)) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            layoutParams = new WindowManager.LayoutParams();
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            // Not focusable, so key input keeps going to whatever app is underneath.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.format = PixelFormat.RGBA_8888;
            // At density 2.0 this gives a 200 by 340 pixel window.
            layoutParams.width = dp2px(getApplicationContext().getResources().getDisplayMetrics().density, 100);
            layoutParams.height = dp2px(getApplicationContext().getResources().getDisplayMetrics().density, 170);
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            layoutParams.x = 100;
            layoutParams.y = 100;
            floatView = (LinearLayout) LayoutInflater.from(getApplication()).inflate(R.layout.floatwindow, null);
            floatView.setOnTouchListener(new FloatingOnTouchListener());
            // Alpha 100 of 255 makes only the background translucent, not the text.
            floatView.getBackground().setAlpha(100);
            windowManager.addView(floatView, layoutParams);
            ((TextView) floatView.findViewById(R.id.float_info)).setTypeface(Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/app_typeface.ttf"));
        }
    }

	public void updateWindow() {
		if (Settings.canDrawOverlays(this)) {
			String info = "";
			String line = "";
			int count = 0;
			File file;
			try {
				file = new File(DataUrl + "/bin/float_info.txt");
				InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				while ((line = bufferedReader.readLine()) != null) {
					count++;
					info = info + line + "\n";
				}
				bufferedReader.close();
				// A file with two or fewer lines leaves the previous text showing.
				if (count > 2) {
					((TextView) floatView.findViewById(R.id.float_info)).setText(info);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class FloatingOnTouchListener implements View.OnTouchListener {
		private int mTouchStartX;
		private int mTouchStartY;
		private int mTouchCurrentX;
		private int mTouchCurrentY;
		private int mMoveX;
		private int mMoveY;
		private int mDownX;
		private int mDownY;

		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				mTouchStartX = (int) motionEvent.getRawX();
				mTouchStartY = (int) motionEvent.getRawY();
				mDownX = mTouchStartX;
				mDownY = mTouchStartY;
				mMoveX = 0;
				mMoveY = 0;
			} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
				mTouchCurrentX = (int) motionEvent.getRawX();
				mTouchCurrentY = (int) motionEvent.getRawY();
				// Deltas are per event: a DOWN at x=300 then a MOVE to 310 shifts the window by
				// 10, and 310 becomes the base for the next MOVE.
				mMoveX = mTouchCurrentX - mTouchStartX;
				mMoveY = mTouchCurrentY - mTouchStartY;
				mTouchStartX = mTouchCurrentX;
				mTouchStartY = mTouchCurrentY;
				layoutParams.x = layoutParams.x + mMoveX;
				layoutParams.y = layoutParams.y + mMoveY;
				windowManager.updateViewLayout(floatView, layoutParams);
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				// The UP offset is measured from the DOWN position, so a drag is never a tap.
				mTouchCurrentX = (int) motionEvent.getRawX();
				mTouchCurrentY = (int) motionEvent.getRawY();
				mMoveX = mTouchCurrentX - mDownX;
				mMoveY = mTouchCurrentY - mDownY;
				// Moving less than 5 pixels from the DOWN point counts as a tap.
				if (Math.abs(mMoveX) < 5 && Math.abs(mMoveY) < 5) {
					clickCount++;
					// Each tap schedules its own reset 500 ms later. Taps at 0 and 300 ms leave
					// clickCount at 2 when the first reset runs at 500 ms, which stops the
					// service. A second tap at 600 ms finds the count already reset to 0.
					count_handler.postDelayed(new ClickResetRunnable(), 500);
				}
			}
			return false;
		}

		// Stops the service on a double tap, then resets the tap counter
		class ClickResetRunnable implements Runnable {
			public void run() {
				if (clickCount == 2) {
					stopSelf();
				}
				// Drops the other pending resets, so a later one cannot zero a count that a new
				// tap has just started.
				count_handler.removeCallbacksAndMessages(null);
				clickCount = 0;
			}
		}
	}

	public void su_nohup(String cmd) {
		try {
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream dataOutputStream = new DataOutputStream(process.getOutputStream());
			// nohup, output sent to /dev/null and a trailing & put the helper in the background,
			// so the su shell can exit without waiting for it.
			dataOutputStream.writeBytes("nohup " + cmd + " > /dev/null 2>&1 &");
			dataOutputStream.close();
			process.getInputStream().close();
			process.getErrorStream().close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void su_exec(String cmd) {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("su");
			DataOutputStream dataOutputStream = new DataOutputStream(process.getOutputStream());
			dataOutputStream.writeBytes(cmd);
			dataOutputStream.close();
			// Closing stdin lets the shell finish after the command. This wait blocks, which is
			// why onDestroy runs it on its own thread.
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}
	
	class UpdateHandler extends Handler {
		public void handleMessage(Message msg) {
			// Only UpdateTimerTask sends messages here, and it always uses what 1.
			if (msg.what == 1) {
			    updateWindow();
			}
		}
	}

	class UpdateTimerTask extends TimerTask {
		public void run() {
			// Runs on the Timer's background thread and only hands work to mHandler.
			Message message = new Message();
			message.what = 1;
			mHandler.sendMessage(message);
		}
	}
}
