// Stands in for the outside FeliCa library's text helper (ext.lib.base.core.text.HexUtil).
package ext.lib.base.core.text;

public class HexUtil {

	/** Two upper-case hex digits a byte, first byte first. */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
