/*
 * Builds the ambient-light measurement screen and repaints it from LightMonitor snapshots. The
 * constructor assembles a status header, a large readout, start/pause and reset buttons, a
 * 60-second trend chart, min/average/max metrics, a logarithmic scale and a button that passes the
 * latest lux to a Target callback. render stores each snapshot in `current`. The inner Plot and
 * Scale views and the target button read that field, and both views draw nothing while it is null.
 * Readout and Metrics adjust to the available width in onMeasure: the readout shrinks its text to
 * fit, and the metrics switch between three columns and stacked rows.
 */
package cn.obroza.arch.illuminance;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class LightPage {
    /**
     * Receives the latest lux when the target button is pressed, but only while there is a
     * positive reading.
     */
    interface Target { void accept(float lux); }

    final View root;
    private final AppUi ui;
    private final View dot;
    private final TextView status;
    private final Readout number;
    private final TextView source;
    private final Button run;
    private final Button reset;
    private final Plot chart;
    private final TextView sampleInfo;
    private final TextView min;
    private final TextView avg;
    private final TextView max;
    private final TextView currentRange;
    private final Scale scale;
    private final Button target;
    private final DecimalFormat valueFormat =
            new DecimalFormat("#,##0.##", new DecimalFormatSymbols(Locale.CHINA));
    private final SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
    /**
     * Last snapshot passed to render. The constructor calls render before returning, so after
     * construction it is non-null for the click handler and the inner views.
     */
    private LightMonitor.Snapshot current;

    LightPage(AppUi ui, LightMonitor monitor, Target handoff) {
        this.ui = ui;
        LinearLayout page = ui.panel();
        LinearLayout header = ui.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        ui.weight(header, ui.heading("环境照度", 20), 0);
        dot = new View(ui.context);
        dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(dot, new LinearLayout.LayoutParams(ui.dp(7f), ui.dp(7f)));
        status = ui.text("", 13, AppUi.MUTED, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(ui.dp(6f), 0, 0, 0);
        header.addView(status);
        ui.add(page, header, 0);

        number = new Readout();
        ui.add(page, number, 16);
        source = ui.text("", 13, AppUi.MUTED, false);
        ui.add(page, source, 4);

        LinearLayout actions = ui.row();
        // The toggle reads the monitor's live snapshot, not `current`, so a click flips whatever
        // started state the monitor reports at that moment.
        run = ui.button("开始测量", true, v ->
                monitor.setStarted(!monitor.getSnapshot().started));
        reset = ui.button("重置记录", false, v -> monitor.reset());
        ui.weight(actions, run, 0);
        ui.weight(actions, reset, 8);
        ui.add(page, actions, 18);

        ui.line(page, 18);
        LinearLayout chartHeader = ui.row();
        chartHeader.setGravity(Gravity.CENTER_VERTICAL);
        ui.weight(chartHeader, ui.heading("照度趋势", 16), 0);
        chartHeader.addView(ui.text("最近 60 秒 · lx", 12, AppUi.MUTED, false));
        ui.add(page, chartHeader, 16);

        chart = new Plot();
        LinearLayout.LayoutParams chartParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(138f));
        chartParams.topMargin = ui.dp(9f);
        page.addView(chart, chartParams);

        LinearLayout work = ui.column();
        LinearLayout measurement = ui.panel();
        ui.add(measurement, ui.heading("本轮测量", 18), 0);
        sampleInfo = ui.text("", 13, AppUi.MUTED, false);
        ui.add(measurement, sampleInfo, 7);
        Metrics metrics = new Metrics();
        min = metric(metrics, "最小值", 0);
        avg = metric(metrics, "平均值", 6);
        max = metric(metrics, "最大值", 6);
        ui.add(measurement, metrics, 17);
        ui.line(measurement, 16);
        currentRange = ui.text("照度量级", 14, AppUi.TEXT, true);
        ui.add(measurement, currentRange, 13);
        scale = new Scale();
        measurement.addView(scale, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ui.dp(29f) + Math.round(sp(13f))));
        target = ui.button("将读数用于目标照度", false, v -> {
            // Mirrors the enable rule in render, so a stale click on a disabled-looking button
            // still cannot hand off zero or a missing reading.
            if (current != null && current.hasReading && current.latestLux > 0f) {
                handoff.accept(current.latestLux);
            }
        });
        ui.add(measurement, target, 12);
        ui.add(work, measurement, 0);

        LinearLayout guide = ui.panel();
        ui.add(guide, ui.heading("现场测量提示", 16), 0);
        ui.add(guide, ui.text("将手机平放于待测工作面，光感窗口朝上。移开手指和身体的阴影，待读数稳定后记录。",
                14, AppUi.MUTED, false), 8);
        ui.add(guide, ui.text("手机读数用于现场估测。工程验收请使用经校准的照度计。",
                13, AppUi.MUTED, false), 9);
        ui.add(work, guide, 12);

        // The measurement panel and the guide panel are combined into one view through AppUi's
        // inner Pair class; page holds the live readout and chart.
        root = ui.new Pair(page, work);
        // Initial paint, so the text, buttons and `current` reflect the monitor's state before the
        // page is first shown.
        render(monitor.getSnapshot());
    }

    /**
     * Builds a column with a label and a value TextView, and adds it to the parent with the given
     * gap. Metrics.onMeasure relies on this exact shape: each block has two TextViews, label
     * first. Tabular digits keep the value width steady as numbers change.
     */
    private TextView metric(LinearLayout parent, String label, int gap) {
        LinearLayout block = ui.column();
        ui.add(block, ui.text(label + " · lx", 12, AppUi.MUTED, false), 0);
        TextView value = ui.text("—", 19, AppUi.TEXT, true);
        value.setFontFeatureSettings("tnum");
        ui.add(block, value, 5);
        ui.weight(parent, block, gap);
        return value;
    }

    void render(LightMonitor.Snapshot snapshot) {
        // Only the fields that drive the dot, the status text and the buttons are compared, so a
        // new lux value alone skips that restyling.
        boolean stateChanged = current == null
                || current.active != snapshot.active
                || current.stale != snapshot.stale
                || current.hasReading != snapshot.hasReading
                || current.started != snapshot.started
                || !current.status.equals(snapshot.status);
        current = snapshot;
        if (stateChanged) {
            // Three colors: one for inactive, one for active but stale or still waiting, and one
            // for active with a fresh reading.
            int stateColor = snapshot.active
                    ? (snapshot.stale || !snapshot.hasReading ? AppUi.WARN : AppUi.GOOD)
                    : AppUi.MUTED;
            dot.setBackground(ui.shape(stateColor, 0, 0, 4f));
            // Priority order: a missing sensor wins; then the active states (stale, reading,
            // waiting); then started but not collecting; then paused with data; then idle.
            status.setText(!snapshot.available ? "无传感器"
                    : snapshot.active ? (snapshot.stale ? "读数保持"
                    : snapshot.hasReading ? "测量中" : "等待读数")
                    : snapshot.started ? "未在采集"
                    : snapshot.hasReading ? "已暂停" : "待测量");
            status.setTextColor(stateColor);
            run.setEnabled(snapshot.available);
            // Label follows the started flag first, then whether a reading exists: started shows
            // pause, stopped with data shows continue, otherwise start.
            run.setText(snapshot.started ? "暂停测量"
                    : snapshot.hasReading ? "继续测量" : "开始测量");
            reset.setEnabled(snapshot.hasReading);
        }
        // Evaluated on every render, outside the stateChanged block, because latestLux can reach
        // or leave zero without any compared field changing.
        target.setEnabled(snapshot.hasReading && snapshot.latestLux > 0f);

        number.showValue(format(snapshot.latestLux));
        set(source, !snapshot.available ? "此设备未提供环境光照传感器。"
                : snapshot.status + " · " + snapshot.sensorName);
        set(sampleInfo, snapshot.hasReading
                ? snapshot.count + " 次采样  ·  最近 "
                + clockFormat.format(new Date(snapshot.latestWallTimeMs)) : "0 次采样");
        set(min, format(snapshot.minLux));
        set(avg, format(snapshot.averageLux));
        set(max, format(snapshot.maxLux));
        set(currentRange, snapshot.hasReading
                ? "照度量级  ·  " + magnitude(snapshot.latestLux) : "照度量级");
        // Both custom views draw from `current`, so they must be redrawn whenever it is replaced.
        chart.invalidate();
        scale.invalidate();

        // The chart description states the history's lowest and highest values. For example,
        // history [120, 80, 300] yields a range of 80 to 300.
        String summary = "最近一分钟";
        if (snapshot.historyLux.length > 0) {
            float lowest = snapshot.historyLux[0];
            float highest = snapshot.historyLux[0];
            for (float value : snapshot.historyLux) {
                lowest = Math.min(lowest, value);
                highest = Math.max(highest, value);
            }
            summary += "趋势，曲线范围 " + format(lowest) + " 至 "
                    + format(highest) + " 勒克斯";
        } else {
            summary += "，暂无测量数据";
        }
        // A null description counts as empty, and the text is replaced only when it differs, so
        // unchanged summaries are not set again on each render.
        if (!summary.contentEquals(chart.getContentDescription() == null
                ? "" : chart.getContentDescription())) {
            chart.setContentDescription(summary);
        }
    }

    /**
     * Converts sp to pixels with the display metrics, so sizes follow the user's font-scale
     * setting.
     */
    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                ui.context.getResources().getDisplayMetrics());
    }

    /**
     * Skips setText when the text is unchanged, so identical values on every snapshot do not
     * trigger relayout and redraw.
     */
    private static void set(TextView view, String text) {
        if (!text.contentEquals(view.getText())) view.setText(text);
    }

    /**
     * NaN shows a dash. Values of 10,000,000 or more use scientific notation, e.g. 12,345,678
     * gives "1.23e+07". Positive values below 0.01 show "<0.01". Everything else is grouped with
     * up to two decimals, e.g. 1234.567 gives "1,234.57", and zero gives "0".
     */
    private String format(float lux) {
        if (Float.isNaN(lux)) return "—";
        if (lux >= 10_000_000f) return String.format(Locale.ROOT, "%.2e", lux);
        if (lux > 0f && lux < 0.01f) return "<0.01";
        return valueFormat.format(lux);
    }

    /**
     * Decade buckets with inclusive lower bounds: 100 falls in the 100–1,000 bucket. NaN fails
     * every comparison and lands in the last bucket.
     */
    private String magnitude(float lux) {
        if (lux < 10) return "低于 10 lx";
        if (lux < 100) return "10–100 lx";
        if (lux < 1_000) return "100–1,000 lx";
        if (lux < 10_000) return "1,000–10,000 lx";
        return "10,000 lx 及以上";
    }

    /**
     * Single-line large number; showValue appends the unit, and onMeasure sizes the text to the
     * width.
     */
    private final class Readout extends TextView {
        private final TextPaint measuring = new TextPaint();
        private String shown;

        Readout() {
            super(ui.context);
            setTextColor(AppUi.GOLD);
            setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            setFontFeatureSettings("tnum");
            setIncludeFontPadding(false);
            setSingleLine(true);
        }

        /**
         * Repeated values return early, so the span text is not rebuilt and no relayout is
         * requested. The RelativeSizeSpan shrinks only the two spaces and "lx" after the value to
         * 40%.
         */
        void showValue(String value) {
            if (value.equals(shown)) return;
            shown = value;
            SpannableString text = new SpannableString(value + "  lx");
            text.setSpan(new RelativeSizeSpan(0.40f), value.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(text);
            setContentDescription("—".equals(value) ? "环境照度，暂无读数" : "环境照度 " + value + " 勒克斯");
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            float maximum = sp(58f);
            int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            if (available > 2 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                measuring.set(getPaint());
                measuring.setTextSize(maximum);
                float width = Layout.getDesiredWidth(getText(), measuring);
                if (width > available - 2) maximum *= (available - 2) / width;
            }
            // The 0.1px tolerance avoids calling setTextSize, which requests another layout, when
            // the size has not really changed.
            if (Math.abs(getTextSize() - maximum) > 0.1f) setTextSize(TypedValue.COMPLEX_UNIT_PX, maximum);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Plots the snapshot history over a 60-second window, with a y axis rounded to a neat upper
     * bound.
     */
    private final class Plot extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path trace = new Path();

        Plot() { super(ui.context); }

        /**
         * Values of 1000 or more are shown in thousands, e.g. 2500 gives "2.5k"; 10,000,000 and
         * above use scientific notation with no decimals.
         */
        private String label(double value) {
            if (value >= 10_000_000) return String.format(Locale.ROOT, "%.0e", value);
            if (value >= 1000) return valueFormat.format(value / 1000d) + "k";
            return valueFormat.format(value);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (current == null) return;
            float[] history = current.historyLux;
            long[] times = current.historyElapsedMs;
            // The axis top is the largest sample, or at least 10, rounded up to 1, 2, 5 or 10
            // times a power of ten. For example, a maximum of 340 gives a magnitude of 100 and a
            // normalized value of 3.4, so the top is 500.
            double scale = 10;
            for (float sample : history) scale = Math.max(scale, sample);
            double magnitude = Math.pow(10, Math.floor(Math.log10(scale)));
            double normalized = scale / magnitude;
            double step = magnitude * (normalized <= 1 ? 1 : normalized <= 2 ? 2 : normalized <= 5 ? 5 : 10);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(ui.dp(1f));
            paint.setTextSize(sp(10f));

            // Only the top and middle gridlines show the widest labels, so the left margin fits
            // the larger of the two, with at least 30dp.
            float left = Math.max(ui.dp(30f),
                    Math.max(paint.measureText(label(step)),
                            paint.measureText(label(step / 2))) + ui.dp(8f));
            float right = getWidth() - ui.dp(5f);
            float top = paint.getTextSize();
            float bottom = getHeight() - (paint.getTextSize() + ui.dp(12f));
            // A view too small to hold the plot area draws nothing at all, including the grid.
            if (right <= left || bottom <= top) return;

            paint.setTextAlign(Paint.Align.RIGHT);
            // Five horizontal lines at quarter heights. Only the even ones carry labels, showing
            // 0, half of the axis top and the top itself.
            for (int i = 0; i < 5; i++) {
                float y = bottom - i * (bottom - top) / 4f;
                paint.setColor(AppUi.LINE);
                canvas.drawLine(left, y, right, y, paint);
                if (i % 2 == 0) {
                    paint.setColor(AppUi.MUTED);
                    canvas.drawText(label(step * i / 4d), left - ui.dp(5f), y + ui.dp(3f), paint);
                }
            }
            // Seven vertical lines split the 60 seconds into 10-second columns.
            for (int i = 0; i <= 6; i++) {
                float x = left + i * (right - left) / 6f;
                paint.setColor(AppUi.LINE);
                canvas.drawLine(x, top, x, bottom, paint);
            }
            paint.setColor(AppUi.MUTED);
            paint.setTextAlign(Paint.Align.LEFT);
            float axisY = bottom + paint.getTextSize() + ui.dp(4f);
            canvas.drawText("−60 s", left, axisY, paint);
            paint.setTextAlign(Paint.Align.CENTER);
            if (right - left > paint.measureText("末次采样") * 3.6f) // 宽图表显示三段
                canvas.drawText("−30 s", (left + right) / 2f, axisY, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            // The right edge means now while collecting or before any reading; otherwise it marks
            // the last sample, matching the window end chosen below.
            canvas.drawText(current.active || !current.hasReading ? "现在" : "末次采样",
                    right, axisY, paint);

            if (history.length == 0) {
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(sp(12f));
                // With no history, a message chosen by sensor and reading state is centered over a
                // filled box, and the trace is skipped.
                String empty = !current.available ? "无传感器数据"
                        : !current.hasReading ? "等待测量数据" : "近一分钟暂无新采样";
                float centre = (left + right) / 2f, width = paint.measureText(empty);
                // Ascent is negative, so subtracting half of ascent plus descent centers the
                // text's glyph box on the plot's midline.
                float baseline = (top + bottom) / 2f - (paint.ascent() + paint.descent()) / 2f;
                paint.setColor(AppUi.SURFACE);
                canvas.drawRect(centre - width / 2 - ui.dp(8f), baseline + paint.ascent(),
                        centre + width / 2 + ui.dp(8f), baseline + paint.descent(), paint);
                paint.setColor(AppUi.MUTED);
                canvas.drawText(empty, centre, baseline, paint);
                return;
            }

            // While active, the window ends now; when stopped, it ends at the last sample, so a
            // paused chart keeps showing that sample's final minute. Both use the elapsed-time
            // clock, like historyElapsedMs.
            long windowStart = (current.active ? SystemClock.elapsedRealtime()
                    : current.latestElapsedMs) - 60_000L;
            trace.reset();
            paint.setColor(AppUi.GOLD);
            float endX = 0, endY = 0;
            for (int i = 0; i < history.length; i++) {
                // Position is clamped to 0..1, so samples older than the window pile up on the
                // left edge. For example, a sample 15,000 ms after windowStart sits a quarter of
                // the way across.
                float time = Math.max(0f, Math.min(1f,
                        (times[i] - windowStart) / 60_000f));
                float x = left + time * (right - left);
                // The axis top is at least as large as every sample, so non-negative values stay
                // between the top and the bottom.
                float y = bottom - (float) (history[i] / step) * (bottom - top);
                endX = x;
                endY = y;
                // A gap of more than 5 seconds starts a new subpath, and its first point gets a
                // small dot, so a lone sample is still visible once the path is stroked.
                if (i == 0 || times[i] - times[i - 1] > 5_000L) {
                    trace.moveTo(x, y);
                    canvas.drawCircle(x, y, ui.dp(1.6f), paint);
                } else {
                    trace.lineTo(x, y);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ui.dp(2f));
            paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawPath(trace, paint);
            paint.setStyle(Paint.Style.FILL);
            // A larger dot marks the most recent sample, at the last coordinates from the loop.
            canvas.drawCircle(endX, endY, ui.dp(3f), paint);
        }
    }

    /**
     * Logarithmic bar from 1 lx to 100k lx, five decades over six ticks, filled up to the current
     * display value.
     */
    private final class Scale extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String[] ticks = {"1", "10", "100", "1k", "10k", "100k lx"};

        Scale() {
            super(ui.context);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (current == null) return;
            float left = ui.dp(4f), right = getWidth() - ui.dp(4f), y = ui.dp(15f);
            paint.setStrokeWidth(ui.dp(2f));
            paint.setColor(AppUi.BORDER);
            canvas.drawLine(left, y, right, y, paint);
            if (current.hasReading) {
                // Position is log10 of displayLux divided by 5, with values below 1 treated as 1,
                // and the result clamped to 0..1. For example, 1000 lx lands at 0.6 of the width.
                float x = left + (float) Math.max(0, Math.min(1,
                        Math.log10(Math.max(1f, current.displayLux)) / 5.0)) * (right - left);
                paint.setColor(AppUi.GOLD);
                canvas.drawLine(left, y, x, y, paint);
                canvas.drawCircle(x, y, ui.dp(4f), paint);
            }
            paint.setTextSize(sp(10f));
            paint.setStrokeWidth(ui.dp(1f));
            paint.setColor(AppUi.MUTED);
            for (int i = 0; i < ticks.length; i++) {
                float x = left + i * (right - left) / (ticks.length - 1);
                canvas.drawLine(x, y + ui.dp(4f), x, y + ui.dp(8f), paint);
                // When the gap between ticks is narrower than the widest label plus 6dp, only the
                // labels for 1, 100 and the last tick are drawn; every tick mark is still drawn.
                boolean skipMiddle = (right - left) / 5f <
                        paint.measureText("100k lx") + ui.dp(6f);
                if (skipMiddle && i != 0 && i != 2 && i != ticks.length - 1) continue;
                // The edge labels align inward so they do not overflow the view's sides.
                paint.setTextAlign(i == 0 ? Paint.Align.LEFT
                        : i == ticks.length - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER);
                canvas.drawText(ticks[i], x, y + paint.getTextSize() + ui.dp(10f), paint);
            }
        }
    }

    /**
     * Lays out the three metric blocks as equal columns, or stacks them as label-value rows when
     * any text would not fit.
     */
    private final class Metrics extends LinearLayout {
        /**
         * Null means no layout has been applied yet, so the first measure always sets the
         * children's parameters.
         */
        private Boolean stacked;
        Metrics() { super(ui.context); setBaselineAligned(false); }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Column width assumes two 6dp gaps. For example, at 330px wide with 6dp equal to
            // 18px, each column is (330 − 36) / 3 = 98px.
            int column = (MeasureSpec.getSize(widthMeasureSpec) - ui.dp(6f) * 2) / 3;
            boolean stack = false;
            // Stacking is triggered if any label or value needs more than the column width, minus
            // 2px of slack. The casts rely on the block shape built by metric.
            for (int i = 0; i < getChildCount(); i++) {
                LinearLayout block = (LinearLayout) getChildAt(i);
                for (int j = 0; j < block.getChildCount(); j++) {
                    TextView text = (TextView) block.getChildAt(j);
                    if (Layout.getDesiredWidth(text.getText(), text.getPaint()) + 2
                            > column) stack = true;
                }
            }
            // Parameters are rebuilt only when the mode flips, because setLayoutParams requests
            // another layout.
            if (stacked == null || stack != stacked) {
                stacked = stack;
                setOrientation(stack ? VERTICAL : HORIZONTAL);
                for (int i = 0; i < getChildCount(); i++) {
                    LinearLayout block = (LinearLayout) getChildAt(i);
                    // These new parameters replace the ones set by ui.weight. Stacked blocks are
                    // full-width rows separated by 9dp; horizontal blocks share the width equally
                    // with 6dp between them.
                    LayoutParams params = new LayoutParams(
                            stack ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            stack ? 0f : 1f);
                    if (i > 0) {
                        if (stack) params.topMargin = ui.dp(9f);
                        else params.setMarginStart(ui.dp(6f));
                    }
                    block.setLayoutParams(params);
                    block.setOrientation(stack ? HORIZONTAL : VERTICAL);
                    block.setGravity(stack ? Gravity.CENTER_VERTICAL : Gravity.TOP);
                    // Stacked, the label takes the leftover width and the value wraps at the row's
                    // end. Horizontal, the label sits above the value, with 5dp between them.
                    block.getChildAt(0).setLayoutParams(new LayoutParams(
                            stack ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, stack ? 1f : 0f));
                    LayoutParams valueParams = new LayoutParams(stack
                            ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (!stack) valueParams.topMargin = ui.dp(5f);
                    block.getChildAt(1).setLayoutParams(valueParams);
                }
            }
            // Measures with whichever parameters were just applied or kept from the previous pass.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
