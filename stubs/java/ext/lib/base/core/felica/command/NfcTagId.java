// Stands in for the outside FeliCa library (ext.lib.base.core.felica.command.NfcTagId): a card's
// 8-byte IDm.
package ext.lib.base.core.felica.command;

public class NfcTagId {

	public static final int LENGTH = 8;

	private final byte[] id;

	/** Refuses a null id or one that is not 8 bytes long. */
	public NfcTagId(byte[] id) {
		if (id == null || id.length != LENGTH) {
			throw new IllegalArgumentException("IDm must be " + LENGTH + " bytes");
		}
		this.id = id.clone();
	}

	public byte[] getBytes() {
		return id.clone();
	}
}
