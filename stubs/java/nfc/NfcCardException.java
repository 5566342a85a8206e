// Stands in for the outside FeliCa library (nfc.NfcCardException): the card could not be reached
// or did not answer.
package nfc;

public class NfcCardException extends Exception {

	public NfcCardException(String message) {
		super(message);
	}

	public NfcCardException(String message, Throwable cause) {
		super(message, cause);
	}
}
