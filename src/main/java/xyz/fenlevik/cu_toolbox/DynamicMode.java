/*
 * Keeps a list of apps, each paired with a scheduling mode word, stored as "package mode name"
 * lines in setting/dynamic_mode_list.txt. onCreate applies the theme from theme.txt, makes sure
 * the list file exists, loads it into three parallel arrays using slots 1..appCount, and builds
 * one row per live entry. A search from the keyboard adds up to five matching installed apps with
 * mode "balance". A single tap opens FloatSeekbar with the entry's mode, and its result replaces
 * that mode. A double tap marks the entry deleted. The list is written back in onStop.
 */
package xyz.fenlevik.cu_toolbox;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class DynamicMode extends AppCompatActivity {
    public boolean checkFIleExist(String FilePath){
        File file = new File(FilePath);
        if(!file.exists()){
            return false;
        } else{
            return true;
        }
    }
    /**
     * A missing file yields " ", which matches no theme in onCreate. An empty file yields "", and
     * an exception keeps whatever was read so far.
     */
    public String readFirstLine(String FilePath){
        String fileData = "";
        try {
            File file = new File(FilePath);
            if(file.exists()){
                InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
                BufferedReader bf = new BufferedReader(inputStreamReader);  //读取文件
                fileData = bf.readLine();
                bf.close();
                if (fileData == null) fileData = "";
            } else {
                fileData = " ";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileData;
    }
    String baseDir = "";
    /**
     * Array index of the row last single-tapped; onActivityResult writes the returned mode there.
     * It stays −1 until the first tap.
     */
    int selectedPosition = -1;//点击的列表位置
    /**
     * Taps counted within one 200 ms window by handleItemClick.
     */
    int clickCount = 0;//点击次数
    Handler handler = new Handler();
    //接收FloatSeekbar返回数据
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        try {
            String selectedMode = data.getStringExtra("mode");
            modes[selectedPosition] = selectedMode;
            rebuildAppList();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Number of used slots, including those marked deleted. Slot 0 is never used, so indices run
     * 1..appCount.
     */
    int appCount = 0;//app个数
    String[] appNames = new String[200];//app名称
    String[] modes = new String[200];//对应模式
    String[] packageNames = new String[200];//包名
    /**
     * Draws at the drawable's intrinsic size, using ARGB_8888 unless the drawable reports itself
     * opaque. Drawables with no intrinsic size give −1 here, and createBitmap then throws;
     * rebuildAppList catches this and leaves the icon empty.
     */
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, width, height);
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }


    /**
     * Each tap increments the counter and schedules a check 200 ms later. Taps at 0 ms and 120 ms
     * mean the first check, at 200 ms, sees 2 and deletes. It then clears every pending callback
     * on this handler, including the second tap's check, and resets the count. A lone tap sees 1
     * and opens the mode picker.
     */
    private void handleItemClick(final int position) {
        clickCount++;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (clickCount == 2) {//双击事件 删除App
                    packageNames[position] = "deleted";
                    appNames[position] = "";
                    modes[position] = "";
                    rebuildAppList();
                } else if (clickCount == 1) {//单击事件 设置动态模式
                    selectedPosition = position;
                    Intent seekbarIntent = new Intent(DynamicMode.this, FloatSeekbar.class);
                    seekbarIntent.putExtra("mode",modes[position]);
                    startActivityForResult(seekbarIntent, 11);
                }
                handler.removeCallbacksAndMessages(null);
                clickCount = 0;//重置点击计数器
            }
        }, 200);//延迟200毫秒以区分单击和双击
    }

    public static int dpToPx(float density,int dp)
    {
        return (int) (dp * density + 0.5f);
    }
    /**
     * Each row's view id is its array index, so a click maps back to the right slot. Deleted slots
     * are skipped but keep their index. The hint text appears only when appCount is 0, not when
     * every entry has been deleted.
     */
    private void rebuildAppList(){
        LinearLayout listLayout = findViewById(R.id.app_list_layout);
        float densityVal =getApplicationContext().getResources().getDisplayMetrics().density;
        listLayout.removeAllViews();
        if(appCount == 0){
            TextView text = new TextView(this);
            text.setWidth(listLayout.getWidth());
            text.setHeight(dpToPx(densityVal,120));
            text.setGravity(Gravity.CENTER);
            text.setTextSize(14);
            text.setTextColor(Color.BLACK);
            text.setText("尚未添加任何应用的自动设定\n请输入需要的APP名称/包名并回车以添加");
            listLayout.addView(text);
            return;
        }else{
            for(int i=1;i<=appCount;i++){
                if(packageNames[i].equals("deleted")){
                    continue;
                }
                //构建列表项
                LinearLayout listItem = new LinearLayout(this);
                listItem.setId(i);
                listItem.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                listItem.setPadding(dpToPx(densityVal, 5),dpToPx(densityVal, 5),dpToPx(densityVal, 5),dpToPx(densityVal, 5));
                listItem.setOrientation(LinearLayout.HORIZONTAL);
                // The row is added before its layout params are read, because addView is what
                // gives it LinearLayout params; before that, the cast would get null.
                listLayout.addView(listItem);
                LinearLayout.LayoutParams listItem_params = (LinearLayout.LayoutParams) listItem.getLayoutParams();
                listItem_params.topMargin = dpToPx(densityVal, 5);
                listItem_params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                listItem_params.height = dpToPx(densityVal, 60);
                listItem.setLayoutParams(listItem_params);

                //构建APP图标
                ImageView appIcon = new ImageView(this);
                appIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                PackageManager iconLoader = getPackageManager();
                try{
                    // If the package is no longer installed this throws; the row is still added,
                    // without an icon.
                    ApplicationInfo info = iconLoader.getApplicationInfo(packageNames[i], PackageManager.GET_META_DATA);
                    Drawable icon = info.loadIcon(iconLoader);
                    appIcon.setImageBitmap(drawableToBitmap(icon));
                } catch(Exception e){
                    e.printStackTrace();
                }
                listItem.addView(appIcon);
                LinearLayout.LayoutParams appIcon_params = (LinearLayout.LayoutParams) appIcon.getLayoutParams();
                appIcon_params.width = dpToPx(densityVal, 45);
                appIcon_params.height = dpToPx(densityVal, 45);
                appIcon.setLayoutParams(appIcon_params);

                //APP名称和信息
                TextView appText = new TextView(this);
                appText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                appText.setTextSize(14);
                appText.setLineHeight(dpToPx(densityVal, 20));
                //截断字符串
                String dispName = appNames[i];
                // Names longer than 30 characters are cut to their first 30.
                if(dispName.length() > 30){
                    dispName = dispName.substring(0,30);
                }
                appText.setTextColor(Color.BLACK);
                //设置内容
                appText.setText(dispName + "\n运行时调度模式设定为 " + modes[i]);
                listItem.addView(appText);
                LinearLayout.LayoutParams appText_params = (LinearLayout.LayoutParams) appText.getLayoutParams();
                appText_params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                appText_params.height = dpToPx(densityVal, 50);
                appText_params.leftMargin = dpToPx(densityVal, 10);
                appText.setLayoutParams(appText_params);
                //点击事件
                listItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int clickedPosition = view.getId();
                        handleItemClick(clickedPosition);
                    }
                });
            }
        }
        return;
    }
    /**
     * Lines with fewer than two space-separated tokens are skipped. The rest of the line after the
     * mode is the name, spaces included, and "" when absent. On an exception, the entries read so
     * far remain.
     */
    private void loadAppList(){
        try {
            appCount = 0;
            File configFile = new File(baseDir + "/setting/dynamic_mode_list.txt");
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8);
            BufferedReader bf = new BufferedReader(inputStreamReader);  //读取文件
            String _appPackageName;
            String _appMode;
            String _appName;
            String fileData;
            while ((fileData = bf.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(fileData, " ");//按空格拆分字符串
                if(st.countTokens()<2){//应保证能解析出包名和模式
                    continue;
                }
                appCount++;
                _appPackageName = st.nextToken();
                _appMode = st.nextToken();
                // nextToken("") switches to an empty delimiter set and returns the rest of the
                // line, including the space before it, which trim removes.
                _appName = st.hasMoreTokens() ? st.nextToken("").trim() : "";
                packageNames[appCount] = _appPackageName;
                modes[appCount] = _appMode;
                appNames[appCount] = _appName;
            }
            bf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes in the same "package mode name" layout that loadAppList parses. An empty name leaves
     * a trailing space, and the line still has two tokens.
     */
    private void saveAppList(){
        String writeCache = "";
        for(int i=1;i<=appCount;i++){
            if(packageNames[i] != "deleted"){
                writeCache = writeCache + packageNames[i] + " " + modes[i] + " " + appNames[i] + "\n";
            }
        }
        writeFile(writeCache,baseDir + "/setting/dynamic_mode_list.txt");
    }
    /**
     * Matching is a case-sensitive substring test on the label or package name, in display-name
     * order, stopping after 5 hits. An empty key matches everything, so the first five apps by
     * name are added. Apps already listed count toward the five, and their mode is reset to
     * "balance".
     */
    public void searchApps(){
        boolean putSuccess = false;
        EditText keyWord = findViewById(R.id.dynamic_et);
        String key = keyWord.getText().toString();
        PackageManager pm =getPackageManager();
        @SuppressLint("QueryPermissionsNeeded")
        List<ApplicationInfo> apps= pm.getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES);
        Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(pm));//排序
        int MaxCount = 5;//只允许同时添加5个APP
        int count = 0;
        for (ApplicationInfo temp: apps) {
            String appName = temp.loadLabel(pm).toString();
            String appPackageName = temp.packageName;
            if(appName.contains(key) || appPackageName.contains(key)) {
                count++;
                addOrUpdateApp(appPackageName,"balance",appName);
                putSuccess = true;
                if(count >= MaxCount){
                    break;
                }
            }
        }
        if(putSuccess){
            rebuildAppList();
            Handler handler = new Handler();
            // Posted so the scroll runs after the new rows have been laid out; scrolling at once
            // would stop short of them.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ScrollView scrollView = findViewById(R.id.app_list_scroll);
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        } else{
            Toast.makeText(this,"未找到目标app",Toast.LENGTH_LONG).show();
        }
        return;
    }
    /**
     * A mode of "null" leaves an existing entry's mode unchanged, and "mode" gives a new entry
     * "balance". Deleted slots have the package "deleted", so re-adding an app takes a new slot.
     * The 199 limit keeps the highest index within the 200-slot arrays.
     */
    public void addOrUpdateApp(String ThisPackageName,String DispIndex,String ThisName){
        boolean isExist = false;
        for(int i=1;i<=appCount;i++) {
            if(packageNames[i].equals(ThisPackageName)){
                isExist = true;
                if(!DispIndex.equals("null")){
                    modes[i] = DispIndex;
                }
            }
        }
        if(!isExist && appCount < 199){//新增
            appCount++;
            packageNames[appCount] = ThisPackageName;
            if(!DispIndex.equals("mode")){
                modes[appCount] = DispIndex;
            } else{
                modes[appCount] = "balance";
            }
            appNames[appCount] = ThisName;
        }
        return;
    }
    public void go_back(View view){
        finish();
    }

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
    @SuppressLint("SuspiciousIndentation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // baseDir and the theme must be set before super.onCreate for setTheme to apply to this
        // activity.
        baseDir = getApplicationContext().getFilesDir().getAbsolutePath();
        //动态主题
        String Theme = readFirstLine(baseDir + "/setting/theme.txt");
        if(Theme.contains("white")){
            setTheme(R.style.WhiteTheme);
        }else if(Theme.contains("blue")){
            setTheme(R.style.BlueTheme);
        }else if(Theme.contains("pink")){
            setTheme(R.style.PinkTheme);
        }else if(Theme.contains("yellow")){
            setTheme(R.style.YellowTheme);
        }

        super.onCreate(savedInstanceState);

        // The custom title feature must be requested before setContentView, and its layout is set
        // after.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.dynamic_mode_plus);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_2);   //加载标题栏
        //更新标题
        TextView UI_AppTitle = findViewById(R.id.app_title);
        UI_AppTitle.setText("动态模式设定");
        //创建/读取配置文件
        if(!checkFIleExist(baseDir + "/setting/dynamic_mode_list.txt")){
            writeFile("",baseDir + "/setting/dynamic_mode_list.txt");
        }
        loadAppList();
        //更新app list
        rebuildAppList();
        //设置搜索事件监听
        EditText keyWord = findViewById(R.id.dynamic_et);
        keyWord.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    searchApps();
                }
                // Returning false lets the keyboard's default handling of the action continue.
                return false;
            }
        });
        return;
    }
    @Override
    protected void onStop(){
        //设置切换时保存列表
        saveAppList();
        super.onStop();
    }
}
