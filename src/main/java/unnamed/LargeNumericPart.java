package unnamed;

import java.math.BigInteger;

/** String segments identified as integer numbers.
 *  Saved as a BigInteger when it has more than 18 digits.
 */
final class LargeNumericPart implements VersionPart {
    /** BigInteger is used when the number has more than 18 digits. */
    private final BigInteger value;

    LargeNumericPart(String strippedNumeric) {
        value = new BigInteger(strippedNumeric);
    }

    @Override
	public final int getKind() {
        return 0;
    }

    @Override
	public final boolean isZero() {
        return BigInteger.ZERO.equals(value);
    }

    @Override
	public final int compareTo(VersionPart o) {
        // rhs stays null unless o is a LargeNumericPart, and only the kind 0 branch reads it.
        LargeNumericPart rhs = null;
        if (o instanceof LargeNumericPart) {
            rhs = (LargeNumericPart) o;
        }
        
    	// A missing part counts as zero, so 1.0 matches 1 and 1.0.1 outranks 1.
    	if (o == null) {
            if (BigInteger.ZERO.equals(value))
                return 0;
            else
                return 1; // 1.0.1 vs 1
        }

        switch (o.getKind()) {
            case 0: // both are big numbers
                return value.compareTo(rhs.value);
            case 1:
                return 1;
            case 2:
                return 1;
            // A kind 3 part holds at most 9 digits and this one holds more than 18, so this one is
            // larger. Kind 4 ranks below it the same way.
            case 3:
            case 4:
                return 1; // numbers with fewer digits are smaller
            default:
                throw new IllegalStateException("invalid item: " + o.getClass());
        }
    }

    @Override
	public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LargeNumericPart that = (LargeNumericPart) o;

        return value.equals(that.value);
    }

    @Override
	public final int hashCode() {
        return value.hashCode();
    }

    @Override
	public final String toString() {
        return value.toString();
    }
	
}
