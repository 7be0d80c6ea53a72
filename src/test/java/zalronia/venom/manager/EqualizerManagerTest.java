/*
 * Checks the curves that EqualizerManager.countAxisXY fills into a default Profile: 512 log-spaced
 * x points from 20 Hz to 20 kHz, with dB values for the total, the high-pass and the low-pass.
 * Each test edits the first channel's crossover or an EQ band in place, recomputes with curve(),
 * and reads the arrays off the profile.
 */
package zalronia.venom.manager;

import org.junit.Test;

import zalronia.venom.entity.Crossover;
import zalronia.venom.entity.Eq;
import zalronia.venom.entity.Profile;

import static org.junit.Assert.assertEquals;

public class EqualizerManagerTest {

    private final Profile profile = new Profile();
    private final Crossover crossover = profile.channels[0].crossover;

    private Profile curve() {
        // The tests read results both from the return value and from profile, so they rely on
        // countAxisXY filling the profile passed in.
        return new EqualizerManager().countAxisXY(0, false, 512, profile);
    }

    @Test
    public void flatBandsGiveZeroButTheFiltersAndBypassedFiltersAddNothing() {
        double[] x = curve().xAxisCurrent;
        assertEquals(20, x[0], 1e-9);
        assertEquals(20000, x[511], 1e-6);
        // Equal neighbour ratios at both ends prove log spacing: each step is 1000^(1/511) ≈
        // 1.0136.
        assertEquals(x[1] / x[0], x[400] / x[399], 1e-9);
        for (int i = 0; i < 512; i++) {
            assertEquals(0, Math.abs(profile.yAxisCurrent[i]) + Math.abs(profile.yAxisHP[i]) + Math.abs(profile.yAxisLP[i]), 1e-12);
        }

        crossover.setHpBypass(0);
        // Placing the corners exactly on x[100] and x[400] lets the checks below read each filter
        // right at its corner.
        crossover.setHPFs((float) x[100]);
        crossover.setLpBypass(0);
        crossover.setLPFs((float) x[400]);
        curve();
        for (int i = 0; i < 512; i++) {
            assertEquals(profile.yAxisHP[i] + profile.yAxisLP[i], profile.yAxisCurrent[i], 1e-12);
        }
        // −3.01 dB is the half-power level, 20·log10(1/√2).
        assertEquals(-3.01, profile.yAxisHP[100], 0.01);
        assertEquals(-3.01, profile.yAxisLP[400], 0.01);
        assertEquals(0, profile.yAxisHP[511], 1e-3);
        assertEquals(0, profile.yAxisLP[0], 1e-3);
    }

    @Test
    public void bandPeaksAtItsGainAtItsFrequency() {
        double[] x = curve().xAxisCurrent;
        Eq band = profile.channels[0].eqArray[3];
        // Grid point 256 is about 637 Hz, so the peak falls on a sample and 20 Hz lies five
        // octaves below it.
        band.freq = (float) x[256];
        for (float gain : new float[]{6, -6}) {
            band.eqGain = gain;
            double[] y = curve().yAxisCurrent;
            int extreme = 0;
            for (int i = 0; i < 512; i++) {
                extreme = Math.abs(y[i]) > Math.abs(y[extreme]) ? i : extreme;
            }
            assertEquals(256, extreme);
            assertEquals(gain, y[256], 1e-3);
            assertEquals(0, y[0], 0.05);
        }
    }

    @Test
    public void slopeSetsHowSteeplyTheFiltersFall() {
        crossover.setHpBypass(0);
        crossover.setHPFs(1000);
        crossover.setLpBypass(0);
        crossover.setLPFs(1000);
        double[] six = fall(1);
        double[] twentyFour = fall(4);
        for (int i = 0; i < 2; i++) {
            assertEquals(-6.0, six[i], 0.1);
            assertEquals(4, twentyFour[i] / six[i], 0.05);
        }
    }

    /**
     * @return dB per octave of the high-pass below 40 Hz and of the low-pass above 10 kHz
     */
    private double[] fall(int slope) {
        crossover.setHPSlope(slope);
        crossover.setLPSlope(slope);
        curve();
        double[] x = profile.xAxisCurrent;
        // 511/ln1000·ln2 truncates to 51, so hi = 460 (about 10.04 kHz) and lo = 51 (about 39.9
        // Hz), each about an octave from its end. Both falls come out negative, about −6 dB per
        // octave for slope 1.
        int hi = 511 - (int) (511 / Math.log(1000) * Math.log(2));
        int lo = 511 - hi;
        return new double[]{
                (profile.yAxisHP[0] - profile.yAxisHP[lo]) / (Math.log(x[lo] / x[0]) / Math.log(2)),
                (profile.yAxisLP[511] - profile.yAxisLP[hi]) / (Math.log(x[511] / x[hi]) / Math.log(2))};
    }
}
