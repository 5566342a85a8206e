// Stands in for the outside FeliCa library (ext.lib.base.core.felica.APPDU): the answer to a
// Read Without Encryption command.
package ext.lib.base.core.felica;

public class APPDU {

	private final int status;
	private final byte[] data;

	/** status: status flag 1 in the high byte, status flag 2 in the low byte. */
	public APPDU(int status, byte[] data) {
		this.status = status;
		this.data = data;
	}

	/** 0 when the card read the block; otherwise the card's two status flags. */
	public int getStatus() {
		return status;
	}

	/** The block data the card sent: 16 bytes on success, empty on an error. */
	public byte[] getData() {
		return data;
	}
}
