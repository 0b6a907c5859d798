/*
 * Shows the floatwarning layout as a centered 300 by 250 dp dialog-style window, and close_float
 * finishes it. The window attributes are applied after setContentView, with the flags replaced by
 * FLAG_DIM_BEHIND at a dim amount of 0.
 */
package xyz.fenlevik.cu_toolbox;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class FloatWarning extends AppCompatActivity {
  String filesDir = "";
  int state = 0;

  /**
   * 250 dp at density 2.75 gives 687.5 + 0.5 = 688.
   */
  public static int dpToPx(float screenDensity, int dp) {
    return (int) (dp * screenDensity + 0.5f);
  }

  public void close_float(View view) {
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    filesDir = getApplicationContext().getFilesDir().getAbsolutePath();
    setContentView(R.layout.floatwarning);
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
    params.width = dpToPx(getApplicationContext().getResources().getDisplayMetrics().density, 300);
    params.height = dpToPx(getApplicationContext().getResources().getDisplayMetrics().density, 250);//计算窗口大小
    params.gravity = Gravity.CENTER;//居中显示
    params.x = 0;
    params.y = 0;
    params.dimAmount = 0;//显示背景程度
    params.format = PixelFormat.RGBA_8888;
    getWindow().setAttributes(params);
  }
}
