/*
 * Holds the two filters of a channel as eight floats, even the whole-number slope, type and
 * bypass, so a slope of 2 is kept as 2.0. getHp and getLp return snapshots of frequency, slope and
 * bypass, while the single getters and setters reach one value each.
 */
package zalronia.venom.entity;

/**
 * High- and low-pass filter of a channel. Slope is the filter order (1 = 6 dB/oct, 2 = 12 dB/oct ...),
 * type a FilterType ordinal, bypass 0 for an active filter and 1 for an off one.
 */
public class Crossover {

    /**
     * The empty constructor leaves all eight at 0: frequency 0, slope 0, type 0 (the BUTTER_WORTH
     * ordinal) and bypass 0, which means both filters are active.
     */
    private float hpFs, hpType, hpSlope, hpBypass;
    private float lpFs, lpType, lpSlope, lpBypass;

    public Crossover() {
    }

    public Crossover(float hpFs, float hpType, float hpSlope, float hpBypass,
                     float lpFs, float lpType, float lpSlope, float lpBypass) {
        this.hpFs = hpFs;
        this.hpType = hpType;
        this.hpSlope = hpSlope;
        this.hpBypass = hpBypass;
        this.lpFs = lpFs;
        this.lpType = lpType;
        this.lpSlope = lpSlope;
        this.lpBypass = lpBypass;
    }

    /**
     * A copy of the high-pass values, so a later change does not alter what a caller sends.
     */
    public HpLp getHp() {
        // HpLp has no type field; the type is reached only through getHPType and getLPType, and
        // since it has no setter it stays as constructed.
        return new HpLp(hpFs, hpSlope, hpBypass);
    }

    public HpLp getLp() {
        return new HpLp(lpFs, lpSlope, lpBypass);
    }

    public float getHPFs() {
        return hpFs;
    }

    public void setHPFs(float hpFs) {
        this.hpFs = hpFs;
    }

    public float getLPFs() {
        return lpFs;
    }

    public void setLPFs(float lpFs) {
        this.lpFs = lpFs;
    }

    public float getHPType() {
        return hpType;
    }

    public float getLPType() {
        return lpType;
    }

    public float getHPSlope() {
        return hpSlope;
    }

    public void setHPSlope(float hpSlope) {
        this.hpSlope = hpSlope;
    }

    public float getLPSlope() {
        return lpSlope;
    }

    public void setLPSlope(float lpSlope) {
        this.lpSlope = lpSlope;
    }

    public float getHPBypass() {
        return hpBypass;
    }

    public void setHpBypass(float hpBypass) {
        this.hpBypass = hpBypass;
    }

    public float getLPBypass() {
        return lpBypass;
    }

    public void setLpBypass(float lpBypass) {
        this.lpBypass = lpBypass;
    }

    @Override
    public String toString() {
        // Prints through getHp and getLp, so the types are left out.
        return "Crossover{hp=" + getHp() + ", lp=" + getLp() + "}";
    }

    public static class HpLp {
        public float fs;
        public float slope;
        public float bypass;

        /**
         * The fields are public; changing them does not reach the Crossover the snapshot came
         * from.
         */
        public HpLp(float fs, float slope, float bypass) {
            this.fs = fs;
            this.slope = slope;
            this.bypass = bypass;
        }

        @Override
        public String toString() {
            return "{fs=" + fs + ", slope=" + slope + ", bypass=" + bypass + "}";
        }
    }
}
