/*
 * Shows a small draggable overlay that starts and stops a root-launched fps_daemon program and
 * shows its latest output. FloatingOnTouchListener moves the window on drags and counts taps. Half
 * a second after a tap, a posted runnable acts on the tap count: two taps toggle recording and
 * three taps end any recording and stop the service. While recording, a Timer fires every second
 * and posts to mHandler, so updateWindow reads bin/fps_output on the main thread. clickCount,
 * daemon_running, timer and layoutParams are shared by these paths.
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
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class FPSRecorderService extends Service
{

 	private WindowManager windowManager;  
 	private LinearLayout floatView;
	private WindowManager.LayoutParams layoutParams;

	/**
	 * Taps seen since the first pending evaluation; the first delayed runnable to run resets it to
	 * 0.
	 */
	private int clickCount = 0;
	/**
	 * Holds the delayed tap evaluations, one posted per tap, until one runs and clears the rest.
	 */
	private Handler count_handler = new Handler();

	/**
	 * App files directory, set in onCreate; the daemon binary and its output file live under bin/
	 * here.
	 */
	String DataUrl = "";
	/**
	 * Non-null once a recording has started; it is cancelled on stop but not cleared.
	 */
	Timer timer = null;
	/**
	 * Set only when this service launches fps_daemon; nothing checks the actual process.
	 */
	boolean daemon_running = false;

 	@Override
 	public IBinder onBind(Intent i){ return null; }
			
	@Override
	public void onCreate(){
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate();

		// 获取app私有目录
  		DataUrl = this.getApplicationContext().getFilesDir().getAbsolutePath();

		// Without overlay permission initWindow adds nothing and windowManager stays null, which
		// onDestroy checks.
		initWindow();
 	}
  
 	@Override
 	public void onDestroy(){
 		// Removes the overlay added in initWindow synchronously, before the service goes away,
 		// and stops the refresh timer of a recording that is still running.
 		if (windowManager != null) windowManager.removeViewImmediate(floatView);
 		if (timer != null) timer.cancel();
 		super.onDestroy();
 	}  
	
	@Override
	public int onStartCommand(Intent i,int f,int k){
		// The system will not recreate this service after killing it.
		return START_NOT_STICKY;
 	}	
  
 	/**
 	 * Rounds to the nearest pixel, e.g. 30 dp at density 2.75 gives 82.5 + 0.5 = 83.
 	 */
 	public static int dp2px(float loc_density, int dpValue) {
  		return (int)(dpValue * loc_density + 0.5f);
 	}	

	public void initWindow(){
		if (Settings.canDrawOverlays(this)) {

			// 获取WindowManager实例  
			windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);

			// 初始化WindowManager.LayoutParams
			layoutParams = new WindowManager.LayoutParams();
			layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;  
			// Keeps key input with the app underneath the overlay.
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;  
			layoutParams.format = PixelFormat.RGBA_8888;  
			layoutParams.width = dp2px(this.getApplicationContext().getResources().getDisplayMetrics().density, 120);	
			layoutParams.height = dp2px(this.getApplicationContext().getResources().getDisplayMetrics().density, 30);
			// With top-left gravity, x and y are pixel offsets from the screen corner, which the
			// drag code changes directly.
			layoutParams.gravity = Gravity.LEFT | Gravity.TOP;  
			layoutParams.x = 100;  
			layoutParams.y = 100;  

			// 获取悬浮窗    
			floatView = (LinearLayout)LayoutInflater.from(getApplication()).inflate(R.layout.fpswindow,null);

			floatView.setOnTouchListener(new FloatingOnTouchListener());
			// Drawable alpha runs from 0 to 255, so 100 leaves the background partly see-through.
			floatView.getBackground().setAlpha(100);			
			windowManager.addView(floatView, layoutParams);

			TextView infoView = floatView.findViewById(R.id.float_info);
			infoView.setText("双击开始记录");
			Typeface mtypeface_info = Typeface.createFromAsset(this.getApplicationContext().getAssets(), "fonts/app_typeface.ttf");
			infoView.setTypeface(mtypeface_info);
		}
	}

	// 更新悬浮窗
  	public void updateWindow(){
		if (Settings.canDrawOverlays(this)) {

			try{
				// Only the first line is shown; if the file is absent the exception is printed and
				// the text stays as it was.
				String path = DataUrl + "/bin/fps_output";
				File file = new File(path);       
				InputStream is = new FileInputStream(file);
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				BufferedReader br = new BufferedReader(isr);

				TextView infoView = floatView.findViewById(R.id.float_info);
				infoView.setText(br.readLine());
				br.close();
			}catch(Exception e){
				e.printStackTrace();
			}	 		
		}
  	} 

	// 后台运行并且不杀死
	public boolean su_nohup(String execcmd){
		try {
		// Writes one command to a root shell and closes its input so the shell exits after
		// launching. nohup plus the trailing & detaches the command, and its output is discarded.
		// This call does not wait; it gives false when the root shell cannot be started.
		Process process = Runtime.getRuntime().exec("su");
		DataOutputStream os = new DataOutputStream(process.getOutputStream());
		execcmd = "nohup " + execcmd + " > /dev/null 2>&1 &";
        os.writeBytes(execcmd);
        os.close();
        process.getInputStream().close();
        process.getErrorStream().close();
		} catch (Exception e) {
            e.printStackTrace();
            return false;
        }
		return true;
	}

	// Runs su_exec off the main thread, so a slow root shell cannot freeze the UI.
	public void su_exec_async(final String execcmd){
		new Thread(new Runnable() {
			public void run() {
				su_exec(execcmd);
			}
		}).start();
	}

	// 执行完指令并且杀死进程
	public void su_exec(String execcmd){
        // Blocks the calling thread until the root shell has run the command and exited, so the
        // tap handler calls it through su_exec_async.
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(execcmd);
            os.close();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
  	}

 	// 移动窗口监听器
	private class FloatingOnTouchListener implements View.OnTouchListener{  
        private int mTouchStartX;  
        private int mTouchStartY;  
        private int mTouchCurrentX;  
        private int mTouchCurrentY;  
        private int mMoveX;  
        private int mMoveY;  
        private int mDownX;
        private int mDownY;

   		@Override  
		public boolean onTouch(View view,MotionEvent event){  
 
       		// The DOWN point seeds both the step-by-step drag and the later tap test.
       		if (event.getAction() == MotionEvent.ACTION_DOWN){  
        		mTouchStartX = (int) event.getRawX();  
        		mTouchStartY = (int) event.getRawY();  
        		mDownX = mTouchStartX;
        		mDownY = mTouchStartY;
        		mMoveX = 0;  
        		mMoveY = 0;  
       		}else if (event.getAction() == MotionEvent.ACTION_MOVE){  
        		mTouchCurrentX = (int) event.getRawX();  
        		mTouchCurrentY = (int) event.getRawY();  
        		// Deltas are measured from the previous MOVE, and the start point is then
        		// advanced, so each step adds only new movement to x and y.
        		mMoveX = mTouchCurrentX - mTouchStartX; 
				mMoveY = mTouchCurrentY - mTouchStartY; 
        		mTouchStartX = mTouchCurrentX;  
        		mTouchStartY = mTouchCurrentY;  
        		layoutParams.x += mMoveX;  
        		layoutParams.y += mMoveY;  
        		windowManager.updateViewLayout(floatView, layoutParams);  
       		}else if (event.getAction() == MotionEvent.ACTION_UP){
				mTouchCurrentX = (int) event.getRawX();  
        		mTouchCurrentY = (int) event.getRawY();  
        		mMoveX = mTouchCurrentX - mDownX; 
				mMoveY = mTouchCurrentY - mDownY; 
				// The tap test compares against the DOWN position, so a drag never counts as a
				// tap.
				if (Math.abs(mMoveX) < 5 && Math.abs(mMoveY) < 5){
					clickCount += 1;
					// Each tap posts its own check. The first one to run after 500 ms sees every
					// tap made so far, e.g. taps at 0 and 200 ms give a count of 2 at 500 ms.
					count_handler.postDelayed(new Runnable() {
						public void run() {
							// A triple tap ends any running recording and then closes the overlay
							// through stopSelf and onDestroy.
							if (clickCount == 3)
							{
								if (daemon_running)
								{
									// Kills every process whose arguments contain fps_daemon, in
									// the background so the main thread is not blocked.
									su_exec_async("kill $(ps -Ao pid,args | grep 'fps_daemon' | awk '{print $1}')");
									daemon_running = false;
									timer.cancel();
									Toast.makeText(getApplicationContext(), "帧率记录结束", Toast.LENGTH_LONG).show();								
								}
								stopSelf();
							} else if (clickCount == 2){	
								if (daemon_running)
								{
									su_exec_async("kill $(ps -Ao pid,args | grep 'fps_daemon' | awk '{print $1}')");
									daemon_running = false;
									timer.cancel();
									Toast.makeText(getApplicationContext(), "帧率记录结束", Toast.LENGTH_LONG).show();	
									TextView infoView = floatView.findViewById(R.id.float_info);
									infoView.setText("双击开始记录");							
								}else if (su_nohup(DataUrl + "/bin/fps_daemon")){
									daemon_running = true;
									Toast.makeText(getApplicationContext(), "帧率记录开始", Toast.LENGTH_LONG).show();

									timer = new Timer();  
									// The first tick runs immediately, then once every 1000 ms.
									timer.schedule(new TimerTask() {							
										public void run() {
											// TimerTask runs on the Timer's own thread, so the
											// view update is handed to the main thread through
											// mHandler.
											Message message = new Message();      
											message.what = 1;      
											mHandler.sendMessage(message);  
										}
									}, 0, 1000);
								}
							}
							// Drops the checks posted by later taps, so one burst of taps produces
							// a single action.
							count_handler.removeCallbacksAndMessages(null); 
							clickCount = 0; 
						}
					}, 500);
				}
			}
			return false;  
   		}  
 	} 

	/**
	 * Created on the main thread with the service, so handleMessage runs there and may touch
	 * views.
	 */
	private Handler mHandler = new Handler() {
 		@Override
  		public void handleMessage(android.os.Message msg) {
   			if (msg.what == 1) {
				updateWindow();
   			}
  		}
 	};
}
