package unnamed;

/**
 * String segments identified as integer numbers of 10 to 18 digits.
 * Saved as a long.
 */
final class MediumNumericPart implements VersionPart {

	private final long value;

	MediumNumericPart(String strippedNumeric) {
		value = Long.parseLong(strippedNumeric);
	}

	@Override
	public final int getKind() {
		return 4;
	}

	@Override
	public final boolean isZero() {
		return value == 0;
	}

	@Override
	public final int compareTo(VersionPart o) {
		if (o == null) return value == 0 ? 0 : 1;
		switch (o.getKind()) {
			case 0:
				return -1; // numbers with more digits are larger
			case 1:
			case 2:
				return 1;
			case 3:
				return 1; // numbers with fewer digits are smaller
			case 4:
				return Long.compare(value, ((MediumNumericPart) o).value);
			default:
				throw new IllegalStateException("invalid item: " + o.getClass());
		}
	}

	@Override
	public final boolean equals(Object o) {
		return o instanceof MediumNumericPart && value == ((MediumNumericPart) o).value;
	}

	@Override
	public final int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public final String toString() {
		return Long.toString(value);
	}
}
