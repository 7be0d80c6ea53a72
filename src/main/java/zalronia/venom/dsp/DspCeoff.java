/*
 * Sized exactly for the 810-byte layout: 6 channels of 7 bands with 3 values each, crossovers of
 * 8, 8 gains and mutes, and 6 delays and phases; resizing an array changes that length.
 */
package zalronia.venom.dsp;

/**
 * A preset's coefficients as the DSP stores them; see DspCommandManager for the byte layout.
 * A new one has no 'a' flag, so Profile.buildFromDspCeoff refuses it.
 */
public class DspCeoff {
    public char flag;
    public float[][][] peq = new float[6][7][3];
    public float[][] cross_over = new float[6][8];
    public float[] gain = new float[8];
    public int[] mute = new int[8];
    public float[] delay = new float[6];
    public int[] phase = new int[6];
    public char peq_bypass;
}
