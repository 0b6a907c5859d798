package adrt;

import android.content.Context;

/**
 * Stand-in for the on-device IDE's logcat bridge, which only forwards log output to that IDE.
 * It does nothing here.
 */
public class ADRTLogCatReader {
	public static void onContext(Context context, String idePackage) {
	}
}
