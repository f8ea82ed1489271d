package unnamed;

/**
 * String segments identified as integer numbers.
 * Save as a sortable primitive integer.
 */
final class SmallNumericPart implements VersionPart {
	/** 
	 * Numeric value of a segment of at most 9 digits.
	 */
	private final int value;
	
	/**
	 * Zero part used for an empty segment between separators.
	 */
	public static final SmallNumericPart EMPTY = new SmallNumericPart();
	
	/**
	 * Zero value.
	 */
	private SmallNumericPart() {
		value = 0;
	}
	
	SmallNumericPart(String strippedNumeric) {
		// At most 9 digits always fits an int, since 999999999 is below 2147483647.
		value = Integer.parseInt(strippedNumeric);
	}

	@Override
	public final int getKind() {
		return 3;
	}

	@Override
	public final boolean isZero() {
		boolean result = false;
		if (value == 0) {
			result = true;
		}
		return result;
	}

	@Override
	public final int compareTo(VersionPart o) {
        // rhs is read only in the kind 3 branch.
        int rhs = 0;
        if (o instanceof SmallNumericPart) {
            rhs = ((SmallNumericPart) o).value;
        }
        
        // A missing part counts as zero, so 1.0 matches 1 and 1.5 outranks 1.
        if (o == null) {
        	// return value is '0' for match, '1' for favoring this version
            return value == 0 ? 0 : 1;
        }

        switch (o.getKind()) {
            // Kind 0 holds more than 18 digits, so it ranks above any value here; kind 4 ranks the
            // same way.
            case 0:
            case 4:
                return -1; // numbers with more digits are larger
            case 1:
                return 1;
            case 2:
                return 1;
            case 3:
                return Integer.compare(value, rhs);
            default:
                throw new IllegalStateException("invalid item: " + o.getClass());
        }
    }

	@Override
	public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SmallNumericPart that = (SmallNumericPart) o;
        
        if (value == that.value) {
        	return true;
        }
        return false;
    }

	@Override
	public final int hashCode() {
        // Equal values give equal hashes, matching equals.
        return value;
    }

	@Override
	public final String toString() {
        return Integer.toString(value);
    }
}
