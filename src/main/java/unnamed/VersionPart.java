package unnamed;

/**
 * An element of the string to be parsed.
 */
interface VersionPart {
    
	/**
	 * Kind 0 is LargeNumericPart and kind 3 is SmallNumericPart. compareTo treats null as a zero
	 * part.
	 */
	int getKind();

	int compareTo(VersionPart o);
	
	boolean isZero();
}
