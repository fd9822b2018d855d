package io.welnetec.validator;

/**
 * What a validated value is, as named in a validator's message.
 */
public enum Nouns {
    ARGUMENT
}
