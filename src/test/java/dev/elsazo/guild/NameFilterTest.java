/*
 * Checks NameFilter.validateName, which returns null for an acceptable guild name and a message
 * key for the rule it breaks.
 */
package dev.elsazo.guild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Guild names: the rules a guild creation rests on. */
class NameFilterTest {
    @Test
    void lengthAndCharactersAreCheckedFirst() {
        // The one-letter and seven-letter names fail on length while the five-letter Stars passes,
        // so five lies inside the allowed range and one and seven lie outside it.
        assertEquals("message.elsazo.guild.name_length", NameFilter.validateName("A"));
        assertEquals("message.elsazo.guild.name_length", NameFilter.validateName("ABCDEFG"));
        assertEquals("message.elsazo.guild.name_chars", NameFilter.validateName("AB-C"));
        assertNull(NameFilter.validateName("Stars"));
    }

    @Test
    void reservedNamesAreCaughtThroughLeetAndRepeats() {
        // A digit standing in for a letter and runs of a repeated letter are both undone before
        // the reserved-name check, so these spellings are caught.
        assertEquals("message.elsazo.guild.name_reserved", NameFilter.validateName("Adm1n"));
        assertEquals("message.elsazo.guild.name_reserved", NameFilter.validateName("mooodd"));
    }
}
