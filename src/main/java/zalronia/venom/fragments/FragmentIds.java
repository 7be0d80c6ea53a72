/*
 * forIntentValue maps a position to the constant with that ordinal, from 0 HOME to 3 CHANNEL.
 * Other values throw ArrayIndexOutOfBoundsException, and reordering the constants changes every
 * mapping.
 */
package zalronia.venom.fragments;

/**
 * The bottom tabs of MainActivity, in tab order.
 */
public enum FragmentIds {
    HOME,
    EQUALIZER,
    DELAY,
    CHANNEL;

    public static FragmentIds forIntentValue(int intentValue) {
        return values()[intentValue];
    }
}
