/*
 * getGainCmd sends POSITIVE_PHASE or null as 1 and NEGATIVE_PHASE as 0.
 */
package zalronia.venom.entity;

public enum Phase {
    POSITIVE_PHASE,
    NEGATIVE_PHASE
}
