/*
 * Robolectric tests that start the real MainActivity and drive it only through what is on screen.
 * Helpers walk the decor view's visible tree, find TextViews by exact text and AppUi.Field rows by
 * label, click, type and read back results. The main looper is idled after each action so that
 * posted UI work runs before any assertion. A shadow SensorManager is taken before each test.
 * Light-page tests register a shadow TYPE_LIGHT sensor before the activity starts and push events
 * through it with chosen values and timestamps. User tasks come first, then the field rules,
 * stale-result marking, sensor edge cases and lifecycle behavior they rest on.
 */
package cn.obroza.arch.illuminance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Drives the real MainActivity as a user would: typing, clicking and reading the screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The controller is kept so that tests can pause, stop, destroy or recreate the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowSensorManager sensors;
    /**
     * Set only by startWithSensor; send and source need it.
     */
    private Sensor light;

    @Before
    public void sensorManager() {
        // Runs before each test, so startWithSensor can register a sensor on this manager before
        // the activity is built.
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
    }

    // ---- helpers ----

    private void start() {
        // setup takes the activity through create, start and resume; idle then flushes anything it
        // posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void startWithSensor() {
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // Added before start() so that the sensor is already present when the activity is created.
        sensors.addSensor(light);
        start();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Depth-first, parent before children. A view that is not VISIBLE is skipped with its whole
     * subtree, so hidden pages, collapsed sections and hidden error texts never match.
     */
    private static List<View> views(View view, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return found;
        found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private List<View> screen() {
        return views(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    /**
     * Returns the first match in tree order or null. contentEquals needs the whole text to match,
     * so a label that only contains the string does not count.
     */
    private TextView text(String shown) {
        for (View view : screen())
            if (view instanceof TextView && shown.contentEquals(((TextView) view).getText()))
                return (TextView) view;
        return null;
    }

    private boolean shows(String shown) {
        return text(shown) != null;
    }

    private void click(String label) {
        TextView button = text(label);
        // Asserting presence and the enabled state first gives a clear failure instead of a
        // NullPointerException or a click that does nothing.
        assertNotNull("no button " + label, button);
        assertTrue(label + " disabled", button.isEnabled());
        button.performClick();
        idle();
    }

    /**
     * A field is recognised as an AppUi.Field whose first child is the label TextView. index--
     * compares the old value, so index 1 skips the first match and returns the second, such as the
     * second mix row's "单灯功率".
     */
    private AppUi.Field field(String label, int index) {
        for (View view : screen()) {
            if (view instanceof AppUi.Field
                    && label.contentEquals(((TextView) ((ViewGroup) view).getChildAt(0)).getText())
                    && index-- == 0) return (AppUi.Field) view;
        }
        throw new AssertionError("no field " + label);
    }

    private AppUi.Field field(String label) {
        return field(label, 0);
    }

    private void type(String label, String value) {
        field(label).input.setText(value);
    }

    private String input(String label) {
        return field(label).input.getText().toString();
    }

    private String error(String label) {
        AppUi.Field field = field(label);
        // Returns null when the error view is hidden, so assertNull means that no error is shown.
        return field.error.getVisibility() == View.VISIBLE ? field.error.getText().toString() : null;
    }

    /** The big result number with its unit, e.g. "720 lx". */
    private String result() {
        for (View view : screen()) {
            if (view instanceof TextView) {
                String shown = ((TextView) view).getText().toString();
                // The result is recognised by a no-break space before lx or W; those spaces become
                // ordinary ones so that expectations read "720 lx".
                if (shown.endsWith("\u00a0lx") || shown.endsWith("\u00a0W"))
                    return shown.replace('\u00a0', ' ');
            }
        }
        return null;
    }

    /** The value shown right of a label in the same row. */
    private String beside(String label) {
        // The value is the last child of the label's parent row; a missing label throws here.
        ViewGroup row = (ViewGroup) text(label).getParent();
        return ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString();
    }

    /** The value under a light-page metric label. */
    private String metric(String label) {
        // Metric labels are shown with a " · lx" suffix, and the value is the second child of the
        // same parent.
        return ((TextView) ((ViewGroup) text(label + " · lx").getParent()).getChildAt(1))
                .getText().toString();
    }

    private static AlertDialog dialog() {
        // Idling first lets a dialog opened by the last action appear before the latest one is
        // fetched.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pick(int item) {
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    private static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /**
     * Fills the three flux-mode inputs and presses 计算; later tests build on this 20 m², 3000 lm ×
     * 10 case.
     */
    private void flux(String area, String lumens, String lamps) {
        type("空间面积", area);
        type("单灯光通量", lumens);
        type("灯具数量", lamps);
        click("计算");
    }

    private void reading(float lux) {
        // Moving the clock a second forward gives each event a later timestamp than the one
        // before. An event older than the first one is not counted, as
        // monitorDropsBadEventsAndListensOnlyWhileShown shows.
        idle(Duration.ofSeconds(1));
        send(lux, SystemClock.elapsedRealtimeNanos());
        // Publishing is throttled to one every 250 ms.
        idle(Duration.ofMillis(300));
    }

    private void send(float lux, long nanos) {
        // The timestamp is on the elapsedRealtimeNanos clock, so callers can send stale, future or
        // zero timestamps on purpose.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light)
                .setValues(new float[] {lux}).setTimestamp(nanos).build());
    }

    /** The sensor line under the readout, e.g. "正在测量 · name". */
    private String source() {
        // Finds the status line by its " · " plus sensor-name ending; light must be set.
        for (View view : screen()) {
            if (view instanceof TextView
                    && ((TextView) view).getText().toString().endsWith(" · " + light.getName()))
                return ((TextView) view).getText().toString();
        }
        return null;
    }

    private String readout() {
        for (View view : screen()) {
            // The readout is matched by content description, which has the spoken form "环境照度 …
            // 勒克斯" rather than the shown digits.
            CharSequence description = view.getContentDescription();
            if (description != null && description.toString().startsWith("环境照度"))
                return description.toString();
        }
        return null;
    }

    // ---- one test a job ----

    @Test
    public void launchShowsHeaderAboutAndSwitchesTabs() throws Exception {
        start();
        assertTrue(shows("照度计算器"));
        click("关于");
        // The expected title is built from the installed versionName, so the check does not depend
        // on the build.
        String version = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals("照度计算器 " + version, shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shows("计算参数"));
        click("照度检测");
        // Each tab shows its own heading and hides the previous page's.
        assertTrue(shows("环境照度") && !shows("计算参数"));
        click("混合灯具");
        assertTrue(shows("灯具明细") && !shows("环境照度"));
        click("照度计算");
        assertTrue(shows("计算参数"));
    }

    @Test
    public void fluxModeGivesAverageIlluminance() {
        start();
        flux("20", "3000", "10");
        // 3000 lm × 10 = 30,000 lm, × 0.6 × 0.8 default factors / 20 m² = 720 lx.
        assertEquals("720 lx", result());
        assertTrue(shows("已计算"));
        assertEquals("30,000 lm", beside("总光通量"));
    }

    @Test
    public void powerModeGivesFluxAndIlluminance() {
        start();
        click("按功率");
        type("空间面积", "20");
        type("装机总功率", "600");
        type("灯具光效", "110");
        click("计算");
        // 600 W × 110 lm/W = 66,000 lm; × 0.48 / 20 m² = 1,584 lx.
        assertEquals("1,584 lx", result());
        assertEquals("66,000 lm", beside("总光通量"));
    }

    @Test
    public void reverseModeGivesPowerAndFixtureCount() {
        start();
        click("反算功率");
        type("空间面积", "20");
        type("目标照度", "300");
        type("灯具光效", "100");
        type("单灯功率", "36");
        click("计算");
        // 300 lx × 20 m² = 6000 lm, / (100 × 0.48) = 125 W; 125 / 36 is about 3.47, so 4 lamps,
        // and 4 × 36 = 144 W.
        assertEquals("125 W", result());
        assertEquals("4 盏", beside("估算灯具数量（向上取整）"));
        assertEquals("144 W", beside("取整后总功率"));
    }

    @Test
    public void badInputMarksFieldsAndShowsNoResult() {
        start();
        // Each input fails a different rule: zero is not above 0, "1.2.3" is not a number, and an
        // empty field is missing.
        flux("0", "1.2.3", "");
        assertEquals("请输入大于 0 的数值", error("空间面积"));
        assertEquals("请输入有效数字", error("单灯光通量"));
        assertEquals("请输入此项数值", error("灯具数量"));
        assertEquals("— lx", result());
        assertTrue(shows("请检查标红字段后再计算"));
    }

    @Test
    public void scenePresetFillsTarget() {
        start();
        click("设置目标或选用场景");
        click("选用场景参考值");
        // The first scene opens a second list titled with its name; that list's second item puts
        // 500 in the target field.
        pick(0);
        assertEquals("办公室 · 方案参考", shadowOf(dialog()).getTitle().toString());
        pick(1);
        assertEquals("500", input("目标照度"));
    }

    @Test
    public void customSceneSavesAppliesAndDeletes() {
        start();
        click("设置目标或选用场景");
        type("目标照度", "420");
        click("选用场景参考值");
        // The item at PRESETS.size() comes right after the preset scenes and opens the
        // custom-scene list; its positive button saves the current target.
        pick(LightingMath.PRESETS.size());
        press(AlertDialog.BUTTON_POSITIVE);
        AlertDialog naming = dialog();
        EditText name = (EditText) views(naming.getWindow().getDecorView(), new ArrayList<>())
                .stream().filter(v -> v instanceof EditText).findFirst().get();
        // An empty name is refused with an error on the field. A 41-character name keeps the
        // dialog open, while " 车间 " with padding closes it.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("请输入 1–40 字的场景名称", name.getError().toString());
        name.setText("x".repeat(41));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(naming.isShowing());
        name.setText(" 车间 ");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(naming.isShowing());

        // The target is cleared first, so reading 420 afterwards proves that applying the scene
        // filled it.
        type("目标照度", "");
        click("选用场景参考值");
        pick(LightingMath.PRESETS.size());
        // The saved scene is listed as 车间 without the padding spaces.
        assertEquals("车间  ·  420 lx", shadowOf(dialog()).getItems()[0].toString());
        pick(0);
        assertEquals("420", input("目标照度"));

        click("选用场景参考值");
        pick(LightingMath.PRESETS.size());
        // The neutral button opens deletion; after confirming, the custom list is empty and shows
        // only its prompt.
        press(AlertDialog.BUTTON_NEUTRAL);
        pick(0);
        assertEquals("删除「车间」？", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("自定义场景", shadowOf(dialog()).getTitle().toString());
        assertEquals("填写目标照度后，可保存为自定义场景。", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void copyReportIsHeadedByNameWithVersion() throws Exception {
        start();
        flux("20", "3000", "10");
        click("复制本次计算");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String report = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        String version = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0).versionName;
        // The report starts with the name and version, then the result line, with two spaces
        // between label and value.
        assertTrue(report, report.startsWith("照度计算器 " + version + "\n估算平均照度  720 lx\n"));
    }

    @Test
    public void lightSensorStartsPausesResumesAndResets() {
        startWithSensor();
        click("照度检测");
        assertTrue(shows("待测量"));
        click("开始测量");
        assertTrue(shows("等待读数"));
        // After readings of 100, 300 and 200, min is 100, average 200, max 300, and the readout
        // shows the latest, 200.
        reading(100);
        reading(300);
        reading(200);
        assertTrue(shows("测量中"));
        assertEquals("环境照度 200 勒克斯", readout());
        assertEquals("100", metric("最小值"));
        assertEquals("200", metric("平均值"));
        assertEquals("300", metric("最大值"));

        click("暂停测量");
        assertTrue(shows("已暂停"));
        // Pausing unregisters the sensor listener.
        assertTrue(sensors.getListeners().isEmpty());
        click("继续测量");
        // Samples survive the pause: (100 + 300 + 200 + 600) / 4 = 300.
        reading(600);
        assertEquals("600", metric("最大值"));
        assertEquals("300", metric("平均值"));

        click("重置记录");
        assertEquals("—", metric("平均值"));
        assertTrue(shows("0 次采样") && shows("等待读数"));
    }

    @Test
    public void noLightSensorShowsMessage() {
        start();
        click("照度检测");
        assertTrue(shows("此设备未提供环境光照传感器。"));
        assertTrue(shows("无传感器"));
        // With no light sensor the start button stays on screen but is disabled.
        assertFalse(text("开始测量").isEnabled());
    }

    @Test
    public void readingBecomesCalculatorTarget() {
        startWithSensor();
        click("照度检测");
        click("开始测量");
        // 123.4f is carried over to the calculator as "123.4", not as the float's longer decimal
        // form.
        reading(123.4f);
        click("将读数用于目标照度");
        assertTrue(shows("计算参数"));
        assertEquals("123.4", input("目标照度"));
    }

    @Test
    public void mixRowsGiveTotalsAndIlluminance() {
        start();
        type("空间面积", "20");
        click("混合灯具");
        assertEquals("240 W", beside("合计输入功率"));
        // The default mix of 240 W at 110 lm/W gives 26,400 × 0.48 / 20 m² = 633.6 lx.
        assertTrue(shows("633.6 lx"));
        click("添加一种灯具");
        // A new row starts incomplete, and its warning names it as lamp 2.
        assertTrue(shows("请补全灯具 2 的参数。功率和光效须大于零，数量须为正整数。"));
        field("单灯功率", 1).input.setText("60");
        field("整灯光效", 1).input.setText("90");
        assertEquals("300 W", beside("合计输入功率"));
        // 240 × 110 + 60 × 90 = 31,800 lm; 31,800 / 300 W = 106 lm/W.
        assertEquals("31,800 lm", beside("合计光通量"));
        assertEquals("106 lm/W", beside("加权灯具光效"));
        // click takes the first "删除" in tree order, which removes row 1. The remaining row is
        // renumbered, so "灯具 2" disappears and 60 W is left.
        click("删除");
        assertFalse(shows("灯具 2"));
        assertEquals("60 W", beside("合计输入功率"));
    }

    @Test
    public void mixWarnsWhenCalculatorLacksArea() {
        start();
        click("混合灯具");
        assertEquals("240 W", beside("合计输入功率"));
        assertTrue(shows("— lx"));
        assertTrue(shows("请在计算页填写有效面积、利用系数和维护系数，以估算组合照度。"));
    }

    @Test
    public void mixGoesIntoCalculator() {
        start();
        click("混合灯具");
        click("将组合用于计算");
        assertTrue(shows("装机总功率"));
        // The mix goes into power mode as its total power and weighted efficacy, and the lamp
        // power is cleared.
        assertEquals("240", input("装机总功率"));
        assertEquals("110", input("灯具光效"));
        assertEquals("", input("单灯功率"));
        type("空间面积", "20");
        click("计算");
        assertEquals("633.6 lx", result());
    }

    @Test
    public void stateSurvivesRestartAndRotation() {
        start();
        flux("20", "3000", "10");
        click("混合灯具");
        field("单灯功率").input.setText("40");
        // A full teardown followed by a new activity shows the last result and the mix edit
        // persisted across the restart.
        controller.pause().stop().destroy();
        start();
        assertEquals("720 lx", result());
        click("混合灯具");
        assertEquals("320 W", beside("合计输入功率"));

        field("数量").input.setText("2");
        // recreate covers rotation: the changed count of 2 × 40 W = 80 W survives, and so do the
        // calculator inputs.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals("80 W", beside("合计输入功率"));
        click("照度计算");
        assertEquals("3000", input("单灯光通量"));
    }

    @Test
    public void backReturnsToCalculatorThenLeaves() {
        start();
        click("混合灯具");
        // Back from another tab returns to the calculator without finishing; only a second back
        // finishes.
        activity.onBackPressed();
        assertTrue(shows("计算参数"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // ---- rules and error paths the jobs rest on ----

    @Test
    public void calculatorFieldRulesNameEachFault() {
        start();
        // The button label shows the current factors. A comma decimal "0,8" is accepted without
        // error, while 1.2 is refused.
        click("计算系数 · 0.60 / 0.80");
        type("利用系数", "1.2");
        type("维护系数", "0,8");
        click("收起计算系数");
        flux("20", "3000", "10");
        assertEquals("请输入大于 0 且不超过 1 的数值", error("利用系数"));
        assertNull(error("维护系数"));
        type("利用系数", "0.6");
        click("计算");
        assertEquals("720 lx", result());

        type("空间面积", "2000000000");
        type("单灯光通量", "-1");
        type("灯具数量", "3.5");
        // Once a result exists, the calculate button reads 重新计算.
        click("重新计算");
        assertEquals("数值超出支持范围", error("空间面积"));
        assertEquals("数值不能小于 0", error("单灯光通量"));
        assertEquals("请输入有效的整数盏数", error("灯具数量"));

        // Switching to reverse mode clears the area error, and the target becomes a required
        // field.
        click("反算功率");
        assertNull(error("空间面积"));
        click("计算");
        assertEquals("请输入此项数值", error("目标照度"));
    }

    @Test
    public void editedOrFailedInputKeepsLastResultMarked() {
        start();
        flux("20", "3000", "10");
        // Editing after a result marks it as stale, and the copy button then copies the last
        // result.
        type("灯具数量", "11");
        assertTrue(shows("参数已修改，请重新计算 · 上次结果"));
        assertTrue(shows("复制上次结果"));
        type("灯具数量", "x");
        // A failed recalculation keeps showing the last 720 lx with a notice, and restoring 10
        // brings back the calculated state.
        click("重新计算");
        assertTrue(shows("请检查标红字段，当前显示上次结果"));
        assertEquals("720 lx", result());
        type("灯具数量", "10");
        assertTrue(shows("已计算"));
        // Switching mode in either direction clears the shown result.
        click("按功率");
        assertEquals("— lx", result());
        click("按光通量");
        assertEquals("— lx", result());
    }

    @Test
    public void monitorReportsFailedStartAndQuietSensor() {
        startWithSensor();
        // With listener registration forced to fail, starting reports the failure, and 暂停测量 stops
        // the monitor so that it can be retried.
        sensors.setForceListenersToFail(true);
        click("照度检测");
        click("开始测量");
        assertTrue(source(), source().startsWith("传感器启动失败，可停止后重试 · "));
        assertTrue(shows("未在采集"));
        click("暂停测量");
        sensors.setForceListenersToFail(false);
        click("开始测量");
        // Six seconds with no event yields the no-reading notice; after one reading, six quiet
        // seconds switch to holding the last value.
        idle(Duration.ofSeconds(6));
        assertTrue(source(), source().startsWith("尚无新读数，可改变光线后再看 · "));
        reading(80);
        idle(Duration.ofSeconds(6));
        assertTrue(shows("读数保持"));
        assertTrue(source(), source().startsWith("暂无新读数，显示上次测量 · "));
    }

    @Test
    public void monitorDropsBadEventsAndListensOnlyWhileShown() {
        startWithSensor();
        click("照度检测");
        click("开始测量");
        long first = SystemClock.elapsedRealtimeNanos();
        // Only the first event counts. Events timestamped a second ahead, with negative lux, older
        // than the first, or at zero are all dropped, so the max stays 100.
        send(100, first);
        idle(Duration.ofSeconds(1));
        send(900, SystemClock.elapsedRealtimeNanos() + 1_000_000_000L);
        send(-5, SystemClock.elapsedRealtimeNanos());
        send(900, first - 1);
        send(900, 0);
        idle(Duration.ofMillis(300));
        assertEquals("100", metric("最大值"));
        assertEquals("环境照度 100 勒克斯", readout());

        click("照度计算");
        // The listener is registered only while the light page is shown and the activity is
        // resumed.
        assertTrue(sensors.getListeners().isEmpty());
        click("照度检测");
        assertEquals(1, sensors.getListeners().size());
        controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        controller.resume();
        assertEquals(1, sensors.getListeners().size());
    }
}
