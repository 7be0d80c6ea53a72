/*
 * Keeps no state. countAxisXY samples the curve and writes it into the Profile's arrays, which
 * must hold at least points entries. At each frequency it adds the dB of the crossover parts and
 * of every band.
 */
package zalronia.venom.manager;

import zalronia.venom.entity.Channel;
import zalronia.venom.entity.Crossover;
import zalronia.venom.entity.Eq;
import zalronia.venom.entity.Profile;

/**
 * Response curve of a channel for EqualizerView, from the analog prototypes of its filters:
 * peaking bands H(s) = (s² + s·A/Q + 1) / (s² + s/(A·Q) + 1) with A = 10^(gain/40), which peak
 * at exactly gain dB at their frequency, and Butterworth high/low-pass filters of order slope,
 * |H|² = 1 / (1 + (f/fc)^(2·order)), falling 6·order dB per octave.
 */
public class EqualizerManager {

    private static final double FREQ_MIN = 20.0;
    private static final double FREQ_MAX = 20000.0;

    /**
     * Fills profile.xAxisCurrent with points frequencies spread logarithmically over 20 Hz..20 kHz,
     * profile.yAxisCurrent with the channel's response in dB there, and yAxisHP and yAxisLP with the
     * high- and low-pass parts (0 while bypassed). The flag is false at both callers and changes nothing.
     */
    public Profile countAxisXY(int channel, boolean unused, int points, Profile profile) {
        Channel ch = profile.channels[channel];
        Crossover crossover = ch.crossover;
        for (int i = 0; i < points; i++) {
            // Each step multiplies the frequency by the same ratio: points 3 gives 20, about 632.5
            // and 20000 Hz, and points 1 gives 20 Hz only.
            double f = FREQ_MIN * Math.pow(FREQ_MAX / FREQ_MIN, points > 1 ? (double) i / (points - 1) : 0);
            // Only a bypass of exactly 0 counts as active; the high-pass is given fc/f, so its
            // loss grows below the cutoff.
            double hp = crossover.getHPBypass() == 0 ? butterworth(crossover.getHPFs() / f, crossover.getHPSlope()) : 0;
            double lp = crossover.getLPBypass() == 0 ? butterworth(f / crossover.getLPFs(), crossover.getLPSlope()) : 0;
            // Cascaded filters multiply in magnitude, so their dB values add.
            double y = hp + lp;
            for (Eq eq : ch.eqArray) {
                y += peaking(f / eq.freq, eq.eqGain, eq.eqFactor);
            }
            profile.xAxisCurrent[i] = f;
            profile.yAxisHP[i] = hp;
            profile.yAxisLP[i] = lp;
            profile.yAxisCurrent[i] = y;
        }
        return profile;
    }

    /**
     * @param w frequency ratio that grows into the stop band (f/fc for a low-pass, fc/f for a high-pass)
     */
    private static double butterworth(double w, double order) {
        // At w = 1 this is -10·log10(2) ≈ -3.01 dB; at w = 2 with order 2 it is -10·log10(17) ≈
        // -12.3 dB. A slope of 0 gives a flat -3.01 dB.
        return -10 * Math.log10(1 + Math.pow(w, 2 * order));
    }

    /**
     * @param w frequency over the band's centre frequency
     */
    private static double peaking(double w, double gain, double q) {
        double a = Math.pow(10, gain / 40);
        double d = (1 - w * w) * (1 - w * w);
        // At w = 1, d is 0 and the ratio is A⁴, giving 40·log10(A) = gain; far from 1, d dominates
        // and the band tends to 0 dB.
        return 10 * Math.log10((d + Math.pow(w * a / q, 2)) / (d + Math.pow(w / (a * q), 2)));
    }
}
