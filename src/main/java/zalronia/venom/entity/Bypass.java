/*
 * Pairs each state with its wire value, which getValue returns.
 */
package zalronia.venom.entity;

/**
 * EQ bypass: BYPASS_ENABLE (1) passes the signal around the EQ, BYPASS_DISABLE (0) keeps it active.
 */
public enum Bypass {
    BYPASS_DISABLE(0),
    BYPASS_ENABLE(1);

    private int value;

    private Bypass(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Takes the value itself or its digit character, as Profile.buildWriteStruct stores it.
     */
    public static Bypass forIntentValue(int intentValue) {
        // 1 and '1' (49) give BYPASS_ENABLE; 0, '0' and every other value give BYPASS_DISABLE.
        return intentValue == 1 || intentValue == '1' ? BYPASS_ENABLE : BYPASS_DISABLE;
    }
}
