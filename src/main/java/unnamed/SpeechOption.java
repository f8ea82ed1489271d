package unnamed;

/**
 * equals and hashCode use only id and ignore label, so options with the same id but different
 * labels are equal.
 */
public class SpeechOption  implements Comparable {
	
	public String id;
	private String label;
	private String sortKey;
	/**
	 * Creates an option with only an id.
	 * @param id
	 */
	public SpeechOption(String id) {
		this.id = id;
	}

	/**
	 * Creates an option with an id and a display label.
	 * @param id
	 * @param label
	 */
	public SpeechOption(String id, String label) {
		this.id = id;
		this.label = label;
	}
	
	/** Shows the label, as in a pull down menu. */
	public String toString() {
		// Null for options made with only an id.
		return this.label;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (null == obj) return false;
		if (!(SpeechOption.class.isAssignableFrom(obj.getClass()))) return false;
		SpeechOption rhs = (SpeechOption) obj;
		if (!id.equals(rhs.id)) return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		int hash = 3;
		hash = 53 * hash + ((id != null) ? id.hashCode() : 0);
		return hash;
	}

	// implements Comparable
	@Override
	public int compareTo(Object o) {
		SpeechOption rhs = (SpeechOption) o;
		// sortKey is never assigned in this class, so every pair compares as 0.
		if ((null != this.sortKey) && (null != rhs.sortKey)) {
			return this.sortKey.compareTo(rhs.sortKey);
		}
		return 0;
	}

}
