/*
 * Checks that VersionString puts qualified pre-releases before the plain version, compares numeric
 * parts as numbers even beyond the range of long, and treats missing trailing zero parts as equal.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionStringTest {

	@Test
	void ordersQualifiersNumbersAndLongNumbers() {
		String[] ordered = {"1.0-alpha", "1.0-rc1", "1.0", "1.0.1", "1.10", "1.12345678901", "1.1234567890123456789012"};
		for (int i = 1; i < ordered.length; i++) {
			assertTrue(new VersionString(ordered[i - 1]).compareTo(new VersionString(ordered[i])) < 0, ordered[i - 1] + " < " + ordered[i]);
		}
		assertEquals(new VersionString("1.0.0"), new VersionString("1"));
	}
}
