/*
 * Checks Version parsing and order. Parts compare as numbers, a fourth part sorts after its
 * three-part base but before the next three-part version, and a leading zero or a fourth part of 0
 * is rejected.
 */
package dev.tc4.updater;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {
    @Test
    void ordersPartsNumericallyWithTestingAfterItsStable() {
        // 10 beats 9 numerically even though "10" sorts before "9" as text.
        assertTrue(Version.parse("1.2.10").compareTo(Version.parse("1.2.9")) > 0);
        assertTrue(Version.parse("1.2.3.1").compareTo(Version.parse("1.2.3")) > 0);
        assertTrue(Version.parse("1.2.3.1").compareTo(Version.parse("1.2.4")) < 0);
    }

    @Test
    void refusesLeadingZerosAndAZeroFourthPart() {
        for (String value : new String[] {"1.02.3", "1.2.3.0"}) {
            assertThrows(IllegalArgumentException.class, () -> Version.parse(value), value);
        }
    }
}
