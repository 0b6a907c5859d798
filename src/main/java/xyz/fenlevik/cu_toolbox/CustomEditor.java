/*
 * Runs an Android settings screen for editing a JSON scheduling config through dozens of text
 * boxes, and keeps that config in the app's private storage. onCreate reads custom_config.json, or
 * config.json when the custom file is absent, into configJson and into typed holder fields, then
 * populateViews copies those fields into the EditTexts. Saving and sharing run the reverse path:
 * boxes are parsed into the same fields, the fields are put back into configJson's nested objects,
 * and the tree is written to custom_config.json or copied to the clipboard. Importing from the
 * clipboard replaces configJson and refreshes the boxes, and onDestroy saves whatever the boxes
 * hold.
 */
package xyz.fenlevik.cu_toolbox;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

import utils.FileTextReader;

/**
 * Every config value exists in three places while the screen is open: in configJson, in the typed
 * fields below, and in the EditTexts. Only explicit copying moves data between them, so a change
 * in one layer stays invisible to the others until populateViews, saveConfig, shareConfig or
 * loadConfig runs. Any new setting therefore needs a field, a view id, and matching lines in each
 * of those methods and in loadConfigFile.
 */
public class CustomEditor extends AppCompatActivity {

    /**
     * Absolute path of the app's internal files directory, assigned at the start of onCreate.
     * Every config path is built by appending /adjustment/ and a file name to it, so it must be
     * filled before loadConfigFile or saveConfig runs.
     */
    String filesDir = "";

    /**
     * Gives the result of File.exists for the path. That is true for a directory as well as a
     * regular file, and false when the path cannot be checked. loadConfigFile uses it to choose
     * between the custom and the base config file.
     */
    public boolean fileExists(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned first so that loadConfigFile, which builds both candidate paths from it, sees
        // the real directory. The application context's files directory is the same directory the
        // activity's own getFilesDir would give.
        filesDir = this.getApplicationContext().getFilesDir().getAbsolutePath();
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android refuses to add
        // window features once content is present. Requesting FEATURE_CUSTOM_TITLE here is what
        // lets setFeatureInt below swap in the title_3 layout.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.custom_editor);
        // Placed after setContentView, the order in which the custom title feature takes its
        // layout; it installs title_3 as the window's title area.
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_3);
        TextView textView = findViewById(R.id.app_title);
        // The heading is fixed text, set only after both layouts are in place so that findViewById
        // can reach app_title.
        textView.setText("调度自定义");
        // 读取json
        loadConfigFile();
        // Order matters: loadConfigFile must fill the fields before populateViews copies them, or
        // every numeric box would show 0 and the text boxes would show nothing read from the file.
        // Because onDestroy writes custom_config.json, an activity that is destroyed and created
        // again, for example after rotation, reads back what the previous instance saved.
        populateViews();
    }

    @Override
    protected void onDestroy() {
        // Saving is unconditional, so leaving the screen by any route that reaches onDestroy
        // writes custom_config.json, including go_back, unless a numeric field is invalid. It runs
        // before super.onDestroy, ahead of the framework's own teardown.
        try {
            // saveConfig shows its own success or failure toast at its end. When a box does not
            // parse it throws before reaching that toast, so the only message the user then sees
            // is the invalid-number toast in the catch below.
            saveConfig();
        } catch (NumberFormatException e) {
            // A cleared or non-integer numeric field is reported and nothing is written.
            Toast.makeText(this, "配置文件保存失败：数值无效", Toast.LENGTH_LONG).show();
        }
        super.onDestroy();
    }

    // json文件对象
    JSONObject configJson = null;
    // 基本信息
    String configName = "";
    /**
     * Name and author are shown in json_name and json_author and written to the top-level name and
     * author keys. loadConfigFile leaves the previous value, initially the empty string set here,
     * when a key is missing, whereas loadConfig presets both to the word null before reading.
     */
    String configAuthor = "";
    // TasksetHelper_config
    TasksetConfig efficiencyNormal = new TasksetConfig();
    /**
     * Ten taskset holders, one per class and mode under TasksetHelper_config: efficiency, common,
     * all_perf, multi_perf and single_perf, each with a normal and a boost object holding
     * cpu_set_t and sched_priority. They are created with the activity, so priorities start at 0
     * and cpuSetT at null until a load fills them.
     */
    TasksetConfig efficiencyBoost = new TasksetConfig();
    TasksetConfig commonNormal = new TasksetConfig();
    TasksetConfig commonBoost = new TasksetConfig();
    TasksetConfig allPerfNormal = new TasksetConfig();
    TasksetConfig allPerfBoost = new TasksetConfig();
    TasksetConfig multiPerfNormal = new TasksetConfig();
    TasksetConfig multiPerfBoost = new TasksetConfig();
    TasksetConfig singlePerfNormal = new TasksetConfig();
    TasksetConfig singlePerfBoost = new TasksetConfig();
    // governor_config
    GovernorConfig powersaveGovernor = new GovernorConfig();
    /**
     * Four governor holders matching governor_config.powersave, balance, performance and fast.
     * Each profile has the same eleven integer keys, which is why the load, populate and save code
     * repeats one eleven-line block per profile.
     */
    GovernorConfig balanceGovernor = new GovernorConfig();
    GovernorConfig performanceGovernor = new GovernorConfig();
    GovernorConfig fastGovernor = new GovernorConfig();
    // hint_config
    BoostConfig touchBoost = new BoostConfig();
    /**
     * Four hint holders for hint_config.touch, swipe, gesture and top_activity_changed. boost_type
     * is kept as free text exactly as typed, while boost_duration must parse as an int when
     * saving.
     */
    BoostConfig swipeBoost = new BoostConfig();
    BoostConfig gestureBoost = new BoostConfig();
    BoostConfig topActivityChangedBoost = new BoostConfig();
    // boost_config
    int touchGovernorBoost;
    /**
     * Bare ints for boost_config.touch, swipe, gesture, heavyload and none, each stored under the
     * single key governor.boost. org.json treats the dot as part of the key name, not as a path
     * separator, so the key is read and written literally.
     */
    int swipeGovernorBoost;
    int gestureGovernorBoost;
    int heavyloadGovernorBoost;
    int noneGovernorBoost;

    /**
     * Copies the current field values into the boxes and is the only route from fields to screen;
     * onCreate calls it after loading the file and loadConfig after an import. Ints go through
     * Integer.toString, so a sched_priority of -5 shows as -5 and a field never loaded shows 0.
     * Each findViewById needs the custom_editor layout installed first, so this must not run
     * before setContentView.
     */
    public void populateViews() {
        EditText textJsonName = findViewById(R.id.json_name);
        EditText textJsonAuthor = findViewById(R.id.json_author);
        // Strings go into the boxes unchanged, so any spacing or punctuation that came from the
        // JSON is shown and, on the next save, written back exactly as it came in.
        textJsonName.setText(configName);
        textJsonAuthor.setText(configAuthor);

        // Each taskset pair shows cpu_set_t as text and sched_priority as a decimal number. View
        // ids follow the JSON path, so efficiency/normal maps to efficiency_normal_*; renaming a
        // view id means changing it here, in saveConfig and in shareConfig, which look up the same
        // ids.
        EditText textEfficiencyNormalCpuSetT = findViewById(R.id.efficiency_normal_cpu_set_t);
        EditText textEfficiencyNormalSchedPriority = findViewById(R.id.efficiency_normal_sched_priority);
        textEfficiencyNormalCpuSetT.setText(efficiencyNormal.cpuSetT);
        textEfficiencyNormalSchedPriority.setText(Integer.toString(efficiencyNormal.schedPriority));
        // The boost box of each class sits directly after its normal box. The two come from
        // separate JSON objects, so a config with efficiency.normal but no efficiency.boost shows
        // the normal values while the boost boxes keep whatever the boost holder had before.
        EditText textEfficiencyBoostCpuSetT = findViewById(R.id.efficiency_boost_cpu_set_t);
        EditText textEfficiencyBoostSchedPriority = findViewById(R.id.efficiency_boost_sched_priority);
        textEfficiencyBoostCpuSetT.setText(efficiencyBoost.cpuSetT);
        textEfficiencyBoostSchedPriority.setText(Integer.toString(efficiencyBoost.schedPriority));

        // If loading stopped partway through TasksetHelper_config, the pairs after the failing
        // line still hold their earlier values: 0 and nothing read on a first load, or the
        // previous config's values after an import.
        EditText textCommonNormalCpuSetT = findViewById(R.id.common_normal_cpu_set_t);
        EditText textCommonNormalSchedPriority = findViewById(R.id.common_normal_sched_priority);
        textCommonNormalCpuSetT.setText(commonNormal.cpuSetT);
        textCommonNormalSchedPriority.setText(Integer.toString(commonNormal.schedPriority));
        EditText textCommonBoostCpuSetT = findViewById(R.id.common_boost_cpu_set_t);
        EditText textCommonBoostSchedPriority = findViewById(R.id.common_boost_sched_priority);
        textCommonBoostCpuSetT.setText(commonBoost.cpuSetT);
        textCommonBoostSchedPriority.setText(Integer.toString(commonBoost.schedPriority));

        // Nothing checks that cpu_set_t is well formed, so whatever text came from the file is
        // shown here and later saved back as is.
        EditText textAllPerfNormalCpuSetT = findViewById(R.id.all_perf_normal_cpu_set_t);
        EditText textAllPerfNormalSchedPriority = findViewById(R.id.all_perf_normal_sched_priority);
        textAllPerfNormalCpuSetT.setText(allPerfNormal.cpuSetT);
        textAllPerfNormalSchedPriority.setText(Integer.toString(allPerfNormal.schedPriority));
        EditText textAllPerfBoostCpuSetT = findViewById(R.id.all_perf_boost_cpu_set_t);
        EditText textAllPerfBoostSchedPriority = findViewById(R.id.all_perf_boost_sched_priority);
        textAllPerfBoostCpuSetT.setText(allPerfBoost.cpuSetT);
        textAllPerfBoostSchedPriority.setText(Integer.toString(allPerfBoost.schedPriority));

        // multi_perf uses the same two-box pattern; each setText is independent, so the order of
        // these calls has no effect on what ends up on screen.
        EditText textMultiPerfNormalCpuSetT = findViewById(R.id.multi_perf_normal_cpu_set_t);
        EditText textMultiPerfNormalSchedPriority = findViewById(R.id.multi_perf_normal_sched_priority);
        textMultiPerfNormalCpuSetT.setText(multiPerfNormal.cpuSetT);
        textMultiPerfNormalSchedPriority.setText(Integer.toString(multiPerfNormal.schedPriority));
        EditText textMultiPerfBoostCpuSetT = findViewById(R.id.multi_perf_boost_cpu_set_t);
        EditText textMultiPerfBoostSchedPriority = findViewById(R.id.multi_perf_boost_sched_priority);
        textMultiPerfBoostCpuSetT.setText(multiPerfBoost.cpuSetT);
        textMultiPerfBoostSchedPriority.setText(Integer.toString(multiPerfBoost.schedPriority));

        // single_perf is the last taskset class; after it, all ten holders have been shown,
        // matching the ten puts under TasksetHelper_config in saveConfig.
        EditText textSinglePerfNormalCpuSetT = findViewById(R.id.single_perf_normal_cpu_set_t);
        EditText textSinglePerfNormalSchedPriority = findViewById(R.id.single_perf_normal_sched_priority);
        textSinglePerfNormalCpuSetT.setText(singlePerfNormal.cpuSetT);
        textSinglePerfNormalSchedPriority.setText(Integer.toString(singlePerfNormal.schedPriority));
        EditText textSinglePerfBoostCpuSetT = findViewById(R.id.single_perf_boost_cpu_set_t);
        EditText textSinglePerfBoostSchedPriority = findViewById(R.id.single_perf_boost_sched_priority);
        textSinglePerfBoostCpuSetT.setText(singlePerfBoost.cpuSetT);
        textSinglePerfBoostSchedPriority.setText(Integer.toString(singlePerfBoost.schedPriority));

        // Each governor profile fills eleven boxes: three perf margins, three down delays, three
        // up delays, then the two power limits. The display order here is down before up, while
        // loadConfigFile reads up before down; the order is irrelevant because every value goes to
        // its own named field.
        EditText textPowersaveScPerfMargin = findViewById(R.id.powersave_sc_perf_margin);
        EditText textPowersaveBcPerfMargin = findViewById(R.id.powersave_bc_perf_margin);
        EditText textPowersaveXcPerfMargin = findViewById(R.id.powersave_xc_perf_margin);
        textPowersaveScPerfMargin.setText(Integer.toString(powersaveGovernor.scPerfMargin));
        textPowersaveBcPerfMargin.setText(Integer.toString(powersaveGovernor.bcPerfMargin));
        textPowersaveXcPerfMargin.setText(Integer.toString(powersaveGovernor.xcPerfMargin));
        // Down delays for powersave. Like every numeric box, a negative value arrives as text with
        // a leading minus sign, which Integer.parseInt accepts when saving.
        EditText textPowersaveScFreqDownDelay = findViewById(R.id.powersave_sc_freq_down_delay);
        EditText textPowersaveBcFreqDownDelay = findViewById(R.id.powersave_bc_freq_down_delay);
        EditText textPowersaveXcFreqDownDelay = findViewById(R.id.powersave_xc_freq_down_delay);
        textPowersaveScFreqDownDelay.setText(Integer.toString(powersaveGovernor.scFreqDownDelay));
        textPowersaveBcFreqDownDelay.setText(Integer.toString(powersaveGovernor.bcFreqDownDelay));
        textPowersaveXcFreqDownDelay.setText(Integer.toString(powersaveGovernor.xcFreqDownDelay));
        // Up delays for powersave; the sc, bc and xc boxes of one kind are always filled as a trio
        // from the matching trio of holder fields.
        EditText textPowersaveScFreqUpDelay = findViewById(R.id.powersave_sc_freq_up_delay);
        EditText textPowersaveBcFreqUpDelay = findViewById(R.id.powersave_bc_freq_up_delay);
        EditText textPowersaveXcFreqUpDelay = findViewById(R.id.powersave_xc_freq_up_delay);
        textPowersaveScFreqUpDelay.setText(Integer.toString(powersaveGovernor.scFreqUpDelay));
        textPowersaveBcFreqUpDelay.setText(Integer.toString(powersaveGovernor.bcFreqUpDelay));
        textPowersaveXcFreqUpDelay.setText(Integer.toString(powersaveGovernor.xcFreqUpDelay));
        // The two power limits close each profile. They have no sc, bc or xc variants, so each
        // profile block ends with two boxes instead of three.
        EditText textPowersaveCommLimitPwr = findViewById(R.id.powersave_comm_limit_pwr);
        EditText textPowersaveBoostLimitPwr = findViewById(R.id.powersave_boost_limit_pwr);
        textPowersaveCommLimitPwr.setText(Integer.toString(powersaveGovernor.commLimitPwr));
        textPowersaveBoostLimitPwr.setText(Integer.toString(powersaveGovernor.boostLimitPwr));

        // balance uses the same eleven ids with a balance_ prefix. The prefix and the holder are
        // the only differences between the four governor blocks, so a new profile means changing
        // both consistently in all five methods that touch these views.
        EditText textBalanceScPerfMargin = findViewById(R.id.balance_sc_perf_margin);
        EditText textBalanceBcPerfMargin = findViewById(R.id.balance_bc_perf_margin);
        EditText textBalanceXcPerfMargin = findViewById(R.id.balance_xc_perf_margin);
        textBalanceScPerfMargin.setText(Integer.toString(balanceGovernor.scPerfMargin));
        textBalanceBcPerfMargin.setText(Integer.toString(balanceGovernor.bcPerfMargin));
        textBalanceXcPerfMargin.setText(Integer.toString(balanceGovernor.xcPerfMargin));
        EditText textBalanceScFreqDownDelay = findViewById(R.id.balance_sc_freq_down_delay);
        EditText textBalanceBcFreqDownDelay = findViewById(R.id.balance_bc_freq_down_delay);
        EditText textBalanceXcFreqDownDelay = findViewById(R.id.balance_xc_freq_down_delay);
        textBalanceScFreqDownDelay.setText(Integer.toString(balanceGovernor.scFreqDownDelay));
        textBalanceBcFreqDownDelay.setText(Integer.toString(balanceGovernor.bcFreqDownDelay));
        textBalanceXcFreqDownDelay.setText(Integer.toString(balanceGovernor.xcFreqDownDelay));
        EditText textBalanceScFreqUpDelay = findViewById(R.id.balance_sc_freq_up_delay);
        EditText textBalanceBcFreqUpDelay = findViewById(R.id.balance_bc_freq_up_delay);
        EditText textBalanceXcFreqUpDelay = findViewById(R.id.balance_xc_freq_up_delay);
        textBalanceScFreqUpDelay.setText(Integer.toString(balanceGovernor.scFreqUpDelay));
        textBalanceBcFreqUpDelay.setText(Integer.toString(balanceGovernor.bcFreqUpDelay));
        textBalanceXcFreqUpDelay.setText(Integer.toString(balanceGovernor.xcFreqUpDelay));
        EditText textBalanceCommLimitPwr = findViewById(R.id.balance_comm_limit_pwr);
        EditText textBalanceBoostLimitPwr = findViewById(R.id.balance_boost_limit_pwr);
        textBalanceCommLimitPwr.setText(Integer.toString(balanceGovernor.commLimitPwr));
        textBalanceBoostLimitPwr.setText(Integer.toString(balanceGovernor.boostLimitPwr));

        // Example for performance: if the file holds sc_perf_margin 20, getInt yields 20,
        // Integer.toString gives 20 and the box reads 20; saveConfig later parses it and puts the
        // int 20 back. If the file had stored it as the string 20, getInt still returns 20, but
        // the save writes a JSON number, so only the type changes on the round trip.
        EditText textPerformanceScPerfMargin = findViewById(R.id.performance_sc_perf_margin);
        EditText textPerformanceBcPerfMargin = findViewById(R.id.performance_bc_perf_margin);
        EditText textPerformanceXcPerfMargin = findViewById(R.id.performance_xc_perf_margin);
        textPerformanceScPerfMargin.setText(Integer.toString(performanceGovernor.scPerfMargin));
        textPerformanceBcPerfMargin.setText(Integer.toString(performanceGovernor.bcPerfMargin));
        textPerformanceXcPerfMargin.setText(Integer.toString(performanceGovernor.xcPerfMargin));
        EditText textPerformanceScFreqDownDelay = findViewById(R.id.performance_sc_freq_down_delay);
        EditText textPerformanceBcFreqDownDelay = findViewById(R.id.performance_bc_freq_down_delay);
        EditText textPerformanceXcFreqDownDelay = findViewById(R.id.performance_xc_freq_down_delay);
        textPerformanceScFreqDownDelay.setText(Integer.toString(performanceGovernor.scFreqDownDelay));
        textPerformanceBcFreqDownDelay.setText(Integer.toString(performanceGovernor.bcFreqDownDelay));
        textPerformanceXcFreqDownDelay.setText(Integer.toString(performanceGovernor.xcFreqDownDelay));
        EditText textPerformanceScFreqUpDelay = findViewById(R.id.performance_sc_freq_up_delay);
        EditText textPerformanceBcFreqUpDelay = findViewById(R.id.performance_bc_freq_up_delay);
        EditText textPerformanceXcFreqUpDelay = findViewById(R.id.performance_xc_freq_up_delay);
        textPerformanceScFreqUpDelay.setText(Integer.toString(performanceGovernor.scFreqUpDelay));
        textPerformanceBcFreqUpDelay.setText(Integer.toString(performanceGovernor.bcFreqUpDelay));
        textPerformanceXcFreqUpDelay.setText(Integer.toString(performanceGovernor.xcFreqUpDelay));
        EditText textPerformanceCommLimitPwr = findViewById(R.id.performance_comm_limit_pwr);
        EditText textPerformanceBoostLimitPwr = findViewById(R.id.performance_boost_limit_pwr);
        textPerformanceCommLimitPwr.setText(Integer.toString(performanceGovernor.commLimitPwr));
        textPerformanceBoostLimitPwr.setText(Integer.toString(performanceGovernor.boostLimitPwr));

        // fast is the last governor block; after it, forty-four governor boxes have been filled,
        // eleven for each of the four holders.
        EditText textFastScPerfMargin = findViewById(R.id.fast_sc_perf_margin);
        EditText textFastBcPerfMargin = findViewById(R.id.fast_bc_perf_margin);
        EditText textFastXcPerfMargin = findViewById(R.id.fast_xc_perf_margin);
        textFastScPerfMargin.setText(Integer.toString(fastGovernor.scPerfMargin));
        textFastBcPerfMargin.setText(Integer.toString(fastGovernor.bcPerfMargin));
        textFastXcPerfMargin.setText(Integer.toString(fastGovernor.xcPerfMargin));
        EditText textFastScFreqDownDelay = findViewById(R.id.fast_sc_freq_down_delay);
        EditText textFastBcFreqDownDelay = findViewById(R.id.fast_bc_freq_down_delay);
        EditText textFastXcFreqDownDelay = findViewById(R.id.fast_xc_freq_down_delay);
        textFastScFreqDownDelay.setText(Integer.toString(fastGovernor.scFreqDownDelay));
        textFastBcFreqDownDelay.setText(Integer.toString(fastGovernor.bcFreqDownDelay));
        textFastXcFreqDownDelay.setText(Integer.toString(fastGovernor.xcFreqDownDelay));
        EditText textFastScFreqUpDelay = findViewById(R.id.fast_sc_freq_up_delay);
        EditText textFastBcFreqUpDelay = findViewById(R.id.fast_bc_freq_up_delay);
        EditText textFastXcFreqUpDelay = findViewById(R.id.fast_xc_freq_up_delay);
        textFastScFreqUpDelay.setText(Integer.toString(fastGovernor.scFreqUpDelay));
        textFastBcFreqUpDelay.setText(Integer.toString(fastGovernor.bcFreqUpDelay));
        textFastXcFreqUpDelay.setText(Integer.toString(fastGovernor.xcFreqUpDelay));
        EditText textFastCommLimitPwr = findViewById(R.id.fast_comm_limit_pwr);
        EditText textFastBoostLimitPwr = findViewById(R.id.fast_boost_limit_pwr);
        textFastCommLimitPwr.setText(Integer.toString(fastGovernor.commLimitPwr));
        textFastBoostLimitPwr.setText(Integer.toString(fastGovernor.boostLimitPwr));

        // Each hint shows boost_type as stored text and boost_duration as a number. A type box
        // accepts any text, while a duration box left blank makes the next save throw
        // NumberFormatException.
        EditText textTouchBoostType = findViewById(R.id.touch_boost_type);
        EditText textTouchBoostDuration = findViewById(R.id.touch_boost_duration);
        textTouchBoostType.setText(touchBoost.boostType);
        textTouchBoostDuration.setText(Integer.toString(touchBoost.boostDuration));
        EditText textSwipeBoostType = findViewById(R.id.swipe_boost_type);
        EditText textSwipeBoostDuration = findViewById(R.id.swipe_boost_duration);
        textSwipeBoostType.setText(swipeBoost.boostType);
        textSwipeBoostDuration.setText(Integer.toString(swipeBoost.boostDuration));
        EditText textGestureBoostType = findViewById(R.id.gesture_boost_type);
        EditText textGestureBoostDuration = findViewById(R.id.gesture_boost_duration);
        textGestureBoostType.setText(gestureBoost.boostType);
        textGestureBoostDuration.setText(Integer.toString(gestureBoost.boostDuration));
        // top_activity_changed has the longest id prefix, but it follows exactly the two-box
        // pattern of the other three hints.
        EditText textTopActivityChangedBoostType = findViewById(R.id.top_activity_changed_boost_type);
        EditText textTopActivityChangedBoostDuration = findViewById(R.id.top_activity_changed_boost_duration);
        textTopActivityChangedBoostType.setText(topActivityChangedBoost.boostType);
        textTopActivityChangedBoostDuration.setText(Integer.toString(topActivityChangedBoost.boostDuration));

        // The five governor.boost values have no holder object; they are bare int fields shown in
        // the order of the boost_config keys.
        EditText textTouchGovernorBoost = findViewById(R.id.touch_governor_boost);
        EditText textSwipeGovernorBoost = findViewById(R.id.swipe_governor_boost);
        EditText textGestureGovernorBoost = findViewById(R.id.gesture_governor_boost);
        EditText textHeavyloadGovernorBoost = findViewById(R.id.heavyload_governor_boost);
        EditText textNoneGovernorBoost = findViewById(R.id.none_governor_boost);
        // Each box shows the int as decimal text, so a field never loaded appears as 0 rather than
        // empty; saving that unchanged box then writes 0 into the tree.
        textTouchGovernorBoost.setText(Integer.toString(touchGovernorBoost));
        textSwipeGovernorBoost.setText(Integer.toString(swipeGovernorBoost));
        textGestureGovernorBoost.setText(Integer.toString(gestureGovernorBoost));
        textHeavyloadGovernorBoost.setText(Integer.toString(heavyloadGovernorBoost));
        textNoneGovernorBoost.setText(Integer.toString(noneGovernorBoost));
    }

    /**
     * Chooses the source file, parses it into configJson, then copies five groups into the fields,
     * each group in its own try so a bad or missing key stops only the rest of that group.
     * Example: if governor_config.balance lacks bc_perf_margin, all of powersave and balance's
     * sc_perf_margin are read, while the later balance fields and all of performance and fast stay
     * unchanged; the hint and boost groups are still read. Errors are only printed to the log,
     * never shown to the user.
     */
    public void loadConfigFile() {
        File configFile;
        // custom_config.json wins whenever it exists, so once any save has succeeded this screen
        // no longer reads config.json; only removing the custom file makes it read the base file
        // again.
        if (!fileExists(filesDir + "/adjustment/custom_config.json")) {
            configFile = new File(filesDir + "/adjustment/config.json");
        }
        else {
             configFile = new File(filesDir + "/adjustment/custom_config.json");
        }

        try {
            // FileTextReader.readText supplies the file's text, which the JSONObject constructor
            // parses. A read failure or malformed JSON lands in the catch and leaves configJson as
            // it was, null on the first load, in which case each group below throws inside its own
            // try and the fields keep their initial values.
            configJson = new JSONObject(FileTextReader.readText(configFile));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // name is read before author, so a config that has a name but no author still takes
            // its name, and the author keeps its earlier value.
            configName = configJson.getString("name");
            configAuthor = configJson.getString("author");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Each line walks the path from the root again instead of keeping the section object.
            // A missing TasksetHelper_config, class or mode object throws at the first line that
            // uses it, and every later taskset line is skipped with it.
            efficiencyNormal.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("efficiency").getJSONObject("normal").getString("cpu_set_t");
            // getInt throws when sched_priority is absent or not numeric, which also ends this
            // group. A numeric string such as "3" is accepted and converted to 3.
            efficiencyNormal.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("efficiency").getJSONObject("normal").getInt("sched_priority");
            efficiencyBoost.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("efficiency").getJSONObject("boost").getString("cpu_set_t");
            efficiencyBoost.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("efficiency").getJSONObject("boost").getInt("sched_priority");
            commonNormal.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("common").getJSONObject("normal").getString("cpu_set_t");
            commonNormal.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("common").getJSONObject("normal").getInt("sched_priority");
            commonBoost.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("common").getJSONObject("boost").getString("cpu_set_t");
            commonBoost.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("common").getJSONObject("boost").getInt("sched_priority");
            allPerfNormal.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("all_perf").getJSONObject("normal").getString("cpu_set_t");
            allPerfNormal.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("all_perf").getJSONObject("normal").getInt("sched_priority");
            allPerfBoost.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("all_perf").getJSONObject("boost").getString("cpu_set_t");
            allPerfBoost.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("all_perf").getJSONObject("boost").getInt("sched_priority");
            multiPerfNormal.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("multi_perf").getJSONObject("normal").getString("cpu_set_t");
            multiPerfNormal.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("multi_perf").getJSONObject("normal").getInt("sched_priority");
            multiPerfBoost.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("multi_perf").getJSONObject("boost").getString("cpu_set_t");
            multiPerfBoost.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("multi_perf").getJSONObject("boost").getInt("sched_priority");
            singlePerfNormal.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("single_perf").getJSONObject("normal").getString("cpu_set_t");
            singlePerfNormal.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("single_perf").getJSONObject("normal").getInt("sched_priority");
            singlePerfBoost.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("single_perf").getJSONObject("boost").getString("cpu_set_t");
            // The last taskset read; reaching here means all ten holders were filled from this
            // file.
            singlePerfBoost.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("single_perf").getJSONObject("boost").getInt("sched_priority");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // All four profiles are read in one try, so one bad value in powersave also leaves
            // balance, performance and fast untouched. No range is checked: whatever int the file
            // holds is kept, negative values included.
            powersaveGovernor.scPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("sc_perf_margin");
            powersaveGovernor.bcPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("bc_perf_margin");
            powersaveGovernor.xcPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("xc_perf_margin");
            // Up delays are read before down delays here. Only key names tie values to fields, so
            // this order has no effect on the result unless a key is missing, in which case it
            // decides which fields were already set.
            powersaveGovernor.scFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("sc_freq_up_delay");
            powersaveGovernor.bcFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("bc_freq_up_delay");
            powersaveGovernor.xcFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("xc_freq_up_delay");
            powersaveGovernor.scFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("sc_freq_down_delay");
            powersaveGovernor.bcFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("bc_freq_down_delay");
            powersaveGovernor.xcFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("xc_freq_down_delay");
            // The power limits are the last two keys read per profile, so a missing comm_limit_pwr
            // leaves both limits of that profile and every later profile unchanged.
            powersaveGovernor.commLimitPwr = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("comm_limit_pwr");
            powersaveGovernor.boostLimitPwr = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("boost_limit_pwr");
            balanceGovernor.scPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("sc_perf_margin");
            balanceGovernor.bcPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("bc_perf_margin");
            balanceGovernor.xcPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("xc_perf_margin");
            balanceGovernor.scFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("sc_freq_up_delay");
            balanceGovernor.bcFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("bc_freq_up_delay");
            balanceGovernor.xcFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("xc_freq_up_delay");
            balanceGovernor.scFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("sc_freq_down_delay");
            balanceGovernor.bcFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("bc_freq_down_delay");
            balanceGovernor.xcFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("xc_freq_down_delay");
            balanceGovernor.commLimitPwr = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("comm_limit_pwr");
            balanceGovernor.boostLimitPwr = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("boost_limit_pwr");
            performanceGovernor.scPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("sc_perf_margin");
            performanceGovernor.bcPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("bc_perf_margin");
            performanceGovernor.xcPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("xc_perf_margin");
            performanceGovernor.scFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("sc_freq_up_delay");
            performanceGovernor.bcFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("bc_freq_up_delay");
            performanceGovernor.xcFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("xc_freq_up_delay");
            performanceGovernor.scFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("sc_freq_down_delay");
            performanceGovernor.bcFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("bc_freq_down_delay");
            performanceGovernor.xcFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("xc_freq_down_delay");
            performanceGovernor.commLimitPwr = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("comm_limit_pwr");
            performanceGovernor.boostLimitPwr = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("boost_limit_pwr");
            fastGovernor.scPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("sc_perf_margin");
            fastGovernor.bcPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("bc_perf_margin");
            fastGovernor.xcPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("xc_perf_margin");
            fastGovernor.scFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("sc_freq_up_delay");
            fastGovernor.bcFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("bc_freq_up_delay");
            fastGovernor.xcFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("xc_freq_up_delay");
            fastGovernor.scFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("sc_freq_down_delay");
            fastGovernor.bcFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("bc_freq_down_delay");
            fastGovernor.xcFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("xc_freq_down_delay");
            fastGovernor.commLimitPwr = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("comm_limit_pwr");
            fastGovernor.boostLimitPwr = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("boost_limit_pwr");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The hint group has its own try after the governor group, so a governor error does
            // not stop these reads, and a hint error does not undo the governor values already
            // read.
            touchBoost.boostType = configJson.getJSONObject("hint_config").getJSONObject("touch").getString("boost_type");
            touchBoost.boostDuration = configJson.getJSONObject("hint_config").getJSONObject("touch").getInt("boost_duration");
            swipeBoost.boostType = configJson.getJSONObject("hint_config").getJSONObject("swipe").getString("boost_type");
            swipeBoost.boostDuration = configJson.getJSONObject("hint_config").getJSONObject("swipe").getInt("boost_duration");
            gestureBoost.boostType = configJson.getJSONObject("hint_config").getJSONObject("gesture").getString("boost_type");
            gestureBoost.boostDuration = configJson.getJSONObject("hint_config").getJSONObject("gesture").getInt("boost_duration");
            // top_activity_changed is read last; if any earlier hint object is missing, this pair
            // keeps its previous values.
            topActivityChangedBoost.boostType = configJson.getJSONObject("hint_config").getJSONObject("top_activity_changed").getString("boost_type");
            topActivityChangedBoost.boostDuration = configJson.getJSONObject("hint_config").getJSONObject("top_activity_changed").getInt("boost_duration");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Each boost_config entry is read by the exact key governor.boost. The entry named
            // none is an ordinary key here, unrelated to JSON null.
            touchGovernorBoost = configJson.getJSONObject("boost_config").getJSONObject("touch").getInt("governor.boost");
            swipeGovernorBoost = configJson.getJSONObject("boost_config").getJSONObject("swipe").getInt("governor.boost");
            gestureGovernorBoost = configJson.getJSONObject("boost_config").getJSONObject("gesture").getInt("governor.boost");
            heavyloadGovernorBoost = configJson.getJSONObject("boost_config").getJSONObject("heavyload").getInt("governor.boost");
            noneGovernorBoost = configJson.getJSONObject("boost_config").getJSONObject("none").getInt("governor.boost");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * createNewFile does not create parent folders, so the adjustment directory must already exist
     * under filesDir. FileOutputStream on a path truncates an existing file, so each call replaces
     * the whole content rather than appending. Gives false when the file cannot be written.
     */
    public boolean writeFile(String data, String path) {
        // The path comes from the caller, which in this class is only saveConfig, always pointing
        // at custom_config.json inside the adjustment directory.
        File file = new File(path);
        if (!file.exists()) {
            try {
                // A createNewFile failure is only printed; the open below then decides whether the
                // call reports false.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fileOutputStream = null;
        try {
            // Opening by path truncates the file to zero length before any byte is written, so
            // from this point the previous content is gone whatever happens next.
            fileOutputStream = new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        try {
            // getBytes uses the platform default charset, which on Android is UTF-8, so non-ASCII
            // text in name, author or boost types is stored as UTF-8.
            fileOutputStream.write(data.getBytes());
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // true means the bytes were handed to the stream and the close finished without an
        // IOException.
        return true;
    }

    /**
     * Reads every view into its field, copies the fields into configJson, then writes configJson
     * indented to custom_config.json. A numeric view that does not parse throws
     * NumberFormatException before anything is written.
     */
    public void saveConfig() {
        // 读取控件
        EditText textJsonName = findViewById(R.id.json_name);
        // Name and author are taken verbatim, so they can never make a save fail; only the numeric
        // boxes below can throw.
        EditText textJsonAuthor = findViewById(R.id.json_author);
        configName = textJsonName.getText().toString();
        configAuthor = textJsonAuthor.getText().toString();

        // Each numeric box goes through Integer.parseInt, which accepts an optional sign followed
        // by decimal digits. 12 and -3 parse; an empty box, 1.5, spaces around the digits, or
        // 2147483648, which exceeds the int range, throw NumberFormatException and stop the save
        // at that box.
        EditText textEfficiencyNormalCpuSetT = findViewById(R.id.efficiency_normal_cpu_set_t);
        EditText textEfficiencyNormalSchedPriority = findViewById(R.id.efficiency_normal_sched_priority);
        efficiencyNormal.cpuSetT = textEfficiencyNormalCpuSetT.getText().toString();
        // Fields are overwritten one at a time as boxes parse. If a later box throws, the fields
        // assigned before it already hold the new values even though nothing reaches configJson or
        // the disk.
        efficiencyNormal.schedPriority = Integer.parseInt(textEfficiencyNormalSchedPriority.getText().toString());
        EditText textEfficiencyBoostCpuSetT = findViewById(R.id.efficiency_boost_cpu_set_t);
        EditText textEfficiencyBoostSchedPriority = findViewById(R.id.efficiency_boost_sched_priority);
        efficiencyBoost.cpuSetT = textEfficiencyBoostCpuSetT.getText().toString();
        efficiencyBoost.schedPriority = Integer.parseInt(textEfficiencyBoostSchedPriority.getText().toString());

        // common follows the same two-box pattern; cpu_set_t is read as text and cannot fail, so
        // only the priority line can stop the save here.
        EditText textCommonNormalCpuSetT = findViewById(R.id.common_normal_cpu_set_t);
        EditText textCommonNormalSchedPriority = findViewById(R.id.common_normal_sched_priority);
        commonNormal.cpuSetT = textCommonNormalCpuSetT.getText().toString();
        commonNormal.schedPriority = Integer.parseInt(textCommonNormalSchedPriority.getText().toString());
        EditText textCommonBoostCpuSetT = findViewById(R.id.common_boost_cpu_set_t);
        EditText textCommonBoostSchedPriority = findViewById(R.id.common_boost_sched_priority);
        commonBoost.cpuSetT = textCommonBoostCpuSetT.getText().toString();
        commonBoost.schedPriority = Integer.parseInt(textCommonBoostSchedPriority.getText().toString());

        // cpu_set_t strings are never parsed, so any text, including an empty box, is saved as a
        // JSON string value.
        EditText textAllPerfNormalCpuSetT = findViewById(R.id.all_perf_normal_cpu_set_t);
        EditText textAllPerfNormalSchedPriority = findViewById(R.id.all_perf_normal_sched_priority);
        allPerfNormal.cpuSetT = textAllPerfNormalCpuSetT.getText().toString();
        allPerfNormal.schedPriority = Integer.parseInt(textAllPerfNormalSchedPriority.getText().toString());
        EditText textAllPerfBoostCpuSetT = findViewById(R.id.all_perf_boost_cpu_set_t);
        EditText textAllPerfBoostSchedPriority = findViewById(R.id.all_perf_boost_sched_priority);
        allPerfBoost.cpuSetT = textAllPerfBoostCpuSetT.getText().toString();
        allPerfBoost.schedPriority = Integer.parseInt(textAllPerfBoostSchedPriority.getText().toString());

        // multi_perf boxes are read in the same order as populateViews fills them, normal before
        // boost.
        EditText textMultiPerfNormalCpuSetT = findViewById(R.id.multi_perf_normal_cpu_set_t);
        EditText textMultiPerfNormalSchedPriority = findViewById(R.id.multi_perf_normal_sched_priority);
        multiPerfNormal.cpuSetT = textMultiPerfNormalCpuSetT.getText().toString();
        multiPerfNormal.schedPriority = Integer.parseInt(textMultiPerfNormalSchedPriority.getText().toString());
        EditText textMultiPerfBoostCpuSetT = findViewById(R.id.multi_perf_boost_cpu_set_t);
        EditText textMultiPerfBoostSchedPriority = findViewById(R.id.multi_perf_boost_sched_priority);
        multiPerfBoost.cpuSetT = textMultiPerfBoostCpuSetT.getText().toString();
        multiPerfBoost.schedPriority = Integer.parseInt(textMultiPerfBoostSchedPriority.getText().toString());

        // single_perf is the last taskset class; once its priority parses, all ten holders carry
        // the on-screen values.
        EditText textSinglePerfNormalCpuSetT = findViewById(R.id.single_perf_normal_cpu_set_t);
        EditText textSinglePerfNormalSchedPriority = findViewById(R.id.single_perf_normal_sched_priority);
        singlePerfNormal.cpuSetT = textSinglePerfNormalCpuSetT.getText().toString();
        singlePerfNormal.schedPriority = Integer.parseInt(textSinglePerfNormalSchedPriority.getText().toString());
        EditText textSinglePerfBoostCpuSetT = findViewById(R.id.single_perf_boost_cpu_set_t);
        EditText textSinglePerfBoostSchedPriority = findViewById(R.id.single_perf_boost_sched_priority);
        singlePerfBoost.cpuSetT = textSinglePerfBoostCpuSetT.getText().toString();
        singlePerfBoost.schedPriority = Integer.parseInt(textSinglePerfBoostSchedPriority.getText().toString());

        // Governor boxes are parsed eleven per profile. The first invalid one aborts the save, so
        // an error in powersave means no later profile is even read from its boxes.
        EditText textPowersaveScPerfMargin = findViewById(R.id.powersave_sc_perf_margin);
        EditText textPowersaveBcPerfMargin = findViewById(R.id.powersave_bc_perf_margin);
        EditText textPowersaveXcPerfMargin = findViewById(R.id.powersave_xc_perf_margin);
        powersaveGovernor.scPerfMargin = Integer.parseInt(textPowersaveScPerfMargin.getText().toString());
        powersaveGovernor.bcPerfMargin = Integer.parseInt(textPowersaveBcPerfMargin.getText().toString());
        powersaveGovernor.xcPerfMargin = Integer.parseInt(textPowersaveXcPerfMargin.getText().toString());
        EditText textPowersaveScFreqDownDelay = findViewById(R.id.powersave_sc_freq_down_delay);
        EditText textPowersaveBcFreqDownDelay = findViewById(R.id.powersave_bc_freq_down_delay);
        EditText textPowersaveXcFreqDownDelay = findViewById(R.id.powersave_xc_freq_down_delay);
        powersaveGovernor.scFreqDownDelay = Integer.parseInt(textPowersaveScFreqDownDelay.getText().toString());
        powersaveGovernor.bcFreqDownDelay = Integer.parseInt(textPowersaveBcFreqDownDelay.getText().toString());
        powersaveGovernor.xcFreqDownDelay = Integer.parseInt(textPowersaveXcFreqDownDelay.getText().toString());
        EditText textPowersaveScFreqUpDelay = findViewById(R.id.powersave_sc_freq_up_delay);
        EditText textPowersaveBcFreqUpDelay = findViewById(R.id.powersave_bc_freq_up_delay);
        EditText textPowersaveXcFreqUpDelay = findViewById(R.id.powersave_xc_freq_up_delay);
        powersaveGovernor.scFreqUpDelay = Integer.parseInt(textPowersaveScFreqUpDelay.getText().toString());
        powersaveGovernor.bcFreqUpDelay = Integer.parseInt(textPowersaveBcFreqUpDelay.getText().toString());
        powersaveGovernor.xcFreqUpDelay = Integer.parseInt(textPowersaveXcFreqUpDelay.getText().toString());
        EditText textPowersaveCommLimitPwr = findViewById(R.id.powersave_comm_limit_pwr);
        EditText textPowersaveBoostLimitPwr = findViewById(R.id.powersave_boost_limit_pwr);
        // The power limits parse like every other int; a value such as 1e3 is rejected, because
        // Integer.parseInt accepts digits only.
        powersaveGovernor.commLimitPwr = Integer.parseInt(textPowersaveCommLimitPwr.getText().toString());
        powersaveGovernor.boostLimitPwr = Integer.parseInt(textPowersaveBoostLimitPwr.getText().toString());

        // balance repeats the powersave block with balance_ ids; a parse error here comes after
        // powersave's fields were already updated.
        EditText textBalanceScPerfMargin = findViewById(R.id.balance_sc_perf_margin);
        EditText textBalanceBcPerfMargin = findViewById(R.id.balance_bc_perf_margin);
        EditText textBalanceXcPerfMargin = findViewById(R.id.balance_xc_perf_margin);
        balanceGovernor.scPerfMargin = Integer.parseInt(textBalanceScPerfMargin.getText().toString());
        balanceGovernor.bcPerfMargin = Integer.parseInt(textBalanceBcPerfMargin.getText().toString());
        balanceGovernor.xcPerfMargin = Integer.parseInt(textBalanceXcPerfMargin.getText().toString());
        EditText textBalanceScFreqDownDelay = findViewById(R.id.balance_sc_freq_down_delay);
        EditText textBalanceBcFreqDownDelay = findViewById(R.id.balance_bc_freq_down_delay);
        EditText textBalanceXcFreqDownDelay = findViewById(R.id.balance_xc_freq_down_delay);
        balanceGovernor.scFreqDownDelay = Integer.parseInt(textBalanceScFreqDownDelay.getText().toString());
        balanceGovernor.bcFreqDownDelay = Integer.parseInt(textBalanceBcFreqDownDelay.getText().toString());
        balanceGovernor.xcFreqDownDelay = Integer.parseInt(textBalanceXcFreqDownDelay.getText().toString());
        EditText textBalanceScFreqUpDelay = findViewById(R.id.balance_sc_freq_up_delay);
        EditText textBalanceBcFreqUpDelay = findViewById(R.id.balance_bc_freq_up_delay);
        EditText textBalanceXcFreqUpDelay = findViewById(R.id.balance_xc_freq_up_delay);
        balanceGovernor.scFreqUpDelay = Integer.parseInt(textBalanceScFreqUpDelay.getText().toString());
        balanceGovernor.bcFreqUpDelay = Integer.parseInt(textBalanceBcFreqUpDelay.getText().toString());
        balanceGovernor.xcFreqUpDelay = Integer.parseInt(textBalanceXcFreqUpDelay.getText().toString());
        EditText textBalanceCommLimitPwr = findViewById(R.id.balance_comm_limit_pwr);
        EditText textBalanceBoostLimitPwr = findViewById(R.id.balance_boost_limit_pwr);
        balanceGovernor.commLimitPwr = Integer.parseInt(textBalanceCommLimitPwr.getText().toString());
        balanceGovernor.boostLimitPwr = Integer.parseInt(textBalanceBoostLimitPwr.getText().toString());

        // performance boxes follow; by this point two governor holders already hold the new screen
        // values.
        EditText textPerformanceScPerfMargin = findViewById(R.id.performance_sc_perf_margin);
        EditText textPerformanceBcPerfMargin = findViewById(R.id.performance_bc_perf_margin);
        EditText textPerformanceXcPerfMargin = findViewById(R.id.performance_xc_perf_margin);
        performanceGovernor.scPerfMargin = Integer.parseInt(textPerformanceScPerfMargin.getText().toString());
        performanceGovernor.bcPerfMargin = Integer.parseInt(textPerformanceBcPerfMargin.getText().toString());
        performanceGovernor.xcPerfMargin = Integer.parseInt(textPerformanceXcPerfMargin.getText().toString());
        EditText textPerformanceScFreqDownDelay = findViewById(R.id.performance_sc_freq_down_delay);
        EditText textPerformanceBcFreqDownDelay = findViewById(R.id.performance_bc_freq_down_delay);
        EditText textPerformanceXcFreqDownDelay = findViewById(R.id.performance_xc_freq_down_delay);
        performanceGovernor.scFreqDownDelay = Integer.parseInt(textPerformanceScFreqDownDelay.getText().toString());
        performanceGovernor.bcFreqDownDelay = Integer.parseInt(textPerformanceBcFreqDownDelay.getText().toString());
        performanceGovernor.xcFreqDownDelay = Integer.parseInt(textPerformanceXcFreqDownDelay.getText().toString());
        EditText textPerformanceScFreqUpDelay = findViewById(R.id.performance_sc_freq_up_delay);
        EditText textPerformanceBcFreqUpDelay = findViewById(R.id.performance_bc_freq_up_delay);
        EditText textPerformanceXcFreqUpDelay = findViewById(R.id.performance_xc_freq_up_delay);
        performanceGovernor.scFreqUpDelay = Integer.parseInt(textPerformanceScFreqUpDelay.getText().toString());
        performanceGovernor.bcFreqUpDelay = Integer.parseInt(textPerformanceBcFreqUpDelay.getText().toString());
        performanceGovernor.xcFreqUpDelay = Integer.parseInt(textPerformanceXcFreqUpDelay.getText().toString());
        EditText textPerformanceCommLimitPwr = findViewById(R.id.performance_comm_limit_pwr);
        EditText textPerformanceBoostLimitPwr = findViewById(R.id.performance_boost_limit_pwr);
        performanceGovernor.commLimitPwr = Integer.parseInt(textPerformanceCommLimitPwr.getText().toString());
        performanceGovernor.boostLimitPwr = Integer.parseInt(textPerformanceBoostLimitPwr.getText().toString());

        // fast is the last governor profile read from the screen.
        EditText textFastScPerfMargin = findViewById(R.id.fast_sc_perf_margin);
        EditText textFastBcPerfMargin = findViewById(R.id.fast_bc_perf_margin);
        EditText textFastXcPerfMargin = findViewById(R.id.fast_xc_perf_margin);
        fastGovernor.scPerfMargin = Integer.parseInt(textFastScPerfMargin.getText().toString());
        fastGovernor.bcPerfMargin = Integer.parseInt(textFastBcPerfMargin.getText().toString());
        fastGovernor.xcPerfMargin = Integer.parseInt(textFastXcPerfMargin.getText().toString());
        EditText textFastScFreqDownDelay = findViewById(R.id.fast_sc_freq_down_delay);
        EditText textFastBcFreqDownDelay = findViewById(R.id.fast_bc_freq_down_delay);
        EditText textFastXcFreqDownDelay = findViewById(R.id.fast_xc_freq_down_delay);
        fastGovernor.scFreqDownDelay = Integer.parseInt(textFastScFreqDownDelay.getText().toString());
        fastGovernor.bcFreqDownDelay = Integer.parseInt(textFastBcFreqDownDelay.getText().toString());
        fastGovernor.xcFreqDownDelay = Integer.parseInt(textFastXcFreqDownDelay.getText().toString());
        EditText textFastScFreqUpDelay = findViewById(R.id.fast_sc_freq_up_delay);
        EditText textFastBcFreqUpDelay = findViewById(R.id.fast_bc_freq_up_delay);
        EditText textFastXcFreqUpDelay = findViewById(R.id.fast_xc_freq_up_delay);
        fastGovernor.scFreqUpDelay = Integer.parseInt(textFastScFreqUpDelay.getText().toString());
        fastGovernor.bcFreqUpDelay = Integer.parseInt(textFastBcFreqUpDelay.getText().toString());
        fastGovernor.xcFreqUpDelay = Integer.parseInt(textFastXcFreqUpDelay.getText().toString());
        EditText textFastCommLimitPwr = findViewById(R.id.fast_comm_limit_pwr);
        EditText textFastBoostLimitPwr = findViewById(R.id.fast_boost_limit_pwr);
        fastGovernor.commLimitPwr = Integer.parseInt(textFastCommLimitPwr.getText().toString());
        fastGovernor.boostLimitPwr = Integer.parseInt(textFastBoostLimitPwr.getText().toString());

        // boost_type is text and cannot fail; boost_duration is parsed like every other number.
        EditText textTouchBoostType = findViewById(R.id.touch_boost_type);
        EditText textTouchBoostDuration = findViewById(R.id.touch_boost_duration);
        // Stored as typed, with no trimming, so leading or trailing spaces become part of the
        // saved value.
        touchBoost.boostType = textTouchBoostType.getText().toString();
        touchBoost.boostDuration = Integer.parseInt(textTouchBoostDuration.getText().toString());
        EditText textSwipeBoostType = findViewById(R.id.swipe_boost_type);
        EditText textSwipeBoostDuration = findViewById(R.id.swipe_boost_duration);
        swipeBoost.boostType = textSwipeBoostType.getText().toString();
        swipeBoost.boostDuration = Integer.parseInt(textSwipeBoostDuration.getText().toString());
        EditText textGestureBoostType = findViewById(R.id.gesture_boost_type);
        EditText textGestureBoostDuration = findViewById(R.id.gesture_boost_duration);
        gestureBoost.boostType = textGestureBoostType.getText().toString();
        gestureBoost.boostDuration = Integer.parseInt(textGestureBoostDuration.getText().toString());
        EditText textTopActivityChangedBoostType = findViewById(R.id.top_activity_changed_boost_type);
        EditText textTopActivityChangedBoostDuration = findViewById(R.id.top_activity_changed_boost_duration);
        topActivityChangedBoost.boostType = textTopActivityChangedBoostType.getText().toString();
        topActivityChangedBoost.boostDuration = Integer.parseInt(textTopActivityChangedBoostDuration.getText().toString());

        // These five are the last reads, so the configJson writes below begin only after every box
        // has parsed.
        EditText textTouchGovernorBoost = findViewById(R.id.touch_governor_boost);
        EditText textSwipeGovernorBoost = findViewById(R.id.swipe_governor_boost);
        EditText textGestureGovernorBoost = findViewById(R.id.gesture_governor_boost);
        EditText textHeavyloadGovernorBoost = findViewById(R.id.heavyload_governor_boost);
        EditText textNoneGovernorBoost = findViewById(R.id.none_governor_boost);
        // Example: a box holding 0 parses to 0 and is written as the number 0, while a box holding
        // -1 is written as -1; both are kept without any range check.
        touchGovernorBoost = Integer.parseInt(textTouchGovernorBoost.getText().toString());
        swipeGovernorBoost = Integer.parseInt(textSwipeGovernorBoost.getText().toString());
        gestureGovernorBoost = Integer.parseInt(textGestureGovernorBoost.getText().toString());
        heavyloadGovernorBoost = Integer.parseInt(textHeavyloadGovernorBoost.getText().toString());
        noneGovernorBoost = Integer.parseInt(textNoneGovernorBoost.getText().toString());

        try {
            // put replaces the existing value under each key. getJSONObject hands back the nested
            // object held inside configJson, so writing to it changes configJson itself, and keys
            // this screen has no box for are kept as they were.
            configJson.put("name", configName);
            configJson.put("author", configAuthor);
            // The nested objects must already exist in configJson. A missing section makes
            // getJSONObject throw, which skips every remaining put in this try, while the write
            // below still runs with whatever was updated.
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("efficiency").getJSONObject("normal").put("cpu_set_t", efficiencyNormal.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("efficiency").getJSONObject("normal").put("sched_priority", efficiencyNormal.schedPriority);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("efficiency").getJSONObject("boost").put("cpu_set_t", efficiencyBoost.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("efficiency").getJSONObject("boost").put("sched_priority", efficiencyBoost.schedPriority);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("common").getJSONObject("normal").put("cpu_set_t", commonNormal.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("common").getJSONObject("normal").put("sched_priority", commonNormal.schedPriority);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("common").getJSONObject("boost").put("cpu_set_t", commonBoost.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("common").getJSONObject("boost").put("sched_priority", commonBoost.schedPriority);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("all_perf").getJSONObject("normal").put("cpu_set_t", allPerfNormal.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("all_perf").getJSONObject("normal").put("sched_priority", allPerfNormal.schedPriority);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("all_perf").getJSONObject("boost").put("cpu_set_t", allPerfBoost.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("all_perf").getJSONObject("boost").put("sched_priority", allPerfBoost.schedPriority);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("multi_perf").getJSONObject("normal").put("cpu_set_t", multiPerfNormal.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("multi_perf").getJSONObject("normal").put("sched_priority", multiPerfNormal.schedPriority);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("multi_perf").getJSONObject("boost").put("cpu_set_t", multiPerfBoost.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("multi_perf").getJSONObject("boost").put("sched_priority", multiPerfBoost.schedPriority);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("single_perf").getJSONObject("normal").put("cpu_set_t", singlePerfNormal.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("single_perf").getJSONObject("normal").put("sched_priority", singlePerfNormal.schedPriority);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("single_perf").getJSONObject("boost").put("cpu_set_t", singlePerfBoost.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("single_perf").getJSONObject("boost").put("sched_priority", singlePerfBoost.schedPriority);
            // Ints are stored as JSON numbers whatever type the key held before, so a value that
            // the file kept as a string is saved as a number.
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("sc_perf_margin", powersaveGovernor.scPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("bc_perf_margin", powersaveGovernor.bcPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("xc_perf_margin", powersaveGovernor.xcPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("sc_freq_down_delay", powersaveGovernor.scFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("bc_freq_down_delay", powersaveGovernor.bcFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("xc_freq_down_delay", powersaveGovernor.xcFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("sc_freq_up_delay", powersaveGovernor.scFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("bc_freq_up_delay", powersaveGovernor.bcFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("xc_freq_up_delay", powersaveGovernor.xcFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("comm_limit_pwr", powersaveGovernor.commLimitPwr);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("boost_limit_pwr", powersaveGovernor.boostLimitPwr);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("sc_perf_margin", balanceGovernor.scPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("bc_perf_margin", balanceGovernor.bcPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("xc_perf_margin", balanceGovernor.xcPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("sc_freq_down_delay", balanceGovernor.scFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("bc_freq_down_delay", balanceGovernor.bcFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("xc_freq_down_delay", balanceGovernor.xcFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("sc_freq_up_delay", balanceGovernor.scFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("bc_freq_up_delay", balanceGovernor.bcFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("xc_freq_up_delay", balanceGovernor.xcFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("comm_limit_pwr", balanceGovernor.commLimitPwr);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("boost_limit_pwr", balanceGovernor.boostLimitPwr);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("sc_perf_margin", performanceGovernor.scPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("bc_perf_margin", performanceGovernor.bcPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("xc_perf_margin", performanceGovernor.xcPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("sc_freq_down_delay", performanceGovernor.scFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("bc_freq_down_delay", performanceGovernor.bcFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("xc_freq_down_delay", performanceGovernor.xcFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("sc_freq_up_delay", performanceGovernor.scFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("bc_freq_up_delay", performanceGovernor.bcFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("xc_freq_up_delay", performanceGovernor.xcFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("comm_limit_pwr", performanceGovernor.commLimitPwr);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("boost_limit_pwr", performanceGovernor.boostLimitPwr);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("sc_perf_margin", fastGovernor.scPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("bc_perf_margin", fastGovernor.bcPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("xc_perf_margin", fastGovernor.xcPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("sc_freq_down_delay", fastGovernor.scFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("bc_freq_down_delay", fastGovernor.bcFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("xc_freq_down_delay", fastGovernor.xcFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("sc_freq_up_delay", fastGovernor.scFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("bc_freq_up_delay", fastGovernor.bcFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("xc_freq_up_delay", fastGovernor.xcFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("comm_limit_pwr", fastGovernor.commLimitPwr);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("boost_limit_pwr", fastGovernor.boostLimitPwr);
            // Hint entries take the type as a string and the duration as a number, mirroring how
            // loadConfigFile reads them with getString and getInt.
            configJson.getJSONObject("hint_config").getJSONObject("touch").put("boost_type", touchBoost.boostType);
            configJson.getJSONObject("hint_config").getJSONObject("touch").put("boost_duration", touchBoost.boostDuration);
            configJson.getJSONObject("hint_config").getJSONObject("swipe").put("boost_type", swipeBoost.boostType);
            configJson.getJSONObject("hint_config").getJSONObject("swipe").put("boost_duration", swipeBoost.boostDuration);
            configJson.getJSONObject("hint_config").getJSONObject("gesture").put("boost_type", gestureBoost.boostType);
            configJson.getJSONObject("hint_config").getJSONObject("gesture").put("boost_duration", gestureBoost.boostDuration);
            configJson.getJSONObject("hint_config").getJSONObject("top_activity_changed").put("boost_type", topActivityChangedBoost.boostType);
            configJson.getJSONObject("hint_config").getJSONObject("top_activity_changed").put("boost_duration", topActivityChangedBoost.boostDuration);
            // governor.boost is written under the same literal key it was read from, so the file
            // keeps the dotted key name.
            configJson.getJSONObject("boost_config").getJSONObject("touch").put("governor.boost", touchGovernorBoost);
            configJson.getJSONObject("boost_config").getJSONObject("swipe").put("governor.boost", swipeGovernorBoost);
            configJson.getJSONObject("boost_config").getJSONObject("gesture").put("governor.boost", gestureGovernorBoost);
            configJson.getJSONObject("boost_config").getJSONObject("heavyload").put("governor.boost", heavyloadGovernorBoost);
            configJson.getJSONObject("boost_config").getJSONObject("none").put("governor.boost", noneGovernorBoost);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 写入文件
        boolean saved = false;
        // saved starts false, so an exception from toString or writeFile still ends in the failure
        // toast.
        try {
            // This local configName holds the output path and hides the field of the same name
            // inside this block; the name field itself is not changed here.
            String configName = filesDir + "/adjustment/custom_config.json";
            // toString(4) indents each nested level by four spaces, so the saved file is
            // multi-line, unlike the compact text shareConfig puts on the clipboard.
            saved = writeFile(configJson.toString(4), configName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // One toast per completed save: the success text only when writeFile returned true, the
        // failure text otherwise.
        Toast.makeText(this, saved ? "配置文件保存成功" : "配置文件保存失败", Toast.LENGTH_LONG).show();
    }

    /**
     * Imports a config from the clipboard: only the first clip item is read, and its text must be
     * a JSON object. Parsing happens before any state changes, so a failed import leaves
     * configJson, the fields and the boxes as they were. A successful parse replaces configJson
     * wholesale, repeats loadConfigFile's five read groups, and ends with populateViews; the
     * imported tree reaches disk only with the next save, which onDestroy also performs.
     */
    public void loadConfig(View view) {
        JSONObject newJsonObj;
        // This toast appears before the attempt, so the user sees it followed by either the
        // failure or the success toast.
        Toast.makeText(this, "正在从剪贴板中导入配置", Toast.LENGTH_LONG).show();
        try {
            // The broad catch below also covers an empty clipboard, a clip with no items, or an
            // item with no text, since each of these throws somewhere in this block.
            ClipboardManager cmb = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = cmb.getPrimaryClip();
            ClipData.Item item = clipData.getItemAt(0);
            // The JSONObject constructor rejects text that is not a single JSON object, such as a
            // bare array or number, so such clipboard text counts as a failed import.
            newJsonObj = new JSONObject(item.getText().toString());
        } catch (Exception e) {
            Toast.makeText(this, "配置导入失败", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }
        // From here on the import cannot fail as a whole; the groups below may be read only in
        // part, but configJson already holds the imported tree.
        configJson = newJsonObj;
        // Preset to the four-letter word null so that a config without name or author shows that
        // text instead of the previous config's values. No other field gets such a reset.
        configName = "null";
        configAuthor = "null";
        try {
            configName = configJson.getString("name");
            configAuthor = configJson.getString("author");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Unlike name and author, the taskset and later fields are not cleared first: if the
            // imported config lacks a group, those fields and their boxes keep their values from
            // before the import.
            efficiencyNormal.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("efficiency").getJSONObject("normal").getString("cpu_set_t");
            efficiencyNormal.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("efficiency").getJSONObject("normal").getInt("sched_priority");
            efficiencyBoost.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("efficiency").getJSONObject("boost").getString("cpu_set_t");
            efficiencyBoost.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("efficiency").getJSONObject("boost").getInt("sched_priority");
            commonNormal.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("common").getJSONObject("normal").getString("cpu_set_t");
            commonNormal.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("common").getJSONObject("normal").getInt("sched_priority");
            commonBoost.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("common").getJSONObject("boost").getString("cpu_set_t");
            commonBoost.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("common").getJSONObject("boost").getInt("sched_priority");
            allPerfNormal.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("all_perf").getJSONObject("normal").getString("cpu_set_t");
            allPerfNormal.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("all_perf").getJSONObject("normal").getInt("sched_priority");
            allPerfBoost.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("all_perf").getJSONObject("boost").getString("cpu_set_t");
            allPerfBoost.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("all_perf").getJSONObject("boost").getInt("sched_priority");
            multiPerfNormal.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("multi_perf").getJSONObject("normal").getString("cpu_set_t");
            multiPerfNormal.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("multi_perf").getJSONObject("normal").getInt("sched_priority");
            multiPerfBoost.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("multi_perf").getJSONObject("boost").getString("cpu_set_t");
            multiPerfBoost.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("multi_perf").getJSONObject("boost").getInt("sched_priority");
            singlePerfNormal.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("single_perf").getJSONObject("normal").getString("cpu_set_t");
            singlePerfNormal.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("single_perf").getJSONObject("normal").getInt("sched_priority");
            singlePerfBoost.cpuSetT = configJson.getJSONObject("TasksetHelper_config").getJSONObject("single_perf").getJSONObject("boost").getString("cpu_set_t");
            singlePerfBoost.schedPriority = configJson.getJSONObject("TasksetHelper_config").getJSONObject("single_perf").getJSONObject("boost").getInt("sched_priority");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Same governor reads as in loadConfigFile, against the imported tree; a missing
            // profile leaves its holder and every later profile unchanged.
            powersaveGovernor.scPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("sc_perf_margin");
            powersaveGovernor.bcPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("bc_perf_margin");
            powersaveGovernor.xcPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("xc_perf_margin");
            powersaveGovernor.scFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("sc_freq_up_delay");
            powersaveGovernor.bcFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("bc_freq_up_delay");
            powersaveGovernor.xcFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("xc_freq_up_delay");
            powersaveGovernor.scFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("sc_freq_down_delay");
            powersaveGovernor.bcFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("bc_freq_down_delay");
            powersaveGovernor.xcFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("xc_freq_down_delay");
            powersaveGovernor.commLimitPwr = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("comm_limit_pwr");
            powersaveGovernor.boostLimitPwr = configJson.getJSONObject("governor_config").getJSONObject("powersave").getInt("boost_limit_pwr");
            balanceGovernor.scPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("sc_perf_margin");
            balanceGovernor.bcPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("bc_perf_margin");
            balanceGovernor.xcPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("xc_perf_margin");
            balanceGovernor.scFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("sc_freq_up_delay");
            balanceGovernor.bcFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("bc_freq_up_delay");
            balanceGovernor.xcFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("xc_freq_up_delay");
            balanceGovernor.scFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("sc_freq_down_delay");
            balanceGovernor.bcFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("bc_freq_down_delay");
            balanceGovernor.xcFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("xc_freq_down_delay");
            balanceGovernor.commLimitPwr = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("comm_limit_pwr");
            balanceGovernor.boostLimitPwr = configJson.getJSONObject("governor_config").getJSONObject("balance").getInt("boost_limit_pwr");
            performanceGovernor.scPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("sc_perf_margin");
            performanceGovernor.bcPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("bc_perf_margin");
            performanceGovernor.xcPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("xc_perf_margin");
            performanceGovernor.scFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("sc_freq_up_delay");
            performanceGovernor.bcFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("bc_freq_up_delay");
            performanceGovernor.xcFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("xc_freq_up_delay");
            performanceGovernor.scFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("sc_freq_down_delay");
            performanceGovernor.bcFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("bc_freq_down_delay");
            performanceGovernor.xcFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("xc_freq_down_delay");
            performanceGovernor.commLimitPwr = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("comm_limit_pwr");
            performanceGovernor.boostLimitPwr = configJson.getJSONObject("governor_config").getJSONObject("performance").getInt("boost_limit_pwr");
            fastGovernor.scPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("sc_perf_margin");
            fastGovernor.bcPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("bc_perf_margin");
            fastGovernor.xcPerfMargin = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("xc_perf_margin");
            fastGovernor.scFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("sc_freq_up_delay");
            fastGovernor.bcFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("bc_freq_up_delay");
            fastGovernor.xcFreqUpDelay = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("xc_freq_up_delay");
            fastGovernor.scFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("sc_freq_down_delay");
            fastGovernor.bcFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("bc_freq_down_delay");
            fastGovernor.xcFreqDownDelay = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("xc_freq_down_delay");
            fastGovernor.commLimitPwr = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("comm_limit_pwr");
            fastGovernor.boostLimitPwr = configJson.getJSONObject("governor_config").getJSONObject("fast").getInt("boost_limit_pwr");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Hint reads run in their own try, so an import whose governor section is broken still
            // brings in its hints.
            touchBoost.boostType = configJson.getJSONObject("hint_config").getJSONObject("touch").getString("boost_type");
            touchBoost.boostDuration = configJson.getJSONObject("hint_config").getJSONObject("touch").getInt("boost_duration");
            swipeBoost.boostType = configJson.getJSONObject("hint_config").getJSONObject("swipe").getString("boost_type");
            swipeBoost.boostDuration = configJson.getJSONObject("hint_config").getJSONObject("swipe").getInt("boost_duration");
            gestureBoost.boostType = configJson.getJSONObject("hint_config").getJSONObject("gesture").getString("boost_type");
            gestureBoost.boostDuration = configJson.getJSONObject("hint_config").getJSONObject("gesture").getInt("boost_duration");
            topActivityChangedBoost.boostType = configJson.getJSONObject("hint_config").getJSONObject("top_activity_changed").getString("boost_type");
            topActivityChangedBoost.boostDuration = configJson.getJSONObject("hint_config").getJSONObject("top_activity_changed").getInt("boost_duration");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The five governor.boost values come last; a missing heavyload entry, for example,
            // leaves heavyload and none at their earlier values.
            touchGovernorBoost = configJson.getJSONObject("boost_config").getJSONObject("touch").getInt("governor.boost");
            swipeGovernorBoost = configJson.getJSONObject("boost_config").getJSONObject("swipe").getInt("governor.boost");
            gestureGovernorBoost = configJson.getJSONObject("boost_config").getJSONObject("gesture").getInt("governor.boost");
            heavyloadGovernorBoost = configJson.getJSONObject("boost_config").getJSONObject("heavyload").getInt("governor.boost");
            noneGovernorBoost = configJson.getJSONObject("boost_config").getJSONObject("none").getInt("governor.boost");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The success toast follows once the clipboard held a JSON object; read errors in the
        // groups above are only printed to the log, so they do not change this message.
        Toast.makeText(this, "配置导入成功", Toast.LENGTH_LONG).show();
        // The refresh is required: without it the boxes keep the old values, and the next save,
        // which reads the boxes, would put those old values back into the imported tree.
        populateViews();
    }

    /**
     * Exports the on-screen config to the clipboard as compact JSON. It runs the same box-to-field
     * and field-to-configJson steps as saveConfig, but catches the NumberFormatException itself
     * and returns, so an invalid box leaves the clipboard unchanged. configJson is updated in
     * memory only, so the next save, including the one in onDestroy, is what writes these values
     * to disk.
     */
    public void shareConfig(View view) {
        // 读取控件
        EditText textJsonName = findViewById(R.id.json_name);
        EditText textJsonAuthor = findViewById(R.id.json_author);
        // Name and author are read outside the try, so they are updated even when a numeric box
        // later fails.
        configName = textJsonName.getText().toString();
        configAuthor = textJsonAuthor.getText().toString();

        try {
            // The whole parse sits in one try: the first bad box, wherever it is, ends the export,
            // and fields parsed before it keep their new values.
            EditText textEfficiencyNormalCpuSetT = findViewById(R.id.efficiency_normal_cpu_set_t);
            EditText textEfficiencyNormalSchedPriority = findViewById(R.id.efficiency_normal_sched_priority);
            efficiencyNormal.cpuSetT = textEfficiencyNormalCpuSetT.getText().toString();
            // Same parse rule as in saveConfig: an optional sign and decimal digits, within the
            // int range.
            efficiencyNormal.schedPriority = Integer.parseInt(textEfficiencyNormalSchedPriority.getText().toString());
            EditText textEfficiencyBoostCpuSetT = findViewById(R.id.efficiency_boost_cpu_set_t);
            EditText textEfficiencyBoostSchedPriority = findViewById(R.id.efficiency_boost_sched_priority);
            efficiencyBoost.cpuSetT = textEfficiencyBoostCpuSetT.getText().toString();
            efficiencyBoost.schedPriority = Integer.parseInt(textEfficiencyBoostSchedPriority.getText().toString());

            EditText textCommonNormalCpuSetT = findViewById(R.id.common_normal_cpu_set_t);
            EditText textCommonNormalSchedPriority = findViewById(R.id.common_normal_sched_priority);
            commonNormal.cpuSetT = textCommonNormalCpuSetT.getText().toString();
            commonNormal.schedPriority = Integer.parseInt(textCommonNormalSchedPriority.getText().toString());
            EditText textCommonBoostCpuSetT = findViewById(R.id.common_boost_cpu_set_t);
            EditText textCommonBoostSchedPriority = findViewById(R.id.common_boost_sched_priority);
            commonBoost.cpuSetT = textCommonBoostCpuSetT.getText().toString();
            commonBoost.schedPriority = Integer.parseInt(textCommonBoostSchedPriority.getText().toString());

            EditText textAllPerfNormalCpuSetT = findViewById(R.id.all_perf_normal_cpu_set_t);
            EditText textAllPerfNormalSchedPriority = findViewById(R.id.all_perf_normal_sched_priority);
            allPerfNormal.cpuSetT = textAllPerfNormalCpuSetT.getText().toString();
            allPerfNormal.schedPriority = Integer.parseInt(textAllPerfNormalSchedPriority.getText().toString());
            EditText textAllPerfBoostCpuSetT = findViewById(R.id.all_perf_boost_cpu_set_t);
            EditText textAllPerfBoostSchedPriority = findViewById(R.id.all_perf_boost_sched_priority);
            allPerfBoost.cpuSetT = textAllPerfBoostCpuSetT.getText().toString();
            allPerfBoost.schedPriority = Integer.parseInt(textAllPerfBoostSchedPriority.getText().toString());

            EditText textMultiPerfNormalCpuSetT = findViewById(R.id.multi_perf_normal_cpu_set_t);
            EditText textMultiPerfNormalSchedPriority = findViewById(R.id.multi_perf_normal_sched_priority);
            multiPerfNormal.cpuSetT = textMultiPerfNormalCpuSetT.getText().toString();
            multiPerfNormal.schedPriority = Integer.parseInt(textMultiPerfNormalSchedPriority.getText().toString());
            EditText textMultiPerfBoostCpuSetT = findViewById(R.id.multi_perf_boost_cpu_set_t);
            EditText textMultiPerfBoostSchedPriority = findViewById(R.id.multi_perf_boost_sched_priority);
            multiPerfBoost.cpuSetT = textMultiPerfBoostCpuSetT.getText().toString();
            multiPerfBoost.schedPriority = Integer.parseInt(textMultiPerfBoostSchedPriority.getText().toString());

            EditText textSinglePerfNormalCpuSetT = findViewById(R.id.single_perf_normal_cpu_set_t);
            EditText textSinglePerfNormalSchedPriority = findViewById(R.id.single_perf_normal_sched_priority);
            singlePerfNormal.cpuSetT = textSinglePerfNormalCpuSetT.getText().toString();
            singlePerfNormal.schedPriority = Integer.parseInt(textSinglePerfNormalSchedPriority.getText().toString());
            EditText textSinglePerfBoostCpuSetT = findViewById(R.id.single_perf_boost_cpu_set_t);
            EditText textSinglePerfBoostSchedPriority = findViewById(R.id.single_perf_boost_sched_priority);
            singlePerfBoost.cpuSetT = textSinglePerfBoostCpuSetT.getText().toString();
            singlePerfBoost.schedPriority = Integer.parseInt(textSinglePerfBoostSchedPriority.getText().toString());

            // The governor boxes are parsed in the same order as in saveConfig, so the same box is
            // reported first when several are invalid.
            EditText textPowersaveScPerfMargin = findViewById(R.id.powersave_sc_perf_margin);
            EditText textPowersaveBcPerfMargin = findViewById(R.id.powersave_bc_perf_margin);
            EditText textPowersaveXcPerfMargin = findViewById(R.id.powersave_xc_perf_margin);
            powersaveGovernor.scPerfMargin = Integer.parseInt(textPowersaveScPerfMargin.getText().toString());
            powersaveGovernor.bcPerfMargin = Integer.parseInt(textPowersaveBcPerfMargin.getText().toString());
            powersaveGovernor.xcPerfMargin = Integer.parseInt(textPowersaveXcPerfMargin.getText().toString());
            EditText textPowersaveScFreqDownDelay = findViewById(R.id.powersave_sc_freq_down_delay);
            EditText textPowersaveBcFreqDownDelay = findViewById(R.id.powersave_bc_freq_down_delay);
            EditText textPowersaveXcFreqDownDelay = findViewById(R.id.powersave_xc_freq_down_delay);
            powersaveGovernor.scFreqDownDelay = Integer.parseInt(textPowersaveScFreqDownDelay.getText().toString());
            powersaveGovernor.bcFreqDownDelay = Integer.parseInt(textPowersaveBcFreqDownDelay.getText().toString());
            powersaveGovernor.xcFreqDownDelay = Integer.parseInt(textPowersaveXcFreqDownDelay.getText().toString());
            EditText textPowersaveScFreqUpDelay = findViewById(R.id.powersave_sc_freq_up_delay);
            EditText textPowersaveBcFreqUpDelay = findViewById(R.id.powersave_bc_freq_up_delay);
            EditText textPowersaveXcFreqUpDelay = findViewById(R.id.powersave_xc_freq_up_delay);
            powersaveGovernor.scFreqUpDelay = Integer.parseInt(textPowersaveScFreqUpDelay.getText().toString());
            powersaveGovernor.bcFreqUpDelay = Integer.parseInt(textPowersaveBcFreqUpDelay.getText().toString());
            powersaveGovernor.xcFreqUpDelay = Integer.parseInt(textPowersaveXcFreqUpDelay.getText().toString());
            EditText textPowersaveCommLimitPwr = findViewById(R.id.powersave_comm_limit_pwr);
            EditText textPowersaveBoostLimitPwr = findViewById(R.id.powersave_boost_limit_pwr);
            powersaveGovernor.commLimitPwr = Integer.parseInt(textPowersaveCommLimitPwr.getText().toString());
            powersaveGovernor.boostLimitPwr = Integer.parseInt(textPowersaveBoostLimitPwr.getText().toString());

            // balance parsing; a failure here comes after all taskset fields and the powersave
            // holder have been updated.
            EditText textBalanceScPerfMargin = findViewById(R.id.balance_sc_perf_margin);
            EditText textBalanceBcPerfMargin = findViewById(R.id.balance_bc_perf_margin);
            EditText textBalanceXcPerfMargin = findViewById(R.id.balance_xc_perf_margin);
            balanceGovernor.scPerfMargin = Integer.parseInt(textBalanceScPerfMargin.getText().toString());
            balanceGovernor.bcPerfMargin = Integer.parseInt(textBalanceBcPerfMargin.getText().toString());
            balanceGovernor.xcPerfMargin = Integer.parseInt(textBalanceXcPerfMargin.getText().toString());
            EditText textBalanceScFreqDownDelay = findViewById(R.id.balance_sc_freq_down_delay);
            EditText textBalanceBcFreqDownDelay = findViewById(R.id.balance_bc_freq_down_delay);
            EditText textBalanceXcFreqDownDelay = findViewById(R.id.balance_xc_freq_down_delay);
            balanceGovernor.scFreqDownDelay = Integer.parseInt(textBalanceScFreqDownDelay.getText().toString());
            balanceGovernor.bcFreqDownDelay = Integer.parseInt(textBalanceBcFreqDownDelay.getText().toString());
            balanceGovernor.xcFreqDownDelay = Integer.parseInt(textBalanceXcFreqDownDelay.getText().toString());
            EditText textBalanceScFreqUpDelay = findViewById(R.id.balance_sc_freq_up_delay);
            EditText textBalanceBcFreqUpDelay = findViewById(R.id.balance_bc_freq_up_delay);
            EditText textBalanceXcFreqUpDelay = findViewById(R.id.balance_xc_freq_up_delay);
            balanceGovernor.scFreqUpDelay = Integer.parseInt(textBalanceScFreqUpDelay.getText().toString());
            balanceGovernor.bcFreqUpDelay = Integer.parseInt(textBalanceBcFreqUpDelay.getText().toString());
            balanceGovernor.xcFreqUpDelay = Integer.parseInt(textBalanceXcFreqUpDelay.getText().toString());
            EditText textBalanceCommLimitPwr = findViewById(R.id.balance_comm_limit_pwr);
            EditText textBalanceBoostLimitPwr = findViewById(R.id.balance_boost_limit_pwr);
            balanceGovernor.commLimitPwr = Integer.parseInt(textBalanceCommLimitPwr.getText().toString());
            balanceGovernor.boostLimitPwr = Integer.parseInt(textBalanceBoostLimitPwr.getText().toString());

            // performance parsing follows balance in the same eleven-box pattern.
            EditText textPerformanceScPerfMargin = findViewById(R.id.performance_sc_perf_margin);
            EditText textPerformanceBcPerfMargin = findViewById(R.id.performance_bc_perf_margin);
            EditText textPerformanceXcPerfMargin = findViewById(R.id.performance_xc_perf_margin);
            performanceGovernor.scPerfMargin = Integer.parseInt(textPerformanceScPerfMargin.getText().toString());
            performanceGovernor.bcPerfMargin = Integer.parseInt(textPerformanceBcPerfMargin.getText().toString());
            performanceGovernor.xcPerfMargin = Integer.parseInt(textPerformanceXcPerfMargin.getText().toString());
            EditText textPerformanceScFreqDownDelay = findViewById(R.id.performance_sc_freq_down_delay);
            EditText textPerformanceBcFreqDownDelay = findViewById(R.id.performance_bc_freq_down_delay);
            EditText textPerformanceXcFreqDownDelay = findViewById(R.id.performance_xc_freq_down_delay);
            performanceGovernor.scFreqDownDelay = Integer.parseInt(textPerformanceScFreqDownDelay.getText().toString());
            performanceGovernor.bcFreqDownDelay = Integer.parseInt(textPerformanceBcFreqDownDelay.getText().toString());
            performanceGovernor.xcFreqDownDelay = Integer.parseInt(textPerformanceXcFreqDownDelay.getText().toString());
            EditText textPerformanceScFreqUpDelay = findViewById(R.id.performance_sc_freq_up_delay);
            EditText textPerformanceBcFreqUpDelay = findViewById(R.id.performance_bc_freq_up_delay);
            EditText textPerformanceXcFreqUpDelay = findViewById(R.id.performance_xc_freq_up_delay);
            performanceGovernor.scFreqUpDelay = Integer.parseInt(textPerformanceScFreqUpDelay.getText().toString());
            performanceGovernor.bcFreqUpDelay = Integer.parseInt(textPerformanceBcFreqUpDelay.getText().toString());
            performanceGovernor.xcFreqUpDelay = Integer.parseInt(textPerformanceXcFreqUpDelay.getText().toString());
            EditText textPerformanceCommLimitPwr = findViewById(R.id.performance_comm_limit_pwr);
            EditText textPerformanceBoostLimitPwr = findViewById(R.id.performance_boost_limit_pwr);
            performanceGovernor.commLimitPwr = Integer.parseInt(textPerformanceCommLimitPwr.getText().toString());
            performanceGovernor.boostLimitPwr = Integer.parseInt(textPerformanceBoostLimitPwr.getText().toString());

            // fast is the last governor profile read for the export.
            EditText textFastScPerfMargin = findViewById(R.id.fast_sc_perf_margin);
            EditText textFastBcPerfMargin = findViewById(R.id.fast_bc_perf_margin);
            EditText textFastXcPerfMargin = findViewById(R.id.fast_xc_perf_margin);
            fastGovernor.scPerfMargin = Integer.parseInt(textFastScPerfMargin.getText().toString());
            fastGovernor.bcPerfMargin = Integer.parseInt(textFastBcPerfMargin.getText().toString());
            fastGovernor.xcPerfMargin = Integer.parseInt(textFastXcPerfMargin.getText().toString());
            EditText textFastScFreqDownDelay = findViewById(R.id.fast_sc_freq_down_delay);
            EditText textFastBcFreqDownDelay = findViewById(R.id.fast_bc_freq_down_delay);
            EditText textFastXcFreqDownDelay = findViewById(R.id.fast_xc_freq_down_delay);
            fastGovernor.scFreqDownDelay = Integer.parseInt(textFastScFreqDownDelay.getText().toString());
            fastGovernor.bcFreqDownDelay = Integer.parseInt(textFastBcFreqDownDelay.getText().toString());
            fastGovernor.xcFreqDownDelay = Integer.parseInt(textFastXcFreqDownDelay.getText().toString());
            EditText textFastScFreqUpDelay = findViewById(R.id.fast_sc_freq_up_delay);
            EditText textFastBcFreqUpDelay = findViewById(R.id.fast_bc_freq_up_delay);
            EditText textFastXcFreqUpDelay = findViewById(R.id.fast_xc_freq_up_delay);
            fastGovernor.scFreqUpDelay = Integer.parseInt(textFastScFreqUpDelay.getText().toString());
            fastGovernor.bcFreqUpDelay = Integer.parseInt(textFastBcFreqUpDelay.getText().toString());
            fastGovernor.xcFreqUpDelay = Integer.parseInt(textFastXcFreqUpDelay.getText().toString());
            EditText textFastCommLimitPwr = findViewById(R.id.fast_comm_limit_pwr);
            EditText textFastBoostLimitPwr = findViewById(R.id.fast_boost_limit_pwr);
            fastGovernor.commLimitPwr = Integer.parseInt(textFastCommLimitPwr.getText().toString());
            fastGovernor.boostLimitPwr = Integer.parseInt(textFastBoostLimitPwr.getText().toString());

            // Hint types are copied as plain text; only the durations can end the export.
            EditText textTouchBoostType = findViewById(R.id.touch_boost_type);
            EditText textTouchBoostDuration = findViewById(R.id.touch_boost_duration);
            touchBoost.boostType = textTouchBoostType.getText().toString();
            touchBoost.boostDuration = Integer.parseInt(textTouchBoostDuration.getText().toString());
            EditText textSwipeBoostType = findViewById(R.id.swipe_boost_type);
            EditText textSwipeBoostDuration = findViewById(R.id.swipe_boost_duration);
            swipeBoost.boostType = textSwipeBoostType.getText().toString();
            swipeBoost.boostDuration = Integer.parseInt(textSwipeBoostDuration.getText().toString());
            EditText textGestureBoostType = findViewById(R.id.gesture_boost_type);
            EditText textGestureBoostDuration = findViewById(R.id.gesture_boost_duration);
            gestureBoost.boostType = textGestureBoostType.getText().toString();
            gestureBoost.boostDuration = Integer.parseInt(textGestureBoostDuration.getText().toString());
            EditText textTopActivityChangedBoostType = findViewById(R.id.top_activity_changed_boost_type);
            EditText textTopActivityChangedBoostDuration = findViewById(R.id.top_activity_changed_boost_duration);
            topActivityChangedBoost.boostType = textTopActivityChangedBoostType.getText().toString();
            topActivityChangedBoost.boostDuration = Integer.parseInt(textTopActivityChangedBoostDuration.getText().toString());

            // Once these five parse, every field matches the screen and the export can no longer
            // fail on input.
            EditText textTouchGovernorBoost = findViewById(R.id.touch_governor_boost);
            EditText textSwipeGovernorBoost = findViewById(R.id.swipe_governor_boost);
            EditText textGestureGovernorBoost = findViewById(R.id.gesture_governor_boost);
            EditText textHeavyloadGovernorBoost = findViewById(R.id.heavyload_governor_boost);
            EditText textNoneGovernorBoost = findViewById(R.id.none_governor_boost);
            touchGovernorBoost = Integer.parseInt(textTouchGovernorBoost.getText().toString());
            swipeGovernorBoost = Integer.parseInt(textSwipeGovernorBoost.getText().toString());
            gestureGovernorBoost = Integer.parseInt(textGestureGovernorBoost.getText().toString());
            heavyloadGovernorBoost = Integer.parseInt(textHeavyloadGovernorBoost.getText().toString());
            noneGovernorBoost = Integer.parseInt(textNoneGovernorBoost.getText().toString());
        } catch (NumberFormatException e) {
            // A cleared or non-integer numeric field is reported and nothing is copied.
            Toast.makeText(this, "配置导出失败：数值无效", Toast.LENGTH_LONG).show();
            return;
        }

        // Reached only when all boxes parsed, so configJson is never given a partial set of values
        // from the screen.
        try {
            // From here the puts match saveConfig's, changing configJson in place and keeping keys
            // that have no box.
            configJson.put("name", configName);
            configJson.put("author", configAuthor);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("efficiency").getJSONObject("normal").put("cpu_set_t", efficiencyNormal.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("efficiency").getJSONObject("normal").put("sched_priority", efficiencyNormal.schedPriority);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("efficiency").getJSONObject("boost").put("cpu_set_t", efficiencyBoost.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("efficiency").getJSONObject("boost").put("sched_priority", efficiencyBoost.schedPriority);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("common").getJSONObject("normal").put("cpu_set_t", commonNormal.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("common").getJSONObject("normal").put("sched_priority", commonNormal.schedPriority);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("common").getJSONObject("boost").put("cpu_set_t", commonBoost.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("common").getJSONObject("boost").put("sched_priority", commonBoost.schedPriority);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("all_perf").getJSONObject("normal").put("cpu_set_t", allPerfNormal.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("all_perf").getJSONObject("normal").put("sched_priority", allPerfNormal.schedPriority);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("all_perf").getJSONObject("boost").put("cpu_set_t", allPerfBoost.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("all_perf").getJSONObject("boost").put("sched_priority", allPerfBoost.schedPriority);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("multi_perf").getJSONObject("normal").put("cpu_set_t", multiPerfNormal.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("multi_perf").getJSONObject("normal").put("sched_priority", multiPerfNormal.schedPriority);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("multi_perf").getJSONObject("boost").put("cpu_set_t", multiPerfBoost.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("multi_perf").getJSONObject("boost").put("sched_priority", multiPerfBoost.schedPriority);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("single_perf").getJSONObject("normal").put("cpu_set_t", singlePerfNormal.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("single_perf").getJSONObject("normal").put("sched_priority", singlePerfNormal.schedPriority);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("single_perf").getJSONObject("boost").put("cpu_set_t", singlePerfBoost.cpuSetT);
            configJson.getJSONObject("TasksetHelper_config").getJSONObject("single_perf").getJSONObject("boost").put("sched_priority", singlePerfBoost.schedPriority);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("sc_perf_margin", powersaveGovernor.scPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("bc_perf_margin", powersaveGovernor.bcPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("xc_perf_margin", powersaveGovernor.xcPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("sc_freq_down_delay", powersaveGovernor.scFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("bc_freq_down_delay", powersaveGovernor.bcFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("xc_freq_down_delay", powersaveGovernor.xcFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("sc_freq_up_delay", powersaveGovernor.scFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("bc_freq_up_delay", powersaveGovernor.bcFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("xc_freq_up_delay", powersaveGovernor.xcFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("comm_limit_pwr", powersaveGovernor.commLimitPwr);
            configJson.getJSONObject("governor_config").getJSONObject("powersave").put("boost_limit_pwr", powersaveGovernor.boostLimitPwr);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("sc_perf_margin", balanceGovernor.scPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("bc_perf_margin", balanceGovernor.bcPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("xc_perf_margin", balanceGovernor.xcPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("sc_freq_down_delay", balanceGovernor.scFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("bc_freq_down_delay", balanceGovernor.bcFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("xc_freq_down_delay", balanceGovernor.xcFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("sc_freq_up_delay", balanceGovernor.scFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("bc_freq_up_delay", balanceGovernor.bcFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("xc_freq_up_delay", balanceGovernor.xcFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("comm_limit_pwr", balanceGovernor.commLimitPwr);
            configJson.getJSONObject("governor_config").getJSONObject("balance").put("boost_limit_pwr", balanceGovernor.boostLimitPwr);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("sc_perf_margin", performanceGovernor.scPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("bc_perf_margin", performanceGovernor.bcPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("xc_perf_margin", performanceGovernor.xcPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("sc_freq_down_delay", performanceGovernor.scFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("bc_freq_down_delay", performanceGovernor.bcFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("xc_freq_down_delay", performanceGovernor.xcFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("sc_freq_up_delay", performanceGovernor.scFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("bc_freq_up_delay", performanceGovernor.bcFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("xc_freq_up_delay", performanceGovernor.xcFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("comm_limit_pwr", performanceGovernor.commLimitPwr);
            configJson.getJSONObject("governor_config").getJSONObject("performance").put("boost_limit_pwr", performanceGovernor.boostLimitPwr);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("sc_perf_margin", fastGovernor.scPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("bc_perf_margin", fastGovernor.bcPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("xc_perf_margin", fastGovernor.xcPerfMargin);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("sc_freq_down_delay", fastGovernor.scFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("bc_freq_down_delay", fastGovernor.bcFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("xc_freq_down_delay", fastGovernor.xcFreqDownDelay);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("sc_freq_up_delay", fastGovernor.scFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("bc_freq_up_delay", fastGovernor.bcFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("xc_freq_up_delay", fastGovernor.xcFreqUpDelay);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("comm_limit_pwr", fastGovernor.commLimitPwr);
            configJson.getJSONObject("governor_config").getJSONObject("fast").put("boost_limit_pwr", fastGovernor.boostLimitPwr);
            configJson.getJSONObject("hint_config").getJSONObject("touch").put("boost_type", touchBoost.boostType);
            configJson.getJSONObject("hint_config").getJSONObject("touch").put("boost_duration", touchBoost.boostDuration);
            configJson.getJSONObject("hint_config").getJSONObject("swipe").put("boost_type", swipeBoost.boostType);
            configJson.getJSONObject("hint_config").getJSONObject("swipe").put("boost_duration", swipeBoost.boostDuration);
            configJson.getJSONObject("hint_config").getJSONObject("gesture").put("boost_type", gestureBoost.boostType);
            configJson.getJSONObject("hint_config").getJSONObject("gesture").put("boost_duration", gestureBoost.boostDuration);
            configJson.getJSONObject("hint_config").getJSONObject("top_activity_changed").put("boost_type", topActivityChangedBoost.boostType);
            configJson.getJSONObject("hint_config").getJSONObject("top_activity_changed").put("boost_duration", topActivityChangedBoost.boostDuration);
            configJson.getJSONObject("boost_config").getJSONObject("touch").put("governor.boost", touchGovernorBoost);
            configJson.getJSONObject("boost_config").getJSONObject("swipe").put("governor.boost", swipeGovernorBoost);
            configJson.getJSONObject("boost_config").getJSONObject("gesture").put("governor.boost", gestureGovernorBoost);
            configJson.getJSONObject("boost_config").getJSONObject("heavyload").put("governor.boost", heavyloadGovernorBoost);
            configJson.getJSONObject("boost_config").getJSONObject("none").put("governor.boost", noneGovernorBoost);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 复制到剪贴板
        try {
            // The clip is labelled ct_config; the label only describes the clip and is not part of
            // the copied text.
            ClipboardManager cmb = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // toString with no indent gives single-line JSON, the form loadConfig can parse back
            // when pasted from the clipboard.
            cmb.setPrimaryClip(ClipData.newPlainText("ct_config", configJson.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Toast.makeText(this, "配置已导出到剪贴板", Toast.LENGTH_LONG).show();
    }

    /**
     * Click handler for the back control; its single View parameter is the signature Android's
     * onClick attribute requires.
     */
    public void go_back(View view) {
        // finish returns at once; the framework destroys the activity afterwards, and that later
        // onDestroy is where the save happens.
        finish();
    }

    /**
     * Opens the help document with an implicit VIEW intent, leaving the choice of app to the
     * system. It needs some installed app, usually a browser, that can handle a VIEW intent for a
     * web link.
     */
    public void showHelper(View view) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Uri.parse neither checks nor fetches anything; the link is only handed to whichever app
        // receives the intent.
        Uri content_url = Uri.parse("https://scheduler-docs.example/custom_config/readme.md");
        intent.setData(content_url);
        startActivity(intent);
    }

    /**
     * Mutable holder for one taskset entry, with package-private fields that the activity reads
     * and writes directly. Being a non-static inner class, each instance keeps a reference to the
     * activity that created it; the ten instances are field initializers, so they exist before
     * onCreate runs.
     */
    public class TasksetConfig {
        /**
         * Kept as text; its format is set by whatever reads the JSON and is not checked here.
         */
        String cpuSetT;
        /**
         * Comes from getInt on load and Integer.parseInt on save, and stays 0 until one of them
         * succeeds.
         */
        int schedPriority;
    }

    /**
     * Eleven ints for one governor profile. The sc, bc and xc prefixes come in triples for perf
     * margin, up delay and down delay, and each field maps to the snake_case JSON key of the same
     * name, for example scFreqUpDelay to sc_freq_up_delay.
     */
    public class GovernorConfig {
        int scPerfMargin;
        int bcPerfMargin;
        int xcPerfMargin;
        int scFreqUpDelay;
        int bcFreqUpDelay;
        int xcFreqUpDelay;
        int scFreqDownDelay;
        int bcFreqDownDelay;
        int xcFreqDownDelay;
        /**
         * The two power limits are the only governor fields without an sc, bc and xc triple.
         */
        int commLimitPwr;
        int boostLimitPwr;
    }

    /**
     * Holder for one hint_config entry, pairing a boost_type string with a boost_duration int.
     */
    public class BoostConfig {
        /**
         * Saved exactly as typed, with no check against any list of allowed types.
         */
        String boostType;
        int boostDuration;
    }
}
