// Stands in for the outside FeliCa library (ext.lib.base.core.felica.command.NfcBlock): a short
// run of bytes from a card answer, here one system code as the card sends it (high byte first).
package ext.lib.base.core.felica.command;

public class NfcBlock {

	private final byte[] bytes;

	public NfcBlock(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	public byte[] getBytes() {
		return bytes.clone();
	}
}
