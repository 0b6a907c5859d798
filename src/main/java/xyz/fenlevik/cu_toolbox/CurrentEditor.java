/*
 * Shows the battery's instantaneous current in a small centred popup window, refreshed every two
 * seconds and scaled by a signed divisor kept on the first line of setting/current_fix_value.txt
 * under the app's files directory. onCreate sets baseDir before the timer starts, and the timer
 * posts updateCurrentDisplay to the UI thread. The button handlers each read the divisor, change
 * it and write it back only if it stays within ±1..5,000,000; the next tick then shows the new
 * value. onDestroy cancels the timer so no more ticks are posted.
 */
package xyz.fenlevik.cu_toolbox;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class CurrentEditor extends AppCompatActivity{
    public boolean checkFIleExist(String FilePath){
        File file = new File(FilePath);
        if(!file.exists()){
            return false;
        } else{
            return true;
        }
    }
    /**
     * A missing file yields " ", an empty file yields null from readLine, and an exception leaves
     * the value read so far ("" if it failed before reading).
     */
    public String readFirstLine(String FilePath){
        String fileData = "";
        try {
            File file = new File(FilePath);
            if(file.exists()){
                InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                BufferedReader bf = new BufferedReader(inputStreamReader);  //读取文件
                fileData = bf.readLine();
                bf.close();
            } else {
                fileData = " ";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileData;
    }
    /**
     * Absolute files directory, filled in onCreate; every settings path here is built from it, so
     * the handlers rely on onCreate having run.
     */
    String baseDir = "";
    /**
     * Divisor defaults to 1 when the file is absent. Integer arithmetic truncates: raw 153000 with
     * divisor 1000 gives 153000 × 10 ÷ 1000 = 1530 mA, and raw 1234 with divisor 100 gives 12340 ÷
     * 100 = 123.
     */
    public void updateCurrentDisplay(){
        int currentFixValue = 1;
        int currentValue = 0;
        int displayCurrent = 0;
        if(checkFIleExist(baseDir + "/setting/current_fix_value.txt")){
            currentFixValue = Integer.parseInt(readFirstLine(baseDir + "/setting/current_fix_value.txt"));
        }
        BatteryManager mBatteryManager = (BatteryManager) getApplicationContext().getSystemService(Context.BATTERY_SERVICE);
        currentValue = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        displayCurrent = (currentValue * 10) / currentFixValue;
        TextView showCurrentFormula = findViewById(R.id.current_form);
        String showContent = "Current (mA) = " + currentValue + " × 10 ÷ " + currentFixValue;
        showCurrentFormula.setText(showContent);
        TextView showCurrent = findViewById(R.id.current);
        String showContent1 = displayCurrent + "mA";
        showCurrent.setText(showContent1);
    }
    /**
     * Created in onCreate and cancelled in onDestroy; its background thread must not touch views
     * directly.
     */
    Timer refreshTimer = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context appContext=getApplicationContext();
        baseDir = appContext.getFilesDir().getAbsolutePath();
        setContentView(R.layout.currenteditor);
        //修改窗口属性以实现弹出框效果
        WindowManager.LayoutParams param = getWindow().getAttributes();
        // Assigning rather than OR-ing replaces any earlier window flags; with dimAmount 0 below,
        // the dim flag leaves the content behind fully visible.
        param.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        param.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        param.width = dpToPx(appContext.getResources().getDisplayMetrics().density, 300);
        param.height = dpToPx(appContext.getResources().getDisplayMetrics().density, 170);
        param.gravity = Gravity.CENTER;
        param.x = 0;
        param.y = 0;
        param.dimAmount = 0.0f;
        param.format = PixelFormat.RGBA_8888;
        getWindow().setAttributes(param);
        //设置Timer
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's thread, so the view updates are moved onto the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCurrentDisplay();
                    }
                });
            }
        },0,2000);
    }
    @Override
    protected void onDestroy() {
        refreshTimer.cancel();
        super.onDestroy();
    }
    public void close_float(View view){
        finish();
    }
    /**
     * Rounds to the nearest pixel: 300 dp at density 2.75 is 825.0 + 0.5, which truncates to 825.
     */
    public static int dpToPx(float density,int dp)
    {
        return (int) (dp * density + 0.5f);
    }
    /**
     * Picks a divisor so the shown value is positive while charging and negative otherwise, and
     * scales by 1000 when the raw reading looks larger than a milliamp value. Example: discharging
     * with raw 350000 gives −10 × 1000 = −10000, so the display is 350000 × 10 ÷ −10000 = −350 mA.
     */
    public void reset_current(View view){
        BatteryManager mBatteryManager = (BatteryManager) getApplicationContext().getSystemService(Context.BATTERY_SERVICE);
        int current = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        int batteryStatus = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
        int value = 0;
        if ((batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING && current < 0)
                || (batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING && current > 0)
                || (batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING && current > 0)){
            value = -10;
        } else{
            value = 10;
        }
        // Readings outside ±9999 move the divisor from ±10 to ±10000.
        if(current > 9999 || current < -9999){
            value = value * 1000;
        }
        String textValue = value + "\n";
        writeFile(textValue,baseDir + "/setting/current_fix_value.txt");
    }
    /**
     * A larger divisor shrinks the displayed value tenfold. A divisor of 1000000 would become
     * 10000000, which fails the range check, so the file is left unchanged.
     */
    public void current_divide(View view){
        int currentFixValue = 1;
        int newValue = 1;
        if(checkFIleExist(baseDir + "/setting/current_fix_value.txt")){
            currentFixValue = Integer.parseInt(readFirstLine(baseDir + "/setting/current_fix_value.txt"));
        }
        newValue = currentFixValue * 10;
        if((newValue >= 1 && newValue <= 5000000) || (newValue <= -1 && newValue >= -5000000)){
            String textValue = newValue + "\n";
            writeFile(textValue,baseDir + "/setting/current_fix_value.txt");
        }
    }
    /**
     * Integer division can reach 0: a divisor of 5 becomes 0, which the range check rejects, so
     * the divisor never becomes zero this way. −10 becomes −1, which is kept.
     */
    public void current_multiply(View view){
        int currentFixValue = 1;
        int newValue = 1;
        if(checkFIleExist(baseDir + "/setting/current_fix_value.txt")){
            currentFixValue = Integer.parseInt(readFirstLine(baseDir + "/setting/current_fix_value.txt"));
        }
        newValue = currentFixValue / 10;
        if((newValue >= 1 && newValue <= 5000000) || (newValue <= -1 && newValue >= -5000000)){
            String textValue = newValue + "\n";
            writeFile(textValue,baseDir + "/setting/current_fix_value.txt");
        }
    }
    /**
     * Flips the sign of every displayed reading; the magnitude is unchanged, so this only fails
     * when the stored value is already outside the range.
     */
    public void current_reverse(View view){
        int currentFixValue = 1;
        int newValue = 1;
        if(checkFIleExist(baseDir + "/setting/current_fix_value.txt")){
            currentFixValue = Integer.parseInt(readFirstLine(baseDir + "/setting/current_fix_value.txt"));
        }
        newValue = currentFixValue * -1;
        if((newValue >= 1 && newValue <= 5000000) || (newValue <= -1 && newValue >= -5000000)){
            String textValue = newValue + "\n";
            writeFile(textValue,baseDir + "/setting/current_fix_value.txt");
        }
    }
    /**
     * Halves the divisor, doubling the displayed current. An odd value truncates (15 becomes 7),
     * and 1 becomes 0, which is rejected.
     */
    public void dual_battery(View view){
        int currentFixValue = 1;
        int newValue = 1;
        if(checkFIleExist(baseDir + "/setting/current_fix_value.txt")){
            currentFixValue = Integer.parseInt(readFirstLine(baseDir + "/setting/current_fix_value.txt"));
        }
        newValue = currentFixValue / 2;
        if((newValue >= 1 && newValue <= 5000000) || (newValue <= -1 && newValue >= -5000000)){
            String textValue = newValue + "\n";
            writeFile(textValue,baseDir + "/setting/current_fix_value.txt");
        }
    }
    /**
     * Doubles the divisor, halving the displayed current; the reverse of dual_battery up to
     * truncation.
     */
    public void single_battery(View view){
        int currentFixValue = 1;
        int newValue = 1;
        if(checkFIleExist(baseDir + "/setting/current_fix_value.txt")){
            currentFixValue = Integer.parseInt(readFirstLine(baseDir + "/setting/current_fix_value.txt"));
        }
        newValue = currentFixValue * 2;
        if((newValue >= 1 && newValue <= 5000000) || (newValue <= -1 && newValue >= -5000000)){
            String textValue = newValue + "\n";
            writeFile(textValue,baseDir + "/setting/current_fix_value.txt");
        }
    }
    /**
     * Replaces the whole file with content. If the setting directory does not exist, createNewFile
     * throws, the stream cannot open, and the method returns without writing. getBytes uses the
     * platform default charset.
     */
    public void writeFile(String content,String path){
        File file = new File(path);
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        try {
            out.write(content.getBytes());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
