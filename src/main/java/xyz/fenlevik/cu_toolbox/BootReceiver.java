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
            Intent intent_auto;
            try
            {
                // The class is looked up by name, so renaming or moving AutoRunService means
                // updating this string; otherwise the receiver throws NoClassDefFoundError.
                intent_auto = new Intent(context, Class.forName("xyz.fenlevik.cu_toolbox.AutoRunService"));
            }
            catch (ClassNotFoundException e)
            {
                throw new NoClassDefFoundError(e.getMessage());
            }
            intent_auto.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(intent_auto);
        }
    }
}
