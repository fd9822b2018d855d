package io.welnetec.validator;

import java.util.Locale;

/**
 * Checks an int against inclusive bounds, for example
 * IntegerValidator.the(Nouns.ARGUMENT, "database", database).minimum(0).maximum(15).validate().
 */
public final class IntegerValidator {
    private final Nouns noun;
    private final String name;
    private final int value;
    private Integer minimum;
    private Integer maximum;

    private IntegerValidator(final Nouns noun, final String name, final int value) {
        this.noun = noun;
        this.name = name;
        this.value = value;
    }

    public static IntegerValidator the(final Nouns noun, final String name, final int value) {
        return new IntegerValidator(noun, name, value);
    }

    /**
     * Sets the smallest value that passes.
     */
    public IntegerValidator minimum(final int minimum) {
        this.minimum = minimum;
        return this;
    }

    /**
     * Sets the largest value that passes.
     */
    public IntegerValidator maximum(final int maximum) {
        this.maximum = maximum;
        return this;
    }

    /**
     * Throws an IllegalArgumentException, for example "argument database must be at most 15, but
     * is 16", when the value lies outside a bound that was set.
     */
    public void validate() {
        final String subject = noun.name().toLowerCase(Locale.ROOT) + " " + name;
        if (minimum != null && value < minimum) {
            throw new IllegalArgumentException(subject + " must be at least " + minimum + ", but is " + value);
        }
        if (maximum != null && value > maximum) {
            throw new IllegalArgumentException(subject + " must be at most " + maximum + ", but is " + value);
        }
    }
}
