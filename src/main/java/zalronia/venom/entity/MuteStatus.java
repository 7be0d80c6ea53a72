/*
 * getGainCmd sends MUTE as 0 and any other value, null included, as 1.
 */
package zalronia.venom.entity;

public enum MuteStatus {
    MUTE,
    UN_MUTE
}
