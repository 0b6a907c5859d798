/*
 * Shows a small centred overlay-style dialog for the foreground app named by the "foreground_pkg"
 * extra, and lets the user pick a performance mode for it. Each choice is written as text to
 * adjustment/Cuprum_Custom/cur_mode under the files directory. Switches can also record the mode
 * per app in setting/dynamic_mode_list.txt or as the global default in setting/default_mode.txt.
 * The per-app list is read into three parallel arrays in onCreate, edited only through
 * change_item, and written back in onDestroy. The activity finishes as soon as it pauses, so any
 * action that covers it also closes it and saves the list.
 */
package xyz.fenlevik.cu_toolbox;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import xcrash.XCrash;

public class FloatActivity extends Activity
{
	String DataUrl = "";
	String pkg_name = "";
	String app_name = "";

	/**
	 * Number of loaded entries; the arrays are 1-based, so valid entries sit at indices
	 * 1..list_num.
	 */
	private int list_num = 0;
	/**
	 * With index 0 unused, 200 slots hold at most 199 entries, the limit change_item enforces.
	 */
	private String[] APP_NAME = new String[200];
	private String[] APP_MODE = new String[200];
	private String[] PKG_NAME = new String[200];

	@Override
	protected void onCreate(Bundle savedInstanceState){
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);

		XCrash.init(this);
		DataUrl = this.getApplicationContext().getFilesDir().getAbsolutePath();
		this.setContentView(R.layout.floatactivity);
		WindowManager.LayoutParams params = getWindow().getAttributes();  
		// Plain assignment replaces all other flags; this one lets touches outside the window
		// reach the windows behind it.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;  
		params.width = dp2px(this.getApplicationContext().getResources().getDisplayMetrics().density, 300);
		params.height = dp2px(this.getApplicationContext().getResources().getDisplayMetrics().density, 250);	
		params.gravity = Gravity.CENTER;
		params.x = 0;
		params.y = 0;
		// Nothing behind the window is dimmed.
		params.dimAmount = 0f;   
		params.format = PixelFormat.RGBA_8888; 
		getWindow().setAttributes(params);

		pkg_name = getIntent().getStringExtra("foreground_pkg");
		PackageManager pm = getPackageManager();
		try{
			// If the label lookup fails, for example because the package is not installed,
			// app_name stays "" and is stored that way.
			app_name = pm.getApplicationLabel(pm.getApplicationInfo(pkg_name, PackageManager.GET_META_DATA)).toString();
		} catch(Exception e){}
		TextView appview0 = findViewById(R.id.pkg_name);
		Typeface mtypeface_info0 = Typeface.createFromAsset(this.getApplicationContext().getAssets(), "fonts/app_typeface.ttf");
		appview0.setTypeface(mtypeface_info0);	
		appview0.setText(pkg_name);
		TextView appview1 = findViewById(R.id.app_name);
		appview1.setTypeface(mtypeface_info0);
		appview1.setText(app_name);

		// The button reflects the saved mode, and the list is loaded before any setter can call
		// change_item.
		change_roridash_btn();
		read_list();
	}

	@Override
    protected void onPause() {
        super.onPause();
        // Opening settings, MainActivity or anything else that covers the window closes this
        // dialog.
        finish();
    }

	@Override
    protected void onStop() {
        super.onStop();
        finish();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Rewrites the list on every close, whether it changed or not.
		save_list();
        finish();
	}

	public void change_roridash_btn(){
		if (getData(DataUrl + "/adjustment/Cuprum_Custom/cur_mode").equals("roridash")){
			TextView btnview = findViewById(R.id.roridash_btn);
			btnview.setBackgroundResource(R.drawable.view_black);
			btnview.setTextColor(Color.parseColor("#FBB305"));	
			btnview.setText("Roridash游戏模式已生效");
		} else {
			TextView btnview = findViewById(R.id.roridash_btn);
			btnview.setBackgroundResource(R.drawable.view_white);
			btnview.setTextColor(Color.parseColor("#000000"));
			btnview.setText("点击开启RoriDash游戏模式");
		}
	}

	/**
	 * Entries are 1-based and index 0 is never used. Each line is "pkg mode name": the name is the
	 * rest of the line, spaces included, and "" when absent. A line with fewer than two tokens is
	 * skipped.
	 */
	private void read_list(){
		// Reset first so that a second call does not append duplicate entries.
		list_num = 0;
		try { 			
			String path = DataUrl + "/setting/dynamic_mode_list.txt";
			File file = new File(path);       
			InputStream is = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String str = null;
    		
			while ((str = br.readLine()) != null){
				StringTokenizer st = new StringTokenizer(str, " ");
				if (st.countTokens() < 2) continue;
				list_num += 1;
				PKG_NAME[list_num] = st.nextToken();
				APP_MODE[list_num] = st.nextToken();
				// nextToken("") returns the rest of the line, including the leading space, hence
				// trim; "com.a performance My Game" gives the name "My Game".
				APP_NAME[list_num] = st.hasMoreTokens() ? st.nextToken("").trim() : "";
			}
			br.close();
		} catch (Exception e) {
            e.printStackTrace();
        }
	}

	private void save_list(){
		String list = "";
		for (int i = 1; i <= list_num; i += 1){
			// An empty name leaves a trailing space, which read_list trims back to "", so entries
			// survive the round trip.
			list = list + PKG_NAME[i] + " " + APP_MODE[i] + " " + APP_NAME[i] + "\n";
    	}
		saveData(list, DataUrl + "/setting/dynamic_mode_list.txt");
	}

	/**
	 * Updates every entry with this package, since the loop does not stop at the first match. The
	 * mode "null" keeps an existing mode and gives a new entry balance. When 199 entries exist, an
	 * unknown package is silently not added.
	 */
	public void change_item(String cur_pkg_name, String cmode, String cur_app_name){
		boolean exist = false;
		for (int i = 1; i <= list_num; i += 1){
			if (PKG_NAME[i].equals(cur_pkg_name)){
				exist = true;
				if (!cmode.equals("null"))
					APP_MODE[i] = cmode;
			}		
		}
		if (!exist && (list_num < 199)){
			list_num += 1;
			PKG_NAME[list_num] = cur_pkg_name;
			if (!cmode.equals("null"))
				APP_MODE[list_num] = cmode;
			else
				APP_MODE[list_num] = "balance";
			APP_NAME[list_num] = cur_app_name;
		}
	}

	public static int dp2px(float loc_density, int dpValue) {
  		return (int)(dpValue * loc_density + 0.5f);
 	}

	// 关闭悬浮窗
	public void close_float(View view){
		this.finish();
	}
	
	// 设置省电模式
	public void set_powersave(View view){
		// The live mode is written first, whatever the switches say.
		saveData("powersave", DataUrl + "/adjustment/Cuprum_Custom/cur_mode");
		Switch sview = findViewById(R.id.set_dynamic_mode);
		// The dynamic switch also records the mode for the foreground app.
		if (sview.isChecked()){
			change_item(pkg_name, "powersave", app_name);
		}
		sview = findViewById(R.id.set_default_mode);
		// The default switch makes this mode the global default; otherwise the toast says the
		// change is temporary.
		if (sview.isChecked()){
			saveData("powersave", DataUrl + "/setting/default_mode.txt");
			Toast.makeText(FloatActivity.this, "全局默认模式切换到powersave", Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(FloatActivity.this, "模式临时切换到powersave", Toast.LENGTH_LONG).show();
		change_roridash_btn();
	}

	// 设置平衡模式
	public void set_balance(View view){
		// Same sequence as set_powersave, using balance.
		saveData("balance", DataUrl + "/adjustment/Cuprum_Custom/cur_mode");
		Switch sview = findViewById(R.id.set_dynamic_mode);
		if (sview.isChecked()){
			change_item(pkg_name, "balance", app_name);
		}
		sview = findViewById(R.id.set_default_mode);
		if (sview.isChecked()){
			saveData("balance", DataUrl + "/setting/default_mode.txt");
			Toast.makeText(FloatActivity.this, "全局默认模式切换到balance", Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(FloatActivity.this, "模式临时切换到balance", Toast.LENGTH_LONG).show();
		change_roridash_btn();
	}

	// 设置性能模式
	public void set_performance(View view){
		// Same sequence as set_powersave, using performance.
		saveData("performance", DataUrl + "/adjustment/Cuprum_Custom/cur_mode");
		Switch sview = findViewById(R.id.set_dynamic_mode);
		if (sview.isChecked()){
			change_item(pkg_name, "performance", app_name);
		}
		sview = findViewById(R.id.set_default_mode);
		if (sview.isChecked()){
			saveData("performance", DataUrl + "/setting/default_mode.txt");
			Toast.makeText(FloatActivity.this, "全局默认模式切换到performance", Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(FloatActivity.this, "模式临时切换到performance", Toast.LENGTH_LONG).show();
		change_roridash_btn();
	}

	// 设置RoriDash游戏模式
	public void set_roridash(View view){
		// Toggles Roridash. Leaving it restores the content of default_mode.txt. If that file is
		// missing, balance is restored; "null" is still what change_item receives.
		if (getData(DataUrl + "/adjustment/Cuprum_Custom/cur_mode").equals("roridash")){
			String cmode = getData(DataUrl + "/setting/default_mode.txt");
			String restored = cmode.equals("null") ? "balance" : cmode;
			saveData(restored, DataUrl + "/adjustment/Cuprum_Custom/cur_mode");
			Switch sview = findViewById(R.id.set_dynamic_mode);
			if (sview.isChecked())
				change_item(pkg_name, cmode, app_name);
			Toast.makeText(FloatActivity.this, "模式临时切换到" + restored, Toast.LENGTH_LONG).show();
		} else {
			saveData("roridash", DataUrl + "/adjustment/Cuprum_Custom/cur_mode");	
			Switch sview = findViewById(R.id.set_dynamic_mode);
			if (sview.isChecked())
				change_item(pkg_name, "roridash", app_name);
			Toast.makeText(FloatActivity.this, "模式临时切换到Roridash", Toast.LENGTH_LONG).show();
		}
		change_roridash_btn();
	}

	// 显示调试悬浮窗
	public void show_debug_float(View view){
		// Without overlay permission, opens this app's details screen instead; NEW_TASK lets it
		// start as a separate task.
		if (!Settings.canDrawOverlays(this)) {
			Toast.makeText(FloatActivity.this, "请授权悬浮窗权限", Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
            startActivity(intent);
        } else {
			startService(new Intent(this,InfoFloatService.class));
		}
	}

	// 显示帧率记录悬浮窗
	public void show_fps_recorder(View view){
		if (!Settings.canDrawOverlays(this)) {
			Toast.makeText(FloatActivity.this, "请授权悬浮窗权限", Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
            startActivity(intent);
        } else {
			// The recorder is started only while BackgroundService reports itself running.
			if (BackgroundService.isServiceRunning()){
				startService(new Intent(this,FPSRecorderService.class));
			} else {
				Toast.makeText(FloatActivity.this, "后台服务未运行！", Toast.LENGTH_LONG).show();
			}
		}
	}

	// 回到app
	public void goto_app(View view){
		startActivity(new Intent(this,MainActivity.class));
	}

	// 写入文件
	public void saveData(String data,String path){     
    	// Replaces the whole file with data, with no newline added. Errors are only printed, so
    	// callers cannot tell that a write failed.
    	FileOutputStream fos = null;      
    	File file = new File(path);
		if (!file.exists()){
			try {
    			file.createNewFile();
			} catch (IOException e) {
    			e.printStackTrace();
			}
		}
		try {
    		fos = new FileOutputStream(path);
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

	// 读取文件首行，文件不存在时返回"null"
	public String getData(String path){ 
		// An existing but empty file and a read error both return "", not "null".
		String data = "";
		try {			
			File file = new File(path);
			if (file.exists()){
				InputStream is = new FileInputStream(file);
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				BufferedReader br = new BufferedReader(isr);
				// Only the first line is read; getData never looks at later lines.
				data = br.readLine();
				br.close();
				if (data == null) data = "";
			} else {
				// The string "null" marks a missing file, and callers compare against it.
				data = "null";
			}
		} catch (Exception e) {
            e.printStackTrace();
        }
		return data;
	}
}
