import java.io.DataInputStream;

/**
 * Utility class for reading different data types from input streams
 */
public final class StreamReader {
    public static boolean readBool(DataInputStream inputStream) {
        try {
            return inputStream.readBoolean();
        } catch (Exception e) {
            // Any failure, including end of stream, yields false, so callers cannot tell a read
            // error from a stored false.
            return false;
        }
    }
    
    /**
     * Reads little-endian, the reverse of DataInputStream.readShort.
     */
    public static short readShort(DataInputStream inputStream) {
        try {
            // Low byte comes first in the stream
            byte lowByte = inputStream.readByte();
            byte highByte = inputStream.readByte();
            return combineBytes(highByte, lowByte);
        } catch (Exception e) {
            // If only the first byte was read, that byte stays consumed while 0 is returned.
            return (short) 0;
        }
    }
    
    private static short combineBytes(byte highByte, byte lowByte) {
        short result = 0;
        result = (short) (result | (highByte & 255));
        result = (short) (result << 8);
        // Masking with 255 stops sign extension: high 0x01 and low 0xFF give 0x01FF (511), not -1.
        result = (short) (result | (lowByte & 255));
        return result;
    }
}
