/*
 * Runs a lighting-estimate page: it restores its state from a JSON object, builds the input and
 * result views, and works out either average illuminance or required total power in one of three
 * modes. Each input field is stored in the ordered `fields` map under a key, and the mode decides
 * which keys are active, visible and validated. `calculate` checks the active fields, stores their
 * text as the `calculated` snapshot and turns it into an `Estimate`. A text watcher re-renders the
 * result as stale when an active input changes. Custom target presets are kept in the `custom`
 * JSON object, which `state()` returns for saving.
 */
package cn.obroza.arch.illuminance;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class CalcPage {
    /**
     * Mode values are indexes into `MODES` and `modes`, and REVERSE is also the upper bound when a
     * saved mode is clamped.
     */
    private static final int FLUX = 0;
    private static final int POWER = 1;
    private static final int REVERSE = 2;
    private static final String[] MODES = {"按光通量", "按功率", "反算功率"};
    /**
     * Keys that `active` treats as used in every mode, whatever the current mode is.
     */
    private static final String[] COMMON = {"area", "target", "cu", "mf"};

    private final AppUi ui;
    private final Runnable hideKeyboard;
    private final JSONObject custom;
    /**
     * Insertion order is creation order (area, target, lumens, lamps, power, eff, unitPower, cu,
     * mf), so `calculate` focuses the first invalid field in that order.
     */
    private final Map<String, AppUi.Field> fields = new LinkedHashMap<>();
    private final Button[] modes = new Button[MODES.length];
    private final Button presets;
    private final Button targetToggle;
    private final Button factorToggle;
    private final LinearLayout factors;
    private final Button run;
    private final LinearLayout result;
    private final TextView title;
    private final TextView number;
    private final TextView status;
    private final LinearLayout details;
    private final TextView extension;
    private final Button copy;
    final View root;

    private int mode;
    private boolean targetExpanded;
    private boolean factorsExpanded;
    // Suppresses re-rendering while fields are filled programmatically.
    private boolean repainting;
    /**
     * Trimmed text of the active fields plus "mode" from the last successful calculation;
     * `matchesCalculation` compares against it and `state` saves it.
     */
    private JSONObject calculated;
    /**
     * Null means no result is shown; otherwise it holds the result built from `calculated`, even
     * after the inputs change.
     */
    private Estimate estimate;

    CalcPage(AppUi ui, JSONObject saved, Runnable hideKeyboard) {
        this.ui = ui;
        this.hideKeyboard = hideKeyboard;
        // Out-of-range saved modes are clamped, so 5 becomes REVERSE and -1 becomes FLUX.
        mode = Math.max(0, Math.min(REVERSE, saved.optInt("mode", FLUX)));
        targetExpanded = saved.optBoolean("targetExpanded");
        factorsExpanded = saved.optBoolean("factorsExpanded");
        JSONObject inputs = saved.optJSONObject("inputs");
        if (inputs == null) inputs = new JSONObject();
        JSONObject savedCustom = saved.optJSONObject("custom");
        custom = savedCustom == null ? new JSONObject() : savedCustom;

        LinearLayout view = ui.column();
        ui.add(view, ui.heading("计算参数", 18), 0);
        LinearLayout modeRow = ui.row();
        for (int i = 0; i < MODES.length; i++) {
            final int value = i;
            modes[i] = ui.button(MODES[i], false, v -> selectMode(value));
            ui.weight(modeRow, modes[i], i == 0 ? 0 : 6);
        }
        ui.add(view, modeRow, 12);

        LinearLayout space = ui.panel();
        ui.add(space, ui.heading("空间参数", 16), 0);
        field(space, inputs, "area", "空间面积", "输入面积", "m²", false, "");
        field(space, inputs, "target", "目标照度", "可选", "lx", false, "");
        presets = ui.button("选用场景参考值", false, v -> showPresets());
        ui.add(space, presets, 10);
        targetToggle = ui.button("设置目标或选用场景", false, v -> {
            targetExpanded = !targetExpanded;
            updateMode();
        });
        ui.add(space, targetToggle, 10);
        ui.add(view, space, 14);

        LinearLayout source = ui.panel();
        ui.add(source, ui.heading("灯具参数", 16), 0);
        field(source, inputs, "lumens", "单灯光通量", "输入光通量", "lm", false, "");
        field(source, inputs, "lamps", "灯具数量", "输入数量", "盏", true, "");
        field(source, inputs, "power", "装机总功率", "输入总功率", "W", false, "600");
        field(source, inputs, "eff", "灯具光效", "输入光效", "lm/W", false, "110");
        field(source, inputs, "unitPower", "单灯功率", "可选", "W", false, "30");
        factorToggle = ui.button("展开计算系数", false, v -> {
            factorsExpanded = !factorsExpanded;
            updateFactors();
        });
        ui.add(source, factorToggle, 12);
        factors = ui.column();
        LinearLayout row = ui.row();
        // These two use `newField` directly so they can share one row instead of each being added
        // to the panel.
        AppUi.Field cu = newField(inputs, "cu", "利用系数", "0–1", "", false, "0.60");
        AppUi.Field mf = newField(inputs, "mf", "维护系数", "0–1", "", false, "0.80");
        ui.weight(row, cu, 0);
        ui.weight(row, mf, 10);
        ui.add(factors, row, 13);
        ui.add(factors, ui.text("0.60 与 0.80 沿用原版算例，请按项目条件调整。",
                12, AppUi.MUTED, false), 10);
        ui.add(source, factors, 0);
        ui.add(view, source, 12);

        run = ui.button("计算", true, v -> calculate());
        ui.add(view, run, 14);
        // The Done key on the last factor field runs a calculation, just as the button does.
        mf.input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mf.input.setOnEditorActionListener((v, id, event) -> {
            if (id != EditorInfo.IME_ACTION_DONE) return false;
            calculate();
            return true;
        });

        result = ui.panel();
        title = ui.heading("", 18);
        ui.add(result, title, 0);
        number = ui.number("—", 44);
        ui.add(result, number, 15);
        status = ui.text("", 14, AppUi.MUTED, true);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.add(result, status, 9);
        ui.line(result, 15);
        details = ui.column();
        ui.add(result, details, 12);
        extension = ui.text("估算用于方案比较，取值应结合灯具资料与项目条件。",
                12, AppUi.MUTED, false);
        ui.add(result, extension, 13);
        copy = ui.button("复制本次计算", false, v -> copyReport());
        ui.add(result, copy, 14);
        root = ui.new Pair(view, result);

        // A saved result is restored only when its mode matches the restored mode; if the snapshot
        // no longer parses, `estimate` throws and the snapshot is dropped, so the page opens
        // without a result.
        calculated = saved.optJSONObject("calculated");
        if (calculated != null && calculated.optInt("mode", -1) == mode) {
            try { estimate = estimate(calculated); } catch (IllegalArgumentException ignored) { calculated = null; }
        }
        // Visibility is set before `render`, which reads the same mode.
        updateMode();
        render();
    }

    private void field(LinearLayout parent, JSONObject saved, String key,
                       String label, String hint, String unit, boolean integer, String value) {
        ui.add(parent, newField(saved, key, label, hint, unit, integer, value), 12);
    }

    private AppUi.Field newField(JSONObject saved, String key, String label, String hint,
                                 String unit, boolean integer, String value) {
        AppUi.Field field = ui.field(label, hint, unit, integer);
        fields.put(key, field);
        // A saved value takes priority over the default; the text is set before the watcher below
        // is attached, so filling it here never triggers `render`.
        field.input.setText(saved.optString(key, value));
        field.input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                field.setError(null);
                // Re-renders only when a result exists and the edited key counts in the current
                // mode, which is how the result turns stale; `repainting` holds this off during
                // batch fills such as `applyMix`.
                if (!repainting && estimate != null && active(key)) render();
            }
            public void afterTextChanged(Editable s) {}
        });
        return field;
    }

    private void selectMode(int value) {
        // Picking the current mode again does nothing, so the shown result is kept.
        if (value == mode) return;
        hideKeyboard.run();
        mode = value;
        // The snapshot covers a different set of fields, so the old result is discarded rather
        // than marked stale.
        calculated = null;
        estimate = null;
        for (AppUi.Field field : fields.values()) field.setError(null);
        updateMode();
        render();
    }

    private void updateMode() {
        for (int i = 0; i < modes.length; i++) ui.select(modes[i], i == mode);
        for (Map.Entry<String, AppUi.Field> entry : fields.entrySet())
            entry.getValue().setVisibility(active(entry.getKey()) ? View.VISIBLE : View.GONE);
        // Target shows in POWER and REVERSE always, but in FLUX only when expanded or already
        // filled; for example, FLUX, collapsed, target "300" keeps it visible and hides the toggle
        // below.
        boolean visibleTarget = mode != FLUX || targetExpanded || !value("target").isEmpty();
        // Overrides the visibility set by the loop above, which would otherwise always show
        // target.
        fields.get("target").setVisibility(visibleTarget ? View.VISIBLE : View.GONE);
        fields.get("target").input.setHint(mode == REVERSE ? "输入目标照度" : "可选");
        presets.setVisibility(visibleTarget ? View.VISIBLE : View.GONE);
        targetToggle.setVisibility(mode != FLUX || !value("target").isEmpty()
                ? View.GONE : View.VISIBLE);
        targetToggle.setText(visibleTarget ? "收起目标设置" : "设置目标或选用场景");
        updateFactors();
    }

    private void updateFactors() {
        factors.setVisibility(factorsExpanded ? View.VISIBLE : View.GONE);
        factorToggle.setText(factorsExpanded ? "收起计算系数" : "计算系数 · " + factorSummary());
    }

    /**
     * Shows the raw text so the user sees what will be used; an empty value or one longer than 6
     * characters gives the review placeholder, and "0.60" with "0.80" gives "0.60 / 0.80".
     */
    private String factorSummary() {
        String cu = value("cu");
        String mf = value("mf");
        return cu.isEmpty() || mf.isEmpty() || cu.length() > 6 || mf.length() > 6
                ? "待复核" : cu + " / " + mf;
    }

    /**
     * Decides which keys are shown, validated, snapshotted and compared for the current mode.
     */
    private boolean active(String key) {
        for (String common : COMMON) if (common.equals(key)) return true;
        switch (mode) {
            case FLUX:
                return key.equals("lumens") || key.equals("lamps");
            case POWER:
                return key.equals("power") || key.equals("eff") || key.equals("unitPower");
            case REVERSE:
                return key.equals("eff") || key.equals("unitPower");
            default:
                return false;
        }
    }

    /**
     * Marks every invalid active field with its own error instead of stopping at the first, and
     * only computes once none is left.
     */
    private void calculate() {
        AppUi.Field first = null;
        for (Map.Entry<String, AppUi.Field> entry : fields.entrySet()) {
            String key = entry.getKey();
            if (!active(key)) continue;
            AppUi.Field field = entry.getValue();
            String error = errorFor(key, value(key));
            field.setError(error);
            if (error != null && first == null) first = field;
        }
        if (first != null) {
            // Opens the factor section when the first error sits inside it, because a collapsed
            // section would hide the field being focused.
            if (first == fields.get("cu") || first == fields.get("mf")) {
                factorsExpanded = true;
                updateFactors();
            }
            // A failed validation leaves any earlier estimate on screen, and the message says so.
            status.setText(estimate == null
                    ? "请检查标红字段后再计算"
                    : "请检查标红字段，当前显示上次结果");
            status.setTextColor(AppUi.ERROR);
            first.input.requestFocus();
            first.requestRectangleOnScreen(new Rect(0, 0, first.getWidth(), first.getHeight()));
            return;
        }
        // Only active keys go into the snapshot, tagged with the mode; the same object becomes
        // `calculated`.
        JSONObject inputs = currentInputs(true);
        put(inputs, "mode", mode);
        try {
            estimate = estimate(inputs);
            calculated = inputs;
            hideKeyboard.run();
            render();
            // Posted so the scroll runs after `render` has laid out the new result.
            result.post(() -> title.requestRectangleOnScreen(
                    new Rect(0, 0, title.getWidth(), ui.dp(135))));
        } catch (IllegalArgumentException e) {
            status.setText("计算失败。请检查输入后重试。\n" + e.getMessage());
            status.setTextColor(AppUi.ERROR);
        }
    }

    private String errorFor(String key, String value) {
        // `&&` binds tighter than `||`, so target is optional outside REVERSE and unitPower is
        // always optional.
        boolean optional = key.equals("target") && mode != REVERSE || key.equals("unitPower");
        if (value.isEmpty()) return optional ? null : "请输入此项数值";
        double number = parse(value);
        // `parse` returns NaN for text that is not a number, which lands here.
        if (Double.isNaN(number) || Double.isInfinite(number)) return "请输入有效数字";
        // Factors must lie in (0, 1]: 0 and 1.2 are rejected, 1 is accepted.
        if (key.equals("cu") || key.equals("mf"))
            return number <= 0 || number > 1 ? "请输入大于 0 且不超过 1 的数值" : null;
        // These fields and the optional ones may be zero; all others must be positive, and the
        // message names whichever rule failed.
        boolean allowZero = key.equals("power") || key.equals("lumens")
                || key.equals("lamps") || optional;
        if (number < 0 || !allowZero && number == 0) {
            return allowZero ? "数值不能小于 0" : "请输入大于 0 的数值";
        }
        // Lamp count must be whole: "3.5" is rejected, and anything above Integer.MAX_VALUE is
        // rejected before the int cast in `estimate`.
        if (key.equals("lamps") && (number != Math.rint(number) || number > Integer.MAX_VALUE))
            return "请输入有效的整数盏数";
        // Every non-factor value is capped at one billion.
        return number > 1_000_000_000d ? "数值超出支持范围" : null;
    }

    private void render() {
        // Stale means a result exists but the current active inputs or mode differ from the
        // snapshot it came from.
        boolean stale = estimate != null && !matchesCalculation();
        title.setText(mode == REVERSE ? "估算所需总功率" : "估算平均照度");
        String value = estimate == null ? "—" : format(estimate.primary);
        String unit = mode == REVERSE ? "W" : "lx";
        // A non-breaking space keeps the unit with the number; the unit is 16 against the number's
        // size 44.
        SpannableString spannable = new SpannableString(value + "\u00a0" + unit);
        spannable.setSpan(new RelativeSizeSpan(16f / 44), value.length(), spannable.length(), 0);
        spannable.setSpan(new ForegroundColorSpan(AppUi.MUTED), value.length(),
                spannable.length(), 0);
        number.setText(spannable);
        number.setTextColor(stale ? AppUi.MUTED : AppUi.GOLD);
        status.setText(estimate == null ? "填写参数后查看结果"
                : stale ? "参数已修改，请重新计算 · 上次结果"
                : "已计算");
        status.setTextColor(estimate == null ? AppUi.MUTED
                : stale ? AppUi.WARN : AppUi.GOOD);
        run.setText(estimate == null ? "计算" : "重新计算");

        // Detail rows are rebuilt from scratch on every render, in `metrics` insertion order.
        details.removeAllViews();
        if (estimate == null) {
            ui.add(details, ui.text("计算后显示采用的参数、计算口径和结果明细。",
                    14, AppUi.MUTED, false), 0);
        } else {
            for (Map.Entry<String, String> row : estimate.metrics.entrySet()) {
                LinearLayout line = ui.row();
                line.setGravity(Gravity.CENTER_VERTICAL);
                ui.weight(line, ui.text(row.getKey(), 14, AppUi.MUTED, false), 0);
                TextView metric = ui.text(row.getValue(), 14, AppUi.TEXT, true);
                metric.setFontFeatureSettings("tnum");
                line.addView(metric, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ui.add(details, line, 0);
                ui.line(details, 9);
                line.setPadding(0, ui.dp(8), 0, 0);
            }
            ui.add(details, ui.heading("本次参数", 15), 15);
            ui.add(details, ui.text(estimate.parameters, 13, AppUi.MUTED, false), 7);
            ui.add(details, ui.heading("计算口径", 15), 13);
            ui.add(details, ui.text(estimate.formula, 13, AppUi.MUTED, false), 7);
        }
        copy.setVisibility(estimate == null ? View.GONE : View.VISIBLE);
        copy.setText(stale ? "复制上次结果" : "复制本次计算");
    }

    /**
     * Compares trimmed text, not numbers, so changing "300" to "300.0" counts as a change.
     */
    private boolean matchesCalculation() {
        if (calculated == null || mode != calculated.optInt("mode", -1)) return false;
        for (String key : fields.keySet()) {
            if (active(key) && !value(key).equals(calculated.optString(key))) return false;
        }
        return true;
    }

    /**
     * Reads only the string snapshot, never the live fields, so a restored snapshot gives the same
     * result it gave when first calculated.
     */
    private Estimate estimate(JSONObject input) {
        int selected = input.optInt("mode", FLUX);
        double area = require(input, "area");
        // An empty target becomes 0, and every target-related line below is guarded by `target >
        // 0`.
        double target = optional(input, "target");
        double cu = require(input, "cu");
        double mf = require(input, "mf");
        Estimate next = new Estimate(selected == REVERSE ? "估算所需总功率" : "估算平均照度",
                selected == REVERSE ? "W" : "lx");
        String common = "面积 " + format(area) + " m² · 利用系数 " + format(cu)
                + " · 维护系数 " + format(mf);
        String context = target > 0
                ? common + "\n目标照度 " + format(target) + " lx" : common;
        if (selected == FLUX) {
            double each = require(input, "lumens");
            // The cast truncates; `calculate` has already required a whole number of lamps.
            int lamps = (int) require(input, "lamps");
            next.primary = LightingMath.fromLumens(area, each, lamps, cu, mf);
            next.metrics.put("总光通量", format(each * lamps) + " lm");
            next.parameters = context + "\n单灯 " + format(each) + " lm × " + lamps + " 盏";
            next.formula = "E = Φ × N × CU × MF ÷ A\n"
                    + format(each) + " × " + lamps + " × " + format(cu)
                    + " × " + format(mf) + " ÷ " + format(area);
        } else {
            // In REVERSE, power is the output and its field is inactive, so 0 is passed instead of
            // reading it.
            double power = selected == REVERSE ? 0 : require(input, "power");
            double efficacy = require(input, "eff");
            double single = optional(input, "unitPower");
            LightingMath.Result result = LightingMath.calculate(selected == REVERSE,
                    area, target, power, efficacy, cu, mf, single);
            next.primary = selected == REVERSE ? result.power : result.lux;
            if (selected == REVERSE) next.metrics.put("目标照度", format(target) + " lx");
            next.metrics.put("功率密度", format(result.lpd) + " W/m²");
            next.metrics.put("总光通量", format(result.flux) + " lm");
            if (selected != REVERSE && target > 0)
                next.metrics.put("目标理论功率", format(result.requiredPower) + " W");
            // Rounded lamp-count lines appear only when LightingMath reports a positive count.
            if (result.count > 0) {
                next.metrics.put("估算灯具数量（向上取整）", result.count + " 盏");
                next.metrics.put("取整后总功率", format(result.roundedPower) + " W");
                next.metrics.put("取整后平均照度", format(result.roundedLux) + " lx");
            }
            next.parameters = context + (selected == REVERSE ? ""
                    : "\n总功率 " + format(power) + " W") + " · 光效 " + format(efficacy)
                    + " lm/W" + (single > 0 ? " · 单灯 " + format(single) + " W" : "");
            next.formula = selected == REVERSE
                    ? "P = E × A ÷ (η × CU × MF)\n"
                    + format(target) + " × " + format(area) + " ÷ ("
                    + format(efficacy) + " × " + format(cu) + " × " + format(mf) + ")"
                    : "E = P × η × CU × MF ÷ A\n"
                    + format(power) + " × " + format(efficacy) + " × " + format(cu)
                    + " × " + format(mf) + " ÷ " + format(area);
        }
        // For example, primary 240 lx against target 300 gives "80%" and "-60 lx"; the plus sign
        // is added only for positive differences, since `format` already writes the minus.
        if (target > 0 && selected != REVERSE) {
            double difference = next.primary - target;
            next.metrics.put("相对目标", format(next.primary / target * 100) + "%");
            next.metrics.put("与目标差值", (difference > 0 ? "+" : "") + format(difference) + " lx");
        }
        return next;
    }

    /**
     * Built-in groups come first in PRESETS key order, and the custom entry is always last.
     */
    private void showPresets() {
        hideKeyboard.run();
        ArrayList<String> groups = new ArrayList<>(LightingMath.PRESETS.keySet());
        groups.add("自定义场景");
        new AlertDialog.Builder(ui.context)
                .setTitle("场景参考值")
                .setItems(groups.toArray(new String[0]), (dialog, index) -> {
                    String group = groups.get(index);
                    // Any name not in PRESETS can only be the appended custom entry.
                    if (LightingMath.PRESETS.containsKey(group)) showCategory(group);
                    else showCustom();
                })
                .setPositiveButton("关闭", null)
                .show();
    }

    private void showCategory(String category) {
        Map<String, Integer> values = LightingMath.PRESETS.get(category);
        if (values == null) return;
        ArrayList<String> names = new ArrayList<>(values.keySet());
        String[] labels = new String[names.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = names.get(i) + "  ·  " + values.get(names.get(i)) + " lx";
        new AlertDialog.Builder(ui.context)
                .setTitle(category + " · 方案参考")
                .setItems(labels, (dialog, index) ->
                        applyTarget(values.get(names.get(index)), names.get(index)))
                .setNegativeButton("返回", (dialog, which) -> showPresets())
                .show();
    }

    /**
     * Lists names in the order `custom.keys()` returns them; the same list backs the labels, the
     * picks and deletion.
     */
    private void showCustom() {
        ArrayList<String> names = new ArrayList<>();
        Iterator<String> iterator = custom.keys();
        while (iterator.hasNext()) names.add(iterator.next());
        String[] labels = new String[names.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = names.get(i) + "  ·  " + format(custom.optDouble(names.get(i))) + " lx";
        AlertDialog.Builder dialog = new AlertDialog.Builder(ui.context)
                .setTitle("自定义场景")
                .setPositiveButton("保存当前目标", (ignored, which) -> savePreset())
                .setNegativeButton("返回", (ignored, which) -> showPresets());
        // With no saved entries, a message replaces the list and no delete button is offered.
        if (labels.length == 0) dialog.setMessage("填写目标照度后，可保存为自定义场景。");
        else dialog.setItems(labels, (ignored, index) ->
                applyTarget(custom.optDouble(names.get(index)), names.get(index)))
                .setNeutralButton("删除", (ignored, which) -> removePreset(names));
        dialog.show();
    }

    /**
     * Uses the same range as `applyTarget`, so every saved preset can later be applied.
     */
    private void savePreset() {
        double target = parse(value("target"));
        if (!(target > 0 && target <= 1_000_000_000d)) {
            AppUi.Field field = fields.get("target");
            field.setError("请先输入大于 0 的目标照度");
            field.input.requestFocus();
            return;
        }
        LinearLayout layout = ui.column();
        layout.setPadding(ui.dp(24), 0, ui.dp(24), 0);
        EditText name = new EditText(ui.context);
        name.setSingleLine();
        name.setHint("场景名称");
        ui.add(layout, name, 0);
        AlertDialog dialog = new AlertDialog.Builder(ui.context)
                .setTitle("保存为自定义场景")
                .setMessage("目标照度 " + format(target) + " lx。同名场景将更新。")
                .setView(layout)
                .setPositiveButton("保存", null)
                .setNegativeButton("取消", null)
                .create();
        // Replaces the default click handler so an invalid name keeps the dialog open.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    String text = name.getText().toString().trim();
                    // Names must be 1 to 40 characters after trimming; an invalid name leaves the
                    // dialog open with an error.
                    if (text.isEmpty() || text.length() > 40) {
                        name.setError("请输入 1–40 字的场景名称");
                        return;
                    }
                    // An existing name is overwritten, as the dialog message warns.
                    put(custom, text, target);
                    dialog.dismiss();
                    Toast.makeText(ui.context, "已保存自定义场景", Toast.LENGTH_SHORT).show();
                }));
        dialog.show();
    }

    /**
     * Deletion takes two steps, and both outcomes reopen the custom list so it shows the current
     * entries.
     */
    private void removePreset(ArrayList<String> names) {
        new AlertDialog.Builder(ui.context)
                .setTitle("删除自定义场景")
                .setItems(names.toArray(new String[0]), (dialog, index) -> {
                    String name = names.get(index);
                    new AlertDialog.Builder(ui.context)
                            .setTitle("删除「" + name + "」？")
                            .setPositiveButton("删除", (confirm, which) -> {
                                custom.remove(name);
                                showCustom();
                            })
                            .setNegativeButton("取消", (r, w) -> showCustom())
                            .show();
                })
                .setNegativeButton("返回", (dialog, which) -> showCustom())
                .show();
    }

    /**
     * Takes a reading from outside the page; zero or negative readings are ignored. The float's
     * own decimal form is used, so 123.4f fills "123.4" rather than its widened double.
     */
    void useAsTarget(float value) {
        if (value > 0) applyTarget(Double.parseDouble(Float.toString(value)), "现场读数");
    }

    /**
     * Values outside (0, one billion] are dropped silently; `targetExpanded` keeps the filled
     * field visible in FLUX, and `setText` fires the watcher, which can mark a result stale.
     */
    private void applyTarget(double target, String source) {
        if (!(target > 0 && target <= 1_000_000_000d)) return;
        targetExpanded = true;
        // `decimal` writes plain digits, so the field never receives exponent notation that would
        // then read back oddly.
        fields.get("target").input.setText(decimal(target));
        updateMode();
        Toast.makeText(ui.context, source + "已填入目标照度", Toast.LENGTH_SHORT).show();
    }

    /**
     * Switches to POWER first, which clears any result unless POWER was already active, then fills
     * all three fields under `repainting` and renders once; unitPower is emptied because a mix has
     * no single-lamp power.
     */
    void applyMix(double power, double efficacy) {
        selectMode(POWER);
        repainting = true;
        fields.get("power").input.setText(decimal(power));
        fields.get("eff").input.setText(decimal(efficacy));
        fields.get("unitPower").input.setText("");
        repainting = false;
        render();
        Toast.makeText(ui.context, "已填入混合灯具总功率与加权光效", Toast.LENGTH_SHORT).show();
    }

    /**
     * These return NaN for empty or unparsable text, so callers must check before using them.
     */
    double area() { return parse(value("area")); }
    double utilization() { return parse(value("cu")); }
    double maintenance() { return parse(value("mf")); }

    /**
     * Inputs are saved for every field, not only active ones, so values typed in other modes
     * survive a restart.
     */
    JSONObject state() {
        JSONObject state = new JSONObject();
        put(state, "mode", mode);
        put(state, "targetExpanded", targetExpanded);
        put(state, "factorsExpanded", factorsExpanded);
        put(state, "inputs", currentInputs(false));
        put(state, "custom", custom);
        if (calculated != null) put(state, "calculated", calculated);
        return state;
    }

    /**
     * With `calculatedOnly` set, only active keys are kept, matching the set that
     * `matchesCalculation` compares.
     */
    private JSONObject currentInputs(boolean calculatedOnly) {
        JSONObject inputs = new JSONObject();
        for (String key : fields.keySet()) {
            if (calculatedOnly && !active(key)) continue;
            put(inputs, key, value(key));
        }
        return inputs;
    }

    private String value(String key) {
        return fields.get(key).input.getText().toString().trim();
    }

    /**
     * When the inputs no longer match, the report is marked as the previous result, just as the
     * on-screen status is.
     */
    private void copyReport() {
        if (estimate == null) return;
        ClipboardManager manager = (ClipboardManager) ui.context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager == null) return;
        String name = ui.context.getString(R.string.app_name);
        StringBuilder report = new StringBuilder(ui.context.getString(R.string.app_name_with_version, name))
                .append('\n');
        if (!matchesCalculation()) report.append("上次结果\n");
        report.append(estimate.title).append("  ").append(format(estimate.primary))
                .append(" ").append(estimate.unit).append("\n");
        for (Map.Entry<String, String> item : estimate.metrics.entrySet())
            report.append(item.getKey()).append("  ").append(item.getValue()).append("\n");
        report.append("\n本次参数\n").append(estimate.parameters)
                .append("\n\n计算口径\n").append(estimate.formula)
                .append("\n\n用于方案估算。© 2026 示例工作室");
        manager.setPrimaryClip(ClipData.newPlainText(name, report.toString()));
        // Newer systems show their own confirmation when the clipboard changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            Toast.makeText(ui.context, "已复制计算结果", Toast.LENGTH_SHORT).show();
    }

    /**
     * Accepts a comma or full-width comma as the decimal point, so "0,8" and "0，8" both parse as
     * 0.8; any other failure gives NaN.
     */
    private static double parse(String text) {
        try {
            return Double.parseDouble(text.trim().replace(',', '.').replace('，', '.'));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Empty or invalid text becomes NaN through `parse` and is turned into an exception that
     * `calculate` reports.
     */
    private static double require(JSONObject input, String key) {
        double value = parse(input.optString(key));
        if (Double.isNaN(value) || Double.isInfinite(value))
            throw new IllegalArgumentException("请填写有效的数值");
        return value;
    }

    /**
     * Only an empty string counts as absent; any other text must still parse.
     */
    private static double optional(JSONObject input, String key) {
        return input.optString(key).isEmpty() ? 0 : require(input, key);
    }

    /**
     * Values that would round to 0 at two decimals, or reach 1e12, use exponent form: 0.004 gives
     * "4.00e-03", while 1234.567 gives "1,234.57".
     */
    static String format(double value) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.CHINA);
        format.setMaximumFractionDigits(2);
        return Math.abs(value) > 0 && Math.abs(value) < 0.005 || Math.abs(value) >= 1_000_000_000_000d
                ? String.format(Locale.CHINA, "%.2e", value) : format.format(value);
    }

    /**
     * Rounds half-up to six decimals and strips trailing zeros: 0.8 gives "0.8" and 1/3 gives
     * "0.333333".
     */
    private static String decimal(double value) {
        return BigDecimal.valueOf(value)
                .setScale(6, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }

    /**
     * JSONException, for example from a NaN or infinite number, is rethrown as
     * IllegalArgumentException, which `calculate` already catches.
     */
    private static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value); }
        catch (JSONException e) { throw new IllegalArgumentException("数据超出可保存范围", e); }
    }

    /**
     * Mutable holder: `estimate` sets title and unit here, then fills primary, the metric rows,
     * parameters and formula afterwards.
     */
    private static final class Estimate {
        final String title;
        final String unit;
        double primary;
        String parameters;
        String formula;
        final Map<String, String> metrics = new LinkedHashMap<>();

        Estimate(String title, String unit) {
            this.title = title;
            this.unit = unit;
        }
    }
}
