/*
 * Single-activity Android screen that hosts three tabs—a lighting calculator, a phone light-sensor
 * reading and a mixed-lamp calculator—under a shared header inside one scroll view. Pages are
 * swapped into pageFrame by show, with the sensor and mix pages created lazily on first visit and
 * each tab keeping its own scroll offset. Calculator state and lamp rows are serialized as JSON
 * into SharedPreferences on pause and into the instance Bundle on rotation, and onCreate prefers
 * the Bundle when one exists. The sensor page and the mix page both send values back into the
 * calculator through useAsTarget and apply, which switch to the calculator tab first.
 */
package cn.obroza.arch.illuminance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the mix page's host, answering room inputs from the calculator and receiving mixed
 * totals and saved rows.
 */
public final class MainActivity extends Activity implements MixPage.Host {
    /**
     * Tab indices, also used to index tabs and scrollPositions.
     */
    private static final int CALC = 0, SENSOR = 1, MIX = 2;

    private AppUi ui;
    private SharedPreferences preferences;
    /**
     * Latest lamp rows from the mix page, or null when nothing parseable was stored; it is what
     * gets persisted.
     */
    private JSONArray savedRows;
    private LightMonitor monitor;
    private CalcPage calc;
    private LightPage light;
    private MixPage mix;

    private ScrollView scroll;
    private FrameLayout pageFrame;
    private final Button[] tabs = new Button[3];
    private final int[] scrollPositions = new int[3];
    /**
     * -1 until the first show call, so that call never saves a scroll offset or compares against a
     * real tab.
     */
    private int tab = -1;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ui = new AppUi(this);
        preferences = getSharedPreferences("illuminance", MODE_PRIVATE);
        // Resize mode lets the keyboard shrink the layout, which the height check below relies on.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        LinearLayout root = ui.column();
        root.setBackgroundColor(AppUi.BG);
        installInsets(root);
        root.setFocusableInTouchMode(true);
        setContentView(root);

        // Brand and navigation share one header column.
        AppUi.WidthColumn header = ui.new WidthColumn();
        LinearLayout brand = headerContents();
        ui.add(header, brand, 0);
        // Hides the brand row while an edit field has focus and the usable height drops under 310
        // dp, leaving room for the keyboard; visibility is only set when it changes to avoid
        // relayout loops.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int measuredHeight = root.getHeight() - root.getPaddingTop()
                    - root.getPaddingBottom();
            boolean keyboard = measuredHeight < ui.dp(310)
                    && getCurrentFocus() instanceof EditText;
            int visibility = keyboard ? View.GONE : View.VISIBLE;
            if (brand.getVisibility() != visibility) brand.setVisibility(visibility);
        });
        ui.add(header, navigation(), 11);
        ui.add(root, ui.centered(header), 0);
        ui.line(root, 10);

        scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        AppUi.WidthColumn page = ui.new WidthColumn();
        pageFrame = new FrameLayout(this);
        ui.add(page, pageFrame, 16);
        TextView credit = ui.text("© 2026 示例工作室", 12, AppUi.MUTED, false);
        credit.setPadding(0, 0, 0, ui.dp(24));
        ui.add(page, credit, 24);
        scroll.addView(ui.centered(page), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // A fresh launch reads SharedPreferences; a recreated activity reads the Bundle. Missing
        // or malformed JSON gives an empty object.
        JSONObject calculator = parseObject(saved == null
                ? preferences.getString("calculator", "") : saved.getString("calculator"));
        calc = new CalcPage(ui, calculator, this::dismissKeyboard);
        // The sensor callback renders only once the light page exists.
        monitor = new LightMonitor(this, snapshot -> {
            if (light != null) light.render(snapshot);
        });
        savedRows = parseArray(saved == null
                ? preferences.getString("lamps", "") : saved.getString("lamps"));
        // Copies one offset per tab; onSaveInstanceState always writes that many.
        if (saved != null) {
            int[] positions = saved.getIntArray("scroll");
            if (positions != null) System.arraycopy(positions, 0, scrollPositions, 0,
                    scrollPositions.length);
        }
        // The restored tab index is range-checked inside show.
        show(saved == null ? CALC : saved.getInt("tab", CALC));
        root.requestFocus();
    }

    /**
     * Draws behind the system bars and pads the root by their insets instead; older releases just
     * paint the bars in the background color.
     */
    @SuppressWarnings("deprecation")
    private void installInsets(View root) {
        // Light system-bar icons over the dark background; edge-to-edge from API 30.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            getWindow().setNavigationBarContrastEnforced(false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                // The bottom padding takes the larger of the navigation bar and keyboard so that
                // fields stay above the keyboard.
                view.setPadding(bars.left, bars.top, bars.right,
                        Math.max(bars.bottom, keyboard.bottom));
                return insets;
            });
        } else {
            getWindow().setStatusBarColor(AppUi.BG);
            getWindow().setNavigationBarColor(AppUi.BG);
        }
    }

    private LinearLayout headerContents() {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, ui.dp(14), 0, 0);
        row.addView(ui.new LampGlyph(), new LinearLayout.LayoutParams(
                ui.dp(42), ui.dp(42)));
        LinearLayout title = ui.column();
        ui.add(title, ui.heading(getString(R.string.app_name), 23), 0);
        ui.add(title, ui.text("示例工作室", 12, AppUi.GOLD, true), 4);
        ui.weight(row, title, 11);
        Button about = ui.button("关于", false, v -> showAbout());
        LinearLayout.LayoutParams aboutLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        aboutLp.setMarginStart(ui.dp(4));
        row.addView(about, aboutLp);
        return row;
    }

    private LinearLayout navigation() {
        LinearLayout row = ui.row();
        String[] labels = {"照度计算", "照度检测", "混合灯具"};
        for (int index = 0; index < tabs.length; index++) {
            final int target = index;
            tabs[index] = ui.button(labels[index], false, v -> show(target));
            // The first tab gets no leading gap; the later ones are spaced 7 units from their
            // neighbour.
            ui.weight(row, tabs[index], index == 0 ? 0 : 7);
        }
        return row;
    }

    /**
     * Out-of-range indices fall back to the calculator; reselecting the current tab does nothing.
     */
    private void show(int next) {
        if (next < CALC || next > MIX) next = CALC;
        if (tab == next) return;
        // Records the outgoing tab's offset before its page is removed.
        if (tab >= 0) {
            scrollPositions[tab] = scroll.getScrollY();
            dismissKeyboard();
        }
        // The sensor is only kept visible while its tab is shown.
        if (tab == SENSOR) monitor.setVisible(false);
        tab = next;
        pageFrame.removeAllViews();
        View page;
        if (tab == SENSOR) {
            // Lazily built pages persist across tab switches, so their edits survive returning to
            // them.
            if (light == null) light = new LightPage(ui, monitor, this::useAsTarget);
            page = light.root;
            monitor.setVisible(true);
            light.render(monitor.getSnapshot());
        } else if (tab == MIX) {
            if (mix == null) mix = new MixPage(ui, savedRows, this);
            mix.refresh();
            page = mix.root;
        } else {
            page = calc.root;
        }
        pageFrame.addView(page, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int index = 0; index < tabs.length; index++) {
            ui.select(tabs[index], index == tab);
        }
        // Restoring is posted because the new page has not been laid out yet, so scrolling now
        // would be clamped.
        final int restore = scrollPositions[tab];
        scroll.post(() -> scroll.scrollTo(0, restore));
    }

    /**
     * Switching tabs first posts the calculator's saved offset; the smooth scroll posted
     * afterwards runs later and brings the updated fields to the top.
     */
    private void useAsTarget(float lux) {
        show(CALC);
        calc.useAsTarget(lux);
        scroll.post(() -> scroll.smoothScrollTo(0, 0));
    }

    /**
     * Hides the keyboard for the focused view and drops focus so the header brand reappears.
     */
    private void dismissKeyboard() {
        View focused = getCurrentFocus();
        if (focused == null) return;
        InputMethodManager input = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        focused.clearFocus();
    }

    private void showAbout() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name_with_version, getString(R.string.app_name)))
                .setMessage("示例工作室系列软件\n© 2026 示例工作室 版权所有\n\n"
                        + "照度估算用于方案比较。场景参考值与演算系数需按项目条件复核。"
                        + "手机环境光读数适用于现场相对比较，工程验收请使用校准照度计。\n\n"
                        + "计算和检测均在设备上完成。")
                .setPositiveButton("关闭", null)
                .show();
    }

    @Override public double area() { return calc.area(); }

    @Override public double utilization() { return calc.utilization(); }

    @Override public double maintenance() { return calc.maintenance(); }

    /**
     * Fills the calculator with the mix totals and scrolls to its top, like useAsTarget.
     */
    @Override public void apply(double power, double efficacy) {
        show(CALC);
        calc.applyMix(power, efficacy);
        scroll.post(() -> scroll.smoothScrollTo(0, 0));
    }

    /**
     * Rows are only kept in memory here and written out on pause or on state save.
     */
    @Override public void save(JSONArray rows) { savedRows = rows; }

    @Override protected void onResume() {
        super.onResume();
        if (monitor != null) monitor.setResumed(true);
    }

    /**
     * Writes both JSON strings; a null row list is passed to putString as null.
     */
    @Override protected void onPause() {
        if (monitor != null) monitor.setResumed(false);
        preferences.edit().putString("calculator", calc.state().toString()).putString(
                "lamps", savedRows == null ? null : savedRows.toString()).apply();
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The current tab's offset is refreshed since it is only saved otherwise when leaving the
        // tab.
        if (tab >= 0) scrollPositions[tab] = scroll.getScrollY();
        state.putInt("tab", tab);
        state.putIntArray("scroll", scrollPositions);
        state.putString("calculator", calc.state().toString());
        state.putString("lamps", savedRows == null ? null : savedRows.toString());
    }

    /**
     * Releases the light monitor created in onCreate.
     */
    @Override protected void onDestroy() {
        if (monitor != null) monitor.close();
        super.onDestroy();
    }

    /**
     * Back from any other tab returns to the calculator before leaving the app.
     */
    @Override public void onBackPressed() {
        if (tab != CALC) show(CALC);
        else super.onBackPressed();
    }

    /**
     * Empty, null or malformed text yields an empty object, so the calculator always gets a state
     * object.
     */
    private static JSONObject parseObject(String text) {
        try {
            return new JSONObject(text == null ? "" : text);
        } catch (JSONException exception) {
            return new JSONObject();
        }
    }

    /**
     * Unlike parseObject, failure yields null, which is handed to the mix page as is.
     */
    private static JSONArray parseArray(String text) {
        try {
            return new JSONArray(text == null ? "" : text);
        } catch (JSONException exception) {
            return null;
        }
    }
}
