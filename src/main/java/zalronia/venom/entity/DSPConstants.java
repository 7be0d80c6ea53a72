/*
 * Collects fixed limits and layout values for the DSP settings: distance and delay ranges, volume
 * and channel indices, gain limits, EQ frequency, gain and Q ranges with their steps and
 * thresholds, crossover filter limits, and the six channel names. The primitive fields are
 * compile-time constants, so changing one requires the classes that use it to be recompiled.
 */
package zalronia.venom.entity;

public class DSPConstants {

	/**
	 * 510 equals MAX_MS times MS2CM (15 × 34), so a full-range delay and the maximum distance
	 * describe the same span.
	 */
	public static final int MAX_DISTANCE = 510;
	public static final int MIN_DISTANCE = 0;
	public static final float MS2CM = 34.0f;
	public static final float MIN_MS = 0;
	public static final float MAX_MS = 15;


	/**
	 * Nine indices: VOLUME_MAIN is 0, and VOLUME_CH_1 to VOLUME_CH_8 run from 1 to 8.
	 */
	public static final int VOLUME_MAIN = 0, VOLUME_CH_1 = VOLUME_MAIN + 1,
			VOLUME_CH_2 = VOLUME_MAIN + 2, VOLUME_CH_3 = VOLUME_MAIN + 3,
			VOLUME_CH_4 = VOLUME_MAIN + 4, VOLUME_CH_5 = VOLUME_MAIN + 5,
			VOLUME_CH_6 = VOLUME_MAIN + 6, VOLUME_CH_7 = VOLUME_MAIN + 7,
			VOLUME_CH_8 = VOLUME_MAIN + 8;

    public static final int CHANNEL_MIN = 0;
    public static final int CHANNEL_MAX = 6;
    
    /**
     * Indices 0 to 5 address the six CHANNEL_NAME entries and the six-slot channel arrays in
     * Profile.
     */
    public static final int CHANNEL_INDEX_0 = CHANNEL_MIN;
    public static final int CHANNEL_INDEX_1 = CHANNEL_INDEX_0 + 1;
    public static final int CHANNEL_INDEX_2 = CHANNEL_INDEX_0 + 2;
    public static final int CHANNEL_INDEX_3 = CHANNEL_INDEX_0 + 3;
    public static final int CHANNEL_INDEX_4 = CHANNEL_INDEX_0 + 4;
    public static final int CHANNEL_INDEX_5 = CHANNEL_INDEX_0 + 5;
    
	public static final int CHANNEL_NUM = 6;

	public static final byte MAIN_VOLUME_MUTE_VALUE = 0;
	public static final byte BASS_VOLUME_MUTE_VALUE = 25;

	public static final float MAX_DELAY = MAX_MS;
	public static final float MIN_DELAY = MIN_MS;
	/**
	 * With a 0.02 ms step, the 0–15 ms delay range has 750 steps.
	 */
	public static final float DELAY_VALUE_STEP = 0.02f;
	public static final float FLOAT_VALUE_THRESHOLD = 0.1f;

	public static final float MAX_GAIN = 0;
	public static final float MIN_GAIN = -52;
	public static final float GAIN_VALUE_THRESHOLD = 0.09f;

	/**
	 * Thirty-one third-octave centre frequencies from 20 Hz to 20000 Hz, with the same ends as
	 * EQ_FREQ_MIN and EQ_FREQ_MAX.
	 */
	public static final double[] EQ_FREQS = { 20.0, 25.0, 31.5, 40.0, 50.0,
			63.0, 80.0, 100.0, 125.0, 160.0, 200.0, 250.0, 315.0, 400.0,
			500.0, 630.0, 800.0, 1000.0, 1250.0, 1600.0, 2000.0, 2500.0,
			3150.0, 4000.0, 5000.0, 6300.0, 8000.0, 10000.0, 12500.0, 16000.0,
			20000.0 };
	public static final float EQ_FREQ_MAX = 20000;
	public static final float EQ_FREQ_MIN = 20;
	public static final float EQ_FREQ_VALUE_STEP = 1;
	public static final float EQ_FREQ_VALUE_THRESHOLD = 0.01f;

	public static final float EQ_GAIN_MAX = 12;
	public static final float EQ_GAIN_MIN = -18;
	public static final float EQ_GAIN_VALUE_STEP = 0.1f;
	public static final float EQ_GAIN_VALUE_THRESHOLD = 0.09f;

	public static final float EQ_SLIDER_QFACTO = 5.8f;
	public static final float EQ_QFACTO_MAX = 9;
	public static final float EQ_QFACTO_MIN = 0.5f;
	public static final float EQ_QFACTO_VALUE_STEP = 0.1f;
	public static final float EQ_QFACTO_VALUE_THRESHOLD = 0.09f;

	public static final float FILTER_FS_THRESHOLD = 33;
	public static final float FILTER_SLOPE_MAX = 8;
	public static final float FILTER_SLOPE_MIN = 1;
	public static final float FILTER_SLOPE_THRESHOLD = 6;
	public static final float EQ_HPLP_FREQ_MIN = 20;
	public static final float EQ_HPLP_FREQ_MAX = 20000;
	/**
	 * Seven PEQ bands per channel, the band count Profile uses when it reads and writes each
	 * channel's EQ.
	 */
	public static final int EQ_BAND_NUM = 7;
	public static final int EQ_BAND_PASSCONTROL = 28;
	
	public static final float CH_GAIN_MAX = 0;
	public static final float CH_GAIN_MIN = 1;
	
	public static enum CHANNEL_NAME {
		FL, FR, RL, RR, SUBL, SUBR;
	}
	
	
}
