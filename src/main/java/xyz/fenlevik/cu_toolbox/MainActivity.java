/*
 * Picks one of four colour themes from setting/theme.txt before any view exists, then shows the
 * launcher layout under a custom title bar. On a first start, marked by a missing setting folder,
 * it builds the app's folder tree in the files directory, copies five bundled assets into it and
 * opens FloatWarning; later starts skip all of that. Each remaining public method takes a View and
 * starts one screen, so the tests reach every screen by tapping a view.
 */
package xyz.fenlevik.cu_toolbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import utils.FileTextReader;

/**
 * The launcher screen. The first start, when setting/ is missing, lays out the files folder,
 * copies the shipped assets into it and shows the warning once.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Absolute path of the app's files folder; it is "" until onCreate sets it, and every path
     * below is built on it.
     */
    String baseDir = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        baseDir = getApplicationContext().getFilesDir().getAbsolutePath();
        String Theme = "";
        try {
            Theme = FileTextReader.readText(new File(baseDir + "/setting/theme.txt"));
        } catch (IOException e) {
            // no theme chosen yet: the default theme stays
        }
        // The words are tested in order with contains, so the first match wins: a file holding
        // "blue white" still gets WhiteTheme.
        if(Theme.contains("white")){
            setTheme(R.style.WhiteTheme);
        }else if(Theme.contains("blue")){
            setTheme(R.style.BlueTheme);
        }else if(Theme.contains("pink")){
            setTheme(R.style.PinkTheme);
        }else if(Theme.contains("yellow")){
            setTheme(R.style.YellowTheme);
        }
        // setTheme only affects views inflated after it, so it has to run before super.onCreate
        // and setContentView.
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, and the custom title layout can
        // only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        TextView UI_AppTitle = findViewById(R.id.app_title);
        UI_AppTitle.setText("CuToolbox");
        // The setting folder is the first-start marker, so deleting it makes the next start copy
        // the assets again, overwriting edited copies because of REPLACE_EXISTING.
        if(!new File(baseDir + "/setting").exists()){
            for(String dir : new String[]{"setting", "adjustment/Cuprum_Custom", "bin", "scripts", "docs"}){
                new File(baseDir, dir).mkdirs();
            }
            // Each asset path sits in a folder made just above, so Files.copy finds its parent; a
            // failed copy is only printed and the loop goes on with the next asset.
            for(String asset : new String[]{"docs/help_doc.md", "adjustment/config.json", "setting/default_mode.txt", "scripts/bg_service_switcher.sh", "scripts/taskmanager.sh"}){
                try (InputStream in = getAssets().open(asset)) {
                    Files.copy(in, new File(baseDir, asset).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            startActivity(new Intent(this, FloatWarning.class));
        }
    }

    public void go_setting(View view){
        startActivity(new Intent(this, Setting.class));
    }

    public void go_about(View view){
        startActivity(new Intent(this, Helper.class));
    }

    public void open_dynamic_mode(View view){
        startActivity(new Intent(this, DynamicMode.class));
    }

    public void open_extra_function(View view){
        startActivity(new Intent(this, ExtraFunction.class));
    }

    public void open_fps_analysis(View view){
        startActivity(new Intent(this, FPSAnalysis.class));
    }

    public void open_current_editor(View view){
        startActivity(new Intent(this, CurrentEditor.class));
    }

    public void open_task_manager(View view){
        startActivity(new Intent(this, TaskManager.class));
    }

    public void open_log_reader(View view){
        startActivity(new Intent(this, LogReader.class));
    }
}
