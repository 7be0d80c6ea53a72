/*
 * With one constant, the only ordinal is 0, the value every filter command carries.
 */
package zalronia.venom.entity;

/**
 * Crossover filter characteristic; its ordinal goes into the filter commands and the ceoff type columns.
 */
public enum FilterType {
    BUTTER_WORTH
}
