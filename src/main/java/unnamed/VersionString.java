package unnamed;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Utility class to compare version strings. The string is split into
 * parts at "." and "-" and wherever digits and other characters meet;
 * equals(), hashCode() and compareTo() work on the parsed parts.
 */
public final class VersionString implements Comparable {

	/**
	 * Original version string.
	 */
    private String text;
	
	/**
	 * Parsed representation of initial string.
	 */
	private PartList parts;

	/**
	 * Parts are built once here and used by equals, hashCode and compareTo; text only serves
	 * toString.
	 */
	public VersionString(String text) {
		parse(text);
	}
	
	/**
	 * Organizes a string according to segment values.
	 * @param text Version string.
	 */
	private void parse(String text) {
		// remember the string
		this.text = text;
		
		// accumulate parsed results here
        parts = new PartList();
        
        // parse the string and create sorting elements accordingly
		String textSnippet = text.toLowerCase(Locale.ENGLISH);
		// The text is lowercased first, so "1.0-RC" and "1.0-rc" parse the same. part is the list
		// being filled, and every nested list is pushed so it can be normalized at the end.
		PartList part = parts;
		Deque<PartList> stack = new ArrayDeque<PartList>();
		stack.push(part);
		boolean isDigit = false;
		int start = 0;
		// "1.10" gives parts 1 and 10, while "2b" gives 2 then a nested list holding "b".
		for (int i = 0; i < textSnippet.length(); ++i) {
			char c = textSnippet.charAt(i);

			if (c == '.') {
				// no content between separators
				if (i == start) {
					// An empty segment, as in "1..2", adds a zero part.
					part.add(SmallNumericPart.EMPTY);
				} else {
					// create segment later used for comparison
					part.add(createPart(isDigit, textSnippet.substring(start, i)));
				}
				start = i + 1;
			} else if (c == '-') {
				if (i == start) {
					part.add(SmallNumericPart.EMPTY);
				} else {
					part.add(createPart(isDigit, textSnippet.substring(start, i)));
				}
				start = i + 1;
				// Each "-" opens a nested list for what follows it.
				part.add(part = new PartList());
				stack.push(part);
			} else if (Character.isDigit(c)) {
				if (!isDigit && i > start) {
					if (!part.isEmpty()) {
						part.add(part = new PartList());
						stack.push(part);
					}
					part.add(new TextPart(textSnippet.substring(start, i),true));
					start = i;
					part.add(part = new PartList());
					stack.push(part);
				}
				isDigit = true;
			} else {
				if (isDigit && i > start) {
					part.add(createPart(true, textSnippet.substring(start, i)));
					start = i;
					part.add(part = new PartList());
					stack.push(part);
				}
				isDigit = false;
			}
		}
		// any remaining text after the last separator
		if (textSnippet.length() > start) {
			if (!isDigit && !part.isEmpty()) {
				part.add(part = new PartList());
				stack.push(part);
			}
			part.add(createPart(isDigit, textSnippet.substring(start)));
		}
		// normalize every list, innermost first
		while (!stack.isEmpty()) {
			// The most recently opened list pops first, so nested lists are normalized before the
			// lists holding them.
			stack.pop().normalize();
		}
	}

	/**
	 * Factory method. Build a string list element based on numbers or text strings.
	 * Numbers of more than 18 digits are kept as a BigInteger.
	 * @param isNumeric True when the string is a number.
	 * @param argString Subset of the argument string.
	 */
    private static VersionPart createPart(boolean isNumeric,
										  String argString) {
		if (isNumeric) {
			String strippedNumeric = stripLeadingZeros(argString);

			// convert to an integer or bigger where possible
			if (strippedNumeric.length() <= 9) {
				// At most 9 digits fits SmallNumericPart's int, and more than 18 digits uses a
				// BigInteger.
				return new SmallNumericPart(strippedNumeric);
			} else if (strippedNumeric.length() <= 18) {
				return new MediumNumericPart(strippedNumeric);
			} else {
				return new LargeNumericPart(strippedNumeric);
			}
		} else {
			return new TextPart(argString, false);
		}
	}

	/** @return string with any leading zeroes stripped. */
	private static String stripLeadingZeros(String value) {
		if (value == null || value.isEmpty()) {
			// An empty run reads as "0".
			return "0";
		} else {
			for (int i = 0; i < value.length(); ++i) {
				char c = value.charAt(i);

				if (c != '0') {
					// "007" becomes "7". An all-zero run is returned unchanged, and "000" then
					// parses as 0.
					return value.substring(i);
				}
			}
			return value;
		}
	}
	
	/**
	 * Sort the version string.
	 * @param rhs String to compare to this one.
	 */
	public int compareVersions(VersionString rhs) {
		return parts.compareTo(rhs.parts);
	}
	
	@Override
    public final String toString() {
		return text;
	}

	@Override
    public final boolean equals(Object other) {
		if (other instanceof VersionString) {
			return parts.equals(((VersionString) other).parts);
		}
		return false;
	}

	@Override
    public final int hashCode() {
		return parts.hashCode();
	}

	@Override
    public final int compareTo(Object o) {
        // Throws ClassCastException for anything but a VersionString, and NullPointerException for
        // null.
        VersionString rhs = (VersionString) o;
		return compareVersions(rhs);
	}
}
