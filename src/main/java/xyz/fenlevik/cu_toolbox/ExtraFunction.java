/*
 * Screen of extra tools: a floating monitor, a module editor and a system-app module installer.
 * The theme word from setting/theme.txt picks a style before super.onCreate, as in the other
 * screens. One button starts the FloatMonitor service if overlays are allowed, or otherwise opens
 * this app's details page in system settings. Another opens CustomEditor. The install button first
 * asks for confirmation, then runs a magisk module install on system_app.zip in the files
 * directory and reports success when the command's result is 0.
 */
package xyz.fenlevik.cu_toolbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ExtraFunction extends AppCompatActivity{
    String baseDir = "";
    /**
     * A missing file returns " ", which contains no theme word, so the default theme stays.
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
                if (fileData == null) fileData = "";
            } else {
                fileData = " ";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileData;
    }
    /**
     * Returns what the shell command object reports; callers here treat 0 as success.
     */
    public int runShellCommand(String cmd) {
        return shell.ShellCommand.create(cmd).execute();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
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

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.extend);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_2);   //加载标题栏
        //更新标题
        TextView UI_AppTitle = findViewById(R.id.app_title);
        UI_AppTitle.setText("CuToolbox 扩展功能");
    }
    public void show_float_monitor(View view){
        // Without overlay permission, the monitor service is not started; the user is sent to the
        // app details page and must tap again after granting it.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this,"请授权悬浮窗权限",Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            // Adds a new-task flag to the intent that opens the settings screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", this.getApplicationContext().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }else{
            startService(new Intent(ExtraFunction.this,FloatMonitor.class));
        }
    }
    public void flash_module(View view){
        Intent moduleMaker = new Intent(ExtraFunction.this, CustomEditor.class);
        startActivity(moduleMaker);
    }
    public void flash_system_app(View view){
        // The install runs only from the positive button; cancel just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("安装扩展模块后有几率导致无法开机，确定要安装吗？");
        builder.setPositiveButton("安装", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The zip path depends on baseDir, which onCreate sets; the result code alone
                // chooses the toast message.
                int result = runShellCommand("magisk --install-module " + baseDir + "/system_app.zip");
                Toast.makeText(getApplicationContext(), result == 0 ? "模块安装成功,重启生效" : "模块安装失败",Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss(); // 关闭 (关闭弹窗)
            }
        });
        builder.show();
    }
    public void go_back(View view){
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
