/*
 * Loads a performance record and shows summary figures and four two-series charts: frame rate with
 * jank, CPU and GPU frequency, CPU and GPU usage, and battery temperature with power. Samples go
 * into eight parallel field arrays. They come from the app's internal record file in onCreate, or
 * from a document picked through open_record and read in onActivityResult. RECORD_NUM and DIFF_VAL
 * are set by the loader and read by every print method, so a load must finish before printing.
 * Charts shrink the data to at most 400 points by averaging buckets of about DIFF_VAL samples, and
 * save_record copies the internal record to the public Documents folder.
 */
package xyz.fenlevik.cu_toolbox;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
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
import java.util.Objects;
import java.util.StringTokenizer;

public class FPSAnalysis extends Activity {
	/**
	 * Private files directory of the app, set in onCreate and used as the base for the setting and
	 * record paths.
	 */
	String DataUrl="";
	/**
	 * Number of samples parsed, at most 14400. DIFF_VAL is the number of samples per chart point
	 * and is never below 1.
	 */
	int RECORD_NUM=0;
	float DIFF_VAL=1;
    /**
     * Parallel arrays: index i in all eight describes one record line. Their capacity of 15000 is
     * above the 14400 read cap, so slots past the data hold zeros.
     */
    int[] FPS = new int[15000];
	int[] JANK = new int[15000];
	int[] CPU_MAX_FREQ = new int[15000];
	int[] GPU_FREQ = new int[15000];
	int[] CPU_USAGE = new int[15000];
	int[] GPU_USAGE = new int[15000];
	int[] BATT_TEMP = new int[15000];
	int[] WATT = new int[15000];
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		DataUrl = getApplicationContext().getFilesDir().getAbsolutePath();
		// The theme is read before super.onCreate because setTheme must be applied before any view
		// is built. getData returns "null" for a missing file, which matches no colour, so the
		// default theme stays.
		String temp=getData(DataUrl+"/setting/theme.txt");
		if (temp.contains("white"))setTheme(R.style.WhiteTheme);
		else if (temp.contains("blue"))setTheme(R.style.BlueTheme);
		else if (temp.contains("pink"))setTheme(R.style.PinkTheme);
		else if (temp.contains("yellow"))setTheme(R.style.YellowTheme);
        super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, and setFeatureInt only works after
		// it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.fps_analysis);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
		TextView mTitle = findViewById(R.id.app_title);
		TextView mTitleIcon = findViewById(R.id.app_title_icon);
		Typeface mTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(),"fonts/app_typeface.ttf");
		mTitle.setTypeface(mTypeface);
		mTitleIcon.setTypeface(mTypeface);
		// Loading runs first so RECORD_NUM and DIFF_VAL are set before any print method reads
		// them.
		read_record();
		print_info();
		print_fps();
		print_freq();
		print_usage();
		print_temp_walt();
    }
	@Override
	protected void onActivityResult(int req_id,int res_id,Intent result) {
        super.onActivityResult(req_id,res_id,result);
		// A cancelled picker returns no Intent; the figures shown stay as they are.
		if (result == null) return;
		// Fresh arrays make any sample past the new count read as zero instead of a value left
		// from the previous record.
		FPS = new int[15000];
		JANK = new int[15000];
		CPU_MAX_FREQ = new int[15000];
		GPU_FREQ = new int[15000];
		CPU_USAGE = new int[15000];
		GPU_USAGE = new int[15000];
		BATT_TEMP = new int[15000];
		WATT = new int[15000];
		// The document is closed however the read ends.
		try (InputStream data = getContentResolver().openInputStream(result.getData())) {
			// requireNonNull turns a null stream into an exception caught below, which leaves
			// whatever count was set.
			InputStreamReader wr = new InputStreamReader(Objects.requireNonNull(data));
			BufferedReader br = new BufferedReader(wr);
			String str;
			RECORD_NUM=0;
			while ((str = br.readLine()) != null) {
				// Each line holds eight space-separated integers. Lines past 14400 are ignored.
				if (RECORD_NUM>=14400)break;
				StringTokenizer st = new StringTokenizer(str," ");
				FPS[RECORD_NUM]=Integer.parseInt(st.nextToken());
				JANK[RECORD_NUM]=Integer.parseInt(st.nextToken());
				CPU_MAX_FREQ[RECORD_NUM]=Integer.parseInt(st.nextToken());
				GPU_FREQ[RECORD_NUM]=Integer.parseInt(st.nextToken());
				CPU_USAGE[RECORD_NUM]=Integer.parseInt(st.nextToken());
				GPU_USAGE[RECORD_NUM]=Integer.parseInt(st.nextToken());
				// In the file, the power value comes before the battery temperature, unlike the
				// field order.
				WATT[RECORD_NUM]=Integer.parseInt(st.nextToken());
				BATT_TEMP[RECORD_NUM]=Integer.parseInt(st.nextToken());
				RECORD_NUM+=1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Example: 1000 samples give DIFF_VAL 2.5, so 400 points. 300 samples give DIFF_VAL 1, so
		// one point per sample.
		if (RECORD_NUM>400)DIFF_VAL=(float)RECORD_NUM/400;
		else DIFF_VAL=1;
		print_info();
		print_fps();
		print_freq();
		print_usage();
		print_temp_walt();
    }
	public void open_record(View view) {
		Button backup = findViewById(R.id.backup);
		backup.setEnabled(false);
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("text/plain");
		// The chosen document arrives in onActivityResult, which does not check this request code.
		startActivityForResult(intent, 42);
		
	}
	public void save_record(View view) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
			String[] permissionx = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
			ActivityCompat.requestPermissions(this,permissionx,1);
		}
		// The millisecond timestamp in the name makes each save a new file.
		String save_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/fps-record_" + System.currentTimeMillis() +".txt";
		File save_file=new File(save_path);
		try (FileOutputStream fos = new FileOutputStream(save_file)) {
			String file_url = DataUrl + "/bin/fps_record.txt";
			File file = new File(file_url);
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line = "";
            // readLine drops line terminators, so every line is written back ending in "\n", using
            // the platform default charset.
            while((line = br.readLine()) != null) {
				fos.write((line+"\n").getBytes());
			}
			br.close();
		}
		catch (Exception e) {
			Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, "已保存到"+save_path,Toast.LENGTH_LONG).show();
		Button backup = findViewById(R.id.backup);
		backup.setEnabled(false);
	}
	public void read_record() {
		try {
			String file_url = DataUrl + "/bin/fps_record.txt";
			File file = new File(file_url);
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String str;
			RECORD_NUM=0;
			while ((str = br.readLine()) != null) {
				if (RECORD_NUM>=14400)break;
				StringTokenizer st = new StringTokenizer(str," ");
				FPS[RECORD_NUM]=Integer.parseInt(st.nextToken());
				JANK[RECORD_NUM]=Integer.parseInt(st.nextToken());
				CPU_MAX_FREQ[RECORD_NUM]=Integer.parseInt(st.nextToken());
				GPU_FREQ[RECORD_NUM]=Integer.parseInt(st.nextToken());
				CPU_USAGE[RECORD_NUM]=Integer.parseInt(st.nextToken());
				GPU_USAGE[RECORD_NUM]=Integer.parseInt(st.nextToken());
				WATT[RECORD_NUM]=Integer.parseInt(st.nextToken());
				BATT_TEMP[RECORD_NUM]=Integer.parseInt(st.nextToken());
				RECORD_NUM+=1;
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}	
		if (RECORD_NUM>400)DIFF_VAL=(float)RECORD_NUM/400;
		else DIFF_VAL=1;
	}
	public void print_info() {
		long fps_sum=0,jank_sum=0,watt_sum=0,batt_temp_sum=0;
		int fps_max=0,jank_max=0;
		float batt_temp_avg=0,fps_std=0,fps_avg=0,jank_avg=0,watt_max=0,watt_min=99999,batt_temp_max=0,batt_temp_min=999,watt_avg=0;
        // One pass gathers the sums and extremes. The minimums start from 99999 and 999 so the
        // first sample replaces them.
        for (int i = 0;i < RECORD_NUM;i+=1) {
			fps_sum+=FPS[i];
			jank_sum+=JANK[i];
			watt_sum+=WATT[i];
			batt_temp_sum+=BATT_TEMP[i];
			if (FPS[i]>fps_max)fps_max=FPS[i];
			if (JANK[i]>jank_max)jank_max=JANK[i];
			if (WATT[i]<watt_min)watt_min=WATT[i];
			if (WATT[i]>watt_max)watt_max=WATT[i];
			if (BATT_TEMP[i]<batt_temp_min)batt_temp_min=BATT_TEMP[i];
			if (BATT_TEMP[i]>batt_temp_max)batt_temp_max=BATT_TEMP[i];
		}
		// Float division: with zero samples the averages become NaN and the minimums keep their
		// starting values.
		fps_avg=(float)fps_sum/RECORD_NUM;
		double fps_std_sum = 0.0f;
		for (int i = 0;i < RECORD_NUM;i+=1) {
			fps_std_sum+=Math.pow(FPS[i]-fps_avg,2);
		}
		// Population standard deviation, dividing by the sample count rather than by count minus
		// one.
		fps_std=( float ) Math.sqrt(fps_std_sum/RECORD_NUM);
		// Power is divided by 1000 and temperature by 10 for display, for example 4500 becomes 4.5
		// and 385 becomes 38.5.
		watt_avg=(float)watt_sum/RECORD_NUM/1000;
		watt_max=watt_max/1000;
		watt_min=watt_min/1000;
		batt_temp_avg=(float)batt_temp_sum/RECORD_NUM/10;
		batt_temp_max=batt_temp_max/10;
		batt_temp_min=batt_temp_min/10;
		jank_avg=(float)jank_sum/RECORD_NUM;
		TextView fps_tv = findViewById(R.id.fps_tv);
		TextView jank_tv = findViewById(R.id.jank_tv);
		TextView temp_tv = findViewById(R.id.temp_tv);
		TextView watt_tv = findViewById(R.id.watt_tv);
		Typeface mTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(),"fonts/app_typeface.ttf");
		fps_tv.setTypeface(mTypeface);
		jank_tv.setTypeface(mTypeface);
		temp_tv.setTypeface(mTypeface);
		watt_tv.setTypeface(mTypeface);
		fps_tv.setText("FPS.Avg: "+fps_avg+"  FPS.Max: "+fps_max+"  FPS.Std: "+fps_std);
		jank_tv.setText("JANK.Avg: "+jank_avg+"  JANK.Max: "+jank_max);
		temp_tv.setText("TEMP.Avg: "+batt_temp_avg+"  TEMP.Max: "+batt_temp_max+" TEMP.Min: "+batt_temp_min);
		watt_tv.setText("WATT.Avg: "+watt_avg+"  WATT.Max: "+watt_max+" WATT.Min: "+watt_min);
	}
	public void print_fps() {
		int start=0,end=0;
		int fps_avg=0,jank_avg=0,j=0,fps_temp=0,jank_temp=0;
		int[] fps_int = new int[401];
		int[] jank_int = new int[401];
		// Each pass averages one bucket, from the previous end to round(DIFF_VAL*j). The loop
		// stops once the end reaches the sample count or 400 points are made.
		while (end < RECORD_NUM && j < 400) {
			j+=1;
			fps_temp=0;
            jank_temp=0;
			start=end;
			end=Math.round(DIFF_VAL*j);
			// Both bounds are inclusive, so each boundary sample counts in two buckets. With
			// DIFF_VAL 2.5, bucket 1 covers samples 0 to 3 and bucket 2 covers 3 to 5.
			for (int i=start;i<=end;i+=1) {
				fps_temp += FPS[i];
                jank_temp += JANK[i];
			}
			// Integer division truncates the average, for example 179 over 3 samples gives 59.
			fps_avg=fps_temp/(end-start+1);
			jank_avg=jank_temp/(end-start+1);
			// j starts at 1, so slot 0 stays zero. j is then passed on as the point count.
			fps_int[j]=fps_avg;
			jank_int[j]=jank_avg;
		}
		ChartView fps_view = findViewById(R.id.fps_view);
		// Fixed axis labels from 0 to 120 in steps of 12.
		String[] fps_title = {"0","12","24","36","48","60","72","84","96","108","120"};
		fps_view.SetInfo(fps_title,fps_int,jank_int,j,"FPS", "JANK");
	}
	public void print_freq() {
		int start=0,end=0;
		int cpu_freq_avg=0,gpu_freq_avg=0,j=0,cpu_freq_temp=0,gpu_freq_temp=0;
		int[] cpu_freq_int = new int[401];
		int[] gpu_freq_int = new int[401];
		// Same bucketing as print_fps, applied to CPU and GPU frequency.
		while (end < RECORD_NUM && j < 400) {
			j+=1;
			cpu_freq_temp=0;
            gpu_freq_temp=0;
			start=end;
			end=Math.round(DIFF_VAL*j);
			for (int i=start;i<=end;i+=1) {
				cpu_freq_temp += CPU_MAX_FREQ[i];
                gpu_freq_temp += GPU_FREQ[i];
			}
			cpu_freq_avg=cpu_freq_temp/(end-start+1);
			gpu_freq_avg=gpu_freq_temp/(end-start+1);
			cpu_freq_int[j]=cpu_freq_avg;
			gpu_freq_int[j]=gpu_freq_avg;
		}
		ChartView freq_view = findViewById(R.id.freq_view);
		// Fixed frequency axis labels from 0 to 4000 in steps of 400.
		String[] freq_title = {"0","400","800","1200","1600","2000","2400","2800","3200","3600","4000"};
		freq_view.SetInfo(freq_title,cpu_freq_int,gpu_freq_int,j,"cpu_freq", "gpu_freq");
	}
	public void print_usage() {
		int start=0,end=0;
		int cpu_usage_avg=0,gpu_usage_avg=0,j=0,cpu_usage_temp=0,gpu_usage_temp=0;
		int[] cpu_usage_int = new int[401];
		int[] gpu_usage_int = new int[401];
		// Same bucketing as print_fps, applied to CPU and GPU usage.
		while (end < RECORD_NUM && j < 400) {
			j+=1;
			cpu_usage_temp=0;
            gpu_usage_temp=0;
			start=end;
			end=Math.round(DIFF_VAL*j);
			for (int i=start;i<=end;i+=1) {
				cpu_usage_temp += CPU_USAGE[i];
                gpu_usage_temp += GPU_USAGE[i];
			}
			cpu_usage_avg=cpu_usage_temp/(end-start+1);
			gpu_usage_avg=gpu_usage_temp/(end-start+1);
			cpu_usage_int[j]=cpu_usage_avg;
			gpu_usage_int[j]=gpu_usage_avg;
		}
		ChartView usage_view = findViewById(R.id.usage_view);
		// Usage axis labels from 0 to 100 in steps of 10.
		String[] usage_title = {"0","10","20","30","40","50","60","70","80","90","100"};
		usage_view.SetInfo(usage_title,cpu_usage_int,gpu_usage_int,j,"cpu_usage", "gpu_usage");
	}
	public void print_temp_walt() {
		int start=0,end=0;
		int temp_avg=0,walt_avg=0,j=0,temp_temp=0,walt_temp=0;
		int[] temp_int = new int[401];
		int[] walt_int = new int[401];
		while (end < RECORD_NUM && j < 400) {
			j+=1;
			temp_temp=0;
            walt_temp=0;
			start=end;
			end=Math.round(DIFF_VAL*j);
			for (int i=start;i<=end;i+=1) {
				// Each sample is scaled with integer division before summing, so 385 adds 38 and a
				// power of 4567 adds 45, which matches the "WATT(1/10)" legend.
				temp_temp += BATT_TEMP[i]/10;
                walt_temp += WATT[i]/100;
			}
			temp_avg=temp_temp/(end-start+1);
			walt_avg=walt_temp/(end-start+1);
			temp_int[j]=temp_avg;
			walt_int[j]=walt_avg;
		}
		ChartView temp_walt_view = findViewById(R.id.temp_walt_view);
		// Axis labels from 0 to 150 in steps of 15, shared by both series.
		String[] temp_walt_title = {"0","15","30","45","60","75","90","105","120","135","150"};
		temp_walt_view.SetInfo(temp_walt_title,temp_int,walt_int,j,"TEMP(℃)", "WATT(1/10)");
	}
	public void go_setting(View view) {
		// Only disables the tapped view. go_about does the same.
		view.setEnabled(false);
	}
	public void go_about(View view) {
		view.setEnabled(false);
	}
	/**
	 * Writes data in the platform default charset and replaces any existing content. If the file
	 * cannot be opened, the error is logged and nothing is written.
	 */
	public void saveData(String data,String url) {
		FileOutputStream out = null;
        File file=new File(url);
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		try {
			out=new FileOutputStream(url);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		try {
			out.write(data.getBytes());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns only the first line of the file ("" when it is empty), or the string "null" when the
	 * file does not exist.
	 */
	public String getData(String url) {
		FileInputStream fin=null;
		String data="";
		try {
			File file=new File(url);
            if(file.exists()){
				fin = new FileInputStream(file);
				InputStreamReader wr = new InputStreamReader(fin, "UTF-8");
				BufferedReader br = new BufferedReader(wr);
				data = br.readLine();
				br.close();
				if (data == null) data = "";
            }else{
                data = "null";
            }	
		} catch(Exception e) {
			// A read error leaves the initial "", so the caller gets an empty string.
			e.printStackTrace();
		}
		return data;
	}
}
