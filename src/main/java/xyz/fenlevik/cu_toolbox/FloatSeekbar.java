/*
 * A small dialog-style activity for choosing one of four mode names: powersave, balance,
 * performance and fast. It reads the starting mode from the launching intent's "mode" extra. Each
 * set_ handler stores the new name, replaces the pending result (code 3, with the mode in a "mode"
 * extra) and restyles the buttons. Whatever mode is current when the activity finishes is what the
 * caller receives. close_float only finishes.
 */
package xyz.fenlevik.cu_toolbox;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class FloatSeekbar extends AppCompatActivity {
  String filesDir = "";
  /**
   * Current mode name, sent back in every result that is set.
   */
  String mode = "";

  /**
   * 300 dp at density 3 gives 900.5, truncated to 900.
   */
  public static int dpToPx(float screenDensity, int dp) {
    return (int) (dp * screenDensity + 0.5f);
  }

  /**
   * The button matching mode gets bold black text, and the other three get regular light gray. A
   * mode that matches none of the four names leaves all buttons unchanged.
   */
  public void updateModeButtons() {
    Button powersaveBtn = findViewById(R.id.powersave_btn);
    Button balanceBtn = findViewById(R.id.balance_btn);
    Button performanceBtn = findViewById(R.id.performance_btn);
    Button fastBtn = findViewById(R.id.fast_btn);
    if (mode.equals("powersave")) {
      powersaveBtn.setTextColor(Color.BLACK);
      powersaveBtn.setTypeface(Typeface.DEFAULT_BOLD);
      balanceBtn.setTextColor(Color.LTGRAY);
      balanceBtn.setTypeface(Typeface.DEFAULT);
      performanceBtn.setTextColor(Color.LTGRAY);
      performanceBtn.setTypeface(Typeface.DEFAULT);
      fastBtn.setTextColor(Color.LTGRAY);
      fastBtn.setTypeface(Typeface.DEFAULT);
    } else if (mode.equals("balance")) {
      powersaveBtn.setTextColor(Color.LTGRAY);
      powersaveBtn.setTypeface(Typeface.DEFAULT);
      balanceBtn.setTextColor(Color.BLACK);
      balanceBtn.setTypeface(Typeface.DEFAULT_BOLD);
      performanceBtn.setTextColor(Color.LTGRAY);
      performanceBtn.setTypeface(Typeface.DEFAULT);
      fastBtn.setTextColor(Color.LTGRAY);
      fastBtn.setTypeface(Typeface.DEFAULT);
    } else if (mode.equals("performance")) {
      powersaveBtn.setTextColor(Color.LTGRAY);
      powersaveBtn.setTypeface(Typeface.DEFAULT);
      balanceBtn.setTextColor(Color.LTGRAY);
      balanceBtn.setTypeface(Typeface.DEFAULT);
      performanceBtn.setTextColor(Color.BLACK);
      performanceBtn.setTypeface(Typeface.DEFAULT_BOLD);
      fastBtn.setTextColor(Color.LTGRAY);
      fastBtn.setTypeface(Typeface.DEFAULT);
    } else if (mode.equals("fast")) {
      powersaveBtn.setTextColor(Color.LTGRAY);
      powersaveBtn.setTypeface(Typeface.DEFAULT);
      balanceBtn.setTextColor(Color.LTGRAY);
      balanceBtn.setTypeface(Typeface.DEFAULT);
      performanceBtn.setTextColor(Color.LTGRAY);
      performanceBtn.setTypeface(Typeface.DEFAULT);
      fastBtn.setTextColor(Color.BLACK);
      fastBtn.setTypeface(Typeface.DEFAULT_BOLD);
    }
  }

  public void close_float(View view) {
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    filesDir = getApplicationContext().getFilesDir().getAbsolutePath();
    setContentView(R.layout.modeselector);
    WindowManager.LayoutParams params = getWindow().getAttributes();
    // Assigning flags replaces every earlier window flag with FLAG_DIM_BEHIND alone; with
    // dimAmount 0 the content behind is not darkened.
    params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
    // Fixed at 300 by 130 dp and centered with zero offsets.
    params.width = dpToPx(getApplicationContext().getResources().getDisplayMetrics().density, 300);
    params.height = dpToPx(getApplicationContext().getResources().getDisplayMetrics().density, 130);//计算窗口大小
    params.gravity = Gravity.CENTER;//居中显示
    params.x = 0;
    params.y = 0;
    params.dimAmount = 0;//显示背景程度
    params.format = PixelFormat.RGBA_8888;
    getWindow().setAttributes(params);
    Intent startIntent = getIntent();
    mode = startIntent.getStringExtra("mode");
    Intent backIntent = new Intent();
    backIntent.putExtra("mode", mode);
    // The result is set up front with the incoming mode, so closing without a choice hands the
    // original mode back.
    setResult(3, backIntent);
    updateModeButtons();
  }

  /**
   * All four set_ handlers follow the same pattern: overwrite mode, replace the pending result,
   * then restyle. The last call before finishing decides the result.
   */
  public void set_balance(View view) {
    mode = "balance";
    Intent backIntent = new Intent();
    backIntent.putExtra("mode", mode);
    setResult(3, backIntent);
    updateModeButtons();
  }

  public void set_fast(View view) {
    mode = "fast";
    Intent backIntent = new Intent();
    backIntent.putExtra("mode", mode);
    setResult(3, backIntent);
    updateModeButtons();
  }

  public void set_performance(View view) {
    mode = "performance";
    Intent backIntent = new Intent();
    backIntent.putExtra("mode", mode);
    setResult(3, backIntent);
    updateModeButtons();
  }

  public void set_powersave(View view) {
    mode = "powersave";
    Intent backIntent = new Intent();
    backIntent.putExtra("mode", mode);
    setResult(3, backIntent);
    updateModeButtons();
  }
}
