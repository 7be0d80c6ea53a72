/*
 * A plain holder. The empty constructor leaves eqArray, crossover, mute and phase null, and
 * EqualizerManager.countAxisXY reads eqArray and crossover without a check, so both must be set
 * first.
 */
package zalronia.venom.entity;

/**
 * One output channel of a Profile: seven PEQ bands, a crossover, gain (dB), delay (ms), mute and phase.
 */
public class Channel {

    public Eq[] eqArray;
    public Crossover crossover;
    public float gain;
    public float delay;
    public MuteStatus mute;
    public Phase phase;

    public Channel() {
    }

    public Channel(Eq[] eqArray, Crossover crossover, float gain, float delay, MuteStatus mute, Phase phase) {
        this.eqArray = eqArray;
        this.crossover = crossover;
        this.gain = gain;
        this.delay = delay;
        this.mute = mute;
        this.phase = phase;
    }
}
