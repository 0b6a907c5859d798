package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for the support library's AppCompatActivity. The served AAR needs the merged resources
 * of about twenty libraries, which this build cannot merge; every member the screens call is
 * Activity's own.
 */
public class AppCompatActivity extends Activity {
}
