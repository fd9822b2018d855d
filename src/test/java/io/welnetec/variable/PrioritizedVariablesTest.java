/*
 * Checks the lookup order of PrioritizedVariables, its handling of an absent variable and its
 * parsing of numbers and booleans. Every system property a test sets is cleared in a finally
 * block, so later lookups fall back to the environment.
 */
package io.welnetec.variable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class PrioritizedVariablesTest {
    private final PrioritizedVariables variables = PrioritizedVariables.getInstance();

    @Test
    void systemPropertyWinsOverTheEnvironment() {
        // PATH is normally set in the environment, so this checks that a system property of the
        // same name shadows it.
        System.setProperty("PATH", "from-property");
        try {
            assertEquals("from-property", variables.getString("PATH"));
        } finally {
            System.clearProperty("PATH");
        }
        // With the property cleared, the value from the environment comes back.
        assertEquals(System.getenv("PATH"), variables.getString("PATH"));
    }

    @Test
    void absentVariableDoesNotExistAndItsGetterNamesIt() {
        assertFalse(variables.exists("PRIORITIZED_VARIABLES_ABSENT"));
        // getInt fails in getString before any parsing, so the exception is NoSuchElementException
        // rather than NumberFormatException.
        final NoSuchElementException noSuchElementException = assertThrows(NoSuchElementException.class,
                () -> variables.getInt("PRIORITIZED_VARIABLES_ABSENT"));
        assertTrue(noSuchElementException.getMessage().contains("PRIORITIZED_VARIABLES_ABSENT"));
    }

    @Test
    void numbersAndBooleansAreParsed() {
        System.setProperty("PRIORITIZED_VARIABLES_NUMBER", "42");
        System.setProperty("PRIORITIZED_VARIABLES_BOOLEAN", "true");
        try {
            assertEquals(42, variables.getInt("PRIORITIZED_VARIABLES_NUMBER"));
            assertTrue(variables.getBoolean("PRIORITIZED_VARIABLES_BOOLEAN"));
        } finally {
            System.clearProperty("PRIORITIZED_VARIABLES_NUMBER");
            System.clearProperty("PRIORITIZED_VARIABLES_BOOLEAN");
        }
    }
}
