// Stands in for the outside byte helper library (bytes.ByteUtils).
package bytes;

public class ByteUtils {

	/** Eight binary digits a byte, leading zeros kept, first byte first. */
	public static String toBinaryString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 8);
		for (byte b : bytes) {
			String bits = Integer.toBinaryString(b & 0xFF);
			for (int i = bits.length(); i < 8; i++) {
				sb.append('0');
			}
			sb.append(bits);
		}
		return sb.toString();
	}

	/** The bytes read as one unsigned big-endian number. */
	public static int bytesToInt(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}
}
