/*
 * Unit tests for LightingMath that run on the plain JVM without the app. Each refusal goes through
 * refused, which needs an IllegalArgumentException whose message equals the expected Chinese text
 * exactly. Each accepted case checks the fields of the Result or Mix it returns. The worked
 * numbers in the lamp-count and power-mode tests can be traced by hand from the arguments.
 */
package cn.obroza.arch.illuminance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** LightingMath's rules and refusals, outside the app. */
public class LightingMathTest {
    /**
     * Passes only when call throws IllegalArgumentException with exactly this message. A normal
     * return reaches fail, whose AssertionError is not caught here, and any other exception type
     * also escapes and fails the test.
     */
    private static void refused(String message, Runnable call) {
        try {
            call.run();
            fail("accepted; expected: " + message);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void roomFactorRefusesBadAreaAndFactors() {
        // Zero and NaN area both get the same message, so the check covers "not a valid positive
        // number", not just zero.
        refused("面积须为大于零的有效数值", () -> LightingMath.fromLumens(0, 3000, 10, 0.6, 0.8));
        refused("面积须为大于零的有效数值", () -> LightingMath.fromLumens(Double.NaN, 3000, 10, 0.6, 0.8));
        refused("利用系数须为大于零的有效数值", () -> LightingMath.fromLumens(20, 3000, 10, 0, 0.8));
        // A factor of 1.2 is above the cap of 1; the same message covers both the utilization and
        // the maintenance factor.
        refused("利用系数和维护系数最大为 1", () -> LightingMath.fromLumens(20, 3000, 10, 1.2, 0.8));
        // Mix.lux keeps the same cap: its last factor, 1.5, is refused with the same text as in
        // fromLumens.
        refused("利用系数和维护系数最大为 1",
                () -> LightingMath.mix(new double[]{60}, new int[]{1}, new double[]{100}).lux(20, 0.6, 1.5));
    }

    @Test
    public void calculateRefusesBadValuesAndOverflow() {
        // In power mode (first argument false) a zero lamp efficacy is refused before any division
        // by it.
        refused("灯具光效须为大于零的有效数值",
                () -> LightingMath.calculate(false, 20, 0, 600, 0, 0.6, 0.8, Double.NaN));
        // In reverse mode a zero target is refused, although power mode accepts a zero target (see
        // zeroTargetInPowerModeSolvesNoPowerOrLamps).
        refused("目标照度须为大于零的有效数值",
                () -> LightingMath.calculate(true, 20, 0, 0, 100, 0.6, 0.8, Double.NaN));
        refused("总功率须为非负有效数值",
                () -> LightingMath.calculate(false, 20, 0, -1, 100, 0.6, 0.8, Double.NaN));
        refused("单灯功率须为非负有效数值",
                () -> LightingMath.calculate(true, 20, 300, 0, 100, 0.6, 0.8, -36));
        // Double.MAX_VALUE watts times 100 lm/W overflows to infinity, which gets its own range
        // message rather than an infinite result.
        refused("数值超出可计算范围",
                () -> LightingMath.calculate(false, 20, 0, Double.MAX_VALUE, 100, 0.6, 0.8, Double.NaN));
        // 1e9 m² at 1e9 lx needs 1e18 lm, and each 1e-9 W lamp gives 1e-9 × 100 × 0.6 × 0.8 lm, so
        // the count is about 2e25, far beyond long.
        refused("所需灯具数量超出可计算范围",
                () -> LightingMath.calculate(true, 1e9, 1e9, 0, 100, 0.6, 0.8, 1e-9));
    }

    @Test
    public void lampCountIsAnExactCeiling() {
        // 300 × 20 = 6000 over 30 × 100 × 0.5 × 0.8 = 1200 is exactly 5 lamps, not 6.
        LightingMath.Result exact = LightingMath.calculate(true, 20, 300, 0, 100, 0.5, 0.8, 30);
        assertEquals(5, exact.count);
        // The rounded power is count times lamp power: 5 × 30 W = 150 W.
        assertEquals(150, exact.roundedPower, 1e-9);
        // 6000 lm over 36 × 100 × 0.6 × 0.8 = 1728 lm per lamp is about 3.47, so 4 lamps. They
        // give 4 × 1728 / 20 = 345.6 lx.
        LightingMath.Result rounded = LightingMath.calculate(true, 20, 300, 0, 100, 0.6, 0.8, 36);
        assertEquals(4, rounded.count);
        assertEquals(345.6, rounded.roundedLux, 1e-9);
    }

    @Test
    public void zeroTargetInPowerModeSolvesNoPowerOrLamps() {
        LightingMath.Result result = LightingMath.calculate(false, 20, 0, 600, 110, 0.6, 0.8, 36);
        // 600 W × 110 lm/W × 0.6 × 0.8 / 20 m² = 1584 lx; the lux is still solved even though
        // there is no target.
        assertEquals(1584, result.lux, 1e-9);
        assertTrue(Double.isNaN(result.requiredPower));
        assertEquals(0, result.count);
        assertTrue(Double.isNaN(result.roundedPower));
    }

    @Test
    public void mixRefusesMismatchedRowsAndBadValues() {
        refused("每种灯具须提供功率、数量和光效",
                () -> LightingMath.mix(new double[]{60, 36}, new int[]{1}, new double[]{100, 90}));
        // A null array gets the same message as rows of unequal length.
        refused("每种灯具须提供功率、数量和光效", () -> LightingMath.mix(null, new int[0], new double[0]));
        refused("灯具数量须为非负有效数值",
                () -> LightingMath.mix(new double[]{60}, new int[]{-1}, new double[]{100}));
        refused("灯具光效须为大于零的有效数值",
                () -> LightingMath.mix(new double[]{60}, new int[]{1}, new double[]{0}));
        LightingMath.Mix empty = LightingMath.mix(new double[0], new int[0], new double[0]);
        // An empty mix reports efficacy 0, not NaN from dividing zero flux by zero power.
        assertEquals(0, empty.efficacy, 0);
    }
}
