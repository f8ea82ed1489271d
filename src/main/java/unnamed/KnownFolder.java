/*
 * Each constant carries a known folder's GUID split as the Windows GUID structure lays it out: one
 * int, two shorts and eight bytes.
 */
package unnamed;

/**
 * Windows known folders, by their KNOWNFOLDERID GUID.
 */
public enum KnownFolder {

	ROAMING_APP_DATA(0x3EB685DB, 0x65F9, 0x4CF6, 0xA0, 0x3A, 0xE3, 0xEF, 0x65, 0x72, 0x9F, 0x3D),
	DOCUMENTS(0xFDD39AD0, 0x238F, 0x46AF, 0xAD, 0xB4, 0x6C, 0x85, 0x48, 0x03, 0x69, 0xC7);

	public final int data1;
	public final short data2;
	public final short data3;
	public final byte[] data4 = new byte[8];

	/**
	 * Takes ints so hex literals need no casts, then narrows each; data4 must supply at least
	 * eight values.
	 */
	KnownFolder(int data1, int data2, int data3, int... data4) {
		this.data1 = data1;
		this.data2 = (short) data2;
		this.data3 = (short) data3;
		for (int i = 0; i < 8; i++) this.data4[i] = (byte) data4[i];
	}
}
