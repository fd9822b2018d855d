package io.welnetec.variable;

import java.util.NoSuchElementException;

/**
 * Looks a variable up in sources of fixed priority: the JVM's system properties first, then the
 * process environment. The first source that holds the variable gives its value, read again on
 * every call.
 */
public final class PrioritizedVariables {
    private static final PrioritizedVariables INSTANCE = new PrioritizedVariables();

    private PrioritizedVariables() {

    }

    public static PrioritizedVariables getInstance() {
        return INSTANCE;
    }

    /**
     * Tells whether any source holds the variable.
     */
    public boolean exists(final String name) {
        return find(name) != null;
    }

    /**
     * Fails with a NoSuchElementException that names the variable when no source holds it.
     */
    public String getString(final String name) {
        final String value = find(name);
        if (value == null) {
            throw new NoSuchElementException("variable " + name + " is not set");
        }
        return value;
    }

    /**
     * Parses the value as a whole number.
     */
    public int getInt(final String name) {
        return Integer.parseInt(getString(name));
    }

    /**
     * Parses the value as a boolean: "true", in any case, is true and anything else false.
     */
    public boolean getBoolean(final String name) {
        return Boolean.parseBoolean(getString(name));
    }

    /**
     * Gives the value from the first source that holds the variable, or null when none does.
     */
    private String find(final String name) {
        final String property = System.getProperty(name);
        return property != null ? property : System.getenv(name);
    }
}
