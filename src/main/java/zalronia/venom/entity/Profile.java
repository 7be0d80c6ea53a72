/*
 * Holds one full DSP setting: the input source, main and bass volume with their mute flags, six
 * channels of EQ, crossover, gain, delay, mute and phase, a PEQ bypass flag and four 512-point
 * buffers. buildFromDspCeoff fills the channels from a DspCeoff whose flag is 'a'.
 * buildWriteStruct packs them into a new DspCeoff using the same index layout in reverse. update
 * copies the settings of another Profile into this one and clears the buffers.
 */
package zalronia.venom.entity;

import java.io.Serializable;
import java.util.Arrays;

import zalronia.venom.dsp.DspCeoff;
import zalronia.venom.utils.LogUtil;

public class Profile implements Cloneable, Serializable {
	private static final String TAG = "Profile";

	public DspSource dspSource;

	public int mainVolume;
	public int baseVolume;

	public MuteStatus mainVolumeMute;
	public MuteStatus bassVolumeMute;

	public Channel[] channels;

	private int channelNumber = 6;

	public int currentPrIndex = 0;

	/**
	 * Ten slots, zeroed by the constructor and left unchanged by update.
	 */
	public int[] presentOccupy = new int[10];

	public Profile() {
		channels = new Channel[channelNumber];
		dspSource = DspSource.BT;
		mainVolumeMute = MuteStatus.UN_MUTE;
		bassVolumeMute = MuteStatus.UN_MUTE;
		// channel0 to channel5 are instance field initializers, which Java runs before the
		// constructor body, so they are already built when they are stored here.
		channels[DSPConstants.CHANNEL_INDEX_0] = channel0;
		channels[DSPConstants.CHANNEL_INDEX_1] = channel1;
		channels[DSPConstants.CHANNEL_INDEX_2] = channel2;
		channels[DSPConstants.CHANNEL_INDEX_3] = channel3;
		channels[DSPConstants.CHANNEL_INDEX_4] = channel4;
		channels[DSPConstants.CHANNEL_INDEX_5] = channel5;
		Arrays.fill(presentOccupy, 0);
	}

	/**
	 * Returns false and leaves the profile unchanged unless ceoff.flag is 'a'. peq is read as
	 * [channel][band][gain, factor, freq], so it must be at least 6×7×3, and each cross_over row
	 * must hold at least eight values.
	 */
	public boolean buildFromDspCeoff(DspCeoff ceoff) {
		LogUtil.d(TAG, "buildFromDspCeoff flag=" + ceoff.flag);
		if(ceoff.flag != 'a') {
			return false;
		} else {
			//get peq
			float[][][] peq = ceoff.peq;
			// The new array replaces the constructor's channels. This loop must run first because
			// the later loops write into channels[i], which would otherwise be null.
			channels = new Channel[6];
			//peq channel
			for(int i=0; i<6; i++) {
				Eq[] eqArray = new Eq[7];
				//eq band
				for(int j=0; j<7; j++) {
					Eq eq = new Eq();
					eq.eqGain = peq[i][j][0];
					eq.eqFactor = peq[i][j][1];
					eq.freq = peq[i][j][2];
					eqArray[j] = eq;
				}
				Channel c = new Channel();
				c.eqArray = eqArray;
				LogUtil.d(TAG, "eqArray:" + Arrays.toString(c.eqArray));
				channels[i] = c;
			}

			float[][] crossover = ceoff.cross_over;
			// Only columns 0, 1 and 4 to 7 are read here; columns 2 and 3, which buildWriteStruct
			// fills from the HP and LP types, are ignored.
			for(int i=0; i<6; i++) {
				Crossover c = new Crossover();
				c.setHPFs(crossover[i][0]);
				c.setLPFs(crossover[i][1]);
				c.setHPSlope(crossover[i][4]);
				c.setLPSlope(crossover[i][5]);
				c.setHpBypass(crossover[i][6]);
				c.setLpBypass(crossover[i][7]);
				LogUtil.d(TAG, "crossover:" + c);
				channels[i].crossover = c;
			}
			float[] gain = ceoff.gain;
			LogUtil.d(TAG, "gain :" + Arrays.toString(gain));
			// Channel i reads gain[i+2], so channel 0 uses gain[2] and channel 5 uses gain[7].
			// Slots 0 and 1 are skipped, and gain needs at least eight entries.
			for(int i=0; i<6; i++) {
				channels[i].gain = gain[i+2];
			}
			int[] mutes = ceoff.mute;
			LogUtil.d(TAG, "mute :" + Arrays.toString(mutes));
			for(int i=0; i<6; i++) {
				// Uses the same +2 offset as gain; 0 maps to MUTE, and any nonzero value, for
				// example 1, maps to UN_MUTE.
				channels[i].mute = mutes[i+2] == 0 ? MuteStatus.MUTE : MuteStatus.UN_MUTE;
			}
			float[] delay = ceoff.delay;
			LogUtil.d(TAG, "delay :" + Arrays.toString(delay));
			// Delay and phase have no offset: channel i uses index i.
			for(int i=0; i<6; i++) {
				channels[i].delay = delay[i];
			}
			int[] phases = ceoff.phase;
			LogUtil.d(TAG, "phase :" + Arrays.toString(phases));
			for(int i=0; i<6; i++) {
				// Only 1 gives POSITIVE_PHASE; 0, -1 or any other value gives NEGATIVE_PHASE.
				channels[i].phase = phases[i] == 1 ? Phase.POSITIVE_PHASE : Phase.NEGATIVE_PHASE;
			}
			LogUtil.d(TAG, "peq bypass :" + (int)ceoff.peq_bypass);
			eqBypass = Bypass.forIntentValue(ceoff.peq_bypass);
		}
		return true;
	}

	/**
	 * Sets flag 'a', the only flag buildFromDspCeoff accepts, so that method can read the result
	 * back. The output arrays have fixed sizes, so channels may hold at most six entries and each
	 * eqArray at most seven bands; more would throw ArrayIndexOutOfBoundsException. Entries not
	 * filled stay 0.
	 */
	public DspCeoff buildWriteStruct() {
		DspCeoff param = new DspCeoff();
		param.flag = 'a';

		float[][][] peq = new float[6][7][3];
		for(int i=0; i<channels.length; i++) {
			Channel c = channels[i];
			for(int j=0; j<c.eqArray.length; j++) {
				Eq e = c.eqArray[j];
				peq[i][j][0] = e.eqGain;
				peq[i][j][1] = e.eqFactor;
				peq[i][j][2] = e.freq;
				LogUtil.d(TAG, "eq["+i+"]["+j+"] = " + Arrays.toString(peq[i][j]));
			}
		}
		param.peq = peq;

		float[][] crossover = new float[6][8];
		for(int i=0; i<channels.length; i++) {
			Crossover c = channels[i].crossover;
			crossover[i][0] = c.getHPFs();
			crossover[i][1] = c.getLPFs();
			crossover[i][2] = c.getHPType();
			crossover[i][3] = c.getLPType();
			crossover[i][4] = c.getHPSlope();
			crossover[i][5] = c.getLPSlope();
			crossover[i][6] = c.getHPBypass();
			crossover[i][7] = c.getLPBypass();
		}
		param.cross_over = crossover;

		// Channel i is written at i+2 to mirror the read side, so channel 5's gain goes to
		// gain[7]. Slots 0 and 1 keep Java's default 0.
		float[] gain = new float[8];
		for(int i=0; i<channels.length; i++) {
			gain[i+2] = channels[i].gain;
		}
		param.gain = gain;

		int[] mute = new int[8];
		for(int i=0; i<channels.length; i++) {
			// Reverses the read mapping: MUTE becomes 0 and anything else becomes 1.
			mute[i+2] = channels[i].mute == MuteStatus.MUTE ? 0 : 1;
		}
		param.mute = mute;

		float[] delay = new float[6];
		for(int i=0; i<channels.length; i++) {
			delay[i] = channels[i].delay;
		}
		param.delay = delay;

		int[] phase = new int[6];
		for(int i=0; i<channels.length; i++) {
			// Any phase other than POSITIVE_PHASE is written as -1; on reading, -1 maps back to
			// NEGATIVE_PHASE because only 1 counts as positive.
			phase[i] = channels[i].phase == Phase.POSITIVE_PHASE ? 1 : -1;
		}
		param.phase = phase;

		// Keeps only the first character of the decimal text of getValue(): 1 becomes '1', and a
		// two-digit value such as 10 would also become '1'.
		char peqStatus = String.valueOf(eqBypass.getValue()).charAt(0);
		param.peq_bypass = peqStatus;
		LogUtil.d(TAG, "peq bypass :" + eqBypass.getValue() + ", char peq :" + param.peq_bypass);
		return param;
	}


	public void setMainVolume(int mainVolume) {
		this.mainVolume = mainVolume;
	}

	public void setBaseVolume(int baseVolume) {
		this.baseVolume = baseVolume;
	}

	/**
	 * Copies the source, volumes, mute flags, bypass and each channel reference from savedProfile,
	 * so both profiles then share the same Channel objects. savedProfile.channels must be at least
	 * as long as this.channels. currentPrIndex and presentOccupy are not copied.
	 */
	public void update(Profile savedProfile) {
		
		this.dspSource = savedProfile.dspSource;
        this.mainVolume = savedProfile.mainVolume;
        this.baseVolume = savedProfile.baseVolume;
        this.mainVolumeMute = savedProfile.mainVolumeMute;
        this.bassVolumeMute = savedProfile.bassVolumeMute;
        
        for (int i = 0; i < this.channels.length; i++) {
            this.channels[i] = savedProfile.channels[i];
            LogUtil.d(TAG, "channel eq update to:" + Arrays.toString(this.channels[i].eqArray));
            LogUtil.d(TAG, "channel crossover update to:" + this.channels[i].crossover);
        }

        this.eqBypass = savedProfile.eqBypass;
        
        // Zeroes the four buffers after the copy so that values computed for the previous settings
        // do not remain.
        Arrays.fill(yAxisHP, 0);
        Arrays.fill(yAxisLP, 0);
        Arrays.fill(yAxisCurrent, 0);
        Arrays.fill(xAxisCurrent, 0);

	}

	/**
	 * Starts as BYPASS_DISABLE; buildFromDspCeoff and update overwrite it, and buildWriteStruct
	 * encodes it.
	 */
	public Bypass eqBypass = Bypass.BYPASS_DISABLE;

	/**
	 * Four buffers of 512 doubles; within this class only update writes to them, and it fills them
	 * with zeros.
	 */
	public double[] yAxisHP = new double[512];
	public double[] yAxisLP = new double[512];
	public double[] xAxisCurrent = new double[512];
	public double[] yAxisCurrent = new double[512];

	/**
	 * Seven default bands, matching EQ_BAND_NUM, each built with EQ_SLIDER_QFACTO; eqs1 and eqs2
	 * hold the same values in separate arrays.
	 */
	private Eq[] eqs = { new Eq(50.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO),
						 new Eq(125.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO),
						 new Eq(315.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO),
						 new Eq(750.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO),
					     new Eq(2200.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO),
					     new Eq(6000.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO),
					     new Eq(16000.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO) };

	private Eq[] eqs1 = {new Eq(50.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO),
 						 new Eq(125.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO),
						 new Eq(315.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO),
						 new Eq(750.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO),
	    				 new Eq(2200.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO),
					     new Eq(6000.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO),
					     new Eq(16000.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO) };
	
	private Eq[] eqs2 = {new Eq(50.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO),
            			 new Eq(125.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO),
          			 	 new Eq(315.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO),
            			 new Eq(750.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO),
    				     new Eq(2200.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO),
   	 				     new Eq(6000.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO),
				         new Eq(16000.0f, 0.0f, DSPConstants.EQ_SLIDER_QFACTO) };

	/**
	 * crossover0 and crossover2 start with LP at 20000 Hz. crossover4 starts with LP at 100 Hz,
	 * and its last argument is 0.0f.
	 */
	private Crossover crossover0 = new Crossover(20.0f, 0.0f,
			2.0f, 1.0f, 20000.0f,
			0.0f, 2.0f, 1.0f);

	/**
	 * channel0 and channel1 receive the same eqs array and crossover0 object; likewise channel2
	 * and channel3 get eqs1 and crossover2, and channel4 and channel5 get eqs2 and crossover4.
	 */
	private Channel channel0 = new Channel(eqs, crossover0,
			0.0f, 0.0f, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
	private Channel channel1 = new Channel(eqs, crossover0,
			0.0f, 0.0f, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);

	private Crossover crossover2 = new Crossover(20.0f, 0.0f,
			2.0f, 1.0f, 20000.0f,
			0.0f, 2.0f, 1.0f);
	private Channel channel2 = new Channel(eqs1, crossover2, 
			0.0f, 0.0f, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
	private Channel channel3 = new Channel(eqs1, crossover2,
			0.0f, 0.0f, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);

	private Crossover crossover4 = new Crossover(20.0f, 0.0f,
			2.0f, 1.0f, 100.0f,
			0.0f, 2.0f, 0.0f);
	private Channel channel4 = new Channel(eqs2, crossover4,
			0.0f, 0.0f, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
	private Channel channel5 = new Channel(eqs2, crossover4,
			0.0f, 0.0f, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
}
