/**
 * Big-endian 32-bit integers of a PNG chunk (length, colours, CRC).
 */
public final class PngChunks {

    public static int readInt(byte[] data, int offset) {
        // Each byte is masked with 0xFF before shifting so a negative byte does not sign-extend;
        // bytes 00 00 01 00 read as 256.
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    public static void writeInt(byte[] data, int offset, int value) {
        // The unsigned shift and the byte cast keep eight bits per byte, most significant first.
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }
}
