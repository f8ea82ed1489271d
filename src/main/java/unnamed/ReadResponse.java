/*
 * Reads a reply whose first body byte is a status: with the top bit set, its low seven bits are
 * the error code, e.g. 0x83 gives 3, and the bytes after it form the payload.
 */
package unnamed;

public final class ReadResponse extends Packet {

    public ReadResponse() {
        super(5);
    }

    public final int errorCode() {
        if ((this.body.data[0] & 0x80) == 0x80) {
            return this.body.data[0] & ~0x80 & 0xFF;
        }
        return 0;
    }

    @Override
    public final byte[] getPayload() {
        // A body of only the status byte, or none, yields an empty payload.
        if (this.body.length < 2) return new byte[0];
        return this.body.copyRange(1, this.body.length-1);
    }
}
