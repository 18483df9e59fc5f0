/*
 * Estimates room illuminance, installed power and lamp counts for a rectangular-average lighting
 * design using the lumen method, plus a table of reference illuminance targets grouped by scene.
 * Each public formula first validates its inputs and then runs every intermediate through checked,
 * so any non-finite value becomes an IllegalArgumentException instead of a NaN or infinity in a
 * result. roomFactor is the shared core, utilization × maintenance ÷ area, which converts lumens
 * into lux for calculate, fromLumens and Mix.lux. The class holds no mutable state.
 */
package cn.obroza.arch.illuminance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Pure, deterministic lighting formulas. */
public final class LightingMath {
    /**
     * Immutable output of calculate; roundedPower and roundedLux stay NaN and count stays 0 when
     * no lamp power or no positive target was given.
     */
    public static final class Result {
        public final double lux;
        public final double power;
        public final double lpd;
        public final double flux;
        public final double requiredPower;
        public final int count;
        public final double roundedPower;
        public final double roundedLux;

        private Result(double lux, double power, double lpd, double flux,
                       double requiredPower, int count, double roundedPower, double roundedLux) {
            this.lux = lux;
            this.power = power;
            this.lpd = lpd;
            this.flux = flux;
            this.requiredPower = requiredPower;
            this.count = count;
            this.roundedPower = roundedPower;
            this.roundedLux = roundedLux;
        }
    }

    /**
     * Combined totals for several lamp types, built only by mix so that power and flux are already
     * checked sums.
     */
    public static final class Mix {
        public final double power;
        public final double flux;
        public final double efficacy;

        private Mix(double power, double flux) {
            this.power = power;
            this.flux = flux;
            // Efficacy is the power-weighted average in lumens per watt; an all-zero mix yields 0
            // rather than dividing by zero.
            this.efficacy = power > 0 ? checked(flux / power) : 0;
        }

        /**
         * Runs the same area and factor validation as calculate before converting the combined
         * flux to lux.
         */
        public double lux(double area, double utilization, double maintenance) {
            return checked(flux * roomFactor(area, utilization, maintenance));
        }
    }

    /**
     * Scene name to room name to target lux, in insertion order so the listing keeps the order
     * given below; both levels are read-only.
     */
    public static final Map<String, Map<String, Integer>> PRESETS;

    static {
        Map<String, Map<String, Integer>> scenes = new LinkedHashMap<>();
        scenes.put("办公室", presets(new String[]{"普通办公室", "设计室", "会议室", "接待室", "办公走道"},
                300, 500, 300, 200, 100));
        scenes.put("医院", presets(new String[]{"普通病房", "诊室", "护士站", "治疗室", "医院走道"},
                100, 300, 300, 500, 100));
        scenes.put("图书馆", presets(new String[]{"普通阅览室", "老年阅览室", "书库", "采编工作间"},
                300, 500, 100, 500));
        scenes.put("报告厅", presets(new String[]{"观众席（一般照明）", "会议报告区", "门厅", "休息区"},
                200, 300, 150, 150));
        scenes.put("住宅", presets(new String[]{"客厅（一般活动）", "客厅（阅读）", "卧室（一般活动）",
                "餐厅", "厨房（一般活动）", "厨房操作台", "卫生间"},
                100, 300, 75, 150, 100, 300, 100));
        scenes.put("商业", presets(new String[]{"普通商店营业厅", "精品店", "商场公共通道", "收银台", "展示区"},
                300, 500, 200, 500, 500));
        scenes.put("学校", presets(new String[]{"普通教室", "实验室", "美术教室", "阅览室", "走廊"},
                300, 300, 500, 300, 100));
        PRESETS = Collections.unmodifiableMap(scenes);
    }

    private LightingMath() {}

    /**
     * Pairs names with values by index, so values must have at least as many entries as names.
     */
    private static Map<String, Integer> presets(String[] names, int... values) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (int index = 0; index < names.length; index++) result.put(names[index], values[index]);
        return Collections.unmodifiableMap(result);
    }

    /**
     * In target mode power is solved from the target lux; otherwise lux is derived from the
     * supplied power. Example: area 20, utilization 0.6, maintenance 0.8 give a room factor of
     * 0.024; a 300 lx target with efficacy 100 needs 300 ÷ 2.4 = 125 W, 12500 lm and 6.25 W per
     * unit area.
     */
    public static Result calculate(boolean targetMode, double area, double target, double suppliedPower,
                                   double efficacy, double utilization, double maintenance,
                                   double lampPower) {
        double roomFactor = roomFactor(area, utilization, maintenance);
        positive(efficacy, "灯具光效");
        if (targetMode) positive(target, "目标照度");
        else {
            nonnegative(suppliedPower, "总功率");
            nonnegative(target, "目标照度");
        }
        // NaN lampPower means no lamp size was given and skips both this check and the lamp count
        // below.
        if (!Double.isNaN(lampPower)) nonnegative(lampPower, "单灯功率");

        // A zero target in supplied-power mode leaves requiredPower NaN, because no power can be
        // solved for it.
        double requiredPower = target > 0 ? checked(target / (efficacy * roomFactor)) : Double.NaN;
        double power = targetMode ? requiredPower : suppliedPower;
        double flux = checked(power * efficacy);
        double lux = targetMode ? target : checked(flux * roomFactor);
        double lpd = checked(power / area);

        int count = 0;
        double roundedPower = Double.NaN;
        double roundedLux = Double.NaN;
        // BigDecimal keeps the ceiling exact when the quotient lands on a whole number. Example:
        // 300 × 20 = 6000 over 36 × 100 × 0.6 × 0.8 = 1728 gives 3.47, so 4 lamps, 144 W and 144 ×
        // 100 × 0.024 = 345.6 lx.
        if (target > 0 && lampPower > 0) {
            BigDecimal requiredFlux = BigDecimal.valueOf(target).multiply(BigDecimal.valueOf(area));
            BigDecimal capacity = BigDecimal.valueOf(lampPower)
                    .multiply(BigDecimal.valueOf(efficacy))
                    .multiply(BigDecimal.valueOf(utilization))
                    .multiply(BigDecimal.valueOf(maintenance));
            try {
                // intValueExact fails when the count does not fit in an int, which is reported as
                // an input error.
                count = requiredFlux.divide(capacity, 0, RoundingMode.CEILING).intValueExact();
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException("所需灯具数量超出可计算范围", exception);
            }
            roundedPower = checked(count * lampPower);
            roundedLux = checked(roundedPower * efficacy * roomFactor);
        }
        return new Result(lux, power, lpd, flux, requiredPower, count, roundedPower, roundedLux);
    }

    /**
     * Computes lux from a known lamp flux and count; the int count is widened to double for the
     * shared non-negative check.
     */
    public static double fromLumens(double area, double lumensPerLamp, int count,
                                    double utilization, double maintenance) {
        nonnegative(lumensPerLamp, "单灯光通量");
        nonnegative(count, "灯具数量");
        return checked(lumensPerLamp * count * roomFactor(area, utilization, maintenance));
    }

    /**
     * The three arrays are parallel, one entry per lamp type; empty arrays give a zero-power mix
     * with efficacy 0.
     */
    public static Mix mix(double[] powers, int[] counts, double[] efficacies) {
        if (powers == null || counts == null || efficacies == null ||
                powers.length != counts.length || powers.length != efficacies.length) {
            throw new IllegalArgumentException("每种灯具须提供功率、数量和光效");
        }
        double totalPower = 0;
        double totalFlux = 0;
        for (int index = 0; index < counts.length; index++) {
            nonnegative(powers[index], "单灯功率");
            nonnegative(counts[index], "灯具数量");
            positive(efficacies[index], "灯具光效");
            double power = powers[index] * counts[index];
            totalPower += power;
            totalFlux += power * efficacies[index];
        }
        return new Mix(checked(totalPower), checked(totalFlux));
    }

    private static double roomFactor(double area, double utilization, double maintenance) {
        positive(area, "面积");
        positive(utilization, "利用系数");
        positive(maintenance, "维护系数");
        if (utilization > 1 || maintenance > 1) {
            throw new IllegalArgumentException("利用系数和维护系数最大为 1");
        }
        // Both factors are in (0, 1], so the factor never exceeds 1 ÷ area.
        return checked(utilization * maintenance / area);
    }

    private static void positive(double value, String name) {
        if (!finite(value) || value <= 0) throw new IllegalArgumentException(name + "须为大于零的有效数值");
    }

    private static void nonnegative(double value, String name) {
        if (!finite(value) || value < 0) throw new IllegalArgumentException(name + "须为非负有效数值");
    }

    /**
     * Shared overflow guard: any NaN or infinity ends the calculation with one generic message.
     */
    private static double checked(double value) {
        if (!finite(value)) throw new IllegalArgumentException("数值超出可计算范围");
        return value;
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
