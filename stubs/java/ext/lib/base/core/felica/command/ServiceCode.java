// Stands in for the outside FeliCa library (ext.lib.base.core.felica.command.ServiceCode): a
// 16-bit FeliCa service code.
package ext.lib.base.core.felica.command;

public class ServiceCode {

	private final int code;

	public ServiceCode(int code) {
		this.code = code & 0xFFFF;
	}

	/** The code in the card's byte order: low byte first (0x090F gives 0x0F, 0x09). */
	public byte[] getBytes() {
		return new byte[]{(byte) code, (byte) (code >> 8)};
	}
}
