/*
 * EqualizerManager divides by freq and eqFactor, so both must be non-zero; the empty constructor
 * leaves them at 0, which makes the curve NaN. An eqGain of 0 adds 0 dB at every frequency.
 */
package zalronia.venom.entity;

/**
 * One peaking EQ band: centre frequency (Hz), gain (dB) and Q.
 */
public class Eq {

    public float freq;
    public float eqGain;
    public float eqFactor;

    public Eq() {
    }

    public Eq(float freq, float eqGain, float eqFactor) {
        this.freq = freq;
        this.eqGain = eqGain;
        this.eqFactor = eqFactor;
    }

    public void setFreq(float freq) {
        this.freq = freq;
    }

    public void setEqGain(float eqGain) {
        this.eqGain = eqGain;
    }

    public void setEqFactor(float eqFactor) {
        this.eqFactor = eqFactor;
    }

    @Override
    public String toString() {
        return "Eq{freq=" + freq + ", gain=" + eqGain + ", q=" + eqFactor + "}";
    }
}
