package unnamed;

/**
 * Utility to assemble a byte array from bytes and appended arrays.
 *
 */
public final class ByteBuilder {

	/** Backing buffer; its length is the capacity. */
	public byte[] data = new byte[64];
	
	/** 
	 * Array length up to this point.
	 * Do not confuse length with capacity, which may be larger.
	 */
	public int length;
	
	/** 
	 * Grows the byte array when appending a tail to it.
	 * @param size Minimum capacity needed.
	 */
	private void grow(int size) {
		// Capacity at least doubles: 64 with 110 needed becomes 128, while 128 with 210 needed
		// becomes 210.
		byte[] newData = new byte[Math.max(data.length << 1, size)];
		System.arraycopy(data, 0, newData, 0, length);
		data = newData; 
	}
	
	/**
	 * Adds all or a subset of the other array's bytes where
	 * capacity is automatically expanded as needed.
	 * @param arr Bytes to append.
	 * @param count Number of bytes to append.
	 */
	public final void append(byte[] arr, int count) {
		// A null array appends nothing and raises no error.
		if (arr == null) {
			return;
		}
		if ((arr.length < 0) || (count < 0) ||
				(count < 0) || (count > arr.length)) {
			throw new IndexOutOfBoundsException();
		}
		if (count == 0) {
			return;
		}
		int newLength = length + count;
		if (newLength > data.length) grow(newLength);
		System.arraycopy(arr,0, data, length, count);
		length = newLength;
	}
	
	/**
	 * Appends a single element at the end, automatically increasing the
	 * capacity of the array as needed.
	 * @param singleByte
	 */
	public final void appendByte(int singleByte) {
		int newLength = length + 1;
		if (newLength > data.length) grow(newLength);
		// Only the low 8 bits are kept, so 0x1FF is stored as 0xFF.
		data[length] = (byte)singleByte;
		length = newLength;
	}
	
	/**
	 * Retrieves only the used portion of the byte array's capacity.
	 * @return Length bytes of the the capacity starting at offset 0.
	 */
	public final byte[] toByteArray() {
		return copyRange(0, length);
	}
	
	/**
	 * Retrieves a subset of the array, possibly including
	 * capacity space that is does not contain data.
	 * @param from Starting offset.
	 * @param size Number of bytes to extract.
	 * @return Specified range.
	 */
	public final byte[] copyRange(int from, int size) {
		// Size counts against capacity, not length. Reading past the capacity throws
		// IndexOutOfBoundsException, and a negative size throws NegativeArraySizeException.
		byte[] newData = new byte[size];
		if (size > 0) {
			System.arraycopy(data, from, newData, 0, size);
		}
		return newData;
	}
	
	/**
	 * Converts the whole buffer to a string of colon
	 * separated hexadecimal bytes for printing.
	 * @return Printed values.
	 */
	public final String toString() {
		// Formats the whole capacity, so unused trailing zero bytes are printed too.
		return ProtocolFormat.formatBytes(data);
	}
	
}
