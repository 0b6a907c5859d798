/*
 * Runs a boot-time script as root: on start it finds the app's private files directory, shows a
 * long toast, and has a root shell launch restart_adj.sh from that directory, detached through the
 * bundled busybox nohup. It then stops itself and ends the process. su_sh builds its paths from
 * DataUrl, so onStart must set that field before calling it.
 */
package xyz.fenlevik.cu_toolbox;

import adrt.ADRTLogCatReader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import java.io.DataOutputStream;

public class AutoRunService extends Service
{
    String DataUrl = "";

    @Override
    public void onCreate()
    {
        ADRTLogCatReader.onContext(this,"com.aide.ui");
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent p1)
    {
        return null;
    }

    @Override
    public void onStart(Intent p1, int p2)
    {
        // Both the busybox binary and the script are expected in this directory, e.g.
        // "<files>/busybox" and "<files>/restart_adj.sh".
        DataUrl = getApplicationContext().getFilesDir().getAbsolutePath();
        super.onStart(p1, p2);
        Toast.makeText(this, "调度自启动成功",Toast.LENGTH_LONG).show();
        su_sh(DataUrl + "/restart_adj.sh");
        stopSelf();
        // This ends the whole app process once su returns; the script keeps running because it was
        // started with nohup in the background.
        System.exit(0);
    }

    @Override
    public int onStartCommand(Intent p1, int p2, int p3)
    {
        return super.onStartCommand(p1, START_NOT_STICKY, p3);
    }

    // Runs the given script as root in the background through the bundled busybox
    public void su_sh(String cmd)
    {
        Process process = null;
        DataOutputStream os = null;
        // For cmd "<files>/restart_adj.sh" this yields "<files>/busybox nohup sh
        // <files>/restart_adj.sh &".
        String command = DataUrl + "/busybox nohup sh " + cmd + " &";
        try
        {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command);
            // Closing stdin ends the su shell's input, so waitFor returns after the backgrounded
            // command is launched; any failure only prints a stack trace.
            os.close();
            process.waitFor();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
