/*
 * Manages a list of lamp types, each with a name, per-lamp wattage, count and efficacy, and shows
 * their combined input power, luminous flux, weighted efficacy and estimated maintained
 * illuminance. Adding, deleting or editing a row calls persist, which passes the whole list to the
 * host as a JSON array and then calls refresh to recompute every output from the current field
 * text. The host also supplies area, utilization and maintenance values for the illuminance
 * figure, and receives the combined power and efficacy when the apply button is pressed. The
 * shared `result` field holds the last successful mix and is read by the apply button.
 */
package cn.obroza.arch.illuminance;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MixPage {
    /**
     * refresh treats an IllegalArgumentException from area, utilization or maintenance as missing
     * calculation input, so those getters may throw it when their values are unusable.
     */
    interface Host {
        double area();

        double utilization();

        double maintenance();

        void save(JSONArray lamps);

        void apply(double power, double efficacy);
    }

    private final AppUi ui;
    private final Host host;
    private final LinearLayout list;
    private final TextView empty;
    private final TextView lux;
    private final TextView power;
    private final TextView flux;
    private final TextView efficacy;
    private final TextView status;
    private final Button apply;
    private final List<LampRow> rows = new ArrayList<>();
    /**
     * This is cleared at the start of every refresh and set only when all rows parse and
     * LightingMath.mix succeeds, so it is null while any row is invalid.
     */
    private LightingMath.Mix result;
    final View root;

    MixPage(AppUi ui, JSONArray saved, Host host) {
        this.ui = ui;
        this.host = host;
        LinearLayout page = ui.column();
        ui.add(page, ui.heading("灯具明细", 20), 0);
        list = ui.column();
        ui.add(page, list, 0);
        empty = ui.text("尚未添加灯具", 15, AppUi.MUTED, false);
        ui.add(page, empty, 14);
        // The new row starts with a blank name and power, count 1 and efficacy 110, and is saved
        // at once so the blank row survives a reload.
        ui.add(page, ui.button("添加一种灯具", false, v -> {
            LampRow row = append("", "", "1", "110");
            persist();
            row.name.requestFocus();
        }), 12);

        LinearLayout report = ui.panel();
        ui.add(report, ui.heading("组合平均维持照度", 20), 0);
        lux = ui.number("— lx", 34);
        ui.add(report, lux, 10);
        ui.line(report, 16);
        power = metric(report, "合计输入功率");
        flux = metric(report, "合计光通量");
        efficacy = metric(report, "加权灯具光效");
        status = ui.text("", 14, AppUi.MUTED, false);
        ui.add(report, status, 16);
        apply = ui.button("将组合用于计算", true, v -> {
            // The button is disabled in these cases, but the guard still keeps the host from
            // receiving a missing or non-positive power.
            if (result == null || result.power <= 0) return;
            InputMethodManager imm = (InputMethodManager) ui.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            host.apply(result.power, result.efficacy);
        });
        ui.add(report, apply, 12);

        root = ui.new Pair(page, report);
        // A null array means there is no saved state, so one sample row is shown. It is not
        // written back until the first edit, because append does not persist. Entries that are not
        // JSON objects are skipped, and optString yields an empty string for a missing key.
        if (saved == null) {
            append("LED 筒灯", "30", "8", "110");
        } else {
            for (int index = 0; index < saved.length(); index++) {
                JSONObject row = saved.optJSONObject(index);
                if (row != null) {
                    append(row.optString("name"), row.optString("w"), row.optString("n"), row.optString("e"));
                }
            }
        }
        refresh();
    }

    /**
     * Builds a label–value line and returns the value view, so that refresh can overwrite its text
     * later.
     */
    private TextView metric(LinearLayout parent, String label) {
        LinearLayout line = ui.row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        ui.weight(line, ui.text(label, 15, AppUi.MUTED, false), 0);
        TextView value = ui.text("—", 16, AppUi.TEXT, true);
        value.setGravity(Gravity.END);
        ui.weight(line, value, 8);
        ui.add(parent, line, 12);
        return value;
    }

    /**
     * Adds the row to both the model list and the layout in the same order, which keeps the
     * numbering matched to the views. Callers decide whether to persist.
     */
    private LampRow append(String name, String watts, String count, String efficiency) {
        LampRow row = new LampRow(name, watts, count, efficiency);
        rows.add(row);
        ui.add(list, row.panel, 12);
        renumber();
        return row;
    }

    /**
     * Titles follow list position, so deleting lamp 2 of 3 turns the old lamp 3 into lamp 2, and
     * its delete button's accessibility label changes with it.
     */
    private void renumber() {
        for (int index = 0; index < rows.size(); index++) {
            LampRow row = rows.get(index);
            String title = "灯具 " + (index + 1);
            row.heading.setText(title);
            row.remove.setContentDescription("删除" + title);
        }
    }

    /**
     * The text is set before the watcher is attached, so filling a row from saved data does not
     * trigger a save. Every later keystroke saves all rows and recalculates.
     */
    private void bind(EditText input, String value) {
        input.setText(value);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                persist();
            }
        });
    }

    /**
     * The full array is rebuilt each time in row order, so the saved order matches the on-screen
     * numbering.
     */
    private void persist() {
        JSONArray saved = new JSONArray();
        for (LampRow row : rows) {
            saved.put(row.snapshot());
        }
        host.save(saved);
        refresh();
    }

    /**
     * Outputs are reset first, so any early return leaves placeholders, a null result and a
     * disabled apply button.
     */
    void refresh() {
        result = null;
        empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        apply.setEnabled(false);
        power.setText("— W");
        flux.setText("— lm");
        efficacy.setText("— lm/W");
        lux.setText("— lx");
        if (rows.isEmpty()) {
            message("添加灯具后即可查看组合结果。", false);
            return;
        }
        double[] powers = new double[rows.size()];
        double[] efficacies = new double[rows.size()];
        int[] counts = new int[rows.size()];
        // Validation stops at the first bad row. For example, a count of "2.5" fails
        // Integer.parseInt, and a zero power throws the same exception, so both report that lamp's
        // number.
        for (int index = 0; index < rows.size(); index++) {
            LampRow row = rows.get(index);
            try {
                powers[index] = Double.parseDouble(row.watts.input.getText().toString());
                counts[index] = Integer.parseInt(row.count.input.getText().toString());
                efficacies[index] = Double.parseDouble(row.efficiency.input.getText().toString());
                if (powers[index] <= 0 || counts[index] <= 0 || efficacies[index] <= 0) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException ignored) {
                message("请补全灯具 " + (index + 1) + " 的参数。功率和光效须大于零，数量须为正整数。", true);
                return;
            }
        }
        try {
            // If mix rejects the arrays, its message is shown and the illuminance stays as a
            // placeholder.
            result = LightingMath.mix(powers, counts, efficacies);
            power.setText(display(result.power, "W"));
            flux.setText(display(result.flux, "lm"));
            efficacy.setText(display(result.efficacy, "lm/W"));
            apply.setEnabled(result.power > 0);
        } catch (IllegalArgumentException error) {
            message(error.getMessage(), true);
            return;
        }
        // Illuminance is handled separately, so missing calculation-page values still leave the
        // power, flux and efficacy figures visible.
        try {
            double area = host.area();
            double utilization = host.utilization();
            double maintenance = host.maintenance();
            lux.setText(display(result.lux(area, utilization, maintenance), "lx"));
            message("面积 " + display(area, "m²") + " · CU " + format(utilization) + " · MF " + format(maintenance),
                    false);
        } catch (IllegalArgumentException missing) {
            message("请在计算页填写有效面积、利用系数和维护系数，以估算组合照度。", true);
        }
    }

    private void message(String text, boolean warning) {
        status.setText(text);
        status.setTextColor(warning ? AppUi.WARN : AppUi.MUTED);
    }

    private static String display(double value, String unit) {
        return format(value) + " " + unit;
    }

    /**
     * Uses Chinese-locale grouping with at most two decimals, so 1234.567 displays as "1,234.57".
     */
    private static String format(double value) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.CHINA);
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }

    /**
     * One panel per lamp type. Its fields are read directly by refresh and snapshot.
     */
    private final class LampRow {
        final LinearLayout panel = ui.panel();
        final TextView heading;
        final Button remove;
        final EditText name;
        final AppUi.Field watts;
        final AppUi.Field count;
        final AppUi.Field efficiency;

        LampRow(String productName, String power, String quantity, String efficacy) {
            LinearLayout head = ui.row();
            head.setGravity(Gravity.CENTER_VERTICAL);
            heading = ui.heading("", 17);
            ui.weight(head, heading, 0);
            // Removing from the list and the layout, then renumbering before persist, means the
            // saved array and the titles both reflect the shortened list.
            remove = ui.button("删除", false, v -> {
                rows.remove(this);
                list.removeView(panel);
                renumber();
                persist();
            });
            head.addView(remove);
            ui.add(panel, head, 0);

            AppUi.Field descriptor = ui.field("灯具名称（选填）", "例如：线性灯", "", false);
            name = descriptor.input;
            name.setInputType(InputType.TYPE_CLASS_TEXT);
            name.setSingleLine(true);
            ui.add(panel, descriptor, 8);
            watts = ui.field("单灯功率", "0", "W", false);
            count = ui.field("数量", "0", "盏", true);
            efficiency = ui.field("整灯光效", "0", "lm/W", false);
            LinearLayout inputRow = ui.row();
            ui.weight(inputRow, watts, 0);
            ui.weight(inputRow, count, 12);
            ui.add(panel, inputRow, 12);
            ui.add(panel, efficiency, 12);
            bind(name, productName);
            bind(watts.input, power);
            bind(count.input, quantity);
            bind(efficiency.input, efficacy);
        }

        /**
         * The keys match those read when restoring saved rows. Raw text is stored without parsing,
         * so invalid input is saved as typed and flagged again after reload.
         */
        JSONObject snapshot() {
            JSONObject row = new JSONObject();
            try {
                row.put("name", name.getText().toString());
                row.put("w", watts.input.getText().toString());
                row.put("n", count.input.getText().toString());
                row.put("e", efficiency.input.getText().toString());
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
            return row;
        }
    }
}
