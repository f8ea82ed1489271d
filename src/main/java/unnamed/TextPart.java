package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * Qualifier text of a version, such as "alpha" or "rc". Known qualifiers sort
 * in their release order, before a release, and others after it by text.
 */
final class TextPart implements VersionPart {

	private static final List<String> QUALIFIERS = Arrays.asList("alpha", "beta", "milestone", "rc", "snapshot", "", "sp");

	private static final String RELEASE_INDEX = String.valueOf(QUALIFIERS.indexOf(""));

	private final String value;

	/**
	 * @param followedByDigit true when a number follows, so that a single
	 *        letter a, b or m stands for alpha, beta or milestone
	 */
	TextPart(String value, boolean followedByDigit) {
		if (followedByDigit && value.length() == 1) {
			switch (value.charAt(0)) {
				case 'a': value = "alpha"; break;
				case 'b': value = "beta"; break;
				case 'm': value = "milestone"; break;
			}
		}
		if (value.equals("ga") || value.equals("final") || value.equals("release")) value = "";
		else if (value.equals("cr")) value = "rc";
		this.value = value;
	}

	private static String comparable(String qualifier) {
		int index = QUALIFIERS.indexOf(qualifier);
		return index == -1 ? QUALIFIERS.size() + "-" + qualifier : String.valueOf(index);
	}

	@Override
	public final int getKind() {
		return 1;
	}

	@Override
	public final boolean isZero() {
		return comparable(value).compareTo(RELEASE_INDEX) == 0;
	}

	@Override
	public final int compareTo(VersionPart o) {
		if (o == null) return comparable(value).compareTo(RELEASE_INDEX);
		switch (o.getKind()) {
			case 0:
			case 3:
			case 4:
				return -1; // text sorts before numbers
			case 1:
				return comparable(value).compareTo(comparable(((TextPart) o).value));
			case 2:
				return -1;
			default:
				throw new IllegalStateException("invalid item: " + o.getClass());
		}
	}

	@Override
	public final boolean equals(Object o) {
		return o instanceof TextPart && value.equals(((TextPart) o).value);
	}

	@Override
	public final int hashCode() {
		return value.hashCode();
	}

	@Override
	public final String toString() {
		return value;
	}
}
