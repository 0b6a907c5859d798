/*
 * Starts AutoRunService when the device reports that booting is complete and ignores every other
 * broadcast action.
 */
package xyz.fenlevik.cu_toolbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED))
        {
            Intent intent_auto = new Intent(context, AutoRunService.class);
            intent_auto.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The service does all its work in onStart, so starting it is this receiver's only
            // job.
            context.startService(intent_auto);
        }
    }
}
