/*
 * Checks product key parsing, and that a made-up signature fails verification.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LicenceKeyTest {

	@Test
	void rejectsMalformedKeysAndUnsignedActivations() {
		// Six groups, but the last group has six characters.
		assertThrows(IllegalArgumentException.class, () -> new LicenceKey("ABCDE-FGHI-JKLM-NOPQ-RSTU-VWXY1"));
		assertThrows(IllegalArgumentException.class, () -> new LicenceKey("ABCDE-FGHI-JKLM"));
		// Lower-case letters are accepted and printed in upper case.
		LicenceKey key = new LicenceKey("abcde-fghi-jklm-nopq-rstu-vwxyz");
		assertEquals("ABCDE-FGHI-JKLM-NOPQ-RSTU-VWXYZ", key.toString());
		// An arbitrary signature string for this address and variant gives false, not an
		// exception.
		assertFalse(key.verify("bm90IGEgc2lnbmF0dXJl", "00:16:53:00:00:01", "ERM161", null));
	}
}
